package ru.mivivex.voicekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsAppTest extends BridgeTest {
    @Test public void statusAnswersThroughTheBridge() throws Exception {
        assertNotNull(activity.getBridge().getPlugin("KeyboardSettings"));
        JSONObject status = call("status", new JSONObject()).getJSONObject("data");
        assertFalse(status.getBoolean("enabled"));
        assertFalse(status.getBoolean("selected"));
        assertEquals(false, status.getBoolean("microphone"));
    }
}
