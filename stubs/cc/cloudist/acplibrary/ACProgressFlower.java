// Stand-in for the ACProgress library's ACProgressFlower: a small working progress dialog showing an
// indeterminate ProgressBar (tinted with the theme colour) on a rounded box of the fade colour.
package cc.cloudist.acplibrary;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class ACProgressFlower extends Dialog {

    private ACProgressFlower(Context context, int themeColor, int fadeColor) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        float density = context.getResources().getDisplayMetrics().density;
        int pad = (int) (20 * density);

        GradientDrawable box = new GradientDrawable();
        // The fade colour fills the box here, while in the library it is the colour the petals
        // fade to, and the box has its own background colour.
        box.setColor(fadeColor);
        box.setCornerRadius(12 * density);

        ProgressBar bar = new ProgressBar(context);
        bar.setIndeterminate(true);
        bar.setIndeterminateTintList(ColorStateList.valueOf(themeColor));

        FrameLayout root = new FrameLayout(context);
        root.setBackground(box);
        root.setPadding(pad, pad, pad, pad);
        int size = (int) (48 * density);
        root.addView(bar, new FrameLayout.LayoutParams(size, size));
        setContentView(root);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    public static class Builder {
        private final Context context;
        private int themeColor = Color.WHITE;
        private int fadeColor = Color.DKGRAY;

        public Builder(Context context) {
            this.context = context;
        }

        /** Accepted for the callers; the platform spinner turns one way only. */
        public Builder direction(int direction) {
            return this;
        }

        public Builder themeColor(int themeColor) {
            this.themeColor = themeColor;
            return this;
        }

        public Builder fadeColor(int fadeColor) {
            this.fadeColor = fadeColor;
            return this;
        }

        public ACProgressFlower build() {
            return new ACProgressFlower(context, themeColor, fadeColor);
        }
    }
}
