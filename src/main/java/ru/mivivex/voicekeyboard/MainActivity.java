/*
 * Host activity that registers the KeyboardSettings plugin before super.onCreate starts the
 * bridge.
 */
package ru.mivivex.voicekeyboard;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public final class MainActivity extends BridgeActivity {
    @Override public void onCreate(Bundle savedInstanceState) {
        registerPlugin(KeyboardSettings.class);
        super.onCreate(savedInstanceState);
    }
}
