/*
 * Checks that launching HomeActivity starts ServiceInst, that a launch carrying the boolean extra
 * close stops it and finishes the activity, and that the service's foreground notification offers
 * the paths back into both. The first test drives the activity twice and reads the started and
 * then the stopped service intents off the shadow application. The second creates the service
 * alone and inspects the notification recorded during its creation.
 */
package inst.photodownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.content.Intent;

import inst.photodownloader.helper.MyApp;
import inst.photodownloader.service.ServiceInst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app starts its service, which posts the notification that can close it. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void homeStartsServiceAndCloseStopsIt() {
        // Robolectric builds the application class named in the manifest, so this confirms the app
        // comes up as MyApp.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        // setup runs the full create, start and resume sequence; with no close extra the activity
        // takes the start branch.
        Robolectric.buildActivity(HomeActivity.class).setup();
        // getNextStartedService pops the oldest recorded start, which here is the one HomeActivity
        // made.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceInst.class.getName(), started.getComponent().getClassName());

        // This is the same intent that the notification's Close action carries, as the second test
        // checks.
        Intent close = new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra("close", true);
        // create alone is enough, because the close branch stops the service and finishes before
        // the layout is set.
        ActivityController<HomeActivity> closing = Robolectric.buildActivity(HomeActivity.class, close).create();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(ServiceInst.class.getName(), stopped.getComponent().getClassName());
        assertTrue(closing.get().isFinishing());
    }

    @Test
    public void serviceShowsForegroundNotification() {
        // Built without the activity: create by itself records the foreground notification.
        ServiceInst service = Robolectric.buildService(ServiceInst.class).create().get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(service.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Click copy link to download photo/video", notification.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the notification body reopens HomeActivity without the close extra, so it takes
        // the start branch again.
        assertEquals(HomeActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // Action order matters: index 0 is Downloads and index 1 is Close.
        assertEquals("Downloads", notification.actions[0].title);
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(notification.actions[0].actionIntent).getSavedIntent().getAction());
        assertEquals("Close", notification.actions[1].title);
        Intent close = shadowOf(notification.actions[1].actionIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), close.getComponent().getClassName());
        assertTrue(close.getBooleanExtra("close", false));
    }
}
