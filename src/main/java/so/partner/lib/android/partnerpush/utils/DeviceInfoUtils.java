/*
 * True only when there is an active network and it reports itself connected; no active network at
 * all gives false.
 */
package so.partner.lib.android.partnerpush.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DeviceInfoUtils {

	public static boolean isNetworkAvailable(Context context) {

		final NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
