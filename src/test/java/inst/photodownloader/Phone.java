package inst.photodownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;

import inst.photodownloader.service.ServiceInst;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the phone. The app comes up from its manifest, HomeActivity is launched and
 * starts ServiceInst, and each line of the file named by -Dclips is copied to the clipboard.
 * Prints the notification, every toast and every queued download.
 * Run with: mvn -q test -Dtest=Phone -Dclips=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    /** Makes the phone: downloads provider present, HomeActivity launched, ServiceInst started. */
    public static ServiceInst start() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        shadowOf(app.getPackageManager()).installPackage(downloads);
        Robolectric.buildActivity(HomeActivity.class).setup();
        return Robolectric.buildService(ServiceInst.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1).get();
    }

    /** Copies text as the user would, waits for the service's worker threads and runs the main looper. */
    public static void copy(String text) throws InterruptedException {
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", text));
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && !thread.isDaemon()) {
                thread.join(30000);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        ServiceInst service = start();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                + " | " + notification.extras.getString(Notification.EXTRA_TEXT)
                + " | actions: " + notification.actions[0].title + ", " + notification.actions[1].title);

        ShadowDownloadManager downloads = shadowOf((DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE));
        for (String line : Files.readAllLines(Paths.get(System.getProperty("clips")))) {
            int toasts = ShadowToast.shownToastCount();
            int requests = downloads.getRequestCount();
            System.out.println("copied: " + line);
            copy(line);
            if (ShadowToast.shownToastCount() > toasts) {
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
            for (int i = requests; i < downloads.getRequestCount(); i++) {
                ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(i));
                System.out.println("  queued: " + request.getUri() + " | " + request.getTitle()
                        + " | " + request.getDescription() + " | " + request.getDestination());
            }
        }
    }
}
