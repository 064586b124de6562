/*
 * Test base that opens MainActivity and talks to its Capacitor bridge as the page's script would.
 * post writes a JSON message into the WebView's androidBridge interface. reply drains the main
 * looper until the bridge's last evaluated script names that callback id, then parses the JSON
 * passed to it. call chains the two for a call that must succeed. rejection does the same for a
 * call that must fail and returns the error message. startActivity must run before any call,
 * because every helper reads activity.
 */
package ru.mivivex.voicekeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import ru.mivivex.voicekeyboard.stubs.AndroidKeyStoreStub;

/** Starts MainActivity and posts KeyboardSettings calls to its bridge the way the page's script does. */
abstract class BridgeTest {
    MainActivity activity;
    private int callbacks;

    /**
     * The key store stub and the WebView package are set up before setup(), because setup() runs
     * onCreate, which starts the bridge.
     */
    @Before public void startActivity() {
        AndroidKeyStoreStub.install();
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Posts a call as the page's script does and returns its callback id. */
    String post(String method, JSONObject options) throws Exception {
        // The counter gives each message on this instance a distinct id (test1, test2, …), so a
        // reply can be matched to the call that caused it.
        String id = "test" + ++callbacks;
        ((MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("callbackId", id).put("pluginId", "KeyboardSettings").put("methodName", method)
                .put("options", options).toString());
        return id;
    }

    /** The reply that the bridge hands to window.Capacitor.fromNative: success, data or error. */
    JSONObject reply(String id) throws Exception {
        // Polls for up to 30 s, idling the main looper every 10 ms, so work that plugin methods
        // post back to the main thread gets to run. Only the most recent evaluated script is
        // examined on each pass.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
            // The reply JSON is the text between the first '(' and the last ')' of the script,
            // which is the argument of the call the bridge evaluates.
            if (script != null && script.contains("\"callbackId\":\"" + id + "\""))
                return new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
        }
        // Raised when no matching reply arrives within the 30 s window.
        throw new AssertionError("No reply to " + id);
    }

    JSONObject call(String method, JSONObject options) throws Exception { return reply(post(method, options)); }

    /**
     * Works as the counterpart of call for calls that must fail: it fails the test on a success
     * reply and otherwise returns error.message.
     */
    String rejection(String method, JSONObject options) throws Exception {
        JSONObject reply = call(method, options);
        if (reply.getBoolean("success")) throw new AssertionError(method + " was not rejected");
        return reply.getJSONObject("error").getString("message");
    }
}
