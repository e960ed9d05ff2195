// Stand-in for the AlertView library (com.bigkoo:alertview), which no registry here serves: an alert
// dialog with a title, a message, a cancel button and the other buttons. Only the members the app calls.
package com.bigkoo.alertview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertView {

    /** The app only uses the centred alert. */
    public enum Style { Alert }

    private static final int CANCELPOSITION = -1;

    private final AlertDialog dialog;

    /**
     * Buttons: cancel (position -1) as the negative button, then the destructive and the other
     * titles in that order (position 0, 1) as the positive and the neutral button. An alert holds
     * at most two of those; the app passes one.
     */
    public AlertView(String title, String msg, String cancel, String[] destructive, String[] others,
                     Context context, Style style, final OnItemClickListener onItemClickListener) {
        String[] buttons = join(destructive, others);
        if (buttons.length > 2) {
            throw new IllegalArgumentException("at most two buttons besides cancel");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(msg);
        if (cancel != null) {
            builder.setNegativeButton(cancel, clickFor(CANCELPOSITION, onItemClickListener));
        }
        if (buttons.length > 0) {
            builder.setPositiveButton(buttons[0], clickFor(0, onItemClickListener));
        }
        if (buttons.length > 1) {
            builder.setNeutralButton(buttons[1], clickFor(1, onItemClickListener));
        }
        dialog = builder.create();
        setCancelable(false);
    }

    private static String[] join(String[] first, String[] second) {
        int a = first == null ? 0 : first.length;
        int b = second == null ? 0 : second.length;
        String[] all = new String[a + b];
        for (int i = 0; i < a + b; i++) {
            all[i] = i < a ? first[i] : second[i - a];
        }
        return all;
    }

    private DialogInterface.OnClickListener clickFor(final int position, final OnItemClickListener listener) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface d, int which) {
                if (listener != null) {
                    listener.onItemClick(AlertView.this, position);
                }
            }
        };
    }

    /** Whether the back key or a touch outside closes the alert (without a click). */
    public AlertView setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
