/*
 * Integration tests that drive the library under Robolectric against a broker stub, started once
 * per class on a free local port and reached through the "partnerpush.server" property. setUp
 * clears the shared connection map, sends a sticky connectivity broadcast and records every event
 * intent. start and startConnected do what an app and the system do, and await polls by sleeping
 * and advancing the main looper together. tearDown stops the connection and waits for state 5. The
 * states asserted here are 1 while waiting for a network, 3 when connected and 5 when stopped.
 */
package so.partner.lib.android.partnerpush;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

// Runs the library as an app does, against stubs/push-server on a free port.
@RunWith(RobolectricTestRunner.class)
public class PartnerPushManagerTest {

	private static final String APP_ID = "app";
	private static final String API_KEY = "key";

	/**
	 * Chosen once per JVM and reused, so restarting the server inside a test keeps the address the
	 * connection was given.
	 */
	private static int mPort;
	private static Process mServer;
	private static int mClientNumber;

	private final Context mContext = RuntimeEnvironment.getApplication();
	private final List<Intent> mEvents = new ArrayList<Intent>();
	/**
	 * Each test instance takes the next number, giving every test its own client id, such as
	 * client1 or client2.
	 */
	private final String mClientId = "client" + ++mClientNumber;
	private Connection mConnection;
	private MqttClient mPeer;

	@BeforeClass
	public static void startServer() throws Exception {

		if (mPort == 0) {

			try (ServerSocket socket = new ServerSocket(0)) {

				mPort = socket.getLocalPort();
			}
		}

		mServer = new ProcessBuilder("stubs/push-server", String.valueOf(mPort), APP_ID, API_KEY).redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();

		// Waits up to 100 × 50 ms, about 5 s, for the port to accept a connection; if it never
		// does, the method still returns and tests fail later in await.
		for (int i = 0; i < 100; i++) {

			try (Socket socket = new Socket("127.0.0.1", mPort)) {

				return;

			} catch (IOException e) {

				Thread.sleep(50);
			}
		}
	}

	@AfterClass
	public static void stopServer() throws Exception {

		mServer.destroy();
		mServer.waitFor();
	}

	@Before
	public void setUp() {

		System.setProperty("partnerpush.server", "tcp://127.0.0.1:" + mPort);
		// Clearing the static map makes the next lookup reload from the database, so a connection
		// object from an earlier test is not reused.
		PartnerPushManager.mConnections = null;
		mContext.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

		final IntentFilter filter = new IntentFilter(PartnerPushReceiver.ACTION_PARTNER_PUSH_EVENT);
		filter.addCategory(mContext.getPackageName());
		mContext.registerReceiver(new PartnerPushReceiver() {

			public void onReceive(Context context, Intent intent) {

				mEvents.add(intent);
			}
		}, filter);
	}

	@After
	public void tearDown() throws Exception {

		PartnerPushManager.stop(mContext, APP_ID);
		// mConnection stays null in tests that never start one.
		await(() -> mConnection == null || mConnection.getState() == 5);

		if (mPeer != null) {

			mPeer.disconnect();
			mPeer.close();
		}
	}

	private void start(String... topicFilters) {

		mConnection = PartnerPushManager.start(mContext, APP_ID, API_KEY, mClientId, topicFilters, 60);
		// The intent that startService recorded must target PartnerPushService; it is then run
		// through create and onStartCommand, as the system would run it.
		final Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(PartnerPushService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(PartnerPushService.class, service).create().startCommand(0, 1);
	}

	private void startConnected(String... topicFilters) throws Exception {

		start(topicFilters);
		await(() -> event("connected", null) != null);
	}

	private void await(BooleanSupplier condition) throws Exception {

		// Polls up to 200 times, about 10 s; the final assert checks once more, so a timeout fails
		// the test.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {

			Thread.sleep(50);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
		}

		assertTrue(condition.getAsBoolean());
	}

	private Intent event(String event, String topic) {

		for (Intent intent : mEvents) {

			if (event.equals(intent.getStringExtra("event")) && (topic == null || topic.equals(intent.getStringExtra("topic")))) {

				return intent;
			}
		}

		return null;
	}

	private String text(String topic) {

		final Intent intent = event("message_arrived", topic);
		return intent == null ? null : (String) ((PPMessage) intent.getSerializableExtra("payload")).getContent().get("text");
	}

	private MqttClient peer() throws Exception {

		final MqttConnectOptions options = new MqttConnectOptions();
		options.setUserName(APP_ID);
		options.setPassword(API_KEY.toCharArray());
		mPeer = new MqttClient(System.getProperty("partnerpush.server"), "peer", new MemoryPersistence());
		mPeer.connect(options);
		return mPeer;
	}

	@Test
	public void startConnects() throws Exception {

		startConnected();
		assertEquals(3, mConnection.getState());
	}

	@Test
	public void messagesOnSubscribedTopicsAreBroadcast() throws Exception {

		startConnected(mClientId, mClientId + "/news");
		// The test expects topics to be broadcast with the client id prefix stripped: "<id>/news"
		// arrives as "news", and "<id>" itself arrives as an empty topic.
		peer().publish(mClientId + "/news", "hello".getBytes(), 1, false);
		mPeer.publish(mClientId, "mine".getBytes(), 1, false);
		await(() -> "hello".equals(text("news")) && "mine".equals(text("")));
	}

	@Test
	public void topicsAreKeptWhileNotConnectedAndSubscribedWhenConnected() throws Exception {

		// Started without running the service, so the connection is not connected when the topic
		// is added and must keep the topic until it connects.
		mConnection = PartnerPushManager.start(mContext, APP_ID, API_KEY, mClientId, null, 60);
		PartnerPushManager.addTopic(mContext, APP_ID, new String[] { "kept" });
		assertEquals(Set.of("kept"), Set.of(mConnection.getTopic()));
		shadowOf(getMainLooper()).idle();
		startConnected();
		PartnerPushManager.sendMessage(mContext, APP_ID, "kept", "a", 0);
		await(() -> "a".equals(text("kept")));

		mEvents.clear();
		PartnerPushManager.addTopic(mContext, APP_ID, new String[] { "added" });
		PartnerPushManager.removeTopic(mContext, APP_ID, new String[] { "kept" });
		assertEquals(Set.of("added"), Set.of(mConnection.getTopic()));
		shadowOf(getMainLooper()).idle();
		// c is sent after b, so waiting for c gives b time to arrive before the test asserts that
		// b was not broadcast.
		PartnerPushManager.sendMessage(mContext, APP_ID, "kept", "b", 0);
		PartnerPushManager.sendMessage(mContext, APP_ID, "added", "c", 0);
		await(() -> "c".equals(text("added")));
		assertNull(text("kept"));
	}

	@Test
	public void sendPublishesOnlyWhenConnected() throws Exception {

		final List<MqttMessage> received = new ArrayList<MqttMessage>();
		// A null topic is expected to publish on "$CMD/sendToken". The message sent before
		// connecting must not be the first to arrive, and the requested QoS 7 must arrive as 1.
		peer().subscribe("$CMD/sendToken", 2, (topic, message) -> received.add(message));
		mConnection = PartnerPushManager.start(mContext, APP_ID, API_KEY, mClientId, null, 60);
		PartnerPushManager.sendMessage(mContext, APP_ID, null, "early", 1);
		startConnected();
		PartnerPushManager.sendMessage(mContext, APP_ID, null, "token", 7);
		await(() -> received.size() > 0);
		assertEquals("token", new String(received.get(0).getPayload()));
		assertEquals(1, received.get(0).getQos());
	}

	@Test
	public void serverCommandsAreReadAndNotBroadcast() throws Exception {

		startConnected();
		// Calls the MqttCallback directly, as Paho would, so "$CMD/" topics are fed in without a
		// broker; they must update subscriptions and raise no message event.
		mConnection.messageArrived("$CMD/subscriptions", new MqttMessage("[\"news\",\"sports\"]".getBytes()));
		mConnection.messageArrived("$CMD/readyMessage", new MqttMessage("1".getBytes()));
		shadowOf(getMainLooper()).idle();
		assertEquals(Set.of("news", "sports"), Set.of(mConnection.getSubscriptions()));
		assertNull(event("message_arrived", null));
	}

	@Test
	public void bannedConnectionIsRemovedAndStopped() throws Exception {

		try (ServerSocket server = new ServerSocket(0)) {

			System.setProperty("partnerpush.server", "tcp://127.0.0.1:" + server.getLocalPort());
			// This thread plays the broker: it reads the CONNECT, replies, then holds the socket
			// open until the client closes it.
			new Thread(() -> {

				try {

					// Paho tries MQTT 3.1.1, then 3.1: each CONNECT is answered with the banned return code
					while (true) {

						try (Socket socket = server.accept()) {

							socket.getInputStream().read(new byte[256]);
							// An MQTT CONNACK fixed header, type 0x20 with remaining length 2,
							// followed by flags 0 and the return code.
							socket.getOutputStream().write(new byte[] { 0x20, 2, 0, (byte) 0xF0 });
							socket.getInputStream().readAllBytes();
						}
					}

				} catch (IOException e) {

					// the server socket is closed at the end of the test
				}
			}).start();
			start();
			await(() -> event("error", null) != null && mConnection.getState() == 5);
		}

		assertEquals("CONNACK_BANNED", event("error", null).getStringExtra("error_code"));
		// The banned app id must be gone from the map and, after the map is cleared and reloaded,
		// from the database too.
		assertTrue(PartnerPushManager.getWritableConnections(mContext).isEmpty());
		PartnerPushManager.mConnections = null;
		assertTrue(PartnerPushManager.getWritableConnections(mContext).isEmpty());
	}

	@Test
	public void stopDisconnectsAndStartConnectsAgain() throws Exception {

		startConnected();
		PartnerPushManager.stop(mContext, APP_ID);
		await(() -> mConnection.getState() == 5);
		mEvents.clear();
		startConnected();
	}

	@Test
	public void connectionWaitsForTheNetworkAndComesBackWhenLost() throws Exception {

		final ConnectivityManager connectivity = mContext.getSystemService(ConnectivityManager.class);
		final NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, the connection is expected to wait in state 1 instead of
		// connecting.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		start();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(1, mConnection.getState());

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// The test expects this broadcast to make the connection retry now that the network is
		// back.
		mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> event("connected", null) != null);

		mEvents.clear();
		// Restarting the broker on the same port drops the link; the connection is expected to
		// reconnect by itself.
		stopServer();
		startServer();
		await(() -> event("connected", null) != null);
	}

	@Test
	public void failedConnectLeavesNoTimerThatStopsTheConnectionLater() throws Exception {

		final ConnectivityManager connectivity = mContext.getSystemService(ConnectivityManager.class);
		final NetworkInfo network = connectivity.getActiveNetworkInfo();

		// The socket is closed as soon as its port is read, so nothing listens there and the first
		// connect fails.
		try (ServerSocket closed = new ServerSocket(0)) {

			System.setProperty("partnerpush.server", "tcp://127.0.0.1:" + closed.getLocalPort());
		}

		start();
		shadowOf(getMainLooper()).idle();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		await(() -> mConnection.getState() == 1);
		// Advancing 60 s lets any timer left by the failed attempt fire; the reconnect below must
		// still succeed.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));

		System.setProperty("partnerpush.server", "tcp://127.0.0.1:" + mPort);
		shadowOf(connectivity).setActiveNetworkInfo(network);
		mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> event("connected", null) != null);
	}

	@Test
	public void keepAliveAlarmSchedulesTheNext() throws Exception {

		ShadowAlarmManager.setAutoSchedule(true);
		startConnected();
		final ShadowAlarmManager alarms = shadowOf(mContext.getSystemService(AlarmManager.class));
		// Trigger time of the first keep-alive alarm; after 60 s of looper time, a later one must
		// be scheduled.
		final long first = alarms.peekNextScheduledAlarm().getTriggerAtMs();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > first);
	}

	@Test
	public void restartedServiceStartsTheRegisteredConnections() throws Exception {

		mConnection = PartnerPushManager.start(mContext, APP_ID, API_KEY, mClientId, null, 60);
		// Clearing the map and calling onStartCommand with a null intent mimics the system
		// restarting the sticky service in a fresh process, so connections must come from the
		// database.
		PartnerPushManager.mConnections = null;
		assertEquals(Service.START_STICKY, Robolectric.buildService(PartnerPushService.class).create().get().onStartCommand(null, 0, 1));
		await(() -> event("connected", null) != null);
	}
}
