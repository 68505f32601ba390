/*
 * Starts the passenger build of MainActivity under Robolectric with MAIN or VIEW intents, then
 * checks what its WebView loads and how its WebViewClient and WebChromeClient answer. The static
 * helpers are shared with DriverTest: start builds and sets up the activity, web reaches the
 * WebView inside the content view, and loaded, click and prompt read or drive it through its
 * shadows. The tests cover which deep links open inside, how page links are kept, sent out or
 * dropped, the offline page and its retry target, location permission answers, back handling,
 * state restore, and window insets.
 */
package ir.drarovio.taxi1890;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The passenger app, started from src/main/AndroidManifest.xml as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Loaded URLs are compared with this as plain strings, so an explicit port is kept as written,
     * as with :443 below.
     */
    static final String ORIGIN = "https://taxi-app.example";

    static Intent view(String link) { return new Intent(Intent.ACTION_VIEW, Uri.parse(link)); }
    /**
     * setup() runs the lifecycle through resume and makes the activity visible, so the first page
     * is already loaded when the caller looks; a null link means a launcher start.
     */
    static ActivityController<MainActivity> start(String link) {
        return Robolectric.buildActivity(MainActivity.class,
                link == null ? new Intent(Intent.ACTION_MAIN) : view(link)).setup();
    }
    /**
     * Expects the content view's first child to be a wrapper whose first child is the WebView; if
     * that layout changes, a cast fails.
     */
    static WebView web(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }
    static WebViewClient client(Activity activity) { return shadowOf(web(activity)).getWebViewClient(); }
    static String loaded(Activity activity) { return shadowOf(web(activity)).getLastLoadedUrl(); }
    static String opened(String link) { return loaded(start(link).get()); }
    /**
     * Carries only the URL and the main-frame flag; every request otherwise looks like a
     * user-gestured GET without redirect or headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
    /**
     * Returns shouldOverrideUrlLoading's answer for a main-frame tap: false keeps the load inside,
     * true means the client took the link itself, whether it started an activity, showed a dialog
     * or dropped it.
     */
    static boolean click(Activity activity, String url) {
        return client(activity).shouldOverrideUrlLoading(web(activity), request(url, true));
    }
    /** Collects the page's location answers as "origin=allowed". */
    static List<String> prompt(Activity activity, String origin, List<String> answers) {
        // Each answer is appended as "origin=allowed" and retain is ignored; returning the same
        // list lets calls nest, and an answer may arrive later, after a permission result.
        shadowOf(web(activity)).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin,
                (o, allow, retain) -> answers.add(o + "=" + allow));
        return answers;
    }

    @Test public void passengerStartOpensBooking() {
        MainActivity activity = start(null).get();
        assertEquals("ir.drarovio.taxi1890", activity.getPackageName());
        assertEquals(ORIGIN + "/#booking", loaded(activity));
        WebSettings s = web(activity).getSettings();
        assertTrue(s.getJavaScriptEnabled() && s.getDomStorageEnabled()
                && ((RoboWebSettings) s).getGeolocationEnabled());
        assertFalse(s.getAllowFileAccess() || s.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, s.getMixedContentMode());
        assertTrue(s.getUserAgentString().endsWith(" Taxi1890Passenger/0.1"));
    }

    @Test public void passengerLinksOpenInsideOrFallBackHome() {
        assertEquals(ORIGIN + "/t/1890-00042", opened(ORIGIN + "/t/1890-00042"));
        // An explicit default port is accepted and stays verbatim in the loaded URL.
        assertEquals(ORIGIN + ":443/follow/1890-00042", opened(ORIGIN + ":443/follow/1890-00042"));
        // Refused, in order: the driver page, a four-digit id suffix, another host, another port,
        // plain http and a user-info part; each falls back to the booking page.
        for (String refused : new String[] { ORIGIN + "/driver", ORIGIN + "/t/1890-0042",
                "https://evil.example/t/1890-00042", ORIGIN + ":8443/t/1890-00042",
                "http://taxi-app.example/t/1890-00042", "https://u@taxi-app.example/t/1890-00042" })
            assertEquals(refused, ORIGIN + "/#booking", opened(refused));
    }

    @Test public void newLinkReplacesPageAndIntent() {
        ActivityController<MainActivity> controller = start(null);
        Intent link = view(ORIGIN + "/follow/1890-00007");
        controller.newIntent(link);
        // The activity's intent becomes this exact object, so later getIntent calls see the new
        // link.
        assertSame(link, controller.get().getIntent());
        assertEquals(ORIGIN + "/follow/1890-00007", loaded(controller.get()));
    }

    @Test public void pageLinksLoadInsideOrGoOut() {
        MainActivity activity = start(null).get();
        assertFalse(click(activity, ORIGIN + "/t/1890-00001"));
        // Sub-frame requests to another host are not overridden, so embedded content loads in
        // place.
        assertFalse(client(activity).shouldOverrideUrlLoading(web(activity),
                request("https://maps.example/embed", false)));
        // tel opens the dialer, sms a send-to intent, and other https hosts a view intent, each
        // carrying the link unchanged.
        for (String[] out : new String[][] { { "tel:+981890", Intent.ACTION_DIAL },
                { "sms:1890", Intent.ACTION_SENDTO }, { "https://maps.example/x", Intent.ACTION_VIEW } }) {
            assertTrue(click(activity, out[0]));
            Intent sent = shadowOf(activity).getNextStartedActivity();
            assertEquals(out[1], sent.getAction());
            assertEquals(out[0], sent.getDataString());
        }
        // A too-short number, a number with a letter, a URL with user info and an intent: link are
        // all consumed without starting anything.
        for (String dropped : new String[] { "tel:12", "tel:18a90", "https://u@maps.example/",
                "intent://x#Intent;end" })
            assertTrue(dropped, click(activity, dropped));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // With activity checking on, starting an intent nothing resolves throws
        // ActivityNotFoundException, so the maps link now ends in an alert dialog.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(click(activity, "https://maps.example/x"));
        assertEquals("برنامه\u200cای برای باز کردن این پیوند پیدا نشد.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test public void offlinePageShowsOnOriginFailuresAndRetriesLastAllowedPage() {
        MainActivity activity = start(ORIGIN + "/t/1890-00042").get();
        WebView web = web(activity);
        WebViewClient client = client(activity);
        assertFalse(click(activity, ORIGIN + "/follow/1890-00042"));
        // With no failure yet, the retry link is consumed and the last loaded URL is still the
        // deep link, not the tapped /follow page.
        assertTrue(click(activity, "taxi1890local://retry"));
        assertEquals(ORIGIN + "/t/1890-00042", loaded(activity));
        // A main-frame failure on another host and a sub-frame failure on the origin both leave
        // the page alone.
        client.onReceivedError(web, request("https://cdn.example/app.js", true), null);
        client.onReceivedError(web, request(ORIGIN + "/t/1890-00042", false), null);
        // A 404 from the origin does not bring up the offline page; the 503 below does.
        client.onReceivedHttpError(web, request(ORIGIN + "/", true),
                new WebResourceResponse("text/html", "UTF-8", 404, "Not Found", null, null));
        assertNull(shadowOf(web).getLastLoadDataWithBaseURL());
        client.onReceivedHttpError(web, request(ORIGIN + "/", true),
                new WebResourceResponse("text/html", "UTF-8", 503, "Unavailable", null, null));
        String page = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("href='taxi1890local://retry'") && page.contains("href='tel:1890'"));
        // Blanks the recorded data so the next check shows whether a second origin failure loads
        // the offline page again; it does not.
        web.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null);
        client.onReceivedError(web, request(ORIGIN + "/", true), null);
        assertEquals("", shadowOf(web).getLastLoadDataWithBaseURL().data);
        // Retry now reloads the last page the client kept inside, the tapped /follow link, rather
        // than the start link.
        assertTrue(click(activity, "taxi1890local://retry"));
        assertEquals(ORIGIN + "/follow/1890-00042", loaded(activity));
    }

    @Test public void locationPromptIsGrantedWhenPermissionIsHeld() {
        MainActivity activity = start(null).get();
        shadowOf(activity).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Coarse permission alone is enough; both the bare origin and the one with a trailing
        // slash get true at once, with no request made.
        assertEquals(List.of(ORIGIN + "=true", ORIGIN + "/=true"),
                prompt(activity, ORIGIN + "/", prompt(activity, ORIGIN, new ArrayList<>())));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test public void locationPromptWaitsForPermissionAnswer() {
        MainActivity activity = start(null).get();
        List<String> answers = prompt(activity, ORIGIN, new ArrayList<>());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Without any location permission, the first prompt asks for fine and coarse together and
        // waits.
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION }, asked.requestedPermissions);
        // A second prompt for the same origin leaves one ORIGIN answer as false, and a foreign
        // origin is answered false at once.
        prompt(activity, ORIGIN, answers);
        prompt(activity, "https://evil.example", answers);
        // Fine denied (-1) but coarse granted (0) is enough to answer the waiting prompt true.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { -1, 0 });
        MainActivity cancelled = start(null).get();
        prompt(cancelled, ORIGIN, answers);
        // An empty result, as when the dialog is cancelled, answers the waiting prompt false.
        cancelled.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        ActivityController<MainActivity> destroyed = start(null);
        prompt(destroyed.get(), ORIGIN + "/", answers);
        assertNotNull(shadowOf(destroyed.get()).getLastRequestedPermission());
        // Destroying the activity while a request is pending answers that prompt false.
        destroyed.destroy();
        assertEquals(List.of(ORIGIN + "=false", "https://evil.example=false", ORIGIN + "=true",
                ORIGIN + "=false", ORIGIN + "/=false"), answers);
    }

    @Test public void backGoesBackThenLeaves() {
        MainActivity activity = start(null).get();
        shadowOf(web(activity)).setCanGoBack(true);
        // With history, back calls goBack and the activity stays; without history, it finishes.
        activity.onBackPressed();
        assertEquals(1, shadowOf(web(activity)).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(web(activity)).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test public void restoredPageIsNotReloadedButRetryTargetsIntent() {
        ActivityController<MainActivity> first = start(ORIGIN + "/t/1890-00042");
        shadowOf(web(first.get())).pushEntryToHistory(ORIGIN + "/t/1890-00042");
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        // Setting up from saved state with a different VIEW intent shows the saved page instead of
        // loading the intent's link.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                view(ORIGIN + "/follow/1890-00007")).setup(state).get();
        assertEquals(ORIGIN + "/t/1890-00042", loaded(activity));
        client(activity).onReceivedError(web(activity), request(ORIGIN + "/", true), null);
        // After a failure, retry targets the new intent's link rather than the restored page.
        assertTrue(click(activity, "taxi1890local://retry"));
        assertEquals(ORIGIN + "/follow/1890-00007", loaded(activity));
    }

    @Test public void rootIsPaddedByInsetsAndColoured() {
        MainActivity activity = start(null).get();
        ViewGroup root = (ViewGroup) web(activity).getParent();
        // Padding follows the insets: 24 from the status bar at the top and 300 from the keyboard
        // at the bottom.
        root.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0))
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, 300)).build());
        assertEquals(24, root.getPaddingTop());
        assertEquals(300, root.getPaddingBottom());
        // The same dark colour fills the root background and both system bars.
        int dark = Color.rgb(20, 17, 12);
        assertEquals(dark, ((ColorDrawable) root.getBackground()).getColor());
        assertEquals(dark, activity.getWindow().getStatusBarColor());
        assertEquals(dark, activity.getWindow().getNavigationBarColor());
    }
}
