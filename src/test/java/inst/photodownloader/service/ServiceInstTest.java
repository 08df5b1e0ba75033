/*
 * Runs the whole path from a copied link to a download. MockWebServer serves saved post pages,
 * Phone copies a sentence containing the server's post URL, and the test checks which
 * DownloadManager requests ServiceInst queued and how many toasts it showed. Responses are
 * answered in the order they were enqueued, so each one must be queued before the copy that
 * fetches it.
 */
package inst.photodownloader.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import inst.photodownloader.Phone;
import inst.photodownloader.R;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** A copied post link is fetched and its photo or video queued, through ServiceInst's clipboard listener. */
@RunWith(RobolectricTestRunner.class)
public class ServiceInstTest {

    private final MockWebServer server = new MockWebServer();
    private ServiceInst service;
    private ShadowDownloadManager downloads;

    @Before
    public void setUp() throws Exception {
        server.start();
        // Phone.start registers the downloads provider, launches HomeActivity and returns the
        // service it started, as on a device.
        service = Phone.start();
        downloads = shadowOf((DownloadManager) service.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private void copyPost(String page, String owner) throws Exception {
        // Reads the saved page from stubs/instagram/p/<page>/index.html.
        String html = new String(Files.readAllBytes(Paths.get("stubs/instagram/p", page, "index.html")));
        // String.replace prefixes every username value in the page with owner; for example, owner
        // x/ turns alice into x/alice.
        server.enqueue(new MockResponse().setBody(html.replace("\"username\":\"", "\"username\":\"" + owner)));
        // The sentence mentions instagram.com the way shared text does, while the link itself
        // points at the local server.
        Phone.copy("A post on instagram.com: " + server.url("/p/" + page + "/"));
    }

    private void assertQueued(int id, String uri, String title, String file) {
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(id));
        assertEquals(uri, request.getUri().toString());
        assertEquals(title, request.getTitle());
        // The expected destination is a file inside a folder named after the app, within the
        // public Downloads directory.
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), service.getString(R.string.app_name));
        assertEquals(new File(folder, file).getPath(), request.getDestination().getPath());
    }

    @Test
    public void photoAndVideoPostsAreQueued() throws Exception {
        copyPost("photo1", "");
        copyPost("video1", "");
        copyPost("photo1", "x/");
        // Each post adds exactly one request, numbered in copy order from 0.
        assertEquals(3, downloads.getRequestCount());
        // The media URLs come from the stub pages and point at localhost:8000; they are only
        // queued here and never fetched.
        assertQueued(0, "http://localhost:8000/media/alice.jpg", "alice's photo", "alice.jpg");
        assertQueued(1, "http://localhost:8000/media/bob.mp4", "bob's video", "bob.mp4");
        // The owner x/ stays in the title, but its slash becomes an underscore in the file name,
        // where it would otherwise add a directory level.
        assertQueued(2, "http://localhost:8000/media/alice.jpg", "x/alice's photo", "x_alice.jpg");
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void failedFetchAfterADownloadShowsProblemAndQueuesNothing() throws Exception {
        // Starts with one successful download, so the failures below are checked after the service
        // has already queued something.
        copyPost("photo1", "");
        // A page with no post data, served to the next request.
        server.enqueue(new MockResponse().setBody("<html><head><title>Not a post</title></head></html>"));
        Phone.copy("instagram.com " + server.url("/p/none/"));
        // Nothing is expected to listen on port 1, so this fetch fails without reaching the mock
        // server.
        Phone.copy("instagram.com http://localhost:1/p/photo1/");
        assertEquals(1, downloads.getRequestCount());
        // One toast for each of the two failures, and none for the success.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void badLinksShowProblemAndOtherTextIsIgnored() throws Exception {
        // A link with no mention of instagram in the text shows no toast.
        Phone.copy("hello, see http://localhost/p/1/");
        assertEquals(0, ShadowToast.shownToastCount());

        Phone.copy("Shared from instagram. but the http link got lost");
        // A mention of instagram with no http link still counts as a failed share.
        assertEquals(service.getString(R.string.problem), ShadowToast.getTextOfLatestToast());

        // Disabling the downloads provider makes the service report a problem instead of queueing.
        service.getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        copyPost("photo1", "");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(0, downloads.getRequestCount());
        // The page was still fetched once, so the disabled provider is noticed only after the
        // fetch.
        assertEquals(1, server.getRequestCount());
    }
}
