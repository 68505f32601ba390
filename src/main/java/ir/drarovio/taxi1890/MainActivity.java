/*
 * Hosts a single WebView on a fixed HTTPS origin and acts as the passenger or driver app, chosen
 * by whether the package name contains ".driver.". Incoming intents and in-page navigations both
 * pass through incoming, internal and sameOrigin, so only whitelisted paths on that origin load
 * inside the view, while phone, SMS and other HTTPS links go to outside apps. The fields target and
 * errorPage are shared state: target remembers the last allowed page so the offline screen's retry
 * link can reload it. A page's geolocation request can leave its callback parked in geo until the
 * runtime permission answer arrives or the activity is destroyed.
 */
package ir.drarovio.taxi1890;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/** Branded WebView container for the passenger and driver apps. */
public final class MainActivity extends Activity {

    /**
     * Scheme and host that page geolocation prompts must match, with or without the trailing slash
     * a WebView may add; HOST below is checked separately against parsed URIs.
     */
    private static final String ORIGIN = "https://taxi-app.example";
    private static final String HOST = "taxi-app.example";

    private WebView web;
    private boolean driver;
    private boolean errorPage;
    private GeolocationPermissions.Callback geo;
    private String geoOrigin;
    private String target;
    private boolean clearOnCommit;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        driver = getPackageName().contains(".driver.");

        Window window = getWindow();
        window.setStatusBarColor(Color.rgb(20, 17, 12));
        window.setNavigationBarColor(Color.rgb(20, 17, 12));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(20, 17, 12));
        // On API 35 and later the root is padded by the system bars, display cutout and keyboard
        // insets so the page is not drawn beneath them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            root.setOnApplyWindowInsetsListener((view, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout() | WindowInsets.Type.ime());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
                return insets;
            });
        }
        web = new WebView(this);
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        root.requestApplyInsets();

        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Drivers never get web geolocation, so their prompts always fall through to a denial
        // below.
        settings.setGeolocationEnabled(!driver);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setUserAgentString(settings.getUserAgentString()
                + (driver ? " Taxi1890Driver/0.1" : " Taxi1890Passenger/0.1"));

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations are loaded as requested, without the whitelist check.
                if (!request.isForMainFrame()) return false;
                return navigate(request.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return navigate(Uri.parse(url));
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                if (request.isForMainFrame() && sameOrigin(request.getUrl())) showOffline();
            }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                    WebResourceResponse response) {
                // Only 5xx responses swap in the offline page; 4xx pages are shown as the server
                // sent them.
                if (request.isForMainFrame() && sameOrigin(request.getUrl())
                        && response.getStatusCode() >= 500) showOffline();
            }
            @Override public void doUpdateVisitedHistory(WebView view, String url, boolean reload) {
                if (clearOnCommit) { clearOnCommit = false; view.clearHistory(); }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) web.setForceDarkAllowed(false);
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onGeolocationPermissionsShowPrompt(String origin,
                    GeolocationPermissions.Callback callback) {
                // Grants at once only when no other prompt is pending and a location permission is
                // already held.
                boolean ours = ORIGIN.equals(origin) || (ORIGIN + "/").equals(origin);
                boolean allowed = !driver && ours && geo == null && (
                        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED
                        || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED);
                if (allowed) {
                    callback.invoke(origin, true, false);
                } else if (!driver && ours && geo == null) {
                    // Answered in onRequestPermissionsResult
                    geo = callback; geoOrigin = origin;
                    requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION }, 2);
                } else callback.invoke(origin, false, false);
            }
        });

        // If WebView state was restored, the page is not reloaded; target is only recomputed so a
        // later retry has somewhere to go.
        if (state != null && web.restoreState(state) != null) target = incoming(getIntent());
        else open(getIntent());
    }

    private void open(Intent intent) {
        String next = incoming(intent);
        // A driver job link carries a fragment; clearing history once its page commits stops Back
        // from returning to an earlier job.
        if (driver && next.contains("#") && web != null) clearOnCommit = true;
        target = next;
        errorPage = false;
        web.loadUrl(target);
    }

    private boolean navigate(Uri uri) {
        // Returning false lets the WebView load the page itself; target records it for the retry
        // link.
        if (internal(uri)) { target = uri.toString(); errorPage = false; return false; }
        // The retry link is honoured only while the offline page is showing, so a page on the
        // origin cannot trigger it otherwise.
        if ("taxi1890local".equals(uri.getScheme()) && "retry".equals(uri.getHost()) && errorPage) {
            errorPage = false; web.loadUrl(target == null ? home() : target); return true;
        }
        try {
            Intent action;
            String scheme = uri.getScheme();
            // Dial links need 3 to 16 digits or plus signs, so "tel:1890" opens the dialer but
            // "tel:12" is dropped.
            if ("tel".equals(scheme) && uri.getSchemeSpecificPart().matches("[+0-9]{3,16}"))
                action = new Intent(Intent.ACTION_DIAL, uri);
            else if ("sms".equals(scheme)) action = new Intent(Intent.ACTION_SENDTO, uri);
            else if ("https".equals(scheme) && uri.getHost() != null && uri.getUserInfo() == null)
                action = new Intent(Intent.ACTION_VIEW, uri);
            else return true;
            startActivity(action);
        } catch (Exception e) {
            new AlertDialog.Builder(this)
                    .setMessage("برنامه\u200cای برای باز کردن این پیوند پیدا نشد.")
                    .setPositiveButton("باشه", null).show();
        }
        return true;
    }

    private String incoming(Intent intent) {
        Uri data = intent == null ? null : intent.getData();
        if (data == null) return home();
        // Driver job links: taxi1890driver://job/<ride>/<token> become a fragment on the driver page
        if (driver && "taxi1890driver".equals(data.getScheme()) && "job".equals(data.getHost())
                && data.getQuery() == null && data.getFragment() == null
                && data.getPath() != null
                && data.getPath().matches("/1890-[0-9]{5}/[a-f0-9]{48}"))
                return ORIGIN + "/driver#" + data.getPath().substring(1).replace('/', '.');
        // Links failing the whitelist fall back to the home page instead of being loaded.
        return internal(data) ? data.toString() : home();
    }

    private boolean internal(Uri uri) {
        if (!sameOrigin(uri)) return false;
        String path = uri.getPath();
        if (path == null) return false;
        // Drivers may stay only on "/driver"; passengers on "/" or paths like "/t/1890-00042" and
        // "/follow/1890-00042".
        return driver ? path.equals("/driver") : path.equals("/")
                || path.matches("/(t|follow)/1890-[0-9]{5}");
    }
    private boolean sameOrigin(Uri uri) {
        // Port -1 means no explicit port, so both the bare host and :443 match; any user-info part
        // is rejected.
        return "https".equals(uri.getScheme()) && HOST.equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443) && uri.getUserInfo() == null;
    }
    private String home() { return ORIGIN + (driver ? "/driver" : "/#booking"); }

    private void showOffline() {
        // The flag stops repeated errors from reloading the offline page over itself.
        if (errorPage) return;
        errorPage = true;
        String html = "<!doctype html><html lang='fa' dir='rtl'><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<body style='font:17px sans-serif;background:#16130e;color:#fff4da;padding:12vw 7vw;line-height:2'>"
                + "<div style='color:#ffc21a'>تاکسی ۱۸۹۰ / خورموج</div><h2>اتصال برقرار نشد</h2>"
                + "<p>اینترنت را بررسی کنید و دوباره تلاش کنید. در صورت نیاز، با مرکز ۱۸۹۰ تماس بگیرید.</p>"
                + "<a style='color:#ffc21a;margin-left:20px' href='taxi1890local://retry'>تلاش دوباره</a>"
                + "<a style='color:#ffc21a' href='tel:1890'>تماس با ۱۸۹۰</a></body></html>";
        // The null base URL keeps the offline page off the origin; its links still go through
        // navigate.
        web.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

    /**
     * setIntent keeps getIntent current, so a later state restore reads the newest link.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); open(intent); }
    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        if (code == 2 && geo != null) {
            boolean granted = false;
            // Any granted entry counts, so coarse-only approval still allows location; an empty
            // result array, as from a cancelled dialog, leaves it false.
            for (int result : results) granted = granted || result == PackageManager.PERMISSION_GRANTED;
            geo.invoke(geoOrigin, granted, false); geo = null;
        }
    }
    @Override public void onBackPressed() { if (web != null && web.canGoBack()) web.goBack(); else super.onBackPressed(); }
    @Override protected void onSaveInstanceState(Bundle state) { if (web != null) web.saveState(state); super.onSaveInstanceState(state); }
    /**
     * A parked geolocation callback is answered with a denial before the WebView is destroyed.
     */
    @Override protected void onDestroy() { if (geo != null) { geo.invoke(geoOrigin, false, false); geo = null; } if (web != null) web.destroy(); super.onDestroy(); }
}
