/*
 * Application subclass that enables multidex and sets up OneSignal push at start-up. When a user
 * opens a push notification, the handler reads additionalData.link from its JSON and stores it
 * under package_name in the shared preferences. It then opens that id's store page, or
 * HomeActivity when no link was found.
 */
package inst.photodownloader.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import inst.photodownloader.HomeActivity;

import org.json.JSONException;

public class MyApp extends MultiDexApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install must run in attachBaseContext, before any class from a secondary dex
        // file is loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initOnesignal();
    }

    private void initOnesignal()
    {
        // Notifications that arrive while the app is in the foreground are still shown in the tray
        // instead of as an alert dialog.
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .setNotificationOpenedHandler(new ExampleNotificationOpenedHandler())
                .init();
    }

    public class ExampleNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {


            String link = "";
            try {
                // Any missing level in notification.payload.additionalData.link throws
                // JSONException, which leaves link as the empty string.
                link = result.toJSONObject().getJSONObject("notification").getJSONObject("payload").getJSONObject("additionalData").getString("link");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The value is stored even when empty, replacing any package_name written earlier, for
            // example by the notification extender.
            Extra.setStringPreference(getApplicationContext(),link,"package_name");
            openLink(link);
        }

        /**
         * A non-empty link is treated as a package name and opened in the store app. When no
         * app handles market links, it falls back to the store web page.
         */
        private void openLink(String link) {
            if(!link.equals("") && link!=null) {
                Uri uri = Uri.parse("market://details?id="+link);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
                // NEW_TASK is needed because startActivity is called from the application context,
                // not from an activity.
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                try {
                    startActivity(browserIntent);
                } catch (ActivityNotFoundException e) {
                    Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id="+link));
                    // Starting from the application context needs a new task
                    webIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(webIntent);
                }
            }else{
                Intent homeIntent = new Intent(getApplicationContext(), HomeActivity.class);
                homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(homeIntent);

            }
        }
    }

}
