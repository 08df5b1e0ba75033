/*
 * Drives OneSignal push handling through the SDK's own entry points, with its REST client shadowed
 * so that requests are only recorded. An opened push goes through NotificationOpenedReceiver, and
 * the test reads which activity the app then started. A received push goes through the
 * NotificationExtenderService subclass the SDK looks up, and the test reads the saved preferences
 * and the number of notifications posted. Preferences persist within a test method, so later
 * assertions in each test rely on values left by earlier pushes.
 */
package inst.photodownloader.helper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.onesignal.NotificationExtenderService;
import com.onesignal.NotificationOpenedReceiver;

import inst.photodownloader.HomeActivity;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Pushes reach the app through the OneSignal SDK's own receiver and extender service. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PushTest.ShadowRestClient.class)
public class PushTest {

    /** Keeps the SDK's REST calls on this machine: records each call instead of sending it. */
    @Implements(className = "com.onesignal.OneSignalRestClient")
    public static class ShadowRestClient {
        /**
         * Static and only printed at the end of the first test, never asserted, so its contents
         * affect no result.
         */
        static final List<String> calls = new ArrayList<>();

        /**
         * Replaces the SDK's request method; the handler is never invoked, so no response ever
         * reaches the SDK.
         */
        @Implementation
        protected static void makeRequest(String url, String method, JSONObject body,
                @ClassName("com.onesignal.OneSignalRestClient$ResponseHandler") Object handler, int timeout, String cacheKey) {
            // Each entry is the HTTP method, a space, then the URL.
            calls.add(method + " " + url);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    /** The bundle the SDK builds from a push: "custom" holds the id and the additional data. */
    private static String push(String additionalData) throws Exception {
        // The i field holds a fresh random id for each push, and a holds the additional data
        // parsed from the argument; custom goes into the outer object as a JSON string, not as a
        // nested object.
        JSONObject custom = new JSONObject().put("i", UUID.randomUUID().toString()).put("a", new JSONObject(additionalData));
        return new JSONObject().put("alert", "New version").put("custom", custom.toString()).toString();
    }

    /**
     * Simulates a tap on the notification and returns the first activity started afterwards, which
     * is null if none was started.
     */
    private Intent open(String additionalData) throws Exception {
        Intent tap = new Intent(app, NotificationOpenedReceiver.class)
                .putExtra("onesignalData", push(additionalData)).putExtra("androidNotificationId", 1);
        app.sendBroadcast(tap);
        // Lets the broadcast reach the SDK's receiver and run to completion before the started
        // activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void openedPushOpensStoreOrHome() throws Exception {
        // A link naming a package opens that package's store page and saves the package name.
        Intent store = open("{\"link\":\"com.example.app\"}");
        assertEquals("market://details?id=com.example.app", store.getDataString());
        assertEquals("com.example.app", Extra.getStringPreference(app, "package_name"));

        // Empty additional data opens HomeActivity and resets the saved package to the empty
        // string.
        Intent home = open("{}");
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("", Extra.getStringPreference(app, "package_name"));

        // No store app takes market links: the store's web page opens instead.
        shadowOf(app).checkActivities(true);
        // With activity checks on, an intent that no component resolves fails to start, so only
        // this browser, which accepts http view intents, can take a link.
        ComponentName browser = new ComponentName("com.example.browser", "Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // The market link cannot start, so the app falls back to the http store page for the same
        // package.
        assertEquals("http://play.google.com/store/apps/details?id=com.example.app",
                open("{\"link\":\"com.example.app\"}").getDataString());
        System.out.println("REST calls recorded: " + ShadowRestClient.calls);
    }

    /** Hands a push to the extender the SDK finds; returns how many notifications the SDK then showed. */
    private int receive(String additionalData) throws Exception {
        // getIntent is a non-public static SDK method that finds the app's declared extender
        // service; reflection reaches it.
        Method getIntent = NotificationExtenderService.class.getDeclaredMethod("getIntent", Context.class);
        getIntent.setAccessible(true);
        Intent found = (Intent) getIntent.invoke(null, app);
        // Builds the class named by the found intent, so the app's own subclass runs rather than
        // the SDK base class.
        NotificationExtenderService extender = Robolectric.buildService(Class.forName(found.getComponent().getClassName())
                .asSubclass(NotificationExtenderService.class), found).create().get();
        // Invoked directly and synchronously, so every preference write is done when the call
        // returns.
        Method onHandleWork = NotificationExtenderService.class.getDeclaredMethod("onHandleWork", Intent.class);
        onHandleWork.setAccessible(true);
        // json_payload is the extra that onHandleWork reads the push from.
        onHandleWork.invoke(extender, new Intent().putExtra("json_payload", push(additionalData)));
        // The count covers every notification posted so far in the test, so it is cumulative: the
        // second call expects 1 because the first showed none.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void receivedPushSavesItsFields() throws Exception {
        // All four fields: saved, and the extender's true tells the SDK to show nothing.
        assertEquals(0, receive("{\"update\":\"force\",\"link\":\"com.example.app\",\"version\":\"7\",\"msg\":\"Update now\"}"));
        // Each additional-data key is saved under its own preference: update as update_type, link
        // as package_name, version and msg unchanged.
        assertEquals("force", Extra.getStringPreference(app, "update_type"));
        assertEquals("com.example.app", Extra.getStringPreference(app, "package_name"));
        assertEquals("7", Extra.getStringPreference(app, "version"));
        assertEquals("Update now", Extra.getStringPreference(app, "msg"));

        // No version: the fields before it are saved, the rest keep their values, and false lets the SDK show it.
        assertEquals(1, receive("{\"update\":\"soft\",\"link\":\"com.other.app\",\"msg\":\"Later\"}"));
        assertEquals("soft", Extra.getStringPreference(app, "update_type"));
        assertEquals("com.other.app", Extra.getStringPreference(app, "package_name"));
        // Still the value from the first push, because this push had no version.
        assertEquals("7", Extra.getStringPreference(app, "version"));
        assertEquals("Update now", Extra.getStringPreference(app, "msg"));
    }
}
