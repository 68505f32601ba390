/*
 * Runs the driver build of MainActivity under Robolectric, reusing the passenger test's static
 * helpers to start it, reach its WebView and drive its clients. A plain start, or any job link
 * that breaks the expected shape, opens the driver page. A well-formed job link loads that page
 * with the job in its fragment and leaves no back history once committed. Only the driver page
 * stays inside the WebView, and location prompts are refused.
 */
package ir.drarovio.taxi1890;

import static ir.drarovio.taxi1890.MainActivityTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowWebView;

/** The driver app, started from src/driver/AndroidManifest.xml as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class DriverTest {
    /**
     * A 48-character lowercase hex value that follows the job id; the malformed-link test shows
     * that its uppercase form, or a copy one character short, is not accepted.
     */
    static final String TOKEN = "0123456789abcdef0123456789abcdef0123456789abcdef";

    /** Keeps the current entry on clearHistory, as a real WebView does. */
    @Implements(WebView.class)
    public static class KeepCurrentEntry extends ShadowWebView {
        /**
         * Reads the current entry before the base shadow empties the list, because afterwards
         * there is none to read; it is null when nothing was committed yet, and then the list
         * simply stays empty.
         */
        @Implementation @Override protected void clearHistory() {
            WebHistoryItem current = copyBackForwardList().getCurrentItem();
            super.clearHistory();
            if (current != null) pushEntryToHistory(current.getUrl());
        }
    }
    /** Commits the last loaded page to history, as the WebView does. */
    static void commit(MainActivity activity) {
        // Pushes the entry first so that, when the client's doUpdateVisitedHistory runs, any
        // history handling it does already sees the new page as the current item.
        shadowOf(web(activity)).pushEntryToHistory(loaded(activity));
        client(activity).doUpdateVisitedHistory(web(activity), loaded(activity), false);
    }

    @Test public void driverStartOpensDriverPage() {
        MainActivity activity = start(null).get();
        assertEquals("ir.drarovio.taxi1890.driver.app", activity.getPackageName());
        assertEquals(ORIGIN + "/driver", loaded(activity));
        WebSettings settings = web(activity).getSettings();
        // Geolocation is off in this build, unlike the passenger build, which enables it.
        assertFalse(((RoboWebSettings) settings).getGeolocationEnabled());
        assertTrue(settings.getUserAgentString().endsWith(" Taxi1890Driver/0.1"));
        commit(activity);
        // Committing the plain driver page must leave history alone; clearing happens on a job
        // load, as the next test exercises.
        assertFalse(shadowOf(web(activity)).wasClearHistoryCalled());
    }

    /**
     * With this shadow, clearing leaves only the job page in the list, as on a device, instead of
     * an empty list.
     */
    @Config(shadows = KeepCurrentEntry.class)
    @Test public void jobLinkOpensJobAndClearsHistory() {
        ActivityController<MainActivity> controller = start("taxi1890driver://job/1890-00041/" + TOKEN);
        commit(controller.get());
        controller.newIntent(view("taxi1890driver://job/1890-00042/" + TOKEN));
        // The job id and token move into the driver page's fragment, joined by a dot: 1890-00042
        // and TOKEN give /driver#1890-00042.TOKEN.
        assertEquals(ORIGIN + "/driver#1890-00042." + TOKEN, loaded(controller.get()));
        commit(controller.get());
        // Two committed job pages would leave a back entry, so false here shows that history was
        // cleared on the second commit.
        assertFalse(web(controller.get()).canGoBack());
    }

    @Test public void malformedJobLinksOpenDriverPage() {
        String job = "taxi1890driver://job/1890-00042/" + TOKEN;
        // Each variant breaks one part of the link: an added query or fragment, an uppercase
        // token, a four-digit id suffix, a path other than job, a token one character short, and a
        // passenger tracking URL.
        for (String link : new String[] { job + "?x=1", job + "#x",
                "taxi1890driver://job/1890-00042/" + TOKEN.toUpperCase(),
                "taxi1890driver://job/1890-0042/" + TOKEN, "taxi1890driver://ride/1890-00042/" + TOKEN,
                job.substring(0, job.length() - 1), ORIGIN + "/t/1890-00042" })
            assertEquals(link, ORIGIN + "/driver", opened(link));
    }

    @Test public void onlyDriverPageStaysInside() {
        MainActivity activity = start(null).get();
        // false keeps the load in the WebView; the passenger root and tracking page return true
        // and are handed out.
        assertFalse(click(activity, ORIGIN + "/driver"));
        assertTrue(click(activity, ORIGIN + "/"));
        assertTrue(click(activity, ORIGIN + "/t/1890-00042"));
        assertEquals(ORIGIN + "/t/1890-00042", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void locationPromptIsDeniedAtOnce() {
        MainActivity activity = start(null).get();
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Even with fine location granted, the page gets false straight away.
        assertEquals(List.of(ORIGIN + "=false"), prompt(activity, ORIGIN, new ArrayList<>()));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
