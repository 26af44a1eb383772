// Stand-in for the PinLockView library's PinLockView: a small working 4-digit PIN pad built in code
// (rows 1-2-3, 4-5-6, 7-8-9, blank-0-Delete) that fills attached IndicatorDots and reports to a listener.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Built from rows of Buttons, unlike the library's RecyclerView. The tests' type helper finds the
 * keys by their Button text.
 */
public class PinLockView extends LinearLayout {
    /**
     * Fixed at four here, while the library reads the length from its pinLength attribute, which
     * these constructors ignore.
     */
    private static final int PIN_LENGTH = 4;
    private static final String[][] KEYS = {
            {"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {null, "0", "Delete"}};

    private final StringBuilder pin = new StringBuilder();
    private IndicatorDots indicatorDots;
    private PinLockListener listener;

    public PinLockView(Context context) {
        this(context, null);
    }

    public PinLockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int margin = (int) (4 * context.getResources().getDisplayMetrics().density);
        for (String[] row : KEYS) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(HORIZONTAL);
            for (String key : row) {
                View cell = key == null ? new View(context) : makeButton(context, key);
                LayoutParams lp = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
                lp.setMargins(margin, margin, margin, margin);
                line.addView(cell, lp);
            }
            addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
    }

    private Button makeButton(Context context, String key) {
        Button button = new Button(context);
        button.setText(key);
        button.setAllCaps(false);
        button.setTextColor(Color.parseColor("#212121"));
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(Color.parseColor("#EEEEEE"));
        bg.setCornerRadius(8 * context.getResources().getDisplayMetrics().density);
        button.setBackground(bg);
        if ("Delete".equals(key)) {
            button.setOnClickListener(v -> deleteDigit());
        } else {
            button.setOnClickListener(v -> addDigit(key));
        }
        return button;
    }

    private void addDigit(String digit) {
        if (pin.length() >= PIN_LENGTH) {
            return;
        }
        pin.append(digit);
        updateDots();
        String current = pin.toString();
        if (listener != null) {
            listener.onPinChange(current.length(), current);
            if (current.length() == PIN_LENGTH) {
                listener.onComplete(current);
            }
        }
    }

    private void deleteDigit() {
        if (pin.length() == 0) {
            return;
        }
        pin.deleteCharAt(pin.length() - 1);
        updateDots();
        String current = pin.toString();
        if (listener != null) {
            listener.onPinChange(current.length(), current);
            if (current.isEmpty()) {
                listener.onEmpty();
            }
        }
    }

    private void updateDots() {
        if (indicatorDots != null) {
            indicatorDots.updateDots(pin.length());
        }
    }

    public void attachIndicatorDots(IndicatorDots dots) {
        this.indicatorDots = dots;
        updateDots();
    }

    public void setPinLockListener(PinLockListener listener) {
        this.listener = listener;
    }

    /** Clears the typed PIN and empties the dots; no listener call. */
    public void resetPinLockView() {
        pin.setLength(0);
        updateDots();
    }
}
