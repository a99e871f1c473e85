/*
 * The launcher activity: a WebView built in code, with JavaScript on and NativeBridge registered
 * as NetauthNative, showing the page in assets/index.html.
 */
package com.example.netauth;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // The bridge's own script calls back through window.NetauthNative.
        webView.addJavascriptInterface(new NativeBridge(this, webView), "NetauthNative");
        webView.loadUrl("file:///android_asset/index.html");
        setContentView(webView);
    }
}
