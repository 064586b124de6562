/*
 * An input method that shows one row of keys: draft, page up, page down, microphone, paste and
 * settings. Behind that row it keeps a text draft, which is filled by dictation or by copying in
 * the field's selection, can be rewritten by a network request, and is then committed into the
 * focused field. The fields draft, partial and status hold this state, session and rewrite hold
 * the current work, and update() redraws the mic key and the floating panel from them. Each new
 * dictation or rewrite takes a fresh value of generation. Its callbacks drop their results once
 * abort() or a later request has moved that counter on.
 */
package ru.mivivex.voicekeyboard;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;

import org.json.JSONObject;

public final class VoiceKeyboard extends InputMethodService {
    /**
     * Handler on the main looper; the rewrite worker thread posts its results through it so that
     * draft, status and the views are changed on the UI thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Null when reading the settings failed; microphone() and transform() then do nothing.
     */
    private JSONObject config;
    private KeyboardStyle style;
    private PopupWindow panel;
    private LinearLayout bar;
    private ImageButton mic;
    /**
     * Both views exist only while the panel is shown; dismiss() nulls them, so every use checks
     * for null first.
     */
    private DraftText draftView;
    private TextView statusView;
    /**
     * Non-null from a successful start until finished() or abort(); it drives the mic icon and
     * busy().
     */
    private Dictation session;
    private Call rewrite;
    // Bumped to ignore callbacks from abandoned dictation or rewrite requests.
    private int generation;
    /**
     * Set once stop has been requested, so a second tap does not call stop() again and listening()
     * does not overwrite the "finishing" status.
     */
    private boolean stopping;
    private String draft = "";
    /**
     * Uncommitted interim phrase, shown after the draft but not stored in it until a committed
     * phrase replaces it.
     */
    private String partial = "";
    private String status = "";

    @Override public void onCreate() {
        super.onCreate();
        // Removes leftover dictation-*.wav files from the cache; listFiles returns null if the
        // directory cannot be read, hence the check.
        File[] old = getCacheDir().listFiles((dir, name) -> name.startsWith("dictation-") && name.endsWith(".wav"));
        if (old != null) for (File file : old) file.delete();
    }

    @Override public View onCreateInputView() {
        // Settings are loaded first because makeBar() needs the style built from the theme.
        load();
        return makeBar();
    }

    private void load() {
        try {
            config = Config.read(this);
        } catch (Exception e) {
            config = null;
            status = "Не удалось открыть настройки.";
        }
        style = new KeyboardStyle(this, config != null ? config.optString("theme", "system") : "system");
    }

    private LinearLayout makeBar() {
        bar = new LinearLayout(this);
        bar.setOrientation(LinearLayout.VERTICAL);
        bar.setBackgroundColor(style.paper);

        View top = new View(this);
        top.setBackgroundColor(style.line);
        bar.addView(top, ViewGroup.LayoutParams.MATCH_PARENT, 1);

        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER);

        LinearLayout left = new LinearLayout(this);
        LinearLayout right = new LinearLayout(this);
        // Sizes the key row to fill the width minus a side margin on each side. The margin is 14%
        // of the width clamped to 40–64 dp, and the row width is clamped to 160–410 dp. In dp
        // terms, a 400 dp bar gives a margin of 56 and a row of 288, and a 700 dp bar gives a
        // margin of 64 (clamped from 98) and a row of 410 (clamped from 572).
        FrameLayout centerWrap = new FrameLayout(this) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int width = MeasureSpec.getSize(widthSpec);
                int margin = Math.min(style.dp(64), Math.max(style.dp(40), Math.round(width * 0.14f)));
                int center = Math.min(style.dp(410), Math.max(style.dp(160), width - margin * 2));
                // The width is written into the row's layout params before super.onMeasure so the
                // row is measured at that width, and Gravity.CENTER then centres it.
                row.getLayoutParams().width = center;
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        centerWrap.addView(row, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        bar.addView(centerWrap, ViewGroup.LayoutParams.MATCH_PARENT, style.dp(54));
        // The left and right groups both have zero width and weight 1, so they split the space
        // left beside the fixed 48 dp mic key equally.
        row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Toggles the draft panel.
        addKey(left, style.icon("Черновик", R.drawable.k_draft, () -> {
            if (shown()) dismiss(); else showPanel();
        }), 1);
        addKey(left, style.icon("Страница вверх", R.drawable.k_up, () -> page(true)), 1);
        addKey(left, style.icon("Страница вниз", R.drawable.k_down, () -> page(false)), 1);

        mic = style.icon("Начать диктовку", R.drawable.k_mic, this::microphone);
        row.addView(mic, style.dp(48), style.dp(44));

        row.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton paste = style.icon("Вставить", R.drawable.k_paste, () -> paste(false));
        // A long press pastes from the clipboard even when a draft exists.
        paste.setOnLongClickListener(v -> {
            paste(true);
            return true;
        });
        addKey(right, paste, 1);
        ImageButton tools = style.icon("Настройки клавиатуры", R.drawable.k_settings, this::settings);
        // A long press opens the system keyboard picker instead of the settings screen.
        tools.setOnLongClickListener(v -> {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showInputMethodPicker();
            return true;
        });
        addKey(right, tools, 1);
        // Sets the mic key's icon, tint and label for the current session state before the bar is
        // returned.
        update();
        return bar;
    }

    /**
     * Zero width plus a weight: every key here has weight 1, so keys in a group share its width
     * equally.
     */
    private void addKey(LinearLayout parent, View view, float weight) {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(0, style.dp(44), weight);
        params.setMargins(style.dp(2), 0, style.dp(2), 0);
        parent.addView(view, params);
    }

    @Override public void onStartInputView(EditorInfo info, boolean restarting) {
        super.onStartInputView(info, restarting);
        // A new field (not a restart) cancels work and clears the status but keeps the draft.
        if (!restarting) {
            abort();
            dismiss();
            status = "";
        }
        // Settings are reread on every start, so changes made in the settings screen apply the
        // next time the keyboard opens.
        load();
        // The bar is rebuilt for a new field, or when none exists, so that it uses the style just
        // loaded.
        if (!restarting || bar == null) {
            dismiss();
            setInputView(makeBar());
        }
        // The light-navigation-bar flag needs API 26. It is cleared for a dark style so the system
        // draws light navigation icons on the dark colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Window window = getWindow().getWindow();
            window.setNavigationBarColor(style.paper);
            View decor = window.getDecorView();
            int visibility = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(style.dark
                    ? visibility & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : visibility | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
    }

    /**
     * Never fullscreen, so the app's own field stays visible above the bar.
     */
    @Override public boolean onEvaluateFullscreenMode() { return false; }

    @Override public void onFinishInputView(boolean finishingInput) {
        // Pending work is cancelled and the panel closed before the framework tears down the view.
        abort();
        dismiss();
        super.onFinishInputView(finishingInput);
    }

    @Override public void onWindowHidden() {
        abort();
        dismiss();
        super.onWindowHidden();
    }

    @Override public void onDestroy() {
        abort();
        dismiss();
        super.onDestroy();
    }

    /**
     * The generation increment comes first, so callbacks already queued by the cancelled session
     * or call fail their id check. The draft is kept; only the interim phrase and the status are
     * cleared.
     */
    private void abort() {
        generation++;
        if (session != null) {
            session.cancel();
            session = null;
        }
        if (rewrite != null) {
            rewrite.cancel();
            rewrite = null;
        }
        stopping = false;
        partial = "";
        status = "";
    }

    private boolean shown() { return panel != null && panel.isShowing(); }
    /**
     * Dropping the view references stops update() and copy() from reading a closed panel's views.
     */
    private void dismiss() {
        if (panel != null) panel.dismiss();
        panel = null;
        draftView = null;
        statusView = null;
    }
    private void settings() { startActivity(new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); }
    /**
     * Sends a key down/up pair to the field rather than editing text.
     */
    private void page(boolean previous) { sendDownUpKeyEvents(previous ? KeyEvent.KEYCODE_PAGE_UP : KeyEvent.KEYCODE_PAGE_DOWN); }
    private void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_SHORT).show(); }

    /**
     * The message goes to the panel's status line when the panel is open, otherwise to a toast.
     */
    private void notifyStatus(String message) {
        status = message;
        if (shown()) update(); else toast(message);
    }

    /**
     * Derives everything from the fields and checks each view for null, so it can be called
     * whether or not the bar or panel exists.
     */
    private void update() {
        if (mic != null) {
            boolean active = session != null;
            mic.setImageResource(active ? R.drawable.k_stop : R.drawable.k_mic);
            mic.setImageTintList(ColorStateList.valueOf(active ? Color.WHITE : style.accentInk));
            style.clickable(mic, active ? KeyboardStyle.RED : style.accent, 14);
            mic.setContentDescription(active ? "Остановить диктовку" : "Начать диктовку");
        }
        // The interim phrase is appended for display only, e.g. draft "Hello" and partial "world"
        // show "Hello world".
        if (draftView != null) draftView.show(join(draft, partial));
        if (statusView != null) statusView.setText(status);
    }

    private void showPanel() {
        // The panel is anchored to the bar, so it can only open once the bar is attached.
        if (shown() || bar == null || !bar.isAttachedToWindow()) return;
        // The bar width minus 20 dp, capped at 560 dp. A bar not yet laid out has width 0, so this
        // is negative and the panel does not open.
        int width = Math.min(bar.getWidth() - style.dp(20), style.dp(560));
        if (width <= 0) return;
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackground(style.fill(style.card, 17, true));
        layout.setPadding(style.dp(12), style.dp(3), style.dp(12), style.dp(4));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(style.text("Черновик", 15, style.ink, true),
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // Clearing is refused while dictation or a rewrite is running, since their results would
        // refill the draft.
        header.addView(style.icon("Очистить черновик", R.drawable.k_clear, () -> {
            if (busy()) return;
            draft = "";
            partial = "";
            status = "";
            update();
        }), style.dp(42), style.dp(39));
        header.addView(style.icon("Свернуть черновик", R.drawable.k_close, this::dismiss), style.dp(40), style.dp(39));
        layout.addView(header, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        statusView = style.text("", 12, style.muted, false);
        statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        layout.addView(statusView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ScrollView scroll = new ScrollView(this);
        draftView = new DraftText(style);
        scroll.addView(draftView);
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // One fifth of the screen height, clamped to 44–104 dp.
        int draftHeight = Math.min(style.dp(104), Math.max(style.dp(44), screenHeight / 5));
        layout.addView(scroll, ViewGroup.LayoutParams.MATCH_PARENT, draftHeight);

        LinearLayout editing = strip(layout);
        chip(editing, "Улучшить", () -> transform("improve"), true);
        chip(editing, "Структурировать", () -> transform("structure"), true);
        chip(editing, "Сократить", () -> transform("shorten"), true);

        LinearLayout actions = strip(layout);
        chip(actions, "Выделить всё", this::selectAll, false);
        chip(actions, "Копировать", this::copy, false);
        chip(actions, "Из поля", this::importSelection, false);
        update();

        // Measured at the exact width with unbounded height to get the content's natural height,
        // because the PopupWindow is created with a fixed size.
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = layout.getMeasuredHeight();
        // Not focusable and INPUT_METHOD_NOT_NEEDED, so opening the panel does not take focus from
        // the app's field.
        panel = new PopupWindow(layout, width, height, false);
        panel.setBackgroundDrawable(style.fill(style.card, 17, false));
        panel.setElevation(style.dp(6));
        panel.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);
        panel.setOutsideTouchable(false);
        panel.setTouchable(true);
        // The popup drops down below the bar by default. The y offset of minus the bar height,
        // minus the panel height, minus 6 dp places it above the bar with a 6 dp gap. The x offset
        // centres it: a 1080 px bar with a 1025 px panel gives 27 px.
        panel.showAsDropDown(bar, (bar.getWidth() - width) / 2,
                -bar.getHeight() - height - style.dp(6), Gravity.LEFT);
    }

    /**
     * Wraps the row in a horizontal scroller without a scrollbar, so chips that do not fit can be
     * scrolled; the inner row is returned for chip().
     */
    private LinearLayout strip(LinearLayout parent) {
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        scroll.addView(row);
        parent.addView(scroll, ViewGroup.LayoutParams.MATCH_PARENT, style.dp(40));
        return row;
    }

    private void chip(LinearLayout parent, String text, Runnable action, boolean primary) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, style.dp(34));
        params.rightMargin = style.dp(4);
        parent.addView(style.button(text, action, primary), params);
    }

    /**
     * Reports busy, with a toast, while dictation or a rewrite is in progress.
     */
    private boolean busy() {
        if (session == null && rewrite == null) return false;
        toast("Дождитесь завершения обработки.");
        return true;
    }

    /**
     * Treats the field as sensitive when there is no editor info, or when its class/variation pair
     * is a text or number password type. Dictation, import, select-all and copy all respect this.
     */
    private boolean sensitive() {
        EditorInfo info = getCurrentInputEditorInfo();
        if (info == null) return true;
        int kind = info.inputType & InputType.TYPE_MASK_CLASS;
        int variation = info.inputType & InputType.TYPE_MASK_VARIATION;
        return kind == InputType.TYPE_CLASS_TEXT
                && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || kind == InputType.TYPE_CLASS_NUMBER
                && variation == InputType.TYPE_NUMBER_VARIATION_PASSWORD;
    }

    private void selectAll() {
        // With a non-empty draft and an open panel, the draft text is selected; otherwise the
        // app's field is asked to select all.
        if (!draft.isEmpty() && draftView != null) draftView.selectAll();
        else if (!sensitive() && getCurrentInputConnection() != null)
            getCurrentInputConnection().performContextMenuAction(android.R.id.selectAll);
    }

    private void importSelection() {
        if (busy()) return;
        InputConnection connection = getCurrentInputConnection();
        // Flag 0 asks for the selection without styling.
        CharSequence selection = connection == null || sensitive()
                ? null : connection.getSelectedText(0);
        if (selection == null || selection.length() == 0) {
            notifyStatus("Сначала выделите текст в поле приложения.");
            return;
        }
        // Replaces the whole draft and, through setDraft(), copies it to the clipboard.
        setDraft(selection.toString());
        notifyStatus("Выделение перенесено в черновик.");
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
    }

    private void clip(String text) {
        clipboard().setPrimaryClip(ClipData.newPlainText("Черновик", text));
    }

    /**
     * Every non-empty draft set this way is also placed on the clipboard; an empty draft leaves
     * the clipboard alone.
     */
    private void setDraft(String text) {
        draft = text;
        if (!draft.isEmpty()) clip(draft);
        update();
    }

    private void copy() {
        if (busy()) return;
        if (!draft.isEmpty()) {
            // Copies only the part selected in the draft view when its end is past its start,
            // otherwise the whole draft.
            String selected = draftView != null && draftView.end > draftView.start
                    ? draft.substring(draftView.start, draftView.end) : draft;
            clip(selected);
            notifyStatus("Скопировано.");
            return;
        }
        InputConnection connection = getCurrentInputConnection();
        // With an empty draft, falls back to the app field's own copy action.
        if (connection != null && !sensitive()
                && connection.performContextMenuAction(android.R.id.copy)) {
            notifyStatus("Скопировано.");
            return;
        }
        notifyStatus("Выделите текст для копирования.");
    }

    private void paste(boolean force) {
        if (busy()) return;
        InputConnection connection = getCurrentInputConnection();
        if (connection == null) {
            notifyStatus("Выберите текстовое поле.");
            return;
        }
        // A normal tap commits the draft. Cursor position 1 puts the cursor after the inserted
        // text. On success the draft is copied to the clipboard, cleared and the panel closed; on
        // refusal the draft stays.
        if (!force && !draft.isEmpty()) {
            if (connection.commitText(draft, 1)) {
                clip(draft);
                draft = "";
                status = "";
                update();
                dismiss();
            } else notifyStatus("Приложение отклонило вставку.");
            return;
        }
        // A long press, or an empty draft, pastes the text of the clipboard's first item.
        ClipData clip = clipboard().getPrimaryClip();
        CharSequence text = clip == null || clip.getItemCount() == 0
                ? null : clip.getItemAt(0).getText();
        if (text == null || text.length() == 0) notifyStatus("В буфере нет текста.");
        else if (!connection.commitText(text, 1)) notifyStatus("Приложение отклонило вставку.");
    }

    /**
     * Inserts one space between the parts unless the base is empty or already ends in whitespace:
     * "Hello"+"world" gives "Hello world", while "Hello\n"+"world" gives "Hello\nworld"; an empty
     * addition returns the base.
     */
    private static String join(String base, String addition) {
        if (addition.isEmpty()) return base;
        if (base.isEmpty() || Character.isWhitespace(base.charAt(base.length() - 1)))
            return base + addition;
        return base + " " + addition;
    }

    private void microphone() {
        // A tap during a session requests stop once and opens the panel, so the final result is
        // visible.
        if (session != null) {
            if (!stopping) {
                stopping = true;
                session.stop();
                status = "Завершаем распознавание…";
                showPanel();
                update();
            }
            return;
        }
        // Dictation cannot start during a rewrite or without settings.
        if (rewrite != null || config == null) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            toast("Разрешите доступ к микрофону.");
            // Without microphone permission, the settings activity is opened so the user can grant
            // it.
            settings();
            return;
        }
        if (sensitive()) {
            toast("Диктовка отключена в защищённом поле.");
            return;
        }
        showPanel();
        // The id is captured by every listener callback; a mismatch means the session was aborted
        // or superseded.
        final int id = ++generation;
        stopping = false;
        partial = "";
        status = "Подключение…";
        try {
            session = new Dictation(this, Config.profile(config, "voice"),
                    "journey".equals(config.getString("voice")), new Dictation.Listener() {
                @Override public void listening() {
                    if (id != generation) return;
                    if (!stopping) {
                        status = "Идёт запись";
                        update();
                    }
                }
                @Override public void phrase(String text, boolean committed) {
                    if (id != generation) return;
                    // A committed phrase is appended to the draft (and copied to the clipboard);
                    // an interim one just replaces partial.
                    if (committed) {
                        partial = "";
                        setDraft(join(draft, text));
                    } else {
                        partial = text;
                        update();
                    }
                }
                @Override public void finished(String message) {
                    if (id != generation) return;
                    partial = "";
                    session = null;
                    stopping = false;
                    // An empty message means a normal finish: "Готово" if the draft has text,
                    // otherwise a no-speech notice. A non-empty message is shown as the status and
                    // also as a toast when the panel is closed.
                    status = message.isEmpty()
                            ? draft.isEmpty() ? "Речь не распознана." : "Готово" : message;
                    update();
                    if (!message.isEmpty() && !shown()) toast(message);
                }
            });
            session.start();
        } catch (Exception e) {
            // Releases a session that was created but failed to start.
            if (session != null) session.cancel();
            session = null;
            status = ProviderApi.failure(e);
        }
        update();
    }

    private void transform(String preset) {
        if (busy() || config == null) return;
        if (draft.isEmpty()) {
            notifyStatus("Надиктуйте текст или перенесите его из поля.");
            return;
        }
        // The rewrite covers the draft view's selection when there is one, otherwise the whole
        // draft. Example: draft "abc def" with 4..7 selected sends "def", and a reply of "DEF"
        // gives "abc DEF".
        final int start = draftView != null && draftView.end > draftView.start ? draftView.start : 0;
        final int end = draftView != null && draftView.end > draftView.start ? draftView.end : draft.length();
        final String source = draft;
        final int id = ++generation;
        try {
            // The call is stored in rewrite before the worker starts, so busy() blocks other
            // actions until the result is posted back.
            Call call = rewrite = ProviderApi.rewrite(Config.profile(config, "text"), preset,
                    config.getJSONObject("prompts").getString(preset), source.substring(start, end));
            status = "Редактируем…";
            update();
            new Thread(() -> {
                try {
                    // Blocks on the worker thread, then reads choices[0].message.content. A
                    // trimmed empty reply or the literal "null" is treated as a failure.
                    JSONObject result = ProviderApi.result(call);
                    String text = result.getJSONArray("choices").getJSONObject(0)
                            .getJSONObject("message").getString("content").trim();
                    if (text.isEmpty() || text.equals("null"))
                        throw new IOException("Модель вернула пустой текст.");
                    // Results are applied on the main thread and dropped when abort() or another
                    // request has changed generation. The splice uses the snapshot source, not the
                    // current draft.
                    main.post(() -> {
                        if (id != generation) return;
                        rewrite = null;
                        status = "Готово";
                        setDraft(source.substring(0, start) + text + source.substring(end));
                    });
                } catch (Exception e) {
                    main.post(() -> {
                        if (id != generation) return;
                        rewrite = null;
                        notifyStatus(ProviderApi.failure(e));
                    });
                }
            }, "VoiceKeyboard-Rewrite").start();
        } catch (Exception e) {
            notifyStatus(ProviderApi.failure(e));
        }
    }

}
