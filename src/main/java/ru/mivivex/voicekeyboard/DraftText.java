/*
 * Shows the draft transcript and lets the user mark a range by touch, drawn as a background
 * highlight over the half-open span from start to end. Tapping outside the range selects the word
 * there, and tapping inside clears it. A long press selects a word; dragging then stretches the
 * range from that word to the finger. show replaces the text and clears the range only when the
 * text changes.
 */
package ru.mivivex.voicekeyboard;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.TextView;

import java.text.BreakIterator;
import java.util.Locale;

final class DraftText extends TextView {
  private String value = "";
  /**
   * start and end can be read and written from outside this class; the range counts as empty
   * whenever end is not greater than start, and drawText must run after any change.
   */
  int start;
  int end;
  private final GestureDetector gestures;
  /**
   * The offset where the touch began, saved in onDown and used by both tap and long press.
   */
  private int downOffset;
  private int anchorStart;
  private int anchorEnd;
  private boolean extending;

  DraftText(final KeyboardStyle style) {
    super(style.ctx);
    setTextSize(17);
    setTextColor(style.ink);
    setHintTextColor(style.muted);
    setHint("Нажмите микрофон и начните говорить");
    setIncludeFontPadding(false);
    setPadding(style.dp(2), style.dp(4), style.dp(2), style.dp(6));
    setLineSpacing(style.dp(2), 1);
    gestures = new GestureDetector(style.ctx, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent event) {
        downOffset = offset(event);
        return true;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent event) {
        performClick();
        // With a range of 4 to 9, a tap at 6 or at 9 clears it, while a tap at 12 selects the word
        // at 12.
        if (end <= start || downOffset < start || downOffset > end) {
          word(downOffset);
        } else {
          clearRange();
        }
        return true;
      }

      @Override
      public void onLongPress(MotionEvent event) {
        word(downOffset);
        anchorStart = start;
        anchorEnd = end;
        extending = true;
        // Stops the parent from taking the drag as a scroll while the range is being extended.
        getParent().requestDisallowInterceptTouchEvent(true);
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
      }
    });
  }

  private int offset(MotionEvent event) {
    // Clamped to 0 through the text length, so touches beyond the text map to its edges.
    return Math.max(0, Math.min(value.length(), getOffsetForPosition(event.getX(), event.getY())));
  }

  private void word(int offset) {
    if (value.isEmpty()) {
      return;
    }
    // Clamping to the last character makes a tap past the end select the last word. For "hello
    // world" and offset 7, preceding(8) is 6 and following(7) is 11, selecting "world"; max(0, …)
    // guards against DONE.
    int position = Math.min(offset, value.length() - 1);
    BreakIterator words = BreakIterator.getWordInstance(Locale.getDefault());
    words.setText(value);
    start = Math.max(0, words.preceding(position + 1));
    end = words.following(position);
    if (end == BreakIterator.DONE) {
      end = value.length();
    }
    drawText();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    gestures.onTouchEvent(event);
    if (extending && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
      int offset = offset(event);
      // The range always covers the long-pressed word plus the span from it to the finger, on
      // whichever side the finger is.
      start = Math.min(offset, anchorStart);
      end = Math.max(offset, anchorEnd);
      drawText();
    }
    if (event.getActionMasked() == MotionEvent.ACTION_UP
        || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
      extending = false;
      getParent().requestDisallowInterceptTouchEvent(false);
    }
    // Every touch is consumed, so the text never passes touches on to its parent.
    return true;
  }

  @Override
  public boolean performClick() {
    super.performClick();
    return true;
  }

  void selectAll() {
    start = 0;
    end = value.length();
    drawText();
  }

  void clearRange() {
    start = end = 0;
    drawText();
  }

  void show(String text) {
    // Identical text keeps the current range; any new text resets it, since old offsets may fall
    // outside it.
    if (!value.equals(text)) {
      value = text;
      clearRange();
    }
  }

  private void drawText() {
    SpannableString text = new SpannableString(value);
    if (end > start) {
      text.setSpan(
          new BackgroundColorSpan(Color.argb(105, 195, 121, 88)), start, end,
          Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
    setText(text);
  }
}
