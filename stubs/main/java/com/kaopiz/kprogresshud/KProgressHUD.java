// Stand-in for the KProgressHUD library (com.kaopiz:kprogresshud), which no registry here serves:
// a dialog with a spinner and two labels. Only the members the app calls.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Builds a title-less dialog, not cancellable until setCancellable says otherwise, holding a
 * platform spinner and two labels on a rounded translucent box; the labels are hidden until given
 * text, and the setters return this for chaining. The stored style is never read, so the platform
 * ProgressBar is drawn whatever style is set, unlike the library, where the style picks the
 * indicator.
 */
public class KProgressHUD {

    /** The app only shows the indeterminate spinner. */
    public enum Style { SPIN_INDETERMINATE }

    private final Dialog dialog;
    private final LinearLayout box;
    private final TextView label;
    private final TextView detailsLabel;
    private final float density;
    private Style style = Style.SPIN_INDETERMINATE;
    private int animationSpeed = 1;

    private KProgressHUD(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        int pad = (int) (16 * density);
        box.setPadding(pad, pad, pad, pad);
        box.setMinimumWidth((int) (100 * density));
        box.addView(new ProgressBar(context));
        label = newLabel(context);
        detailsLabel = newLabel(context);
        box.addView(label);
        box.addView(detailsLabel);
        setWindowColor(0xB0000000);
        dialog.setContentView(box);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCancelable(false);
    }

    private static TextView newLabel(Context context) {
        TextView textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        textView.setGravity(Gravity.CENTER);
        textView.setVisibility(TextView.GONE);
        return textView;
    }

    private static void setText(TextView textView, String text) {
        textView.setText(text);
        textView.setVisibility(text == null || text.isEmpty() ? TextView.GONE : TextView.VISIBLE);
    }

    public static KProgressHUD create(Context context) {
        return new KProgressHUD(context);
    }

    public KProgressHUD setStyle(Style style) {
        this.style = style;
        return this;
    }

    /** An empty label is hidden. */
    public KProgressHUD setLabel(String text) {
        setText(label, text);
        return this;
    }

    public KProgressHUD setDetailsLabel(String text) {
        setText(detailsLabel, text);
        return this;
    }

    /** Whether the back key closes the dialog. */
    public KProgressHUD setCancellable(boolean cancellable) {
        dialog.setCancelable(cancellable);
        return this;
    }

    /** Colour of the rounded box behind the spinner. */
    public KProgressHUD setWindowColor(int color) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(10 * density);
        box.setBackground(background);
        return this;
    }

    /** Kept only: the platform spinner turns at its own pace. */
    public KProgressHUD setAnimationSpeed(int scale) {
        animationSpeed = scale;
        return this;
    }

    /** How much the screen behind is dimmed, 0 to 1. */
    public KProgressHUD setDimAmount(float dimAmount) {
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().setDimAmount(dimAmount);
        return this;
    }

    public void show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
