/*
 * Splits notification unids of the form <unid>^<number> at their last '^', reading the tail as an
 * int id or returning the part before it. Malformed input is logged and answered with 0 or the
 * unchanged string.
 */
package mobi.lannevel.remote_notifications;

import com.hypori.ace.client.demo.R;

import mobi.lannevel.client.DCClientApplication;
import mobi.lannevel.logging.Logger;

public final class RemoteNotificationUtils {

    public static int parseNotificationId(String unid) {

        // Stays 0 when the '^' or the number is missing, so 0 also signals a parse failure.
        int id = 0;

        // Extract database id of the notification (assumes scheme <unid>^<idnumber>)
        int index = unid.lastIndexOf("^");

        if (index == -1) {

            Logger.error(DCClientApplication.getInstance().getString(R.string.RemoteNotification_Utils_Tag),
                    "Poorly formatted notification unid - missing '^'");

        } else {

            try {

                // Because the last '^' is used, "a^b^42" yields 42; an empty or non-numeric tail
                // such as "a^" lands in the catch.
                id = Integer.parseInt(unid.substring(index + 1));

            } catch (NumberFormatException e) {

                Logger.error(DCClientApplication.getInstance().getString(R.string.RemoteNotification_Utils_Tag),
                        "Poorly formatted notification id - no numeric id: %s", unid);
            }
        }

        return id;
    }

    public static String removeNotificationId(String unid) {

        // Remove the notification id if it had been appended
        int index = unid.lastIndexOf("^");

        if (index == -1) {

            Logger.warning(DCClientApplication.getInstance().getString(R.string.RemoteNotification_Utils_Tag),
                    "Poorly formatted notification unid - missing '^'");

        } else {

            // Drops the '^' too, so "a^b^42" becomes "a^b".
            unid = unid.substring(0, index);
        }

        return unid;
    }
}
