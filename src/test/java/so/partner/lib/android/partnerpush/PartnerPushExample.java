/*
 * Runs the library end to end under Robolectric, as an app would. It prints every event, sends a
 * message to the first topic once connected, starts the connection and the service, then lets the
 * main looper run for a set time before stopping. App id, key, client id, topics and duration come
 * from system properties, with defaults.
 */
package so.partner.lib.android.partnerpush;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// An app using the library, with Robolectric doing the Android system's part; the README says how to run it.
@RunWith(RobolectricTestRunner.class)
public class PartnerPushExample {

	@Test
	public void run() throws Exception {

		final Context context = RuntimeEnvironment.getApplication();
		final String appId = System.getProperty("partnerpush.app", "app");
		final String[] topics = System.getProperty("partnerpush.topics", "client,client/news").split(",");

		// A sticky broadcast is handed at once to receivers that register for it later, so the
		// connection sees a connectivity state when it starts.
		context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		final IntentFilter filter = new IntentFilter(PartnerPushReceiver.ACTION_PARTNER_PUSH_EVENT);
		filter.addCategory(context.getPackageName());
		context.registerReceiver(new PartnerPushReceiver() {

			public void onReceive(Context context, Intent intent) {

				final PPMessage payload = (PPMessage) intent.getSerializableExtra("payload");
				System.out.println("event " + intent.getStringExtra("event") + ", topic " + intent.getStringExtra("topic")
						+ ", payload " + (payload == null ? null : payload.getContent().get("text")) + ", error code " + intent.getStringExtra("error_code"));

				if ("connected".equals(intent.getStringExtra("event"))) {

					PartnerPushManager.sendMessage(context, appId, topics[0], "hello from the example", 1);
				}
			}
		}, filter);

		PartnerPushManager.start(context, appId, System.getProperty("partnerpush.key", "key"), System.getProperty("partnerpush.client", "client"), topics, 60);
		// Robolectric only records startService, so the recorded intent is used to create the
		// service and run its start command by hand.
		Robolectric.buildService(PartnerPushService.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);

		// The default of 30 s gives 600 steps of 50 ms. Each step sleeps in real time for Paho's
		// threads and advances the main looper clock by the same amount for handler posts and
		// alarms.
		for (int i = Integer.getInteger("partnerpush.seconds", 30) * 20; i > 0; i--) {

			Thread.sleep(50);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
		}

		PartnerPushManager.stop(context, appId);
	}
}
