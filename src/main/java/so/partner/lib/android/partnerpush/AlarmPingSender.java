/*
 * Hands Paho's keep-alive timing to AlarmManager so pings can wake the device. init stores the
 * client comms. start registers a receiver for this connection's own broadcast action and arms an
 * exact alarm one keep-alive interval ahead. Each alarm delivery runs Paho's activity check, which
 * pings when due and calls schedule for the next alarm. init must run before start, because start
 * and the receiver both use the stored comms.
 */
package so.partner.lib.android.partnerpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import org.eclipse.paho.client.mqttv3.MqttPingSender;
import org.eclipse.paho.client.mqttv3.internal.ClientComms;

class AlarmPingSender implements MqttPingSender {

	private final Context mContext;
	private final String mAction;
	private final PendingIntent mPendingIntent;
	private ClientComms mComms;

	private final BroadcastReceiver mAlarmReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			mComms.checkForActivity();
		}
	};

	AlarmPingSender(Context context, Connection connection) {

		mContext = context;
		// Package name plus client id makes the action unique per connection, so two connections
		// keep separate alarms and receivers.
		mAction = context.getPackageName() + ".partnerpush.PING." + connection.getClientId();
		mPendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(mAction).setPackage(context.getPackageName()), PendingIntent.FLAG_UPDATE_CURRENT);
	}

	public void init(ClientComms comms) {

		mComms = comms;
	}

	public void start() {

		mContext.registerReceiver(mAlarmReceiver, new IntentFilter(mAction));
		schedule(mComms.getKeepAlive());
	}

	public void stop() {

		((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).cancel(mPendingIntent);

		try {

			mContext.unregisterReceiver(mAlarmReceiver);

		} catch (IllegalArgumentException e) {

			// not registered: already stopped
		}
	}

	public void schedule(long delayInMilliseconds) {

		((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE)).setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delayInMilliseconds, mPendingIntent);
	}
}
