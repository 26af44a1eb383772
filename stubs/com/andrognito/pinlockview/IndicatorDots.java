// Stand-in for the PinLockView library's IndicatorDots: a small working row of 4 round dots (built in
// code), filled for each digit typed and outlined for the rest.
package com.andrognito.pinlockview;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public class IndicatorDots extends LinearLayout {
    private static final int DOT_COUNT = 4;
    private static final int DOT_COLOR = Color.parseColor("#333333");

    private final GradientDrawable[] dots = new GradientDrawable[DOT_COUNT];
    private final int strokeWidth;

    public IndicatorDots(Context context) {
        this(context, null);
    }

    public IndicatorDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        float density = context.getResources().getDisplayMetrics().density;
        int size = (int) (16 * density);
        int margin = (int) (8 * density);
        strokeWidth = Math.max(1, (int) (2 * density));
        for (int i = 0; i < DOT_COUNT; i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dots[i] = dot;
            View view = new View(context);
            view.setBackground(dot);
            LayoutParams lp = new LayoutParams(size, size);
            lp.setMargins(margin, margin, margin, margin);
            addView(view, lp);
        }
        updateDots(0);
    }

    /** Fills the first {@code filled} dots and leaves the rest outlined. */
    public void updateDots(int filled) {
        for (int i = 0; i < DOT_COUNT; i++) {
            dots[i].setColor(i < filled ? DOT_COLOR : Color.TRANSPARENT);
            dots[i].setStroke(strokeWidth, DOT_COLOR);
        }
    }
}
