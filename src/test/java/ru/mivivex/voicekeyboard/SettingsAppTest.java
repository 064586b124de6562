/*
 * Checks the KeyboardSettings plugin through MainActivity's bridge, each call posted by BridgeTest
 * as the page would post it. The tests cover loading defaults, saving settings that are not kept
 * in plain text, refusing bad addresses and storing nothing, and listing a server's models. They
 * also cover serving the page from the assets, reading a profile from the clipboard, the screens
 * the plugin opens, and the state it reports. Robolectric gives every test a fresh application, so
 * stored settings and permissions do not carry over between tests.
 */
package ru.mivivex.voicekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import ru.mivivex.voicekeyboard.stubs.ProviderStub;

@RunWith(RobolectricTestRunner.class)
public class SettingsAppTest extends BridgeTest {
    @Test public void loadGivesDefaultsUntilSaveStoresEncryptedSettings() throws Exception {
        // Before any save, load returns the defaults.
        JSONObject config = call("load", new JSONObject()).getJSONObject("data").getJSONObject("config");
        assertEquals("system", config.getString("theme"));
        assertEquals("https://api.openai.com/v1", config.getJSONObject("profiles").getJSONObject("text-openai").getString("url"));
        config.put("theme", "dark");
        // voice-custom is removed before saving, yet load returns it with an empty url, so a
        // missing profile comes back from the defaults.
        config.getJSONObject("profiles").remove("voice-custom");
        config.getJSONObject("profiles").getJSONObject("voice-journey").put("token", "secret-token");
        assertTrue(call("save", new JSONObject().put("config", config)).getBoolean("success"));

        // The stored data string contains neither the theme value nor the token, so the saved
        // settings are not readable as plain text.
        String stored = activity.getSharedPreferences("voice_keyboard_settings", 0).getString("data", "");
        assertFalse(stored.contains("dark") || stored.contains("secret-token"));
        JSONObject loaded = call("load", new JSONObject()).getJSONObject("data").getJSONObject("config");
        assertEquals("dark", loaded.getString("theme"));
        assertEquals("secret-token", loaded.getJSONObject("profiles").getJSONObject("voice-journey").getString("token"));
        assertEquals("", loaded.getJSONObject("profiles").getJSONObject("voice-custom").getString("url"));
    }

    @Test public void saveRejectsBadAddressesAndStoresNothing() throws Exception {
        JSONObject config = call("load", new JSONObject()).getJSONObject("data").getJSONObject("config");
        // A voice address with a query string is refused with the base-address message.
        config.put("voice", "custom").getJSONObject("profiles").getJSONObject("voice-custom").put("url", "https://example.org/v1?key=1");
        assertEquals("Укажите базовый адрес API, например https://example.org/v1.", rejection("save", new JSONObject().put("config", config)));
        // An OpenAI profile pointing at another host is refused with its own message.
        config.put("voice", "openai").getJSONObject("profiles").getJSONObject("text-openai").put("url", "https://example.org/v1");
        assertEquals("Проверьте адрес OpenAI.", rejection("save", new JSONObject().put("config", config)));
        // Neither refused save wrote the data preference.
        assertFalse(activity.getSharedPreferences("voice_keyboard_settings", 0).contains("data"));
    }

    @Test public void modelsListsAProfilesModelsOnceInServedOrder() throws Exception {
        // The server serves whisper twice. The expected list has it once, in its first served
        // position, followed by chat-model.
        ProviderStub provider = new ProviderStub(0, "secret", "whisper", "chat-model", "whisper");
        try {
            JSONObject profile = new JSONObject().put("url", provider.url("/v1")).put("token", "secret");
            assertEquals("[\"whisper\",\"chat-model\"]",
                    call("models", new JSONObject().put("profile", profile)).getJSONObject("data").getJSONArray("ids").toString());
            // With the wrong token, the server's 401 turns into a rejection carrying the
            // key-and-access message.
            profile.put("token", "wrong");
            assertEquals("Проверьте ключ и доступ к провайдеру (HTTP 401).", rejection("models", new JSONObject().put("profile", profile)));
        } finally {
            provider.stop();
        }
    }

    @Test public void pageIsServedToTheBridgeFromTheAssets() throws Exception {
        // The WebView asks for the root path of the address that the bridge loads.
        Uri url = Uri.parse(shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl() + "/");
        // Only the members the local server might read are given values; the rest describe a plain
        // main-frame GET with no headers.
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        // The local server returns the asset page for the root path, and the page's script uses
        // the KeyboardSettings plugin.
        String page = new String(activity.getBridge().getLocalServer().shouldInterceptRequest(request).getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("window.Capacitor.Plugins.KeyboardSettings"));
    }

    @Test public void clipboardProfileReadsACopiedProfileOnly() throws Exception {
        String message = "Скопируйте профиль в личном кабинете.";
        // An empty clipboard is refused with the same message that oversized text gets below.
        assertEquals(message, rejection("clipboardProfile", new JSONObject()));
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        // Text that looks like a profile is returned unchanged as data.text; the plugin does not
        // parse it into fields.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "{\"url\":\"wss://voice.example/v1/realtime\",\"token\":\"t\"}"));
        assertEquals("{\"url\":\"wss://voice.example/v1/realtime\",\"token\":\"t\"}",
                call("clipboardProfile", new JSONObject()).getJSONObject("data").getString("text"));
        // A 16385-character text is refused, so the accepted length is at most 16384 characters.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "x".repeat(16385)));
        assertEquals(message, rejection("clipboardProfile", new JSONObject()));
    }

    @Test public void openAccountStartsABrowserView() throws Exception {
        // openAccount succeeds and starts an ACTION_VIEW intent for the account page.
        assertTrue(call("openAccount", new JSONObject()).getBoolean("success"));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://voice-app.example/account", started.getDataString());
    }

    @Test public void statusFollowsTheSystemsInputMethods() throws Exception {
        JSONObject status = call("status", new JSONObject()).getJSONObject("data");
        // On a fresh device the keyboard is neither enabled nor selected, and the microphone is
        // not granted.
        assertFalse(status.getBoolean("enabled") || status.getBoolean("selected") || status.getBoolean("microphone"));
        // Finds the app's own input method service through its manifest; get(0) takes it to be the
        // only match.
        ResolveInfo service = activity.getPackageManager().queryIntentServices(
                new Intent(InputMethod.SERVICE_INTERFACE), PackageManager.GET_META_DATA).get(0);
        shadowOf(activity.getSystemService(InputMethodManager.class)).setEnabledInputMethodInfoList(List.of(new InputMethodInfo(activity, service)));
        status = call("status", new JSONObject()).getJSONObject("data");
        assertTrue(status.getBoolean("enabled"));
        assertFalse(status.getBoolean("selected"));
        // selected turns true only once the default input method setting names this component in
        // its short form.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
                new ComponentName(activity, VoiceKeyboard.class).flattenToShortString());
        assertTrue(call("status", new JSONObject()).getJSONObject("data").getBoolean("selected"));
    }

    @Test public void microphoneAsksThenOpensTheAppSettingsOnceDenied() throws Exception {
        // Posted without waiting, because the reply stays pending until the permission request is
        // answered.
        String id = post("microphone", new JSONObject());
        // Idles for up to 3000 × 10 ms until the activity has requested a permission.
        for (int i = 0; i < 3000 && shadowOf(activity).getLastRequestedPermission() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(List.of(Manifest.permission.RECORD_AUDIO), List.of(request.requestedPermissions));
        // The denial is fed to the activity by hand, which lets the pending call reply with
        // microphone false.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertFalse(reply(id).getJSONObject("data").getBoolean("microphone"));

        // A second request after the denial opens the app's details settings instead, and still
        // reports false.
        assertFalse(call("microphone", new JSONObject()).getJSONObject("data").getBoolean("microphone"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:ru.mivivex.voicekeyboard", settings.getDataString());

        // Once the permission is granted, the call reports true.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        assertTrue(call("microphone", new JSONObject()).getJSONObject("data").getBoolean("microphone"));
    }

    @Test public void enableAndChooseOpenTheSystemsInputMethodScreens() throws Exception {
        // The recorder is installed before enable and choose, so the picker call is seen.
        List<String> calls = KeyboardHost.watchInputMethodManager();
        call("enable", new JSONObject());
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        call("choose", new JSONObject());
        // The extra idle runs work posted after the choose reply, which reaches the manager's
        // picker call.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(calls.contains("showInputMethodPickerFromClient"));
    }
}
