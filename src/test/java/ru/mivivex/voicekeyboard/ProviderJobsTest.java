/*
 * Runs dictation and rewriting end to end against a local ProviderStub server, with Robolectric's
 * ShadowAudioRecord fed recorded speech. settings stores a Config whose custom profiles, and a
 * journey profile at a ws address, point at that server. Tests then start the keyboard, press its
 * keys and step the main looper with await until the screen reaches the expected state. Every test
 * gets a fresh server and microphone permission in @Before; @After clears the audio source and
 * stops the server.
 */
package ru.mivivex.voicekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ru.mivivex.voicekeyboard.stubs.ProviderStub;

/** Dictation and rewrite against the provider stand-in, from the keyboard's own keys. */
@RunWith(RobolectricTestRunner.class)
public class ProviderJobsTest extends KeyboardHost {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Counts the bytes handed to AudioRecord so far; the recording thread updates it while the
     * test thread reads it, hence the atomic.
     */
    private final AtomicInteger heard = new AtomicInteger();
    /** What the draft showed while the dictation was finishing, before any text was committed. */
    private final List<String> shownWhileFinishing = new ArrayList<>();
    private ProviderStub provider;

    @Before public void startProvider() throws Exception {
        // The server accepts only the token "secret", so profiles built with "wrong" get refusals,
        // as the tests below show.
        provider = new ProviderStub(0, "secret", "sphinx", "chat-model");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @After public void stopProvider() throws Exception {
        ShadowAudioRecord.clearSource();
        provider.stop();
    }

    /** Stores settings whose custom and journey profiles point at the stand-in. */
    private JSONObject settings(String voice, String token, String textModel) throws Exception {
        JSONObject config = Config.defaults(context).put("voice", voice).put("text", "custom");
        JSONObject profiles = config.getJSONObject("profiles");
        profiles.getJSONObject("voice-custom").put("url", provider.url("/v1")).put("token", token).put("model", "sphinx");
        // Only the leading "http" is replaced, so an http address becomes ws and an https one
        // becomes wss.
        profiles.getJSONObject("voice-journey").put("url", provider.url("/v1/realtime").replaceFirst("^http", "ws")).put("token", token);
        // textModel lets a test name a model the server does not serve, as "unknown-model" does.
        profiles.getJSONObject("text-custom").put("url", provider.url("/v1")).put("token", token).put("model", textModel);
        Config.save(context, config);
        return config;
    }

    /** Presses the microphone, says the words (espeak-ng, 16 kHz mono PCM, then silence) and presses it again. */
    private void dictate(String words) throws Exception {
        // Empty words give 32000 zero bytes, one second of silence at 16 kHz with 2-byte samples
        // (16000 × 2). Otherwise the words reach the shell as $0, so they are never parsed as
        // shell syntax.
        byte[] pcm = words.isEmpty() ? new byte[32000] : new ProcessBuilder("sh", "-c",
                "espeak-ng -v en-us+m3 -s 120 --stdout \"$0\" | sox -t wav - -r 16000 -c 1 -b 16 -t raw -", words).start().getInputStream().readAllBytes();
        heard.set(0);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                // Each read takes the next size bytes of the clip and zero-fills the rest, so the
                // recording continues as silence past the end. For example, with at = 31000, size
                // = 2048 and a 32000-byte clip, only 1000 bytes are copied. The 2 ms sleep paces
                // the recording thread.
                int at = heard.getAndAdd(size);
                Arrays.fill(buffer, offset, offset + size, (byte) 0);
                if (at < pcm.length) System.arraycopy(pcm, at, buffer, offset, Math.min(size, pcm.length - at));
                try { Thread.sleep(2); } catch (InterruptedException ignored) {}
                return size;
            }
        });
        press("Начать диктовку");
        // Waits until the whole clip has been read, or until the keyboard has stopped by itself.
        // Stop is pressed only if recording is still on, and then the test waits for the start key
        // to return.
        await(() -> heard.get() >= pcm.length || find("Начать диктовку") != null);
        if (find("Остановить диктовку") != null) press("Остановить диктовку");
        await(() -> find("Начать диктовку") != null);
    }

    /** Runs the main looper's due tasks one at a time until done. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // runOneTask runs main-thread tasks one at a time, so intermediate states can be sampled
        // between them; when the looper is idle, a 5 ms sleep lets worker threads post results.
        // status() is read on every pass, so the draft panel must be on screen, or the call
        // throws.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + 60_000; System.currentTimeMillis() < end;) {
            if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
            // Sampling only while the status starts with "Завершаем" and the clipboard is still
            // empty captures the draft during finishing, before the result is copied.
            if (status().startsWith("Завершаем") && clipboard() == null) shownWhileFinishing.add(find(DraftText.class).getText().toString());
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("Timed out; status: " + status());
    }

    private String draft() { return find(DraftText.class).getText().toString(); }

    /** Dictates with the voice provider and checks that the recognised text joined the draft and the clipboard. */
    private void dictateIntoTheDraft(String voice) throws Exception {
        // Settings are saved before startKeyboard, so the keyboard reads the profiles that point
        // at this server.
        settings(voice, "secret", "chat-model");
        startKeyboard("");
        dictate("hello world");
        assertEquals("Готово", status());
        assertFalse(draft().isEmpty());
        // A successful dictation ends with the status "Готово", and the clipboard holds the same
        // text as the draft.
        assertEquals(draft(), clipboard());
    }

    @Test public void dictationToAFileJoinsTheDraftAndTheClipboard() throws Exception {
        dictateIntoTheDraft("custom");
        // File dictation shows nothing in the draft while finishing; the text appears only once
        // the reply has arrived.
        assertTrue(shownWhileFinishing.stream().allMatch(String::isEmpty));
    }

    @Test public void dictationToAFileReportsSilenceAndARefusedKey() throws Exception {
        settings("custom", "secret", "chat-model");
        startKeyboard("");
        // One second of silence ends with the "not recognised" status.
        dictate("");
        assertEquals("Речь не распознана.", status());
        // The wrong token is picked up only after startInput, and the provider's 401 becomes the
        // key-and-access message, with nothing added to the draft.
        settings("custom", "wrong", "chat-model");
        startInput();
        press("Черновик");
        dictate("hello world");
        assertEquals("Проверьте ключ и доступ к провайдеру (HTTP 401).", status());
        assertEquals("", draft());
    }

    @Test public void dictationIsRefusedWithoutTheMicrophoneAndInPasswordFields() throws Exception {
        settings("custom", "secret", "chat-model");
        // In a password field the refusal comes even though permission is granted. After
        // permission is denied, the next press shows a toast and opens MainActivity.
        startKeyboard("", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        press("Начать диктовку");
        assertEquals("Диктовка отключена в защищённом поле.", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        press("Начать диктовку");
        assertEquals("Разрешите доступ к микрофону.", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void streamingDictationShowsLiveTextThenCommitsIt() throws Exception {
        dictateIntoTheDraft("journey");
        // Streaming dictation had already put the final text into the draft while finishing,
        // unlike file dictation.
        assertTrue(shownWhileFinishing.contains(draft()));
    }

    @Test public void streamingDictationReportsARefusedKey() throws Exception {
        settings("journey", "wrong", "chat-model");
        startKeyboard("");
        press("Начать диктовку");
        // No audio is supplied: the refusal ends the job, and the test waits for the start key to
        // reappear.
        await(() -> find("Начать диктовку") != null);
        assertEquals("Voice отклонил ключ.", status());
    }

    /** Takes the field's whole text into the draft and rewrites it with the command. */
    private void rewriteFromTheField(String text, String command) throws Exception {
        startKeyboard(text);
        field.setSelection(0, text.length());
        press("Черновик");
        press("Из поля");
        rewrite(command);
    }

    /** Presses a command key and waits until its rewrite ends. */
    private void rewrite(String command) throws InterruptedException {
        press(command);
        // Waits until the status no longer reads "Редактируем…", the text shown while a rewrite
        // runs.
        await(() -> !status().equals("Редактируем…"));
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void rewriteReplacesTheDraftOrItsHighlightedPart() throws Exception {
        settings("custom", "secret", "chat-model");
        // The whole draft is sent and replaced by the reply, turning "alpha   beta gamma" into
        // "Alpha beta gamma.".
        rewriteFromTheField("alpha   beta gamma", "Улучшить");
        assertEquals("Alpha beta gamma.", draft());
        // A tap at offset 7 selects "beta" in "Alpha beta gamma.". The shorten command then
        // replaces only that word, and the rest of the draft stays.
        touch(find(DraftText.class), MotionEvent.ACTION_DOWN, 7);
        touch(find(DraftText.class), MotionEvent.ACTION_UP, 7);
        rewrite("Сократить");
        assertEquals("Alpha Beta. gamma.", draft());
        assertEquals("Готово", status());
    }

    @Test public void rewriteReportsABlankPromptAndAnUnknownModel() throws Exception {
        // The text profile names a model the server does not serve, so the rewrite ends with the
        // 404 message about the address and the model.
        JSONObject config = settings("custom", "secret", "unknown-model");
        rewriteFromTheField("alpha", "Структурировать");
        assertEquals("Проверьте адрес и название модели (HTTP 404).", status());
        // A prompt of only a space counts as empty. The message shows straight after the press,
        // with no await, so no request is waited for.
        config.getJSONObject("prompts").put("shorten", " ");
        Config.save(context, config);
        startInput();
        press("Черновик");
        press("Сократить");
        assertEquals("Заполните промпт команды в настройках.", status());
    }
}
