/*
 * Static helpers shared across the app: pulling URL-like substrings out of text, reading and
 * writing string and long values in one private preferences file, and checking whether a network
 * is active or coming up. Preference reads fall back to defaults instead of failing, so callers
 * cannot tell a missing key from a stored empty or zero value.
 */
package inst.photodownloader.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Extra {

    /**
     * All preference helpers share this one file, opened with MODE_PRIVATE.
     */
    public static final String PREFS_NAME = "EASYSAVER";

    public static List<String> extractUrls(String input)    {
        List<String> result = new ArrayList<String>();
        Pattern pattern = Pattern.compile("((https?|ftp|gopher|telnet|file):((//)|(\\\\))+[\\w\\d:#@%/;$()~_?\\+-=\\\\\\.&]*)", Pattern.CASE_INSENSITIVE);

        // Check all occurrences
        Matcher matcher = pattern.matcher(input);
        while (matcher.find()) {
            result.add(input.substring(matcher.start(0), matcher.end(0)));
        }
        return result;

    }

    public static boolean setStringPreference(Context c, String value,String key)
    {
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key,value);
        // commit() writes synchronously and returns false if the write fails.
        return editor.commit();
    }

    public static String getStringPreference(Context c,String key)
    {
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        return settings.getString(key, "");
    }

    public static boolean setLongPreference(Context c, long value,String key)
    {
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key,value);
        return editor.commit();
    }

    public static long getLongPreference(Context c,String key)
    {
        SharedPreferences settings = c.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        return settings.getLong(key, 0);
    }


    public static boolean isNetwork(Context c)
    {
        ConnectivityManager connMgr = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

}
