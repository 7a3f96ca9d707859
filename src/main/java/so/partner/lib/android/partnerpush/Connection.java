/*
 * Abstract contract for one push connection, identified by app id; as an MqttCallback it receives
 * Paho's arrival and loss callbacks itself. The manager and service drive its lifecycle through
 * the package-private methods, and getParsedPayload turns raw bytes into the PPMessage that gets
 * broadcast.
 */
package so.partner.lib.android.partnerpush;

import android.content.Context;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;

public abstract class Connection implements MqttCallback {

	public abstract String getAppId();

	public abstract String getClientId();

	public abstract String getApiKey();

	public abstract String[] getTopic();

	public abstract String[] getSubscriptions();

	public abstract int getAliveInterval();

	public abstract int getState();

	abstract void start(Context context, MqttClientPersistence persistence);

	abstract void addTopic(String[] topicFilters);

	abstract void removeTopic(String[] topicFilters);

	abstract void stop();

	abstract void sendMessage(String topic, String payload, int qos);

	abstract void sendMessage(String topic, byte[] payload, int qos);

	PPMessage getParsedPayload(byte[] payload) {

		return new PPMessage(payload);
	}
}
