package com.zenvetec.ratan;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the add-money screen in its host, Robolectric, with -Dusername=… -Damount=…,
 * and prints the URL its WebView loaded. Not part of the plain test run:
 * mvn test -Dtest=AddMoneyLauncher -Dusername=… -Damount=…
 */
@RunWith(RobolectricTestRunner.class)
public class AddMoneyLauncher {

    @Test
    public void start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebViewActivityes.class)
                .putExtra("username", System.getProperty("username"))
                .putExtra("amount", System.getProperty("amount"));
        WebViewActivityes activity =
                Robolectric.buildActivity(WebViewActivityes.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
    }
}
