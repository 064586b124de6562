/*
 * Keeps the keyboard's settings as one JSON object, encrypted with AES-GCM under a key held in the
 * Android Keystore and stored as Base64 strings in private shared preferences. Before anything is
 * saved, read returns the bundled defaults asset; after that it decrypts the stored copy and adds
 * any profile the defaults have but the saved copy lacks. save checks the selected text and voice
 * profiles, then encrypts with a new IV. profile resolves a kind to the profile its selected
 * provider names.
 */
package ru.mivivex.voicekeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class Config {
  private static final String ALIAS = "voice_keyboard_settings";

  /**
   * Reuses the key under ALIAS if it exists, so data saved earlier stays decryptable; otherwise it
   * creates an AES key limited to GCM without padding, matching the cipher used in read and save.
   */
  private static SecretKey key() throws Exception {
    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
    store.load(null);
    if (store.containsAlias(ALIAS)) {
      return (SecretKey) store.getKey(ALIAS, null);
    }
    KeyGenerator generator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
    generator.init(new KeyGenParameterSpec.Builder(
        ALIAS,
        KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes("GCM")
            .setEncryptionPaddings("NoPadding")
            .build());
    return generator.generateKey();
  }

  static JSONObject defaults(Context context) throws Exception {
    try (InputStream stream = context.getAssets().open("defaults.json")) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // Copies the asset in 4096-byte chunks until read returns -1, so the whole file is decoded
      // as UTF-8 in one piece.
      for (int read; (read = stream.read(buffer)) != -1;) {
        output.write(buffer, 0, read);
      }
      return new JSONObject(output.toString("UTF-8"));
    }
  }

  /**
   * read and save are synchronized on the class, so within one process a read cannot see a
   * half-written iv and data pair.
   */
  static synchronized JSONObject read(Context context) throws Exception {
    SharedPreferences preferences = context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE);
    String encrypted = preferences.getString("data", null);
    if (encrypted == null) {
      return defaults(context);
    }
    // The IV saved next to the data is required; GCM with a 128-bit tag makes doFinal throw if the
    // data, IV or key do not match.
    byte[] iv = Base64.decode(preferences.getString("iv", ""), Base64.NO_WRAP);
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
    byte[] encoded = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
    JSONObject current = new JSONObject(new String(encoded, StandardCharsets.UTF_8));
    JSONObject currentProfiles = current.getJSONObject("profiles");
    JSONObject defaultProfiles = defaults(context).getJSONObject("profiles");
    // Only whole missing profiles are added: if the saved copy has text-openai and the defaults
    // also have voice-openai, only voice-openai is copied in, and profiles already saved are kept
    // unchanged, field by field.
    for (Iterator<String> names = defaultProfiles.keys(); names.hasNext();) {
      String name = names.next();
      if (!currentProfiles.has(name)) {
        currentProfiles.put(name, defaultProfiles.getJSONObject(name));
      }
    }
    return current;
  }

  static synchronized void save(Context context, JSONObject settings) throws Exception {
    for (String kind : new String[] {
        "text",
        "voice"
    }) {
      // Checks the profile the setting for each kind currently selects; the URL is trimmed, so
      // surrounding spaces do not affect either check.
      JSONObject profile = profile(settings, kind);
      String url = profile.getString("url").trim();
      if (!url.isEmpty()) {
        // The result of ProviderApi.base is not used here; it is called only when the URL is
        // non-empty.
        ProviderApi.base(profile);
      }
      // With the openai provider the trimmed URL must match exactly, so an empty URL or a trailing
      // slash makes save throw before anything is written.
      if (settings.getString(kind).equals("openai") && !url.equals("https://api.openai.com/v1")) {
        throw new IllegalArgumentException("Проверьте адрес OpenAI.");
      }
    }
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // Initialised without parameters, the cipher picks a fresh IV, which is read back through
    // getIV and stored with the ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    byte[] encrypted = cipher.doFinal(settings.toString().getBytes(StandardCharsets.UTF_8));
    // commit writes synchronously and returns false on failure, which is turned into an
    // IOException so the caller knows nothing was saved.
    boolean committed = context.getSharedPreferences(ALIAS, Context.MODE_PRIVATE)
        .edit()
        .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
        .putString("data", Base64.encodeToString(encrypted, Base64.NO_WRAP))
        .commit();
    if (!committed) {
      throw new IOException("Не удалось сохранить настройки.");
    }
  }

  static JSONObject profile(JSONObject settings, String kind) throws Exception {
    // For example, with "voice" set to "openai" this returns profiles["voice-openai"]; a missing
    // key throws.
    return settings.getJSONObject("profiles")
        .getJSONObject(kind + "-" + settings.getString(kind));
  }
}
