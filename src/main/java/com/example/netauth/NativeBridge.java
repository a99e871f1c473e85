/*
 * Gives JavaScript in a WebView a device and network snapshot and a TCP reachability probe.
 * deviceInfo() answers synchronously with a JSON string built from Build and ConnectivityManager.
 * startProbe() returns at once and hands the connect to a new daemon thread per call. That thread
 * times the attempt, packs the outcome into JSON and passes it to deliver(), which posts a script
 * to the WebView's UI thread. The context and webView set in the constructor are the only shared
 * state, and neither changes afterwards.
 */
package com.example.netauth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.InetSocketAddress;
import java.net.Socket;

import org.json.JSONObject;

/**
 * Native capabilities exposed to the WebView. Probe results are delivered back via
 * {@code window.NetauthNative.onProbeResult(json)}.
 */
public class NativeBridge {
    /**
     * Used only to look up the connectivity service in deviceInfo().
     */
    private final Context context;
    // The WebView that receives onProbeResult(), used by deliver() below.
    private final WebView webView;

    NativeBridge(Context context, WebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * Returns a JSON snapshot of the device and the current network state.
     */
    @JavascriptInterface
    public String deviceInfo() {
        JSONObject o = new JSONObject();
        try {
            o.put("platform", "Android");
            o.put("sdk", Build.VERSION.SDK_INT);
            o.put("model", Build.MODEL == null ? "" : Build.MODEL);

            String type = "none";
            boolean validated = false;
            boolean metered = false;
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // If the service is missing or there is no active network, nc ends up null and the
            // defaults above are reported: networkType "none", validated false, metered false.
            Network n = cm == null ? null : cm.getActiveNetwork();
            // NetworkCapabilities may be null, e.g. when there is no active network.
            NetworkCapabilities nc = n == null ? null : cm.getNetworkCapabilities(n);
            if (nc != null) {
                // If a network carries multiple transports at once, the first match
                // wins here rather than reporting every transport.
                if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) type = "wifi";
                else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) type = "cellular";
                else if (nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) type = "ethernet";
                else type = "other";

                // NET_CAPABILITY_VALIDATED means Android confirmed this network can
                // actually reach the internet. metered means the network has no
                // NOT_METERED capability.
                validated = nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
                metered = !nc.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
            }
            o.put("networkType", type);
            o.put("validated", validated);
            o.put("metered", metered);
        } catch (Exception e) {
            // Fields already put stay in the object, so a failure part way through yields a
            // partial snapshot plus an "error" key holding only the exception's class name.
            try { o.put("error", e.getClass().getSimpleName()); } catch (Exception ignored) {}
        }
        // Always returns a JSON object string, even when the lookup threw.
        return o.toString();
    }

    /**
     * Runs a TCP connect probe off the UI thread and reports the result back through
     * {@link #deliver}.
     */
    @JavascriptInterface
    public void startProbe(final String host, final int port, final int timeoutMs, final String callbackId) {
        // Clamp the caller-supplied connect timeout to between 500 ms and 10 s.
        final int safeTimeout = Math.max(500, Math.min(10000, timeoutMs));

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject r = new JSONObject();
                // Nanosecond resolution for an accurate connect latency, reported in
                // whole milliseconds below (Math.round of ns / 1e6).
                long start = System.nanoTime();
                // ok becomes true only when connect() returns normally, so reachable false always
                // comes with an error.
                boolean ok = false;
                String err = null;
                // The socket is closed in finally whether or not connect() succeeds.
                Socket s = new Socket();
                try {
                    s.connect(new InetSocketAddress(host, port), safeTimeout);
                    ok = true;
                } catch (Exception e) {
                    String m = e.getMessage();
                    // An exception with a null message contributes just its class name, with no
                    // trailing colon.
                    err = e.getClass().getSimpleName() + (m == null ? "" : ": " + m);
                } finally {
                    try { s.close(); } catch (Exception ignored) {}
                }
                // Measured after close(), so close time is included. For example, an elapsed
                // 12,400,000 ns becomes 12.4 and rounds to 12 ms; a timed-out attempt reports
                // roughly the clamped timeout.
                long latency = Math.round((System.nanoTime() - start) / 1e6);
                try {
                    // The id is echoed back so the page can pair each result with its request,
                    // since every startProbe call runs on its own thread and results may arrive
                    // out of order.
                    r.put("callbackId", callbackId);
                    r.put("host", host);
                    r.put("port", port);
                    r.put("reachable", ok);
                    r.put("latencyMs", latency);
                    // The "error" key is present only on failure.
                    if (err != null) r.put("error", err);
                } catch (Exception ignored) {}
                // Called on the probe thread; the handoff to the UI thread happens inside
                // deliver().
                deliver(r.toString());
            }
        }, "netauth-probe");

        // Daemon so a stuck probe can't keep the process alive.
        t.setDaemon(true);
        t.start();
    }

    private void deliver(final String json) {
        // With no WebView, the result is silently dropped.
        if (webView == null) return;
        // WebView.post can be called from the worker thread and runs the script on
        // the UI thread. The probe result is JSON, so it can be embedded directly.
        webView.post(() -> webView.evaluateJavascript(
                "(function(){var p=" + json +
                ";window.NetauthNative&&window.NetauthNative.onProbeResult(p);})()", null));
    }
}
