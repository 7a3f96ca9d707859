/*
 * Keeps an MQTT connection alive on Android through an integer state: 0 before start, 1 waiting to
 * connect, 2 connecting or tearing down, 3 connected, 4 stop requested, 5 stopped after teardown.
 * start() moves to 1 and registers a connectivity receiver. A network broadcast or the delayed
 * reset runnable then calls preConnect, which moves to 2 and starts a countdown timer that creates
 * the Paho async client, connects and subscribes the stored filters, then sets 3 and broadcasts
 * "connected". Failures run through disconnect, close and reConnect, which drop the client and
 * either schedule another attempt from 1 or settle in 5 after stop(). Topic requests are queued as
 * pending orders and drained on the Handler's thread, and incoming messages are broadcast as
 * intents.
 */
package so.partner.lib.android.partnerpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.json.JSONArray;

import so.partner.lib.android.partnerpush.utils.CountDownTimer;
import so.partner.lib.android.partnerpush.utils.DeviceInfoUtils;

class PartnerPushConnection extends Connection {

	private static final String TAG = PartnerPushConnection.class.getSimpleName();

	/**
	 * False so the broker keeps the session, including subscriptions, across reconnects with the
	 * same client id.
	 */
	private final boolean CLEAN_SESSION = false;
	/**
	 * Compared with the reason code of a failed connect; a match removes this connection instead
	 * of retrying.
	 */
	private static final int CONNACK_BANNED = 0xF0;

	/**
	 * Delays in milliseconds: 1000 between topic batches or checks while connecting, 2000 before
	 * reconnecting after a restart from state 5, and 500 before reconnecting after a teardown.
	 */
	private static final long TOPIC_MANAGE_DELAY = 1000L;
	private static final long RESET_DELAY = 2000L;
	private static final long RECONNECT_DELAY = 500L;

	private static PartnerPushConnection mInstance;

	private Context mContext;
	private MqttClientPersistence mPersistence;
	private MqttConnectOptions mOpts;
	private MqttAsyncClient mClient;
	private CountDownTimer mTimer;
	private boolean isConnectionTimeOut;

	private AlarmPingSender mAlarmPingSender;

	/**
	 * Static, so every constructor call overwrites them; getInstance compares against them to
	 * decide whether to replace the singleton.
	 */
	private static String APP_ID;
	private static String API_KEY;
	private static String CLIENT_ID;
	private static int ALIVE_INTERVAL;

	/**
	 * Volatile because it is read and written from Paho callback threads as well as the Handler
	 * thread.
	 */
	private volatile int mState;

	/**
	 * Filters the client should hold; subscribed as one batch on every successful connect.
	 */
	private HashSet<String> mTopicFilters;
	private HashSet<String> mSubscriptions;
	/**
	 * Pending orders keyed by filter, true to subscribe and false to unsubscribe; one order per
	 * filter, the latest winning.
	 */
	private Hashtable<String, Boolean> mWaitingTopicOrders;

	private final Handler HANDLER;
	/**
	 * True while TOPIC_MANAGE_RUNNABLE is queued or rescheduling itself, so reserveTopicOrder
	 * posts it only once.
	 */
	private volatile boolean mPostedTopicRunnable;

	/**
	 * Without a network this does nothing, and the connectivity receiver triggers the next attempt
	 * instead.
	 */
	private final Runnable RESET_RUNNABLE = new Runnable() {

		public void run() {

			if (DeviceInfoUtils.isNetworkAvailable(mContext)) {
				preConnect();
			}
		}
	};

	/**
	 * Keeps rescheduling itself until the order table is empty, then clears mPostedTopicRunnable.
	 */
	private final Runnable TOPIC_MANAGE_RUNNABLE = new Runnable() {

		public void run() {

			if (mWaitingTopicOrders.size() == 0) {

				mPostedTopicRunnable = false;
				return;

			} else if (mState != 2) {

				// Connected: split the orders into one subscribe and one unsubscribe batch; server
				// callbacks later update mTopicFilters or requeue failed filters for the next run
				// in 1000 ms.
				if (mState == 3) {

					final HashSet<String> addTopicFilterSet = new HashSet<String>();
					final HashSet<String> removeTopicFilterSet = new HashSet<String>();
					final HashSet<String> formattedSubscribeTopicFilterSet = new HashSet<String>();
					final HashSet<String> formattedUnsubscribeTopicFilterSet = new HashSet<String>();

					// iterate over a copy, since entries are removed from the table inside the loop
					for (Map.Entry<String, Boolean> order : ((Hashtable<String, Boolean>) mWaitingTopicOrders.clone()).entrySet()) {

						mWaitingTopicOrders.remove(order.getKey());

						final String topicFilter = order.getKey();
						if (order.getValue()) {

							addSubscribedTopic(addTopicFilterSet, formattedSubscribeTopicFilterSet, topicFilter);

						} else {

							addUnsubscribedTopic(removeTopicFilterSet, formattedUnsubscribeTopicFilterSet, topicFilter);
						}
					}

					addTopic(formattedSubscribeTopicFilterSet, addTopicFilterSet);
					removeTopic(formattedUnsubscribeTopicFilterSet, removeTopicFilterSet);

					HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);

				} else {

					// Not connected and not connecting: fold orders straight into mTopicFilters so
					// the next connect subscribes the result; the immediate repost then finds the
					// table empty and ends the loop.
					for (Map.Entry<String, Boolean> order : ((Hashtable<String, Boolean>) mWaitingTopicOrders.clone()).entrySet()) {

						mWaitingTopicOrders.remove(order.getKey());

						if (order.getValue()) {

							mTopicFilters.add(order.getKey());

						} else {

							mTopicFilters.remove(order.getKey());
						}
					}

					HANDLER.post(TOPIC_MANAGE_RUNNABLE);
				}

			} else {

				// State 2: orders stay queued and are checked again in 1000 ms.
				HANDLER.postDelayed(TOPIC_MANAGE_RUNNABLE, TOPIC_MANAGE_DELAY);
			}
		}
	};

	/**
	 * Keeps only non-null, non-empty filters; the Handler binds to the calling thread's Looper, so
	 * both runnables run on that thread.
	 */
	private PartnerPushConnection(String appId, String apiKey, String clientId, String[] topicFilters, int aliveInterval) {

		super();

		APP_ID = appId;
		API_KEY = apiKey;
		CLIENT_ID = clientId;
		ALIVE_INTERVAL = aliveInterval;

		HANDLER = new Handler();

		mTopicFilters = new HashSet<String>();
		if (topicFilters != null) {

			for (String topicFilter : topicFilters) {

				if (topicFilter != null && topicFilter.length() != 0) {

					mTopicFilters.add(topicFilter);
				}
			}
		}
		mSubscriptions = new HashSet<String>();
		mWaitingTopicOrders = new Hashtable<String, Boolean>();
	}

	/**
	 * Replaces the singleton when app id, API key, client id or alive interval differ. Filters are
	 * not compared, so the same ids with other filters return the existing instance and its old
	 * filters.
	 */
	static PartnerPushConnection getInstance(String appId, String apiKey, String clientId, String[] topicFilters, int aliveInterval) {

		if (mInstance == null) {

			synchronized (PartnerPushConnection.class) {

				mInstance = new PartnerPushConnection(appId, apiKey, clientId, topicFilters, aliveInterval);
			}

		} else if (!APP_ID.equals(appId) || !API_KEY.equals(apiKey) || !CLIENT_ID.equals(clientId) || ALIVE_INTERVAL != aliveInterval) {

			mInstance = new PartnerPushConnection(appId, apiKey, clientId, topicFilters, aliveInterval);
		}

		return mInstance;
	}

	@Override
	public String getAppId() {

		return APP_ID;
	}

	@Override
	public String getClientId() {

		return CLIENT_ID;
	}

	@Override
	public String getApiKey() {

		return API_KEY;
	}

	/**
	 * Filters as they will be once pending orders apply; stored {a,b} with orders {b:false,
	 * c:true} gives {a,c}.
	 */
	@Override
	public synchronized String[] getTopic() {

		final HashSet<String> allTopicFilterSet = new HashSet<String>();

		allTopicFilterSet.addAll(mTopicFilters);

		for (Map.Entry<String, Boolean> order : mWaitingTopicOrders.entrySet()) {

			if (order.getValue()) {

				allTopicFilterSet.add(order.getKey());

			} else {

				allTopicFilterSet.remove(order.getKey());
			}
		}

		return allTopicFilterSet.toArray(new String[0]);
	}

	@Override
	public String[] getSubscriptions() {

		return mSubscriptions.toArray(new String[0]);
	}

	@Override
	public int getAliveInterval() {

		return ALIVE_INTERVAL;
	}

	@Override
	public int getState() {

		return mState;
	}

	/**
	 * State 0 builds persistence and options, then waits in 1; 4 returns to 2, so an unfinished
	 * teardown ends in a new attempt rather than in 5; 5 returns to 1 with a reconnect in 2000 ms.
	 */
	@Override
	void start(Context context, MqttClientPersistence persistence) {

		if (context == null) {

			Log.e(TAG, "start : context must not be null.");
			return;
		}

		mContext = context;

		if (mState == 0) {

			mState = 1;

			// Without a supplied store, use file persistence in a private app directory, falling
			// back to memory if that fails.
			if (persistence == null) {

				try {

					File myDir = context.getDir(PartnerPushService.TAG, Context.MODE_PRIVATE);
					mPersistence = new MqttDefaultFilePersistence(myDir.getAbsolutePath());

				} catch (Exception e) {

					e.printStackTrace();
					mPersistence = new MemoryPersistence();
				}

			} else {

				mPersistence = persistence;
			}

			mOpts = new MqttConnectOptions();
			mOpts.setCleanSession(CLEAN_SESSION);
			mOpts.setKeepAliveInterval(ALIVE_INTERVAL);
			mOpts.setUserName(APP_ID);

			try {

				// A null API key throws here and becomes an empty password.
				mOpts.setPassword(API_KEY.toCharArray());

			} catch (NullPointerException e) {

				mOpts.setPassword(new char[0]);
			}

			context.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		} else if (mState == 4) {

			mState = 2;

			context.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		} else if (mState == 5) {

			mState = 1;

			HANDLER.postDelayed(RESET_RUNNABLE, RESET_DELAY);

			context.registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		} else {

			Log.e(TAG, "start : already started.");
		}
	}

	/**
	 * Shared entry for the reset runnable and the connectivity receiver; cancels any pending reset
	 * so only one attempt starts, and acts only in state 1.
	 */
	private void preConnect() {

		HANDLER.removeCallbacks(RESET_RUNNABLE);

		if (mState == 1) {

			mState = 2;
			connect();
		}
	}

	private void connect() {

		if (mState != 2) return;

		// A connected client is torn down first; that teardown ends in reConnect, which schedules
		// the real attempt.
		if (isConnected()) {

			disconnect();

		} else {

			try {

				// A leftover client is closed instead; close clears it and reConnect retries in
				// 500 ms.
				if (mClient != null) {

					close();
					return;
				}

				mAlarmPingSender = new AlarmPingSender(mContext, this);

				// Cleared only by onConnectingSuccess, so onFinish closes and retries if no
				// connect succeeded within the 180000 ms timer.
				isConnectionTimeOut = true;
				mTimer = new CountDownTimer(180000, 60000) {

					@Override
					public void onTick(long millisUntilFinished) {

						try {

							// Created once and reused across ticks; the server URI comes from the
							// partnerpush.server system property, else the built-in default.
							if (mClient == null) {

								mClient = new MqttAsyncClient(System.getProperty("partnerpush.server", "tcp://mqtt-broker.example:1883"), CLIENT_ID, mPersistence, mAlarmPingSender);
								mClient.setCallback(PartnerPushConnection.this);
							}

							mClient.connect(mOpts, null, new IMqttActionListener() {

								public void onSuccess(final IMqttToken asyncActionToken) {

									Log.i(TAG, APP_ID + " : partner push connect success");

									try {

										for (String topic : mTopicFilters.toArray(new String[mTopicFilters.size()])) {

											Log.i(TAG, "add topic: " + topic);
										}

										if (mTopicFilters.size() > 0) {

											// QoS 0 for every filter, since a new int array is
											// zero-filled; success is reported only after this
											// subscribe completes.
											mClient.subscribe(mTopicFilters.toArray(new String[mTopicFilters.size()]), new int[mTopicFilters.size()], null,
													new IMqttActionListener() {

												public void onSuccess(final IMqttToken asyncActionToken) {

													Log.i(TAG, APP_ID + " : partner push add topic success");

													onConnectingSuccess();
												}

												public void onFailure(final IMqttToken asyncActionToken, final Throwable exception) {

													Log.e(TAG, APP_ID + " : partner push add topic fail", exception);

													disconnect();
												}
											});

										} else {

											Log.i(TAG, APP_ID + " : partner push connecting success");

											onConnectingSuccess();
										}

									} catch (Exception e) {

										Log.e(TAG, APP_ID + " : partner push add topic fail", e);

										disconnect();
									}
								}

								public void onFailure(final IMqttToken asyncActionToken, final Throwable exception) {

									Log.e(TAG, APP_ID + " : mqtt connect fail", exception);
									mTimer.cancel();

									// A banned code broadcasts CONNACK_BANNED, deletes the stored
									// connection record and stops; other failures close and retry.
									if (asyncActionToken.getException() != null && asyncActionToken.getException().getReasonCode() == CONNACK_BANNED) {

										broadcastError("CONNACK_BANNED");
										new PartnerPushConnectionsDB(mContext).removeConnection(APP_ID);
										PartnerPushManager.getWritableConnections(mContext).remove(APP_ID);
										stop();

									} else {

										close();
									}
								}
							});

						} catch (MqttException e) {

							Log.e(TAG, APP_ID + " : mqtt connect fail", e);
							mTimer.cancel();
							close();

						} catch (NullPointerException e) {

							Log.e(TAG, APP_ID + " : mqtt connect fail", e);
							mTimer.cancel();
							stop();
						}
					}

					@Override
					public void onFinish() {

						if (isConnectionTimeOut) {
							mTimer.cancel();
							close();
						}
					}
				}.start();

			} catch (Exception e) {

				Log.e(TAG, APP_ID + " : mqtt connect fail", e);
				close();
			}
		}
	}

	/**
	 * A stop requested while connecting (state 4 or 5) tears the new connection down; only state 2
	 * becomes 3.
	 */
	private void onConnectingSuccess() {

		if (mState == 4 || mState == 5) {

			stop();

		} else if (mState == 2) {

			isConnectionTimeOut = false;
			mTimer.cancel();
			mState = 3;

			final Intent intent = new Intent(PartnerPushReceiver.ACTION_PARTNER_PUSH_EVENT);
			intent.addCategory(mContext.getPackageName());
			intent.putExtra("event", "connected");
			mContext.sendBroadcast(intent);
		}
	}

	/**
	 * Only in state 2 or 4. Success closes the client; a failure from the call or its callback
	 * goes straight to reConnect.
	 */
	private void disconnect() {

		if (mState != 2 && mState != 4) return;

		try {

			if (mAlarmPingSender != null) {
				mAlarmPingSender.stop();
				mAlarmPingSender = null;
			}

			mClient.disconnect(null, new IMqttActionListener() {

				public void onSuccess(final IMqttToken asyncActionToken) {

					Log.i(TAG, APP_ID + " : partner push disconnect success");

					PartnerPushConnection.this.close();
				}

				public void onFailure(final IMqttToken asyncActionToken, final Throwable exception) {

					Log.e(TAG, APP_ID + " : partner push disconnect fail", exception);

					reConnect();
				}
			});

		} catch (Exception e) {

			Log.e(TAG, APP_ID + " : partner push disconnect fail", e);

			reConnect();
		}
	}

	/**
	 * Close errors are logged and ignored, so the client reference is cleared and reConnect runs
	 * either way.
	 */
	private void close() {

		if (mState != 2 && mState != 4) return;

		try {

			mClient.close();

			Log.i(TAG, APP_ID + " : partner push close success");

		} catch (Exception e) {

			Log.e(TAG, APP_ID + " : partner push close fail", e);
		}

		if (mAlarmPingSender != null) {
			mAlarmPingSender.stop();
			mAlarmPingSender = null;
		}

		mClient = null;

		reConnect();
	}

	@Override
	void addTopic(String[] topicFilters) {

		reserveTopicOrder(topicFilters, true);
	}

	@Override
	void removeTopic(String[] topicFilters) {

		reserveTopicOrder(topicFilters, false);
	}

	/**
	 * Stores an order only when it changes current membership; asking for a state a filter already
	 * has deletes any pending order. With mTopicFilters {a}, removeTopic(a) stores a:false, then
	 * addTopic(a) deletes it.
	 */
	private synchronized void reserveTopicOrder(String[] topicFilters, boolean addOrRemove) {

		if (topicFilters == null) return;

		for (final String topicFilter : topicFilters) {

			if (topicFilter == null || topicFilter.length() == 0) continue;

			if (addOrRemove != mTopicFilters.contains(topicFilter)) {

				mWaitingTopicOrders.put(topicFilter, addOrRemove);

			} else {

				mWaitingTopicOrders.remove(topicFilter);
			}
		}

		if (!mPostedTopicRunnable) {

			mPostedTopicRunnable = true;
			HANDLER.post(TOPIC_MANAGE_RUNNABLE);
		}
	}

	@Override
	void stop() {

		// Setting 4 first makes disconnect act and makes reConnect settle in 5 instead of
		// retrying.
		mState = 4;

		try {

			mContext.unregisterReceiver(mConnectivityReceiver);

		} catch (Exception e) {

			e.printStackTrace();
		}

		disconnect();
	}

	/**
	 * State 2 drops to 1 and retries in 500 ms; state 4 settles in 5; other states are left alone.
	 */
	private void reConnect() {

		if (mState == 2) {

			mState = 1;

			HANDLER.postDelayed(RESET_RUNNABLE, RECONNECT_DELAY);

		} else if (mState == 4) {

			mState = 5;
		}
	}

	private boolean isConnected() {

		if (mClient != null && mClient.isConnected()) {

			return true;
		}

		return false;
	}

	@Override
	void sendMessage(String topic, String payload, int qos) {

		if (!isConnected()) {

			Log.e(TAG, "Publish Fail: " + APP_ID + " is not connected");
			return;
		}

		final MqttMessage message = new MqttMessage(payload.getBytes());
		// QoS outside 0 to 2 becomes 1, so 5 sends with QoS 1.
		message.setQos((qos >= 0 && qos <= 2) ? qos : 1);

		if (topic == null) {

			// A null topic sends to the command topic, whose payload is not logged.
			topic = "$CMD/sendToken";
		}

		try {

			if (!topic.equals("$CMD/sendToken")) Log.d(TAG, "Publish\tTopic:\t" + topic + " Message:\t" + payload + " Qos:\t" + message.getQos());
			mClient.publish(topic, message, null, new IMqttActionListener() {

				public void onSuccess(IMqttToken token) {

					Log.i(TAG, "Publish Success");
				}

				@Override
				public void onFailure(IMqttToken token, Throwable exception) {

					Log.i(TAG, "Publish Fail");
				}
			});

		} catch (MqttException e) {

			Log.e(TAG, "Publish Fail", e);
		}
	}

	@Override
	void sendMessage(String topic, byte[] payload, int qos) {}

	private void broadcastMessage(String topic, PPMessage message) {

		final Intent intent = new Intent(PartnerPushReceiver.ACTION_PARTNER_PUSH_EVENT);
		intent.addCategory(mContext.getPackageName());
		intent.putExtra("event", "message_arrived");

		// Strips the client-id prefix: with client id c1, topic c1 becomes empty and c1/news
		// becomes news; replace removes every occurrence.
		if (topic.equals(CLIENT_ID)) {

			intent.putExtra("topic", "");

		} else {

			intent.putExtra("topic", topic.replace(CLIENT_ID + "/", ""));
		}

		intent.putExtra("payload", message);
		mContext.sendBroadcast(intent);
	}

	private void broadcastError(String errorCode) {

		final Intent intent = new Intent(PartnerPushReceiver.ACTION_PARTNER_PUSH_EVENT);
		intent.addCategory(mContext.getPackageName());
		intent.putExtra("event", "error");

		// Any other code, including null, is reported as OTHER_ERROR.
		if ("NETWORK_ERROR".equals(errorCode) ||
				"BAD_PARAMETERS".equals(errorCode) ||
				"WRONG_API_KEY".equals(errorCode) ||
				"ALL_BROKER_IS_BUSY".equals(errorCode) ||
				"CONNACK_BANNED".equals(errorCode)) {

			intent.putExtra("error_code", errorCode);

		} else {

			intent.putExtra("error_code", "OTHER_ERROR");
		}

		mContext.sendBroadcast(intent);
	}

	public void connectionLost(final Throwable e) {

		Log.e(TAG, APP_ID, e);
		Log.e(TAG, APP_ID + " : connectionLost(" + e.getMessage() + ")");

		// Unless a stop is under way, forces 2 so reConnect drops to 1 and retries in 500 ms; in
		// state 4 it settles in 5.
		if (mState != 4 && mState != 5) mState = 2;
		reConnect();
	}

	public void deliveryComplete(IMqttDeliveryToken token) {}

	public void messageArrived(final String topic, final MqttMessage message) throws Exception {

		PPMessage payload = getParsedPayload(message.getPayload());
		String textMessage = new String(payload.getBinary());

		Log.d(TAG, APP_ID + " : Topic:\t" + topic + " Message:\t" + textMessage + " QoS:\t" + message.getQos());

		// This command topic carries a JSON array of strings merged into mSubscriptions and is not
		// forwarded.
		if ("$CMD/subscriptions".equals(topic)) {

			final JSONArray list = new JSONArray(new String(payload.getBinary()));
			for (int i = 0, length = list.length(); i < length; i++) {

				mSubscriptions.add(list.getString(i));
			}

		} else if ("$CMD/readyMessage".equals(topic)) {

			try {

				Integer.parseInt((String) payload.getContent().get("text"));

			} catch (NumberFormatException e) {

				e.printStackTrace();
			}

		} else {

			broadcastMessage(topic, payload);
		}
	}

	private void addSubscribedTopic(final HashSet<String> addTopicFilterSet, final HashSet<String> formattedSubscribeTopicFilterSet, final String addTopicFilter) {

		addTopicFilterSet.add(addTopicFilter);
		formattedSubscribeTopicFilterSet.add(addTopicFilter);
	}

	private void addUnsubscribedTopic(final HashSet<String> removeTopicFilterSet, final HashSet<String> formattedUnsubscribeTopicFilterSet, final String removeTopicFilter) {

		removeTopicFilterSet.add(removeTopicFilter);
		formattedUnsubscribeTopicFilterSet.add(removeTopicFilter);
	}

	/**
	 * Success adds the batch to mTopicFilters; failure requeues it for the next run.
	 */
	private void addTopic(final HashSet<String> formattedSubscribeTopicFilterSet, final HashSet<String> subscribeTopicFilterSet) {

		if (formattedSubscribeTopicFilterSet.size() > 0) {

			try {

				mClient.subscribe(formattedSubscribeTopicFilterSet.toArray(new String[0]), new int[formattedSubscribeTopicFilterSet.size()], null,
						new IMqttActionListener() {

					public void onSuccess(final IMqttToken asyncActionToken) {

						removeTopicFilter(subscribeTopicFilterSet, true);
					}

					public void onFailure(final IMqttToken asyncActionToken, final Throwable exception) {

						putTopicFilter(subscribeTopicFilterSet, true, exception);
					}
				});

			} catch (MqttException e) {
				Log.e(TAG, APP_ID + " : manage waiting topic orders fail", e);
			}
		}
	}

	/**
	 * Success removes the batch from mTopicFilters; failure requeues it.
	 */
	private void removeTopic(final HashSet<String> formattedUnsubscribeTopicFilterSet, final HashSet<String> unsubscribeTopicFilterSet) {
		if (formattedUnsubscribeTopicFilterSet.size() > 0) {

			try {

				mClient.unsubscribe(unsubscribeTopicFilterSet.toArray(new String[0]), null, new IMqttActionListener() {

					public void onSuccess(IMqttToken asyncActionToken) {

						removeTopicFilter(unsubscribeTopicFilterSet, false);
					}

					public void onFailure(IMqttToken asyncActionToken, Throwable exception) {

						putTopicFilter(unsubscribeTopicFilterSet, false, exception);
					}
				});

			} catch (MqttException e) {

				Log.e(TAG, APP_ID + " : manage waiting topic orders fail", e);
			}
		}
	}

	/**
	 * Deletes pending orders asking for the result just reached; an opposite order queued
	 * meanwhile stays, so after subscribing a, a:false still unsubscribes on the next run.
	 */
	private synchronized void removeTopicFilter(final HashSet<String> topicFilterSet, boolean addOrRemove) {

		if (addOrRemove) {

			Log.i(TAG, APP_ID + " : partner push add topic success");

			mTopicFilters.addAll(topicFilterSet);

		} else {

			Log.i(TAG, APP_ID + " : partner push remove topic success");

			mTopicFilters.removeAll(topicFilterSet);
		}

		for (final String topicFilter : topicFilterSet) {

			if (mWaitingTopicOrders.containsKey(topicFilter)) {

				boolean isUpdated = addOrRemove ? mWaitingTopicOrders.get(topicFilter) : !mWaitingTopicOrders.get(topicFilter);

				if (isUpdated) {

					mWaitingTopicOrders.remove(topicFilter);
				}
			}
		}
	}

	/**
	 * Requeues failed filters only where no newer order exists, so the latest request wins.
	 */
	private synchronized void putTopicFilter(final HashSet<String> topicFilterSet, boolean addOrRemove, Throwable exception) {

		Log.e(TAG, APP_ID + " : partner push " + (addOrRemove ? "add topic" : "remove topic") + " fail", exception);

		for (final String topicFilter : topicFilterSet) {

			if (!mWaitingTopicOrders.containsKey(topicFilter)) {

				mWaitingTopicOrders.put(topicFilter, addOrRemove);
			}
		}
	}

	/**
	 * preConnect ignores this unless the state is 1.
	 */
	private final BroadcastReceiver mConnectivityReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

				Log.i(TAG, "Connectivity Changed");

				if (DeviceInfoUtils.isNetworkAvailable(context)) {

					preConnect();
				}
			}
		}
	};
}
