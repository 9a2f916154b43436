/*
 * Static helpers that read the device's language and clock, and the signed-in user's details from
 * the private login preferences file; each user getter gives null for a key never stored.
 */
package prileza.prileza.Util;

import android.app.Activity;
import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppUtils {

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getStringPreference(Context context, String key, String defaultValue) {
        return context.getSharedPreferences("login", Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static String getUserEmail(Context context) {
        return getStringPreference(context, "userEmail", null);
    }

    public static String getUserName(Context context) {
        return getStringPreference(context, "userName", null);
    }

    public static String getUserCountry(Context context) {
        return getStringPreference(context, "userCountry", null);
    }

    public static String getDeviceDate() {
        // Locale.US keeps the digits ASCII whatever the device locale is; the pattern gives
        // year-month-day and a 24-hour time to the second.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static void setStatusBarColor(Activity activity, int color) {
        activity.getWindow().setStatusBarColor(color);
    }
}
