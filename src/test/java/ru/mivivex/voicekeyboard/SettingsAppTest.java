package ru.mivivex.voicekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.mivivex.voicekeyboard.stubs.ProviderStub;

@RunWith(RobolectricTestRunner.class)
public class SettingsAppTest extends BridgeTest {
    @Test public void loadGivesDefaultsUntilSaveStoresEncryptedSettings() throws Exception {
        JSONObject config = call("load", new JSONObject()).getJSONObject("data").getJSONObject("config");
        assertEquals("system", config.getString("theme"));
        assertEquals("https://api.openai.com/v1", config.getJSONObject("profiles").getJSONObject("text-openai").getString("url"));
        config.put("theme", "dark");
        config.getJSONObject("profiles").remove("voice-custom");
        config.getJSONObject("profiles").getJSONObject("voice-journey").put("token", "secret-token");
        assertTrue(call("save", new JSONObject().put("config", config)).getBoolean("success"));

        String stored = activity.getSharedPreferences("voice_keyboard_settings", 0).getString("data", "");
        assertFalse(stored.contains("dark") || stored.contains("secret-token"));
        JSONObject loaded = call("load", new JSONObject()).getJSONObject("data").getJSONObject("config");
        assertEquals("dark", loaded.getString("theme"));
        assertEquals("secret-token", loaded.getJSONObject("profiles").getJSONObject("voice-journey").getString("token"));
        assertEquals("", loaded.getJSONObject("profiles").getJSONObject("voice-custom").getString("url"));
    }

    @Test public void saveRejectsBadAddressesAndStoresNothing() throws Exception {
        JSONObject config = call("load", new JSONObject()).getJSONObject("data").getJSONObject("config");
        config.put("voice", "custom").getJSONObject("profiles").getJSONObject("voice-custom").put("url", "https://example.org/v1?key=1");
        assertEquals("Укажите базовый адрес API, например https://example.org/v1.", rejection("save", new JSONObject().put("config", config)));
        config.put("voice", "openai").getJSONObject("profiles").getJSONObject("text-openai").put("url", "https://example.org/v1");
        assertEquals("Проверьте адрес OpenAI.", rejection("save", new JSONObject().put("config", config)));
        assertFalse(activity.getSharedPreferences("voice_keyboard_settings", 0).contains("data"));
    }

    @Test public void modelsListsAProfilesModelsOnceInServedOrder() throws Exception {
        ProviderStub provider = new ProviderStub(0, "secret", "whisper", "chat-model", "whisper");
        try {
            JSONObject profile = new JSONObject().put("url", provider.url("/v1")).put("token", "secret");
            assertEquals("[\"whisper\",\"chat-model\"]",
                    call("models", new JSONObject().put("profile", profile)).getJSONObject("data").getJSONArray("ids").toString());
            profile.put("token", "wrong");
            assertEquals("Проверьте ключ и доступ к провайдеру (HTTP 401).", rejection("models", new JSONObject().put("profile", profile)));
        } finally {
            provider.stop();
        }
    }

    @Test public void statusAnswersThroughTheBridge() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("KeyboardSettings"));
        JSONObject status = call("status", new JSONObject()).getJSONObject("data");
        assertFalse(status.getBoolean("enabled"));
        assertFalse(status.getBoolean("selected"));
        assertEquals(false, status.getBoolean("microphone"));
    }
}
