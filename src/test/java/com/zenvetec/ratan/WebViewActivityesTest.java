/*
 * Drives the add-money WebView activity under Robolectric and checks how it routes page
 * navigation: ordinary http(s) links stay in the WebView, while payment-scheme and intent: links
 * become ACTION_VIEW intents aimed at a registered payment package, or a toast when none handles
 * them. Each test gets a fresh activity from startScreen, then feeds URLs to the activity's
 * WebViewClient, calls the "AndroidInterface" JavaScript bridge, or idles the main looper so
 * delayed work runs. Payment apps exist only once install registers them with the shadow package
 * manager, so a test expecting a launch must install first; assertOpened and assertNothingOpened
 * consume the queue of started activities in order.
 */
package com.zenvetec.ratan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityesTest {

    /**
     * Package names used both to register fake apps and as the target package expected on launched
     * intents.
     */
    private static final String PHONEPE = "com.phonepe.app";
    private static final String PAYTM = "net.one97.paytm";
    private static final String GPAY = "com.google.android.apps.nbu.paisa.user";

    private WebViewActivityes activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void startScreen() {
        // The name holds a space and the amount an ampersand so the first test can check both are
        // percent-encoded (%20 and %26) instead of splitting the amount parameter.
        activity = start(new Intent()
                .putExtra("username", "Ravi Kumar")
                .putExtra("amount", "100&5"));
        webView = activity.findViewById(R.id.webView);
        // The WebViewClient the activity installed; tests call its callbacks directly rather than
        // loading real pages.
        client = webView.getWebViewClient();
    }

    private static WebViewActivityes start(Intent intent) {
        // The target class is set here so callers can pass a bare Intent; setup() takes the
        // activity through create, start and resume, so its WebView has already loaded the first
        // URL.
        intent.setClass(RuntimeEnvironment.getApplication(), WebViewActivityes.class);
        return Robolectric.buildActivity(WebViewActivityes.class, intent).setup().get();
    }

    /** Registers a payment app that views the UPI and app link schemes. */
    private static void install(String packageName) {
        // The activity name is made up; only its package and the filter below matter when an
        // intent is resolved.
        ComponentName pay = new ComponentName(packageName, packageName + ".Pay");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // One filter covers all five schemes with CATEGORY_DEFAULT, so a VIEW intent for any of
        // them resolves to this package.
        for (String scheme : new String[]{"upi", "phonepe", "paytmmp", "gpay", "tez"}) {
            filter.addDataScheme(scheme);
        }
        ShadowPackageManager packages =
                shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity has to be registered before a filter can be attached to it.
        packages.addActivityIfNotPresent(pay);
        packages.addIntentFilterForActivity(pay, filter);
    }

    private boolean open(String url) {
        // Marked as main frame, this goes through the WebResourceRequest overload; some tests also
        // call the String overload directly.
        return client.shouldOverrideUrlLoading(webView, new Request(url, true));
    }

    /** Asserts that the next started activity is the app's VIEW of the link. */
    private void assertOpened(String packageName, String url) {
        // getNextStartedActivity removes the intent it returns, so each call checks one launch. A
        // null packageName asserts an intent with no package set, as openGPay and the QR flow
        // produce.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(packageName, started.getPackage());
        assertEquals(url, started.getDataString());
    }

    private void assertNothingOpened() {
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The activity binds the bridge under "AndroidInterface"; the cast fails if another object is
     * bound there.
     */
    private WebViewActivityes.JavaScriptInterface bridge() {
        return (WebViewActivityes.JavaScriptInterface)
                shadowOf(webView).getJavascriptInterface("AndroidInterface");
    }

    /**
     * Matches whole messages only, and only under the PAYMENT_DEBUG tag.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("PAYMENT_DEBUG").stream()
                .anyMatch(item -> item.msg.equals(message));
    }

    @Test
    public void opensAddMoneyPageForUserAndAmount() {
        assertEquals("http://localhost:8080/add-money.php?username=Ravi%20Kumar&amount=100%265",
                shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertNotNull(bridge());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertNotNull(activity.findViewById(R.id.logos));

        // With no extras both parameters come out empty rather than the text "null".
        WebView empty = start(new Intent()).findViewById(R.id.webView);
        assertEquals("http://localhost:8080/add-money.php?username=&amount=",
                shadowOf(empty).getLastLoadedUrl());
    }

    @Test
    public void webLinksStayInPage() {
        String qr = "https://v1-api.newqr.info/qr?id=7";
        for (String url : new String[]{"http://localhost:8080/done.php", qr}) {
            // False means the WebView loads the URL itself; both overloads must agree, and the QR
            // link is also logged on the way through.
            assertFalse(open(url));
            assertFalse(client.shouldOverrideUrlLoading(webView, url));
        }
        assertTrue(logged("GPAY QR URL DETECTED: " + qr));
        assertNothingOpened();
    }

    @Test
    public void phonePeLinkOpensPhonePeWithItsQuery() {
        install(PHONEPE);
        assertTrue(client.shouldOverrideUrlLoading(webView, "phonepe://pay?pa=shop@upi"));
        assertOpened(PHONEPE, "phonepe://pay?pa=shop@upi");

        assertTrue(open("phonepe://pay"));
        assertNothingOpened();
        assertEquals("PhonePe payment details nahi mile", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paytmAndGooglePayLinksOpenTheirApps() {
        install(PAYTM);
        install(GPAY);
        assertTrue(open("paytmmp://pay?pa=shop@upi"));
        assertOpened(PAYTM, "paytmmp://pay?pa=shop@upi");
        assertTrue(open("gpay://upi/pay?pa=shop@upi"));
        assertOpened(GPAY, "gpay://upi/pay?pa=shop@upi");
        // tez links go to the same GPAY package as gpay links.
        assertTrue(open("tez://upi/pay?pa=shop@upi"));
        assertOpened(GPAY, "tez://upi/pay?pa=shop@upi");
    }

    @Test
    public void upiLinkOpensFirstInstalledApp() {
        // Even with no app installed the upi link is consumed, so the WebView never tries to load
        // a scheme it cannot show.
        assertTrue(open("upi://pay?pa=shop@upi"));
        assertNothingOpened();
        assertEquals("UPI payment app installed nahi hai", ShadowToast.getTextOfLatestToast());
        assertTrue(open("paytmmp://pay?pa=shop@upi"));
        assertEquals("Paytm installed nahi hai", ShadowToast.getTextOfLatestToast());

        // Install order sets no priority: PAYTM wins over GPAY here, and once PHONEPE is installed
        // it wins over both.
        install(GPAY);
        install(PAYTM);
        assertTrue(open("upi://pay?pa=shop@upi"));
        assertOpened(PAYTM, "upi://pay?pa=shop@upi");
        install(PHONEPE);
        assertTrue(open("upi://pay?pa=shop@upi"));
        assertOpened(PHONEPE, "upi://pay?pa=shop@upi");
    }

    @Test
    public void intentLinksOpenTheirAppOrFallback() {
        install(PHONEPE);
        install(PAYTM);
        install(GPAY);
        assertTrue(open("intent://pay?pa=shop@upi#Intent;scheme=tez;package=" + GPAY + ";end"));
        assertOpened(GPAY, "tez://pay?pa=shop@upi");
        assertTrue(open("intent://pay?pa=shop@upi#Intent;scheme=paytmmp;package=" + PAYTM + ";end"));
        assertOpened(PAYTM, "paytmmp://pay?pa=shop@upi");
        assertTrue(open("intent://pay?pa=shop@upi#Intent;scheme=upi;package=" + PHONEPE + ";end"));
        assertOpened(PHONEPE, "upi://pay?pa=shop@upi");
        // Without a package the upi link follows the same preference as a plain upi link, landing
        // on PHONEPE.
        assertTrue(open("intent://pay?pa=shop@upi#Intent;scheme=upi;end"));
        assertOpened(PHONEPE, "upi://pay?pa=shop@upi");

        // The link carries a component, launch flags and an SEL selector, yet the started intent
        // must have none of them: only scheme, data and package survive.
        assertTrue(open("intent://pay?pa=shop@upi#Intent;scheme=paytmmp;package=" + PAYTM
                + ";component=" + PAYTM + "/.Other;launchFlags=0x1;"
                + "SEL;component=" + PAYTM + "/.Inner;end"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNull(started.getComponent());
        assertNull(started.getSelector());
        assertEquals(0, started.getFlags());

        // The scheme "other" has no handler, so the URL-encoded S.browser_fallback_url extra is
        // decoded and loaded in the WebView instead.
        assertTrue(open("intent://scan#Intent;scheme=other;"
                + "S.browser_fallback_url=http%3A%2F%2Flocalhost%3A8080%2Fpay.php;end"));
        assertNothingOpened();
        assertEquals("http://localhost:8080/pay.php", shadowOf(webView).getLastLoadedUrl());

        // market links are consumed without starting anything.
        assertTrue(open("market://details?id=" + PHONEPE));
        assertNothingOpened();
    }

    @Test
    public void pageFinishedKeepsPaytmUpiForPhonePeAndHidesCover() {
        // The subclass records callbacks instead of running script, so the test answers them by
        // hand.
        List<ValueCallback<String>> scripts = new ArrayList<>();
        WebView page = new WebView(activity) {
            @Override
            public void evaluateJavascript(String script, ValueCallback<String> callback) {
                scripts.add(callback);
            }
        };
        client.onPageFinished(page, "http://localhost:8080/add-money.php");
        // onPageFinished must send four scripts; the answer to the first, a JSON-quoted string,
        // becomes the stored payment link.
        assertEquals(4, scripts.size());
        scripts.get(0).onReceiveValue("\"upi://pay?pa=shop%40upi&pn=Shop&am=100&cu=INR\"");

        install(PHONEPE);
        bridge().phonePeClicked();
        assertOpened(PHONEPE, "upi://pay?pa=shop%40upi&pn=Shop&am=100&cu=INR");
        assertTrue(open("phonepe://native"));
        assertOpened(PHONEPE, "upi://pay?pa=shop%40upi&pn=Shop&am=100&cu=INR");

        View cover = activity.findViewById(R.id.progress);
        assertEquals(View.VISIBLE, cover.getVisibility());
        // The progress cover hides only after a delay; idling one second of looper time lets it
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, cover.getVisibility());
    }

    @Test
    public void bridgeOpensPaymentApps() {
        install(PHONEPE);
        install(PAYTM);
        install(GPAY);
        bridge().openPhonePe("upi://pay?pa=shop@upi");
        assertOpened(PHONEPE, "upi://pay?pa=shop@upi");
        bridge().openPaytm("paytmmp://pay?pa=shop@upi");
        assertOpened(PAYTM, "paytmmp://pay?pa=shop@upi");
        bridge().openGPay("upi://pay?pa=shop@upi");
        // openGPay leaves the package unset, so any installed UPI handler may take the link.
        assertOpened(null, "upi://pay?pa=shop@upi");

        bridge().phonePeClicked();
        assertEquals("PhonePe payment details nahi mile", ShadowToast.getTextOfLatestToast());
        // Empty, blank and null URLs are each refused with their own toast before any launch.
        bridge().openPhonePe("");
        assertEquals("PhonePe payment URL nahi mila", ShadowToast.getTextOfLatestToast());
        bridge().openPaytm(" ");
        assertEquals("Paytm URL nahi mila", ShadowToast.getTextOfLatestToast());
        bridge().openGPay(null);
        assertEquals("Google Pay URL nahi mila", ShadowToast.getTextOfLatestToast());
        assertNothingOpened();
    }

    /** Clicks Google Pay and answers each resource read with the page's QR image. */
    private void clickGooglePayWithQr() {
        String resources = "\"[\\\"http://localhost:8080/app.js\\\",\\\"https://api.qrserver.com/"
                + "v1/create-qr-code?size=200x200&data=upi%253A%252F%252Fpay%253Fpa%253Dshop"
                + "%2540upi%2526am%253D100\\\"]\"";
        bridge().gPayClicked();
        long previous = 0;
        // The delays are times after the click; each step idles only the gap since the last one
        // (300, 500, 700 ms and so on), then answers the latest script with the same list, as
        // repeated polling would see.
        for (long delay : new long[]{300, 800, 1500, 2500, 4000, 6000}) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay - previous));
            shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(resources);
            previous = delay;
        }
    }

    @Test
    public void googlePayQrOpensUpiOncePerClick() {
        install(GPAY);
        clickGooglePayWithQr();
        // All six polls find the QR, yet only one launch happens; a second click lets it launch
        // again.
        assertOpened(null, "upi://pay?pa=shop@upi&am=100");
        assertNothingOpened();

        clickGooglePayWithQr();
        assertOpened(null, "upi://pay?pa=shop@upi&am=100");
        assertNothingOpened();
    }

    @Test
    public void googlePayQrWithoutUpiAppShowsToast() {
        // With checkActivities on, startActivity throws when nothing resolves, which is the path
        // to the no-app toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        clickGooglePayWithQr();
        assertEquals("Google Pay / UPI app not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageAlertShowsToastAndIsConfirmed() {
        // The callback ignores completion; getResult reports whether the client confirmed the
        // alert.
        JsResult result = new JsResult(done -> { });
        assertTrue(webView.getWebChromeClient()
                .onJsAlert(webView, "http://localhost:8080/", "Payment pending", result));
        assertEquals("Payment pending", ShadowToast.getTextOfLatestToast());
        assertTrue(result.getResult());
    }

    @Test
    public void backGoesBackInPageElseLeaves() {
        // The shadow flag stands in for real page history.
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mainPageLoadErrorIsLogged() {
        WebResourceError error = new WebResourceError() {
            @Override
            public int getErrorCode() {
                return WebViewClient.ERROR_CONNECT;
            }

            @Override
            public CharSequence getDescription() {
                return "net::ERR_CONNECTION_REFUSED";
            }
        };
        // A subresource failure is not logged; only the main-frame failure logs its description.
        client.onReceivedError(webView, new Request("http://localhost:8080/logo.png", false), error);
        assertFalse(logged("WEBVIEW ERROR: net::ERR_CONNECTION_REFUSED"));
        client.onReceivedError(webView, new Request("http://localhost:8080/", true), error);
        assertTrue(logged("WEBVIEW ERROR: net::ERR_CONNECTION_REFUSED"));
    }

    /** A WebView request as the page makes it. */
    private static class Request implements WebResourceRequest {
        private final Uri url;
        private final boolean mainFrame;

        Request(String url, boolean mainFrame) {
            this.url = Uri.parse(url);
            this.mainFrame = mainFrame;
        }

        @Override
        public Uri getUrl() {
            return url;
        }

        @Override
        public boolean isForMainFrame() {
            return mainFrame;
        }

        @Override
        public boolean isRedirect() {
            // Every request is a non-redirect GET with a user gesture and no headers; only the URL
            // and main-frame flag vary.
            return false;
        }

        @Override
        public boolean hasGesture() {
            return true;
        }

        @Override
        public String getMethod() {
            return "GET";
        }

        @Override
        public Map<String, String> getRequestHeaders() {
            return Collections.emptyMap();
        }
    }
}
