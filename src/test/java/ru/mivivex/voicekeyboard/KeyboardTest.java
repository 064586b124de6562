/*
 * Exercises the keyboard's bar and its draft panel in a plain activity through KeyboardHost. Each
 * test presses keys by their Russian labels and checks the field, the draft, the status line,
 * toasts, the clipboard or started activities. Settings changed with Config.save show up only
 * after startInput, which stands for the user focusing a new field.
 */
package ru.mivivex.voicekeyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest extends KeyboardHost {
    /**
     * The application context is the one the keyboard and the host activity share, so Config and
     * the clipboard written here are the ones the keyboard reads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void barShowsItsKeysInTheStoredTheme() throws Exception {
        // No settings are saved yet, so this shows the stored default theme, with the light
        // navigation bar flag set.
        startKeyboard("");
        for (String key : new String[] {"Черновик", "Страница вверх", "Страница вниз", "Начать диктовку", "Вставить", "Настройки клавиатуры"})
            assertNotNull(key, find(key));
        assertEquals(0xff262c35, ((ImageButton) find("Черновик")).getImageTintList().getDefaultColor());
        assertEquals(0xffffffff, keyboard.getWindow().getWindow().getNavigationBarColor());
        assertTrue((keyboard.getWindow().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR) != 0);

        // Saving the dark theme alone changes nothing on screen; after startInput the key tint and
        // the navigation bar colour switch, and the light flag clears.
        Config.save(context, Config.defaults(context).put("theme", "dark"));
        startInput();
        assertEquals(0xffe7ebef, ((ImageButton) find("Черновик")).getImageTintList().getDefaultColor());
        assertEquals(0xff11151a, keyboard.getWindow().getWindow().getNavigationBarColor());
        assertEquals(0, keyboard.getWindow().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
    }

    @Test public void draftKeyTogglesThePanelThatClearsAndCloses() {
        startKeyboard("hello world");
        // Offsets 0 to 5 select "hello" in "hello world", which the import key then copies into
        // the draft.
        field.setSelection(0, 5);
        press("Черновик");
        press("Из поля");
        assertEquals("hello", find(DraftText.class).getText().toString());
        assertEquals("Выделение перенесено в черновик.", status());
        // Clearing empties both the draft and the status line; collapsing removes DraftText from
        // the views, and the draft key toggles the panel open and closed.
        press("Очистить черновик");
        assertEquals("", find(DraftText.class).getText().toString());
        assertEquals("", status());
        press("Свернуть черновик");
        assertNull(find(DraftText.class));
        press("Черновик");
        assertNotNull(find(DraftText.class));
        press("Черновик");
        assertNull(find(DraftText.class));
    }

    @Test public void pasteCommitsTheDraftOrTheClipboard() {
        startKeyboard("hello world");
        // With an empty clipboard and no draft, paste only shows a toast and leaves the field
        // unchanged.
        press("Вставить");
        assertEquals("В буфере нет текста.", ShadowToast.getTextOfLatestToast());
        field.setSelection(0, 5);
        press("Черновик");
        press("Из поля");
        context.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", "copied"));
        field.setSelection(11);
        // A long press pastes the clipboard at the caret (offset 11, the end of the text) and
        // leaves the draft untouched.
        longPress("Вставить");
        assertEquals("hello worldcopied", field.getText().toString());
        assertEquals("hello", find(DraftText.class).getText().toString());
        // A short press with a non-empty draft commits the draft instead of the clipboard and
        // closes the panel. The draft text survives the closing, so the next press commits "hello"
        // again.
        press("Вставить");
        assertEquals("hello worldcopiedhello", field.getText().toString());
        assertNull(find(DraftText.class));
        press("Вставить");
        assertEquals("hello worldcopiedhellohello", field.getText().toString());
    }

    @Test public void selectAllCopyAndImportReadTheField() {
        startKeyboard("hello world");
        press("Черновик");
        // Select all acts on the field, not the draft: the selection becomes 0 to 11, the full
        // length of "hello world".
        press("Выделить всё");
        assertEquals(0, field.getSelectionStart());
        assertEquals(11, field.getSelectionEnd());
        // With the draft empty, copy takes the field's selection.
        press("Копировать");
        assertEquals("hello world", clipboard());
        press("Из поля");
        assertEquals("hello world", find(DraftText.class).getText().toString());
    }

    @Test public void passwordFieldIsNeverRead() {
        // Even with the whole password selected, copy and import refuse with status messages, and
        // the clipboard and draft stay empty.
        startKeyboard("secret", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        field.setSelection(0, 6);
        press("Черновик");
        press("Копировать");
        assertEquals("Выделите текст для копирования.", status());
        assertNull(clipboard());
        press("Из поля");
        assertEquals("Сначала выделите текст в поле приложения.", status());
        assertEquals("", find(DraftText.class).getText().toString());
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test public void tapsAndLongPressSelectInTheDraft() {
        startKeyboard("alpha beta gamma");
        field.setSelection(0, 16);
        press("Черновик");
        press("Из поля");
        DraftText draft = find(DraftText.class);
        // A tap at offset 7 in "alpha beta gamma" lands inside "beta" (offsets 6 to 9) and selects
        // that word.
        touch(draft, MotionEvent.ACTION_DOWN, 7);
        touch(draft, MotionEvent.ACTION_UP, 7);
        press("Копировать");
        assertEquals("beta", clipboard());
        // A second tap at offset 8, inside the selected word, widens the selection to the whole
        // draft.
        touch(draft, MotionEvent.ACTION_DOWN, 8);
        touch(draft, MotionEvent.ACTION_UP, 8);
        press("Копировать");
        assertEquals("alpha beta gamma", clipboard());
        touch(draft, MotionEvent.ACTION_DOWN, 2);
        // Holding longer than the long-press timeout at offset 2 anchors the selection at the
        // start of "alpha", and dragging to offset 13 gives 0 to 13, "alpha beta ga".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        touch(draft, MotionEvent.ACTION_MOVE, 13);
        touch(draft, MotionEvent.ACTION_UP, 13);
        press("Копировать");
        assertEquals("alpha beta ga", clipboard());
    }

    @Test public void pageKeysReachTheField() {
        startKeyboard("text");
        List<Integer> codes = new ArrayList<>();
        // Key-downs are logged as positive codes and key-ups as negative ones. The listener
        // returns false so the field still handles the keys; the expected log is a down then an up
        // for each key, in press order.
        field.setOnKeyListener((view, code, event) -> codes.add(event.getAction() == KeyEvent.ACTION_DOWN ? code : -code) && false);
        press("Страница вверх");
        press("Страница вниз");
        assertEquals(List.of(KeyEvent.KEYCODE_PAGE_UP, -KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_PAGE_DOWN, -KeyEvent.KEYCODE_PAGE_DOWN), codes);
    }

    @Test public void settingsKeyOpensTheAppAndLongPressThePicker() throws Exception {
        startKeyboard("");
        // Calls are watched from here on, so only the two presses below can add picker calls.
        List<String> calls = watchInputMethodManager();
        // A short press starts MainActivity without asking for the picker; only the long press
        // reaches the manager service's picker call.
        press("Настройки клавиатуры");
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertFalse(calls.contains("showInputMethodPickerFromClient"));
        longPress("Настройки клавиатуры");
        assertTrue(calls.contains("showInputMethodPickerFromClient"));
    }

    @Test public void newFieldClearsTheStatusAndStartRemovesOldRecordings() throws Exception {
        // Starting the keyboard deletes the cached file named with the dictation- prefix and keeps
        // the other .wav file.
        File old = new File(context.getCacheDir(), "dictation-123.wav");
        File other = new File(context.getCacheDir(), "notes.wav");
        assertTrue(old.createNewFile() && other.createNewFile());
        startKeyboard("text");
        assertFalse(old.exists());
        assertTrue(other.exists());
        press("Черновик");
        press("Из поля");
        // Import with nothing selected in the field leaves an error on the status line.
        assertEquals("Сначала выделите текст в поле приложения.", status());
        // A new input closes the panel, and reopening it shows an empty status, so the old message
        // does not carry over to the new field.
        startInput();
        assertNull(find(DraftText.class));
        press("Черновик");
        assertEquals("", status());
    }
}
