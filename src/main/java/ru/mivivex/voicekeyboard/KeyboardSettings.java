/*
 * Exposes device-side keyboard settings to the web layer as a Capacitor plugin. It loads and saves
 * settings through Config and fetches the provider's model list through ProviderApi on a private
 * worker thread. It also reads a profile from the clipboard and reports whether the VoiceKeyboard
 * service is enabled, selected and allowed to record. It can open the input method settings, the
 * picker or the app details screen. The microphone request goes from microphone to
 * requestPermissionForAlias and then to micResult, and every branch ends by resolving through
 * status.
 */
package ru.mivivex.voicekeyboard;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

@CapacitorPlugin(name = "KeyboardSettings", permissions = @Permission(alias = "mic", strings = Manifest.permission.RECORD_AUDIO))
public final class KeyboardSettings extends Plugin {
    /**
     * One worker thread runs the blocking model fetches, so queued requests run one after another
     * off the bridge thread; handleOnDestroy stops it.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    private InputMethodManager manager() { return (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE); }

    @PluginMethod
    public void load(PluginCall call) {
        // Any failure is replaced by one fixed message, so the cause is not passed to the web
        // layer.
        try { call.resolve(new JSObject().put("config", Config.read(getContext()))); }
        catch (Exception error) { call.reject("Не удалось открыть настройки устройства."); }
    }

    @PluginMethod
    public void save(PluginCall call) {
        // Errors go through ProviderApi.failure, so an IllegalArgumentException or plain
        // IOException whose message starts with a Cyrillic capital letter reaches the user as is.
        try { Config.save(getContext(), call.getObject("config")); call.resolve(); }
        catch (Exception error) { call.reject(ProviderApi.failure(error)); }
    }

    @PluginMethod
    public void models(PluginCall call) {
        io.execute(() -> {
            try {
                // This is a synchronous HTTP call, which is why it runs inside the executor task.
                JSONArray models = ProviderApi.models(call.getObject("profile"));
                JSONArray ids = new JSONArray();
                // ProviderApi.models already drops blank ids and merges duplicates, so ids stays
                // unique and in the same order as models.
                for (int i = 0; i < models.length(); i++) ids.put(models.getJSONObject(i).getString("id"));
                call.resolve(new JSObject().put("ids", ids).put("models", models));
            } catch (Exception error) { call.reject(ProviderApi.failure(error)); }
        });
    }

    // Открывает страницу личного кабинета во внешнем браузере.
    @PluginMethod
    public void openAccount(PluginCall call) {
        // ActivityNotFoundException is thrown when no installed app handles a VIEW intent for the
        // address.
        try {
            getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://voice-app.example/account")));
            call.resolve();
        } catch (ActivityNotFoundException error) {
            call.reject("Откройте voice-app.example в браузере.");
        }
    }

    @PluginMethod
    public void clipboardProfile(PluginCall call) {
        // The clipboard is read on the UI thread, and the call is resolved or rejected later from
        // inside that task.
        getActivity().runOnUiThread(() -> {
            ClipData clip = getContext().getSystemService(ClipboardManager.class).getPrimaryClip();
            // Only the first clip item counts, and getText is null for items that carry no text.
            CharSequence value = clip != null && clip.getItemCount() != 0 ? clip.getItemAt(0).getText() : null;
            // Rejects a missing or empty value and anything longer than 16 * 1024 = 16384
            // characters.
            if (value == null || value.length() == 0 || value.length() > 16 * 1024)
                call.reject("Скопируйте профиль в личном кабинете.");
            else call.resolve(new JSObject().put("text", value.toString()));
        });
    }

    @PluginMethod
    public void status(PluginCall call) {
        ComponentName keyboard = new ComponentName(getContext(), VoiceKeyboard.class);
        String selected = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        // Enabled means the keyboard's component appears among the input methods the user has
        // turned on.
        boolean enabled = manager().getEnabledInputMethodList().stream().anyMatch(info -> info.getComponent().equals(keyboard));
        // The setting holds a flattened component name, and it is null when unset; a string that
        // cannot be unflattened gives null, which equals rejects.
        boolean current = selected != null && keyboard.equals(ComponentName.unflattenFromString(selected));
        call.resolve(new JSObject().put("enabled", enabled).put("selected", current).put("microphone", getPermissionState("mic") == PermissionState.GRANTED));
    }

    // Если разрешение отклонено, открываются системные настройки приложения.
    @PluginMethod
    public void microphone(PluginCall call) {
        // In the denied case the app details screen is started and status resolves at once,
        // without waiting for the user to return.
        if (getPermissionState("mic") == PermissionState.DENIED) {
            getActivity().startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getContext().getPackageName())));
            status(call);
        } else if (getPermissionState("mic") == PermissionState.GRANTED) status(call);
        else requestPermissionForAlias("mic", call, "micResult");
    }

    /**
     * The name must match the "micResult" string passed to requestPermissionForAlias; it reports
     * fresh status whatever the user chose.
     */
    @PermissionCallback
    private void micResult(PluginCall call) { status(call); }

    @PluginMethod
    public void enable(PluginCall call) { getActivity().startActivity(new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)); call.resolve(); }

    @PluginMethod
    public void choose(PluginCall call) { getActivity().runOnUiThread(() -> manager().showInputMethodPicker()); call.resolve(); }

    @Override
    protected void handleOnDestroy() { io.shutdownNow(); }
}
