/*
 * Exercises the static helpers in Extra and Package against the Robolectric application context.
 * It covers URL extraction from free text, string and long preferences with their defaults, and
 * the network and installed-package checks, each tested both ways.
 */
package inst.photodownloader.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The helpers that the downloads and pushes rest on. */
@RunWith(RobolectricTestRunner.class)
public class ExtraTest {

    /**
     * Robolectric gives each test method a fresh application, so preferences start empty in every
     * test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void extractUrlsFindsEveryUrlInOrder() {
        // The query string is kept, the uppercase scheme still matches, and the closing quote is
        // not part of the second match; results follow text order.
        assertEquals(Arrays.asList("https://www.instagram.com/p/B1/?igshid=x", "HTTP://a.b/c"),
                Extra.extractUrls("see https://www.instagram.com/p/B1/?igshid=x and \"HTTP://a.b/c\" too"));
        // The word http without a scheme separator is not a URL, and the result is an empty list
        // rather than null.
        assertEquals(Collections.emptyList(), Extra.extractUrls("on instagram. no http link"));
    }

    @Test
    public void preferencesReadBackAndDefault() {
        // Unset keys read back as the empty string and zero.
        assertEquals("", Extra.getStringPreference(context, "msg"));
        assertEquals(0, Extra.getLongPreference(context, "time"));
        // The setters return true on success; note that the value comes before the key.
        assertTrue(Extra.setStringPreference(context, "hi", "msg"));
        assertTrue(Extra.setLongPreference(context, 42, "time"));
        assertEquals("hi", Extra.getStringPreference(context, "msg"));
        assertEquals(42, Extra.getLongPreference(context, "time"));
    }

    @Test
    public void networkAndPackageAnswerBothWays() {
        // Robolectric's default active network counts as connected; clearing it on the next line
        // turns the answer to false.
        assertTrue(Extra.isNetwork(context));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(Extra.isNetwork(context));

        assertTrue(Package.isInstalled(context.getPackageName(), context));
        assertFalse(Package.isInstalled("com.example.missing", context));
    }
}
