package com.zenvetec.ratan;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URLDecoder;

import org.json.JSONArray;

public class WebViewActivityes extends AppCompatActivity {

    /**
     * Every log line in the class uses this single tag, so one logcat filter shows the whole
     * payment flow.
     */
    private static final String TAG = "PAYMENT_DEBUG";

    /**
     * Intents get one of these values through setPackage, so they resolve only to that app;
     * resolveActivity returns null when it is not installed, and no other app is offered.
     */
    private static final String PHONEPE_PACKAGE = "com.phonepe.app";
    private static final String GPAY_PACKAGE = "com.google.android.apps.nbu.paisa.user";
    private static final String PAYTM_PACKAGE = "net.one97.paytm";

    private WebView webView;
    private RelativeLayout progressBar;
    private String phonePeUpiUrl = null;
    /**
     * Lets findGPayUpi open only the first link found across the six scans scheduled per click.
     * onPageStarted and gPayClicked set it back to false, and findGPayUpi sets it to true just
     * before opening.
     */
    private boolean gPayOpened = false;
    /**
     * The settings, both clients and the bridge are installed before loadUrl at the end, so the
     * first page already runs with them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view_activityes);

        progressBar = findViewById(R.id.progress);
        webView = findViewById(R.id.webView);
        ImageView logoView = findViewById(R.id.logos);

        WebSettings webSettings = webView.getSettings();
        // JavaScript must be on for the evaluateJavascript scripts and for page code to call the
        // AndroidInterface bridge.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        // Wide viewport plus overview mode lays the page out at its own width and then scales it
        // down to fit the screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setSupportZoom(true);
        webSettings.setDefaultTextEncodingName("utf-8");

        JavaScriptInterface jsInterface = new JavaScriptInterface();
        // The name "AndroidInterface" must match the global used by the injected scripts, which
        // call AndroidInterface.phonePeClicked and AndroidInterface.gPayClicked. Only methods
        // marked @JavascriptInterface can be reached from the page.
        webView.addJavascriptInterface(jsInterface, "AndroidInterface");

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Each new page may open a link again, including a page loaded by
                // browser_fallback_url.
                gPayOpened = false;

                Log.d(TAG, "PAGE STARTED: " + url);
            }

            /**
             * Android 7+
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    WebResourceRequest request) {

                if (request == null || request.getUrl() == null) {
                    // Returning false lets the WebView load the request itself.
                    return false;
                }

                Uri uri = request.getUrl();

                String url = uri.toString();
                String scheme = uri.getScheme();

                Log.d(TAG, "URL RECEIVED: " + url);
                Log.d(TAG, "SCHEME: " + scheme);
                Log.d(TAG, "HOST: " + uri.getHost());

                // Web URLs always stay inside the WebView. The host test that follows only logs
                // and does not change the outcome.
                if ("http".equalsIgnoreCase(scheme)
                        || "https".equalsIgnoreCase(scheme)) {

                    // GPay QR URL detect
                    if ("v1-api.newqr.info".equalsIgnoreCase(uri.getHost())) {

                        Log.d(TAG, "GPAY QR URL DETECTED: " + url);
                    }

                    return false;
                }

                // Any non-web scheme goes to handleUrl, whose true result stops the WebView from
                // trying to load it.
                return handleUrl(url);
            }

            /**
             * Android below 7
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // This overload for older API levels repeats the logic above but takes a raw
                // string. A parse failure returns true, so that URL is dropped without loading.
                if (url == null || url.trim().isEmpty()) {
                    return false;
                }

                Uri uri;

                try {
                    uri = Uri.parse(url);
                } catch (Exception e) {
                    Log.e(TAG, "URI PARSE ERROR", e);
                    return true;
                }

                String scheme = uri.getScheme();

                Log.d(TAG, "URL RECEIVED: " + url);
                Log.d(TAG, "SCHEME: " + scheme);
                Log.d(TAG, "HOST: " + uri.getHost());

                if ("http".equalsIgnoreCase(scheme)
                        || "https".equalsIgnoreCase(scheme)) {

                    // GPay QR URL detect
                    if ("v1-api.newqr.info".equalsIgnoreCase(uri.getHost())) {

                        Log.d(TAG, "GPAY QR URL DETECTED: " + url);
                    }

                    return false;
                }

                return handleUrl(url);
            }

            // Returns true for every non-web scheme, including unknown ones at the end, so the
            // WebView never tries to load them. It returns false for empty input, a missing scheme
            // or http/https, which hands the URL back to the WebView.
            private boolean handleUrl(String url) {

                if (url == null || url.trim().isEmpty()) {
                    return false;
                }

                Uri uri;

                try {
                    uri = Uri.parse(url);
                } catch (Exception e) {
                    Log.e(TAG, "URI PARSE ERROR", e);
                    return true;
                }

                if (uri == null) {
                    return true;
                }

                String scheme = uri.getScheme();

                // A relative URL has no scheme, and returning false lets the WebView resolve it
                // against the current page.
                if (scheme == null) {
                    return false;
                }

                if ("http".equalsIgnoreCase(scheme)
                        || "https".equalsIgnoreCase(scheme)) {
                    return false;
                }

                /**
                 * PHONEPE
                 */
                if ("phonepe".equalsIgnoreCase(scheme)) {

                    Log.d(TAG, "PHONEPE URL RECEIVED: " + url);

                    if (phonePeUpiUrl != null
                            && !phonePeUpiUrl.trim().isEmpty()) {

                        Log.d(TAG,
                                "PHONEPE USING UPI: " + phonePeUpiUrl);

                        return openPaymentApp(phonePeUpiUrl,
                                PHONEPE_PACKAGE,
                                "PhonePe");
                    }

                    // UPI detail nahi mili to PhonePe URL chalao
                    if (uri.getQuery() != null
                            && !uri.getQuery().isEmpty()) {

                        return openPaymentApp(url,
                                PHONEPE_PACKAGE,
                                "PhonePe");
                    }

                    Toast.makeText(WebViewActivityes.this,
                            "PhonePe payment details nahi mile",
                            Toast.LENGTH_SHORT)
                            .show();

                    return true;
                }

                /**
                 * PAYTM
                 */
                if ("paytmmp".equalsIgnoreCase(scheme)) {

                    // paytmmp: URLs are passed on unchanged to the PAYTM_PACKAGE app.
                    Log.d(TAG, "PAYTM URL: " + url);

                    return openPaymentApp(url,
                            PAYTM_PACKAGE,
                            "Paytm");
                }

                /**
                 * GPAY APP SCHEMES
                 */
                if ("gpay".equalsIgnoreCase(scheme)
                        || "tez".equalsIgnoreCase(scheme)) {

                    // Both gpay: and tez: are sent unchanged to GPAY_PACKAGE.
                    Log.d(TAG, "GPAY URL: " + url);

                    return openPaymentApp(url,
                            GPAY_PACKAGE,
                            "Google Pay");
                }

                /**
                 * GENERIC UPI
                 */
                if ("upi".equalsIgnoreCase(scheme)) {

                    // Tries the three packages in a fixed order and stops at the first that
                    // resolves and starts. If only GPAY_PACKAGE is installed, the first two calls
                    // return false with no toast, the third opens it, and the toast below appears
                    // only when all three fail.
                    Log.d(TAG, "UPI URL: " + url);

                    if (tryOpenPaymentApp(url, PHONEPE_PACKAGE)) {
                        return true;
                    }

                    if (tryOpenPaymentApp(url, PAYTM_PACKAGE)) {
                        return true;
                    }

                    if (tryOpenPaymentApp(url, GPAY_PACKAGE)) {
                        return true;
                    }

                    Toast.makeText(WebViewActivityes.this,
                            "UPI payment app installed nahi hai",
                            Toast.LENGTH_SHORT)
                            .show();

                    return true;
                }

                /**
                 * ANDROID INTENT
                 */
                if ("intent".equalsIgnoreCase(scheme)
                        || url.startsWith("intent://")) {

                    // intent: URLs are parsed and routed by the package they name.
                    return handleIntentUrl(url);
                }

                // Any other scheme is consumed here, so the tap does nothing visible.
                return true;
            }

            /**
             * PAYMENT APP OPEN
             */
            private boolean openPaymentApp(String paymentUrl,
                                           String packageName,
                                           String appName) {

                // Always returns true, whether the app opened, was missing or failed. Callers
                // return this value to the WebView, so a payment link is never loaded as a page.
                // An empty URL returns with no toast.
                if (paymentUrl == null
                        || paymentUrl.trim().isEmpty()) {
                    return true;
                }

                Uri uri;

                try {
                    uri = Uri.parse(paymentUrl);
                } catch (Exception e) {
                    Log.e(TAG, "PAYMENT URI ERROR", e);
                    return true;
                }

                Intent intent =
                        new Intent(Intent.ACTION_VIEW);

                intent.setData(uri);
                intent.setPackage(packageName);

                try {

                    // The resolve check shows the "not installed" toast before startActivity, and
                    // the catch below covers a start that still fails.
                    if (intent.resolveActivity(getPackageManager()) == null) {

                        Toast.makeText(
                                WebViewActivityes.this,
                                appName + " installed nahi hai",
                                Toast.LENGTH_SHORT
                        ).show();

                        return true;
                    }

                    startActivity(intent);

                    Log.d(TAG,
                            appName
                                    + " STARTED WITH: "
                                    + paymentUrl);

                } catch (ActivityNotFoundException e) {

                    Log.e(TAG,
                            appName + " NOT FOUND",
                            e);

                    Toast.makeText(
                            WebViewActivityes.this,
                            appName + " installed nahi hai",
                            Toast.LENGTH_SHORT
                    ).show();

                } catch (Exception e) {

                    Log.e(TAG,
                            appName + " START FAILED",
                            e);

                    Toast.makeText(
                            WebViewActivityes.this,
                            appName + " payment open nahi ho raha",
                            Toast.LENGTH_SHORT
                    ).show();
                }

                return true;
            }

            // Unlike openPaymentApp, this returns false when the package does not resolve or the
            // start throws, and it shows no toast. That lets the upi branch fall through to the
            // next package.
            private boolean tryOpenPaymentApp(String paymentUrl,
                                              String packageName) {

                try {

                    Uri uri = Uri.parse(paymentUrl);

                    Intent intent =
                            new Intent(Intent.ACTION_VIEW);

                    intent.setData(uri);
                    intent.setPackage(packageName);

                    if (intent.resolveActivity(
                            getPackageManager()) == null) {
                        return false;
                    }

                    startActivity(intent);

                    Log.d(TAG,
                            "PAYMENT APP STARTED: "
                                    + packageName);

                    return true;

                } catch (Exception e) {

                    Log.e(TAG,
                            "PAYMENT APP FAILED: "
                                    + packageName,
                            e);

                    return false;
                }
            }

            // Parses an intent: URL with URI_INTENT_SCHEME, re-targets it at one of the three
            // known packages, and always returns true. A parse failure is only logged.
            private boolean handleIntentUrl(String url) {

                try {

                    Intent intent =
                            Intent.parseUri(
                                    url,
                                    Intent.URI_INTENT_SCHEME
                            );

                    // Clearing the component and selector means the intent resolves only by its
                    // action, data and package, never by a class the page names. Setting flags to
                    // 0 drops any flags carried in the URL.
                    intent.setComponent(null);
                    intent.setSelector(null);
                    intent.setFlags(0);

                    String intentPackage =
                            intent.getPackage();

                    // Each package branch returns true whether the app started or a toast was
                    // shown, so none of them reaches the fallback URL below.
                    if (GPAY_PACKAGE.equals(intentPackage)) {

                        intent.setPackage(GPAY_PACKAGE);

                        if (intent.resolveActivity(
                                getPackageManager()) != null) {

                            startActivity(intent);

                        } else {

                            Toast.makeText(
                                    WebViewActivityes.this,
                                    "Google Pay installed nahi hai",
                                    Toast.LENGTH_SHORT
                            ).show();
                        }

                        return true;
                    }

                    if (PHONEPE_PACKAGE.equals(intentPackage)) {

                        Uri dataUri = intent.getData();

                        // Inside the PhonePe branch, a upi: data URI goes through openPaymentApp,
                        // which handles the missing-app and failure toasts. Any other data is
                        // forwarded as the rebuilt intent.
                        if (dataUri != null
                                && "upi".equalsIgnoreCase(
                                dataUri.getScheme())) {

                            return openPaymentApp(
                                    dataUri.toString(),
                                    PHONEPE_PACKAGE,
                                    "PhonePe"
                            );
                        }

                        intent.setPackage(PHONEPE_PACKAGE);

                        if (intent.resolveActivity(
                                getPackageManager()) != null) {

                            startActivity(intent);

                        } else {

                            Toast.makeText(
                                    WebViewActivityes.this,
                                    "PhonePe installed nahi hai",
                                    Toast.LENGTH_SHORT
                            ).show();
                        }

                        return true;
                    }

                    if (PAYTM_PACKAGE.equals(intentPackage)) {

                        intent.setPackage(PAYTM_PACKAGE);

                        if (intent.resolveActivity(
                                getPackageManager()) != null) {

                            startActivity(intent);

                        } else {

                            Toast.makeText(
                                    WebViewActivityes.this,
                                    "Paytm installed nahi hai",
                                    Toast.LENGTH_SHORT
                            ).show();
                        }

                        return true;
                    }

                    /**
                     * Generic intent
                     */
                    Uri dataUri = intent.getData();

                    // An intent that names none of the three packages but carries upi: data is
                    // still sent to PHONEPE_PACKAGE.
                    if (dataUri != null
                            && "upi".equalsIgnoreCase(
                            dataUri.getScheme())) {

                        return openPaymentApp(
                                dataUri.toString(),
                                PHONEPE_PACKAGE,
                                "PhonePe"
                        );
                    }

                    // browser_fallback_url is the usual intent: URL extra for a web page to show
                    // when no app handles the intent. Here it is loaded in this WebView, and
                    // without one the tap does nothing.
                    String fallback =
                            intent.getStringExtra(
                                    "browser_fallback_url"
                            );

                    if (fallback != null
                            && !fallback.isEmpty()) {

                        webView.loadUrl(fallback);
                    }

                } catch (Exception e) {

                    Log.e(TAG,
                            "INTENT URL ERROR",
                            e);
                }

                return true;
            }

            // Runs four scripts in order after each finished load. evaluateJavascript delivers
            // each return value to its callback on the UI thread as a JSON-encoded string, so
            // string results arrive wrapped in quotes and escaped.
            @Override
            public void onPageFinished(WebView view, String url) {

                super.onPageFinished(view, url);

                Log.d(TAG, "PAGE FINISHED: " + url);

                view.evaluateJavascript(
                        "(function(){"

                                // ---- PAYTM UPI ----
                                + "var paytm=document.querySelector('.app-btn.paytm');"
                                + "if(!paytm)return 'PAYTM BUTTON NOT FOUND';"
                                + "var paytmUrl=paytm.getAttribute('href');"
                                + "if(!paytmUrl)return 'PAYTM URL NOT FOUND';"
                                + "var q=paytmUrl.split('?')[1];"
                                + "if(!q)return 'PAYTM QUERY NOT FOUND';"
                                + "var p=new URLSearchParams(q);"
                                + "var pa=p.get('pa');"
                                + "var pn=p.get('pn');"
                                + "var am=p.get('am');"
                                + "var cu=p.get('cu')||'INR';"
                                + "var tn=p.get('tn');"
                                + "var tr=p.get('tr');"
                                + "var mc=p.get('mc');"
                                + "if(!pa)return 'PA NOT FOUND';"
                                + "var upi='upi://pay'"
                                + "+'?pa='+encodeURIComponent(pa)"
                                + "+'&pn='+encodeURIComponent(pn||'')"
                                + "+'&am='+encodeURIComponent(am||'')"
                                + "+'&cu='+encodeURIComponent(cu)"
                                + "+'&tn='+encodeURIComponent(tn||'')"
                                + "+'&tr='+encodeURIComponent(tr||'');"
                                + "if(mc){upi+='&mc='+encodeURIComponent(mc);}"
                                + "return upi;"
                                + "})();",
                        value -> {

                            Log.d(TAG,
                                    "PHONEPE UPI RESULT = "
                                            + value);

                            // On failure the script returns a message such as "PA NOT FOUND". That
                            // message fails the startsWith check, so an earlier stored link is
                            // kept.
                            if (value != null) {

                                String cleaned =
                                        cleanJavascriptResult(value);

                                if (cleaned.startsWith("upi://pay")) {

                                    phonePeUpiUrl = cleaned;

                                    Log.d(TAG,
                                            "PHONEPE UPI STORED = "
                                                    + phonePeUpiUrl);
                                }
                            }
                        }
                );

                // The second script removes the inline onclick of the app-btn phonepe element and
                // adds a capture-phase listener. The listener cancels the default action and every
                // other handler, then calls phonePeClicked, so the stored UPI link replaces the
                // page's own action.
                view.evaluateJavascript(
                        "(function(){"
                                + "var phonepe=document.querySelector('.app-btn.phonepe');"
                                + "if(!phonepe)return 'PHONEPE BUTTON NOT FOUND';"
                                + "phonepe.removeAttribute('onclick');"
                                + "phonepe.addEventListener('click',function(e){"
                                + "e.preventDefault();"
                                + "e.stopPropagation();"
                                + "e.stopImmediatePropagation();"
                                + "AndroidInterface.phonePeClicked();"
                                + "return false;"
                                + "},true);"
                                + "return 'PHONEPE CLICK HOOKED';"
                                + "})();",
                        value -> {

                            Log.d(TAG,
                                    "PHONEPE CLICK RESULT = "
                                            + value);
                        }
                );

                // The third script only logs the class, href and onclick of every app-btn element,
                // as a JSON array.
                view.evaluateJavascript(
                        "(function(){var a=document.querySelectorAll('.app-btn');var r=[];for(var i=0;i<a.length;i++){r.push({className:a[i].className,href:a[i].getAttribute('href'),onclick:a[i].getAttribute('onclick')});}return JSON.stringify(r);})();",
                        value -> {

                            Log.d(TAG,
                                    "PAYMENT BUTTONS = "
                                            + value);
                        }
                );
                // The fourth script marks gpayBtn with data-gpay-hooked so a repeated
                // onPageFinished on the same document adds no second listener. The listener does
                // not cancel the event, so the page's own click handling still runs alongside
                // gPayClicked. The try block keeps a missing bridge from breaking the page's
                // click.
                view.evaluateJavascript(
                        "(function(){"
                                + "var gpay=document.getElementById('gpayBtn');"
                                + "if(!gpay)return 'GPAY BUTTON NOT FOUND';"
                                + "if(gpay.getAttribute('data-gpay-hooked')==='1')return 'GPAY ALREADY HOOKED';"
                                + "gpay.setAttribute('data-gpay-hooked','1');"
                                + "gpay.addEventListener('click',function(){"
                                + "try{AndroidInterface.gPayClicked();}catch(e){}"
                                + "},true);"
                                + "return 'GPAY CLICK HOOKED';"
                                + "})();",
                        value -> {
                            Log.d(TAG,
                                    "GPAY CLICK RESULT = "
                                            + value);
                        }
                );

                // The progress overlay is hidden one second after each page finishes, not when the
                // scripts' callbacks return.
                new Handler(Looper.getMainLooper())
                        .postDelayed(
                                () -> {

                                    if (progressBar != null) {
                                        progressBar.setVisibility(View.GONE);
                                    }
                                },
                                1000
                        );
            }

            @Override
            public void onReceivedError(WebView view,
                                        WebResourceRequest request,
                                        WebResourceError error) {

                super.onReceivedError(view,
                        request,
                        error);

                // Only main-frame failures are logged, and subresource errors pass silently. No
                // error page or toast is shown in either case.
                if (request != null
                        && request.isForMainFrame()) {

                    Log.e(TAG,
                            "WEBVIEW ERROR: "
                                    + error.getDescription());
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onJsAlert(WebView view,
                                     String url,
                                     String message,
                                     JsResult result) {

                // Page alert() calls appear as a short toast instead of a dialog.
                Toast.makeText(
                        WebViewActivityes.this,
                        message,
                        Toast.LENGTH_SHORT
                ).show();

                // confirm() completes the alert, and the true result tells the WebView that this
                // client handled it, so no default dialog appears.
                result.confirm();

                return true;
            }
        });

        // The URL is joined to "add-money.php" with no separator added. Null extras become empty
        // values, so username "a b" with amount "100" gives
        // "add-money.php?username=a%20b&amount=100".
        String baseUrl =
                new NativeHelper().getBaseUrl();

        String username =
                getIntent().getStringExtra("username");

        String amount =
                getIntent().getStringExtra("amount");

        String finalUrl =
                baseUrl
                        + "add-money.php?"
                        + "username="
                        + Uri.encode(
                        username == null
                                ? ""
                                : username)
                        + "&amount="
                        + Uri.encode(
                        amount == null
                                ? ""
                                : amount);

        Log.d(TAG,
                "FINAL URL = "
                        + finalUrl);

        webView.loadUrl(finalUrl);
    }

    /**
     * JS BRIDGE
     */
    public class JavaScriptInterface {

        /**
         * Bridge methods run on a WebView background thread, so the work is posted to the UI
         * thread. gPayOpened is reset, then six resource scans are scheduled at 300 to 6000 ms
         * after the click. The first scan that finds a UPI link opens it, and the later scans see
         * the flag and skip opening.
         */
        @JavascriptInterface
        public void gPayClicked() {
            runOnUiThread(() -> {

                gPayOpened = false;

                Log.e(TAG,
                        "==============================");

                Log.e(TAG,
                        "PANDAPAY GOOGLE PAY CLICKED");

                Log.e(TAG,
                        "==============================");

                // Check the loaded resources several times while the QR request may still be pending
                inspectGPayResources(300);
                inspectGPayResources(800);
                inspectGPayResources(1500);
                inspectGPayResources(2500);
                inspectGPayResources(4000);
                inspectGPayResources(6000);
            });
        }

        /**
         * Opens the link stored by the first onPageFinished script. If that script found nothing
         * on any page so far, only a toast is shown.
         */
        @JavascriptInterface
        public void phonePeClicked() {

            runOnUiThread(() -> {

                Log.d(TAG,
                        "PHONEPE BUTTON CLICKED");

                if (phonePeUpiUrl != null
                        && !phonePeUpiUrl.trim().isEmpty()) {

                    Log.d(TAG,
                            "PHONEPE OPENING UPI = "
                                    + phonePeUpiUrl);

                    openPhonePe(phonePeUpiUrl);

                } else {

                    Toast.makeText(
                            WebViewActivityes.this,
                            "PhonePe payment details nahi mile",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
        }


        /**
         * Page code can call this directly with any URL. The URL is pinned to PHONEPE_PACKAGE, and
         * a missing app or a failure each produce a toast.
         */
        @JavascriptInterface
        public void openPhonePe(String upiUrl) {

            runOnUiThread(() -> {

                if (upiUrl == null
                        || upiUrl.trim().isEmpty()) {

                    Toast.makeText(
                            WebViewActivityes.this,
                            "PhonePe payment URL nahi mila",
                            Toast.LENGTH_SHORT
                    ).show();

                    return;
                }

                try {

                    Uri uri =
                            Uri.parse(upiUrl);

                    Intent intent =
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    uri
                            );

                    intent.setPackage(
                            PHONEPE_PACKAGE
                    );

                    if (intent.resolveActivity(
                            getPackageManager()) == null) {

                        Toast.makeText(
                                WebViewActivityes.this,
                                "PhonePe installed nahi hai",
                                Toast.LENGTH_SHORT
                        ).show();

                        return;
                    }

                    startActivity(intent);

                    Log.d(TAG,
                            "PHONEPE STARTED WITH UPI");

                } catch (Exception e) {

                    Log.e(TAG,
                            "PHONEPE ERROR",
                            e);

                    Toast.makeText(
                            WebViewActivityes.this,
                            "PhonePe payment open nahi ho raha",
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
        }

        @JavascriptInterface
        public void openGPay(String upiUrl) {
            runOnUiThread(() -> {
                if (upiUrl == null || upiUrl.trim().isEmpty()) {
                    Toast.makeText(
                            WebViewActivityes.this,
                            "Google Pay URL nahi mila",
                            Toast.LENGTH_SHORT
                    ).show();
                    return;
                }
                openGPayDirect(upiUrl);
            });
        }

        /**
         * The URL is pinned to PAYTM_PACKAGE. A missing app shows a toast, but an exception is
         * only logged.
         */
        @JavascriptInterface
        public void openPaytm(String paymentUrl) {

            runOnUiThread(() -> {

                if (paymentUrl == null
                        || paymentUrl.trim().isEmpty()) {

                    Toast.makeText(
                            WebViewActivityes.this,
                            "Paytm URL nahi mila",
                            Toast.LENGTH_SHORT
                    ).show();

                    return;
                }

                try {

                    Intent intent =
                            new Intent(
                                    Intent.ACTION_VIEW,
                                    Uri.parse(paymentUrl)
                            );

                    intent.setPackage(
                            PAYTM_PACKAGE
                    );

                    if (intent.resolveActivity(
                            getPackageManager()) != null) {

                        startActivity(intent);

                    } else {

                        Toast.makeText(
                                WebViewActivityes.this,
                                "Paytm installed nahi hai",
                                Toast.LENGTH_SHORT
                        ).show();
                    }

                } catch (Exception e) {

                    Log.e(TAG,
                            "PAYTM ERROR",
                            e);
                }
            });
        }
    }

    /**
     * Each call posts one delayed check on the main looper. The script gathers the name of every
     * resource timing entry, which is its URL, into a JSON array string, and any error becomes
     * "ERROR:" plus the message.
     */
    private void inspectGPayResources(long delay) {

        new Handler(Looper.getMainLooper())
                .postDelayed(() -> {

                    if (webView == null) {
                        return;
                    }

                    String js =
                            "(function(){"
                                    + "try{"
                                    + "var arr=[];"

                                    + "if(window.performance){"
                                    + "var list=performance.getEntriesByType('resource');"

                                    + "for(var i=0;i<list.length;i++){"
                                    + "arr.push(list[i].name);"
                                    + "}"
                                    + "}"

                                    + "return JSON.stringify(arr);"
                                    + "}catch(e){"
                                    + "return 'ERROR:'+e.message;"
                                    + "}"
                                    + "})()";

                    webView.evaluateJavascript(js,
                            value -> {
                                String clean = cleanJavascriptResult(value);
                                Log.e(TAG, "GPAY RESOURCES = " + clean);
                                findGPayUpi(clean);
                            });

                }, delay);
    }

    private void findGPayUpi(String resources) {

        if (resources == null || resources.trim().isEmpty()) {
            return;
        }

        try {

            JSONArray arr =
                    new JSONArray(resources);

            for (int i = 0; i < arr.length(); i++) {
                String url = arr.optString(i);

                if (url == null || url.trim().isEmpty()) {
                    continue;
                }

                Log.d(TAG, "RESOURCE[" + i + "] = " + url);

                // The match is a plain substring test on the QR-code path, so both the host and
                // the query must appear in the resource name.
                if (url.contains("api.qrserver.com/v1/create-qr-code")) {
                    Log.e(TAG, "PANDAPAY QR URL FOUND = " + url);

                    String upi = Uri.parse(url).getQueryParameter("data");

                    if (upi == null || upi.trim().isEmpty()) {
                        continue;
                    }

                    try {
                        // If decoding throws, the value from the previous step is kept.
                        upi = URLDecoder.decode(upi, "UTF-8");
                    } catch (Exception ignored) {
                    }

                    // The QR data may be encoded twice
                    if (!upi.startsWith("upi://pay")) {
                        try {
                            String decodedAgain = URLDecoder.decode(upi, "UTF-8");
                            if (decodedAgain.startsWith("upi://pay")) {
                                upi = decodedAgain;
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    Log.e(TAG, "================================");
                    Log.e(TAG, "PANDAPAY UPI FOUND = " + upi);
                    Log.e(TAG, "================================");

                    if (upi.startsWith("upi://pay")) {
                        if (!gPayOpened) {
                            gPayOpened = true;
                            openGPayDirect(upi);
                        }
                        return;
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "GPAY RESOURCE ERROR", e);
        }
    }

    private void openGPayDirect(String upiUrl) {
        try {

            Log.e(TAG, "==============================");
            Log.e(TAG, "PANDAPAY FINAL UPI = " + upiUrl);
            Log.e(TAG, "==============================");

            if (upiUrl == null || !upiUrl.startsWith("upi://pay")) {
                Log.e(TAG, "INVALID UPI URL");
                return;
            }

            Uri uri = Uri.parse(upiUrl);

            String vpa = uri.getQueryParameter("pa");
            String amount = uri.getQueryParameter("am");

            Log.e(TAG, "VPA = " + vpa);
            Log.e(TAG, "AMOUNT = " + amount);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);

            // A missing handler shows a toast from the inner catch. Any other failure, such as a
            // parse error, reaches the outer catch with a different message.
            try {
                startActivity(intent);
                Log.e(TAG, "UPI INTENT OPENED");

            } catch (ActivityNotFoundException e) {
                Log.e(TAG, "NO UPI APP FOUND", e);

                Toast.makeText(
                        WebViewActivityes.this,
                        "Google Pay / UPI app not available",
                        Toast.LENGTH_SHORT
                ).show();
            }

        } catch (Exception e) {
            Log.e(TAG, "GPay UPI ERROR", e);

            Toast.makeText(
                    WebViewActivityes.this,
                    "Unable to open UPI payment",
                    Toast.LENGTH_SHORT
            ).show();
        }
    }

    private String cleanJavascriptResult(String value) {
        if (value == null) {
            return "";
        }

        String cleaned = value.trim();

        if (cleaned.startsWith("\"") && cleaned.endsWith("\"")) {
            cleaned = cleaned.substring(1, cleaned.length() - 1);

            cleaned = cleaned.replace("\\\"", "\"");
            cleaned = cleaned.replace("\\\\", "\\");
            cleaned = cleaned.replace("\\n", "\n");
            cleaned = cleaned.replace("\\/", "/");
        }

        return cleaned;
    }

    private boolean isAppInstalled(String packageName) {

        try {

            return getPackageManager()
                    .getLaunchIntentForPackage(
                            packageName
                    ) != null;

        } catch (Exception e) {

            Log.e(TAG,
                    "APP CHECK ERROR: "
                            + packageName,
                    e);

            return false;
        }
    }

    /**
     * Back first walks the WebView's history and leaves the activity only when there is no earlier
     * page.
     */
    @Override
    public void onBackPressed() {

        if (webView != null
                && webView.canGoBack()) {

            webView.goBack();

        } else {

            super.onBackPressed();
        }
    }

}
