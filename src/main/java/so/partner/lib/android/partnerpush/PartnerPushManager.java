/*
 * Public entry point over an in-memory map of connections keyed by app id, loaded from the
 * database on first use and shared with the service. start saves the connection, maps it and
 * starts the service, which then starts every mapped connection. stop removes the row and the map
 * entry, and stops the connection if one was mapped.
 */
package so.partner.lib.android.partnerpush;

import android.content.Context;
import android.content.Intent;

import java.util.Map;

public class PartnerPushManager {

	/**
	 * Null until first loaded; tests reset it to force a reload from the database.
	 */
	static Map<String, Connection> mConnections;

	static synchronized Map<String, Connection> getWritableConnections(Context context) {

		if (mConnections == null) {

			mConnections = new PartnerPushConnectionsDB(context).getConnections();
		}

		return mConnections;
	}

	public static Connection start(Context context, String appId, String apiKey, String clientId, String[] topicFilters, int aliveInterval) {

		final Connection connection = PartnerPushConnection.getInstance(appId, apiKey, clientId, topicFilters, aliveInterval);
		new PartnerPushConnectionsDB(context).addConnection(appId, apiKey, clientId, topicFilters, aliveInterval);
		getWritableConnections(context).put(appId, connection);
		context.startService(new Intent(context, PartnerPushService.class));
		return connection;
	}

	public static void stop(Context context, String appId) {

		new PartnerPushConnectionsDB(context).removeConnection(appId);
		final Connection connection = getWritableConnections(context).remove(appId);

		if (connection != null) {

			connection.stop();
		}
	}

	public static void addTopic(Context context, String appId, String[] topicFilters) {

		// An unregistered app id makes get return null, so this method and the two below throw
		// NullPointerException.
		getWritableConnections(context).get(appId).addTopic(topicFilters);
	}

	public static void removeTopic(Context context, String appId, String[] topicFilters) {

		getWritableConnections(context).get(appId).removeTopic(topicFilters);
	}

	public static void sendMessage(Context context, String appId, String topic, String payload, int qos) {

		getWritableConnections(context).get(appId).sendMessage(topic, payload, qos);
	}
}
