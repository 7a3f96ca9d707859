/*
 * Sticky service that, on every start command, starts each connection in the shared map, loading
 * the map from the database first if it is not loaded yet; START_STICKY has the system restart it
 * after it is killed.
 */
package so.partner.lib.android.partnerpush;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PartnerPushService extends Service {

	static final String TAG = PartnerPushService.class.getSimpleName();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		for (Connection connection : PartnerPushManager.getWritableConnections(this).values()) {

			connection.start(this, null);
		}

		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}
}
