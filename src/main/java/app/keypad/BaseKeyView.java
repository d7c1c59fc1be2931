/*
 * Runs each key's press by hand: ACTION_DOWN claims one pointer, advances the press token,
 * snapshots the label and clicks at once, then may post a KeyRepeatTask after 400 ms. Every
 * ending, from release and leaving bounds to hiding, detaching or disabling, goes through
 * cancelPress, whose token bump turns stale repeats and late events into no-ops. Click text
 * travels in activeOverride, which performClick moves into performOverride for the listener.
 */
package app.keypad;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

/**
 * Shared base for every key. Owns the flat rounded background, pressed-color
 * swap, touch bounds checking, and the manual press lifecycle, so subclasses
 * provide only shape, color, label, and repeat behavior.
 */
public class BaseKeyView extends TextView {
  public final GradientDrawable background = new GradientDrawable();
  public final Handler handler = new Handler(Looper.getMainLooper());
  /** Current press. */
  public final PressToken pressState;
  /**
   * Pixels a pointer may stray past the edges before checkTouchBounds cancels the press.
   */
  public final int touchSlop;
  /**
   * Each plays both roles: idleColor is text and stroke at rest and fill while pressed, and
   * pressedColor is the reverse.
   */
  public int idleColor, pressedColor;
  public int strokeWidth;
  /**
   * Checked at press-down and on every repeat tick, so clearing it during a hold ends the repeat
   * at the next tick.
   */
  public boolean repeatable;
  /** Repeat runnable for cancellation. */
  public KeyRepeatTask pendingRepeat;
  /** Text snapshot from press-down to click dispatch. */
  public String pressedText;
  /** One-shot text override for repeat dispatch. */
  public KeyOverride activeOverride;
  /** Click-scoped version of {@link #activeOverride}. */
  public KeyOverride performOverride;

  public BaseKeyView(Context context) {
    super(context);
    pressState = new PressToken();
    pressState.pointerId = MotionEvent.INVALID_POINTER_ID;
    idleColor = Color.BLACK;
    pressedColor = Color.WHITE;
    touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    setAllCaps(false);
    setTransformationMethod(null);

    // The press/click lifecycle is handled manually in onTouchEvent (see below).
    setClickable(true);
    setFocusable(true);
    setLongClickable(false);
    // No click sound; ACTION_DOWN gives haptic feedback instead.
    setSoundEffectsEnabled(false);
    setStateListAnimator(null); // No default press animator.
    setBackground(background);
    refreshColors();
  }

  /** Sets colors used to invert the key. */
  public final void setColors(int keyColor, int pressColor) {
    idleColor = keyColor;
    pressedColor = pressColor;
    refreshColors();
  }

  /**
   * Example: a press starts with token 6; ACTION_UP cancels and bumps the token to 7, so a repeat
   * still holding 6 fails here.
   */
  public final boolean isPressActive(long token) {
    return pressState.pointerId != MotionEvent.INVALID_POINTER_ID && pressState.token == token
           && canAcceptPress();
  }

  public final void cancelPress() {
    // Increment the generation before clearing references so stale repeater and
    // ACTION_UP handling drops out.
    if (pressState != null) {
      pressState.pointerId = MotionEvent.INVALID_POINTER_ID;
      pressState.token++;
    }
    if (handler != null && pendingRepeat != null)
      handler.removeCallbacks(pendingRepeat);
    pendingRepeat = null;
    pressedText = null;
    setPressed(false);
  }

  public final void checkTouchBounds(MotionEvent event) {
    if (pressState.pointerId == MotionEvent.INVALID_POINTER_ID)
      return;
    // A missing pointer index means the owning pointer is not in this event, so the press ends.
    int index = event.findPointerIndex(pressState.pointerId);
    if (index < 0) {
      cancelPress();
      return;
    }
    float x = event.getX(index), y = event.getY(index);
    // Example: a slop of 24 on a key 100 px wide keeps x from -24 up to but not including 124.
    if (x < -touchSlop || y < -touchSlop || x >= getWidth() + touchSlop || y >= getHeight() + touchSlop)
      cancelPress();
  }

  /**
   * Re-derives colors whenever pressed or enabled state changes, which is how setPressed repaints
   * the key.
   */
  @Override public final void drawableStateChanged() { super.drawableStateChanged(); refreshColors(); }
  /** Whether this key can take or keep a press. */
  public final boolean canAcceptPress()  {
    return isEnabled() && isClickable() && isAttachedToWindow() && isShown()
           && getWindowVisibility() == VISIBLE;
  }

  public final void refreshColors() {
    if (background == null) return;
    // Disabled keys show idle colors even while pressed.
    boolean pressed = isPressed() && isEnabled();
    int text = pressed ? pressedColor : idleColor;
    int fill = pressed ? idleColor : pressedColor;
    setTextColor(text);
    background.setColor(fill);
    background.setStroke(strokeWidth, text);
  }

  @Override public final void onDetachedFromWindow() { cancelPress(); super.onDetachedFromWindow(); }
  @Override public final void onStartTemporaryDetach() { cancelPress(); super.onStartTemporaryDetach(); }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    // A disabled or non-clickable key drops any press and does not consume the event.
    if (!isEnabled() || !isClickable()) { cancelPress(); return false; }
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN -> {
        // Clears any leftover press first; with token 5 this cancel makes 6 and the new press
        // takes 7.
        cancelPress();
        pressState.pointerId = event.getPointerId(0);
        long t = ++pressState.token;
        // Taken before the click, which may change the label, so repeats keep typing the text that
        // was pressed.
        pressedText = getText().toString();
        setPressed(true);
        performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);

        // The override is live for the whole click dispatch; try/finally
        // restores it even if the listener throws.
        KeyOverride outer = activeOverride;
        // The click fires on press-down, not on release.
        activeOverride = new KeyOverride(pressedText, false);
        try { performClick(); } finally { activeOverride = outer; }

        // Repeats start only if the click left this same press alive; the else branch frees a
        // press the click left held on a key that can no longer accept it.
        if (repeatable && isPressActive(t)) {
          KeyRepeatTask repeat = new KeyRepeatTask(this, t);
          pendingRepeat = repeat;
          handler.postDelayed(repeat, 400L);
        } else if (!canAcceptPress()
                   && pressState.pointerId != MotionEvent.INVALID_POINTER_ID
                   && pressState.token == t) {
          // The click left this key unable to keep the press; release it now.
          cancelPress();
        }
        return true;
      }
      // Release only ends the press; the click already ran at press-down.
      case MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL,
           MotionEvent.ACTION_OUTSIDE -> { cancelPress(); return true; }
      case MotionEvent.ACTION_POINTER_UP -> {
        // Lifting the owning pointer ends the press; lifting any other pointer only re-checks
        // bounds.
        if (event.getPointerId(event.getActionIndex()) == pressState.pointerId) {
          cancelPress();
          return true;
        }
        checkTouchBounds(event);
        return true;
      }
      case MotionEvent.ACTION_MOVE, MotionEvent.ACTION_POINTER_DOWN -> { checkTouchBounds(event); return true; }
      default -> { return true; }
    }
  }

  // Any visibility or window change cancels an active press so the repeat
  // cannot outlive the touch sequence.
  @Override public final void onVisibilityAggregated(boolean visible) {
    super.onVisibilityAggregated(visible);
    if (!visible) cancelPress();
  }

  @Override public final void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    if (visibility != VISIBLE) cancelPress();
  }

  @Override public final void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (visibility != VISIBLE) cancelPress();
  }

  // Moves the pending override into scope for this click; a click without one
  // uses the live key label.
  @Override public final boolean performClick() {
    // Saving the outer value lets a nested click restore it; clearing activeOverride makes
    // overrides one-shot, so later clicks see null.
    KeyOverride outer = performOverride;
    performOverride = activeOverride;
    activeOverride = null;
    try {
      return isEnabled() && super.performClick();
    } finally {
      performOverride = outer;
    }
  }

  // Disabling a key cancels its press.
  @Override public final void setEnabled(boolean enabled) {
    if (!enabled) cancelPress();
    super.setEnabled(enabled);
  }

}
