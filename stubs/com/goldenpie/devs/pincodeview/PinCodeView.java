/*
 * Stand-in for the PIN pad view com.goldenpie.devs.pincodeview.PinCodeView, whose library no
 * registry here serves: a real PIN entry view with a row of dots and a number pad. In UNLOCK mode
 * the complete PIN goes to the PinListener; in ENTER_PIN mode it is entered, the pad clears
 * (PinClearListener) and it is entered again, and only a matching confirmation goes to the
 * PinListener (a differing one to the PinFailListener).
 */
package com.goldenpie.devs.pincodeview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import pincode.PinClearListener;
import pincode.PinCodeMode;
import pincode.PinFailListener;
import pincode.PinListener;

public class PinCodeView extends LinearLayout {
    private static final String KEYS = "123456789<0";

    private final LinearLayout dots;
    private final List<Button> keys = new ArrayList<>();
    private final StringBuilder pin = new StringBuilder();
    private PinCodeMode mode = PinCodeMode.UNLOCK;
    private int pinLength = 4;
    private String firstEntry;
    private boolean vibrationEnabled;
    private PinListener pinListener;
    private PinClearListener pinClearListener;
    private PinFailListener pinFailListener;
    private int errorColor;
    private boolean showingError;
    private Drawable activeDrawable;
    private Drawable emptyDrawable;

    public PinCodeView(Context context) {
        this(context, null);
    }

    public PinCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        dots = new LinearLayout(context);
        dots.setGravity(Gravity.CENTER);
        addView(dots);
        LinearLayout row = null;
        for (int i = 0; i < KEYS.length(); i++) {
            if (i % 3 == 0) {
                row = new LinearLayout(context);
                row.setGravity(Gravity.CENTER);
                addView(row);
            }
            char key = KEYS.charAt(i);
            Button button = new Button(context);
            button.setText(String.valueOf(key));
            button.setOnClickListener(v -> press(key));
            row.addView(button);
            keys.add(button);
        }
        showDots();
    }

    /** Presses a key of the pad: a digit, or '<' to delete the last one. */
    public void press(char key) {
        showingError = false;
        if (key == '<') {
            if (pin.length() > 0) {
                pin.deleteCharAt(pin.length() - 1);
            }
        } else if (pin.length() < pinLength) {
            pin.append(key);
        }
        showDots();
        if (pin.length() == pinLength) {
            complete(pin.toString());
        }
    }

    private void complete(String entered) {
        pin.setLength(0);
        if (mode == PinCodeMode.UNLOCK) {
            showDots();
            pinListener.submitPin(entered);
        } else if (firstEntry == null) {
            firstEntry = entered;
            showDots();
            if (pinClearListener != null) {
                pinClearListener.onPinCleared();
            }
        } else if (firstEntry.equals(entered)) {
            showDots();
            pinListener.submitPin(entered);
        } else {
            showError();
            if (pinFailListener != null) {
                pinFailListener.onPinFailed();
            }
        }
    }

    private void showError() {
        showingError = true;
        showDots();
        if (vibrationEnabled) {
            getContext().getSystemService(Vibrator.class).vibrate(200);
        }
    }

    private void showDots() {
        dots.removeAllViews();
        for (int i = 0; i < pinLength; i++) {
            ImageView dot = new ImageView(getContext());
            dot.setImageDrawable(i < pin.length() ? activeDrawable : emptyDrawable);
            if (showingError) {
                dot.setColorFilter(errorColor);
            }
            dot.setPadding(getDividerPadding(), 0, getDividerPadding(), 0);
            dots.addView(dot);
        }
    }

    /** Empties the entered digits. */
    public void clearPin() {
        pin.setLength(0);
        showDots();
    }

    public PinCodeView setPinMode(PinCodeMode mode) {
        this.mode = mode;
        return this;
    }

    /** The size of the pad's digits in sp; 0 keeps the default size. */
    public PinCodeView setTextSize(float size) {
        if (size > 0) {
            for (Button key : keys) {
                key.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
            }
        }
        return this;
    }

    public PinCodeView setPinLength(int length) {
        this.pinLength = length;
        showDots();
        return this;
    }

    /** The pad takes the digits; with the keyboard enabled the device's keyboard could too. */
    public PinCodeView setKeyboardEnabled(boolean enabled) {
        setFocusableInTouchMode(enabled);
        return this;
    }

    public PinCodeView setVibrationEnabled(boolean enabled) {
        this.vibrationEnabled = enabled;
        return this;
    }

    public PinCodeView setPinListener(PinListener listener) {
        this.pinListener = listener;
        return this;
    }

    public PinCodeView setPinClearListener(PinClearListener listener) {
        this.pinClearListener = listener;
        return this;
    }

    public PinCodeView setPinFailListener(PinFailListener listener) {
        this.pinFailListener = listener;
        return this;
    }

    public PinCodeView setErrorColor(int color) {
        this.errorColor = color;
        return this;
    }

    public PinCodeView setActiveDrawable(Drawable drawable) {
        this.activeDrawable = drawable;
        showDots();
        return this;
    }

    public PinCodeView setEmptyDrawable(Drawable drawable) {
        this.emptyDrawable = drawable;
        showDots();
        return this;
    }
}
