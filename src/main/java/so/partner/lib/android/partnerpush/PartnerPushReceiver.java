/*
 * Base class for app receivers of library events; the tests register it for this action with the
 * package name as a category.
 */
package so.partner.lib.android.partnerpush;

import android.content.BroadcastReceiver;

public abstract class PartnerPushReceiver extends BroadcastReceiver {

	public static final String ACTION_PARTNER_PUSH_EVENT = "so.partner.lib.android.partnerpush.ACTION_PARTNER_PUSH_EVENT";
}
