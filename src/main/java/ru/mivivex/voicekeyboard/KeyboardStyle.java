/*
 * Builds the keyboard's colours, backgrounds and basic views from a theme string. The constructor
 * fixes a light or dark palette once, so a changed theme needs a new instance. The dp, fill and
 * clickable helpers turn sizes and colours into rounded, rippling backgrounds. The text, icon and
 * button helpers combine them into ready widgets wired to a Runnable.
 */
package ru.mivivex.voicekeyboard;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

final class KeyboardStyle {
    /**
     * These colours are the same in both themes.
     */
    static final int CLAY = 0xffc37958, RED = 0xffd74d59;

    /**
     * The palette fields are final and chosen only once, in the constructor.
     */
    final Context ctx; final boolean dark; final int paper, ink, muted, line, wash, card, accent, accentInk;
    KeyboardStyle(Context ctx, String theme) {
        this.ctx = ctx;
        // Example: "system" with night mode on gives dark, and a null theme gives light, because
        // "dark".equals(null) and "system".equals(null) are both false.
        dark = "dark".equals(theme) || ("system".equals(theme) && (ctx.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
        paper = dark ? 0xff11151a : 0xffffffff;   ink = dark ? 0xffe7ebef : 0xff262c35;
        muted = dark ? 0xffb0b7be : 0xff636b75;   line = dark ? 0xff393e44 : 0xffd5d7d9;
        wash = dark ? 0xff2a3037 : 0xffeff0f1;    card = dark ? 0xf51b2026 : 0xf6ffffff;
        accent = dark ? 0xff432d31 : 0xfff9e9eb;  accentInk = dark ? 0xfff59098 : 0xffb63746;
    }

    /**
     * Scales by display density and rounds to the nearest pixel; 10 dp at density 2.75 is 27.5 and
     * rounds to 28 px.
     */
    int dp(float value) { return Math.round(value * ctx.getResources().getDisplayMetrics().density); }

    GradientDrawable fill(int color, int radiusDp, boolean stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color); drawable.setCornerRadius(dp(radiusDp));
        // The stroke is 1 raw pixel rather than 1 dp, drawn in the theme's line colour.
        if (stroke) drawable.setStroke(1, line);
        return drawable;
    }

    void clickable(View view, int color, int radiusDp) {
        // An opaque rounded mask keeps the ripple inside the shape, even over a transparent fill.
        view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x336f7882), fill(color, radiusDp, false), fill(Color.WHITE, radiusDp, false)));
    }

    TextView text(String value, int size, int color, boolean bold) {
        // setTextSize takes the size in sp, so it follows the user's font scale.
        TextView view = new TextView(ctx);
        view.setText(value); view.setTextSize(size); view.setTextColor(color);
        // Bold text uses the sans-serif-medium family rather than a bold style.
        view.setTypeface(Typeface.create("sans-serif" + (bold ? "-medium" : ""), Typeface.NORMAL));
        // Dropping font padding makes the view's height match the glyphs, which keeps labels
        // centred in fixed-height keys.
        view.setIncludeFontPadding(false);
        return view;
    }

    ImageButton icon(String label, int resource, Runnable action) {
        ImageButton button = new ImageButton(ctx);
        button.setContentDescription(label); button.setImageResource(resource);
        button.setImageTintList(ColorStateList.valueOf(ink));
        button.setScaleType(ImageView.ScaleType.CENTER);
        // A fill colour of 0 is fully transparent, so the icon shows only the ripple when touched.
        button.setPadding(0, 0, 0, 0); clickable(button, 0, 10);
        button.setOnClickListener(v -> action.run());
        // Tooltips exist only from API 26 (O), so older devices get just the content description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) button.setTooltipText(label);
        return button;
    }

    TextView button(String label, Runnable action, boolean primary) {
        TextView button = text(label, 13, ink, true);
        button.setGravity(Gravity.CENTER);
        // A primary button gets 12 dp side padding and the wash fill; a secondary one gets 7 dp
        // and a transparent fill.
        button.setPadding(dp(primary ? 12 : 7), 0, dp(primary ? 12 : 7), 0);
        clickable(button, primary ? wash : Color.TRANSPARENT, 9);
        button.setOnClickListener(v -> action.run());
        return button;
    }
}
