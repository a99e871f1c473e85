/*
 * Launches MainActivity through Robolectric, finds the WebView it shows and the NativeBridge
 * registered on it, then checks the loaded page, app resources, the network summary from
 * deviceInfo and asynchronous probe results. launch runs before each test and fills the three
 * fields the tests share. Probe results come back as JavaScript evaluated on the WebView, so probe
 * drives the main looper and parses the last evaluated script.
 */
package com.example.netauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/** Each test goes through MainActivity as the app starts it, and the bridge it registers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private ShadowWebView webView;
    private NativeBridge bridge;

    @Before
    public void launch() {
        // setup() takes the activity through create, start and resume, so onCreate has already
        // built and shown the WebView.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // onCreate passes the WebView itself to setContentView, so it is the single child at index
        // 0 of the content frame.
        WebView view = (WebView) content.getChildAt(0);
        assertTrue(view.getSettings().getJavaScriptEnabled());
        webView = shadowOf(view);
        // Yields null if nothing is registered under this exact name; startShowsPageWithBridge
        // asserts against that.
        bridge = (NativeBridge) webView.getJavascriptInterface("NetauthNative");
    }

    @Test
    public void startShowsPageWithBridge() throws Exception {
        assertNotNull(bridge);
        assertEquals("file:///android_asset/index.html", webView.getLastLoadedUrl());
        // open throws if assets/index.html is missing, which fails the test.
        activity.getAssets().open("index.html").close();
        ApplicationInfo app = activity.getApplicationInfo();
        assertEquals(R.string.app_name, app.labelRes);
        assertEquals(R.style.Theme_NetAuth, app.theme);
        assertEquals(R.mipmap.ic_launcher, app.icon);
        assertEquals("NetAuth", activity.getString(R.string.app_name));
        // The expected colour is a packed ARGB int with full alpha.
        assertEquals(0xFFF5F7FA, activity.getColor(R.color.netauth_bg));
    }

    @Test
    public void deviceInfoReportsActiveNetwork() throws Exception {
        ConnectivityManager cm = activity.getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // Gives the active network Wi-Fi transport plus the validated and not-metered
        // capabilities, which deviceInfo should report as wifi, true and false.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
        JSONObject info = new JSONObject(bridge.deviceInfo());
        assertEquals("wifi", info.getString("networkType"));
        assertTrue(info.getBoolean("validated"));
        assertFalse(info.getBoolean("metered"));

        // With no active network info, the expected report is "none" with both flags false.
        shadowOf(cm).setActiveNetworkInfo(null);
        info = new JSONObject(bridge.deviceInfo());
        assertEquals("none", info.getString("networkType"));
        assertFalse(info.getBoolean("validated"));
        assertFalse(info.getBoolean("metered"));
    }

    @Test
    public void probeDeliversResultToPage() throws Exception {
        // Port 0 lets the system pick a free port; while the server listens, the connect succeeds.
        try (ServerSocket server = new ServerSocket(0)) {
            JSONObject p = probe(server.getLocalPort(), "open");
            assertTrue(p.getBoolean("reachable"));
            assertFalse(p.has("error"));
        }
        // Binding and then closing leaves a port with no listener, so the probe expects a refused
        // connection.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        JSONObject p = probe(closed.getLocalPort(), "closed");
        assertFalse(p.getBoolean("reachable"));
        assertTrue(p.getString("error").startsWith("ConnectException"));
    }

    /** Starts a probe of a localhost port and returns the result that deliver() hands the page. */
    private JSONObject probe(int port, String callbackId) throws Exception {
        bridge.startProbe("localhost", port, 2000, callbackId);
        // Polls up to 500 times, 20 ms apart, before failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = webView.getLastEvaluatedJavascript();
            // Matching the quoted callbackId skips scripts left over from an earlier probe.
            if (js != null && js.contains("\"" + callbackId + "\"")) {
                assertTrue(js.contains("window.NetauthNative.onProbeResult(p)"));
                // The script has the shape var p={...};window..., so skipping the 6 characters of
                // "var p=" and stopping at ";window" leaves only the JSON object.
                JSONObject p = new JSONObject(js.substring(js.indexOf("var p=") + 6, js.indexOf(";window")));
                assertEquals(callbackId, p.getString("callbackId"));
                assertEquals(port, p.getInt("port"));
                return p;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no probe result for " + callbackId);
    }
}
