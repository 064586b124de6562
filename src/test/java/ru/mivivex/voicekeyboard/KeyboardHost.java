/*
 * Test base for the input method. startKeyboard builds a plain activity holding one focused
 * EditText, creates the VoiceKeyboard service, attaches a binder token, starts input on the
 * field's connection and shows the window, as the system would. The static helpers then walk every
 * window's shown views, find them by label or type, click or long-click them, tap inside a
 * DraftText, and read the draft panel's status line. Each action ends with idle(), so the main
 * looper's due tasks have run before the next assertion. watchInputMethodManager swaps the
 * process-wide service cache for a proxy that records calls.
 */
package ru.mivivex.voicekeyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.IInputMethodManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import ru.mivivex.voicekeyboard.stubs.AndroidKeyStoreStub;

/** Binds VoiceKeyboard to an EditText of another activity the way the system does, and presses its keys. */
abstract class KeyboardHost {
    Activity app;
    EditText field;
    VoiceKeyboard keyboard;
    InputMethod method;

    /**
     * Runs before each test, so the key store stub is present before the keyboard or Config reads
     * stored settings.
     */
    @Before public void installKeyStore() { AndroidKeyStoreStub.install(); }

    void startKeyboard(String text, int inputType) {
        app = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        field = new EditText(app);
        // The input type is set before the text and before focus, so the EditorInfo that
        // startInput fills later already carries it, password variation included.
        field.setInputType(inputType);
        field.setText(text);
        app.setContentView(field);
        field.requestFocus();
        keyboard = Robolectric.setupService(VoiceKeyboard.class);
        ReflectionHelpers.setField(ReflectionHelpers.getField(keyboard, "mController"), "mAttachedToDisplayArea", 1);
        method = keyboard.onCreateInputMethodInterface();
        // The token is attached before startInput and showWindow, in the order the system binds an
        // input method.
        method.attachToken(new Binder());
        startInput();
        keyboard.showWindow(true);
        idle();
    }

    void startKeyboard(String text) { startKeyboard(text, InputType.TYPE_CLASS_TEXT); }

    /** The field gains focus again, as a new input does. */
    void startInput() {
        EditorInfo info = new EditorInfo();
        method.startInput(field.onCreateInputConnection(info), info);
        idle();
    }

    /**
     * Runs only the tasks already due; delayed tasks, such as a long-press timeout, need idleFor
     * or runOneTask.
     */
    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** The views shown in every window, the input window and the draft panel included. */
    static List<View> views() {
        List<View> views = new ArrayList<>();
        // Walks each window's root depth first, parents before children, so the find helpers
        // return the first match in that order.
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) collect(root, views);
        return views;
    }

    private static void collect(View view, List<View> views) {
        // Children of a hidden group are still visited, but isShown also checks ancestors, so they
        // are never added.
        if (view.isShown()) views.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), views);
    }

    /** The view on screen whose content description, or else whose text, is the label. */
    static View find(String label) {
        // Content descriptions are matched before any text, so a button wins over a TextView with
        // the same words. String.valueOf turns a missing description into "null", which no label
        // matches. The method returns null when nothing matches.
        for (View view : views()) if (label.equals(String.valueOf(view.getContentDescription()))) return view;
        for (View view : views()) if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) return view;
        return null;
    }

    static <T extends View> T find(Class<T> type) {
        for (View view : views()) if (type.isInstance(view)) return type.cast(view);
        return null;
    }

    static void touch(DraftText draft, int action, int offset) {
        float x = draft.getTotalPaddingLeft() + draft.getLayout().getPrimaryHorizontal(offset) + 1;
        float y = draft.getTotalPaddingTop() + draft.getLayout().getLineBaseline(0) - 2;
        long now = SystemClock.uptimeMillis();
        draft.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        idle();
    }

    /**
     * Both press and longPress throw a NullPointerException when no shown view carries the label.
     */
    static void press(String label) { find(label).performClick(); idle(); }

    static void longPress(String label) { find(label).performLongClick(); idle(); }

    /** The status line of the open draft panel: the view above the draft's scroll view. */
    static String status() {
        // Depends on the panel layout: DraftText sits inside a scroll view whose parent holds the
        // status TextView as child 1. It throws when the panel is closed.
        View scroll = (View) find(DraftText.class).getParent();
        return ((TextView) ((ViewGroup) scroll.getParent()).getChildAt(1)).getText().toString();
    }

    String clipboard() {
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // Returns null when there is no primary clip; otherwise it gives the text of the clip's
        // first item.
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    /** Records the calls that reach the system's input method manager service. */
    static List<String> watchInputMethodManager() throws Exception {
        // getService fills and returns the cached service, and the cache is then replaced with a
        // proxy that logs each method name into the returned list as calls arrive. Calls whose
        // name starts with showInputMethodPicker, and every call when there is no real service,
        // return null instead of being forwarded. The swap must happen before the call under test.
        Class<?> invoker = Class.forName("android.view.inputmethod.IInputMethodManagerGlobalInvoker");
        Object real = ReflectionHelpers.callStaticMethod(invoker, "getService");
        List<String> calls = new ArrayList<>();
        ReflectionHelpers.setStaticField(invoker, "sServiceCache", Proxy.newProxyInstance(invoker.getClassLoader(),
                new Class<?>[] {IInputMethodManager.class}, (proxy, called, args) -> {
                    calls.add(called.getName());
                    return real == null || called.getName().startsWith("showInputMethodPicker") ? null : called.invoke(real, args);
                }));
        return calls;
    }
}
