/*
 * Persists registered connections in one SQLite table so they can be rebuilt after the process
 * restarts, one row per app id with topics joined by newlines. Every method closes the helper when
 * done, so each call reopens the database.
 */
package so.partner.lib.android.partnerpush;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.Hashtable;

class PartnerPushConnectionsDB extends SQLiteOpenHelper {

	private static final String TABLE = "connections";

	PartnerPushConnectionsDB(Context context) {

		super(context, "partnerpush.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE " + TABLE + " (app_id TEXT PRIMARY KEY, api_key TEXT, client_id TEXT, topics TEXT, alive_interval INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	void addConnection(String appId, String apiKey, String clientId, String[] topicFilters, int aliveInterval) {

		final ContentValues values = new ContentValues();
		values.put("app_id", appId);
		values.put("api_key", apiKey);
		values.put("client_id", clientId);
		// Null topics are stored as "", which reads back through split("\n") as a one-element
		// array holding "", not as an empty array.
		values.put("topics", topicFilters == null ? "" : TextUtils.join("\n", topicFilters));
		values.put("alive_interval", aliveInterval);
		// CONFLICT_REPLACE turns a repeat registration of the same app id into an overwrite of its
		// row.
		getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		close();
	}

	Hashtable<String, Connection> getConnections() {

		final Hashtable<String, Connection> connections = new Hashtable<String, Connection>();
		final Cursor cursor = getReadableDatabase().query(TABLE, null, null, null, null, null, null);

		while (cursor.moveToNext()) {

			// Indices follow the CREATE TABLE column order: 0 app_id, 1 api_key, 2 client_id, 3
			// topics, 4 alive_interval.
			connections.put(cursor.getString(0), PartnerPushConnection.getInstance(cursor.getString(0), cursor.getString(1), cursor.getString(2),
					cursor.getString(3).split("\n"), cursor.getInt(4)));
		}

		cursor.close();
		close();
		return connections;
	}

	void removeConnection(String appId) {

		getWritableDatabase().delete(TABLE, "app_id = ?", new String[] { appId });
		close();
	}
}
