/*
 * Runs the app once and prints what it shows, with no assertions. A ProviderStub server is started
 * first, and its address goes into the custom text and voice profiles. BridgeTest then drives the
 * KeyboardSettings plugin through load, save, models and status in that order, so that models and
 * status run against the just-saved config. KeyboardHost then starts the keyboard in a separate
 * plain activity and lists the labels on screen before and after the draft panel opens. Both hosts
 * are abstract test bases, so they are created as anonymous subclasses and their setup methods are
 * called here by hand.
 */
package ru.mivivex.voicekeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.mivivex.voicekeyboard.stubs.ProviderStub;

/**
 * Starts the app under Robolectric, its host here (mvn -q test -Dtest=Launcher): the provider
 * stand-in on a free local port, MainActivity with the page and the plugin on its bridge (the
 * custom profiles saved through it point at the stand-in), then VoiceKeyboard bound to an EditText
 * of another activity. Prints what each shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test public void start() throws Exception {
        // Port 0 leaves the port choice to the server; provider.url then gives the address
        // actually bound, and that address is embedded in both custom profiles below.
        ProviderStub provider = new ProviderStub(0, "secret", "sphinx", "chat-model");
        System.out.println("Provider stand-in: " + provider.url("/v1") + " (token secret; models sphinx, chat-model)");

        BridgeTest settings = new BridgeTest() {};
        // Called directly because JUnit only runs @Before methods of this class, not of the
        // BridgeTest object.
        settings.startActivity();
        String page;
        try (InputStream asset = settings.activity.getAssets().open("public/index.html")) {
            page = new String(asset.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The lazy (.*?) groups stop at the first closing tag, so each title and each button label
        // is reported on its own rather than merged with the next one.
        System.out.println("MainActivity loads " + shadowOf(settings.activity.getBridge().getWebView()).getLastLoadedUrl()
                + ": the page " + all(page, "<title>(.*?)</title>") + " with the buttons " + all(page, "<button id=\"\\w+\">(.*?)</button>"));
        System.out.println("Plugin on its bridge: " + settings.activity.getBridge().getPlugin("KeyboardSettings").getId());
        // load answers with the stored config, or the defaults when nothing is stored; the
        // returned object is edited in place and sent back whole as the save call's config option.
        JSONObject config = settings.call("load", new JSONObject()).getJSONObject("data").getJSONObject("config");
        // Selecting the custom profiles for both text and voice makes the keyboard use the two
        // profiles edited next, rather than any preset.
        config.put("text", "custom").put("voice", "custom");
        config.getJSONObject("profiles").getJSONObject("text-custom").put("url", provider.url("/v1")).put("token", "secret").put("model", "chat-model");
        config.getJSONObject("profiles").getJSONObject("voice-custom").put("url", provider.url("/v1")).put("token", "secret").put("model", "sphinx");
        System.out.println("save (custom profiles at the stand-in): " + settings.call("save", new JSONObject().put("config", config)));
        // The models call receives the edited text profile itself as its option, not the name of a
        // profile.
        System.out.println("models: " + settings.call("models", new JSONObject().put("profile", config.getJSONObject("profiles").getJSONObject("text-custom"))));
        System.out.println("status: " + settings.call("status", new JSONObject()));

        KeyboardHost keyboard = new KeyboardHost() {};
        // Uses the TYPE_CLASS_TEXT overload, so the field is an ordinary, non-password field.
        keyboard.startKeyboard("Text in the field");
        System.out.println("VoiceKeyboard's bar in the EditText's window: " + shown(ImageButton.class));
        // press looks the label up by content description first, then by text; it throws a
        // NullPointerException if the draft key is not on screen.
        KeyboardHost.press("Черновик");
        System.out.println("On screen with the draft panel open: " + shown(TextView.class));
        provider.stop();
    }

    /**
     * Collects capture group 1 of every match, in order, joined with ", ". It gives an empty
     * string when nothing matches, and it requires the pattern to have a capturing group.
     */
    private static String all(String text, String pattern) {
        List<String> found = new ArrayList<>();
        for (Matcher match = Pattern.compile(pattern).matcher(text); match.find();) found.add(match.group(1));
        return String.join(", ", found);
    }

    /**
     * ImageButtons carry no text, so they are read by content description; other matching views
     * are cast to TextView, so type must be ImageButton or a TextView class. Empty or missing
     * labels are skipped, so unlabelled views drop out of the list.
     */
    private static String shown(Class<? extends View> type) {
        List<String> found = new ArrayList<>();
        for (View view : KeyboardHost.views()) {
            if (!type.isInstance(view)) continue;
            CharSequence label = view instanceof ImageButton ? view.getContentDescription() : ((TextView) view).getText();
            if (label != null && label.length() > 0) found.add(label.toString());
        }
        return String.join(" | ", found);
    }
}
