package com.zalrebex.wisp.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.widget.Button;

import com.zalrebex.zangi.core.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The app's alert dialogs: builders, the button style once shown, and closing those still open. */
public class AlertDialogs {
    private static final String TAG = AlertDialogs.class.getSimpleName();
    private static final List<WeakReference<AlertDialog>> shownDialogs = new ArrayList<WeakReference<AlertDialog>>();

    public static AlertDialog.Builder createBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * Gives a shown dialog's buttons the theme's primary colour and keeps the dialog for
     * dismissAll. Call after show(): the buttons exist only then.
     */
    public static void applyStyle(AlertDialog dialog) {
        TypedValue color = new TypedValue();
        if (dialog.getContext().getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorPrimary, color, true)
                && color.type >= TypedValue.TYPE_FIRST_COLOR_INT && color.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            int[] buttons = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
            for (int which : buttons) {
                Button button = dialog.getButton(which);
                if (button != null) {
                    button.setTextColor(color.data);
                }
            }
        }
        synchronized (shownDialogs) {
            Iterator<WeakReference<AlertDialog>> it = shownDialogs.iterator();
            while (it.hasNext()) {
                AlertDialog kept = it.next().get();
                if (kept == null || kept == dialog || !kept.isShowing()) {
                    it.remove();
                }
            }
            shownDialogs.add(new WeakReference<AlertDialog>(dialog));
        }
    }

    /** Closes every dialog styled through applyStyle that is still showing, as its screen goes. */
    public static void dismissAll() {
        List<AlertDialog> open = new ArrayList<AlertDialog>();
        synchronized (shownDialogs) {
            for (WeakReference<AlertDialog> ref : shownDialogs) {
                AlertDialog dialog = ref.get();
                if (dialog != null && dialog.isShowing()) {
                    open.add(dialog);
                }
            }
            shownDialogs.clear();
        }
        for (AlertDialog dialog : open) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the window of the dialog's activity is already gone
                Logger.w(TAG, "dismissAll: " + e.getMessage());
            }
        }
    }

    /** Shows a dialog with a negative and a positive button; a null listener only closes it. */
    public static void showDialog(Context context, int titleRes, int messageRes, int negativeRes, int positiveRes,
                                  DialogInterface.OnClickListener negativeListener,
                                  DialogInterface.OnClickListener positiveListener, boolean cancelable) {
        AlertDialog dialog = createBuilder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setNegativeButton(negativeRes, negativeListener)
                .setPositiveButton(positiveRes, positiveListener)
                .setCancelable(cancelable)
                .create();
        dialog.show();
        applyStyle(dialog);
    }

    /** Shows a dialog with positive, neutral and negative buttons; a null listener only closes it. */
    public static void showThreeButtonDialog(Context context, int titleRes, int messageRes, int positiveRes,
                                             int neutralRes, int negativeRes,
                                             DialogInterface.OnClickListener positiveListener,
                                             DialogInterface.OnClickListener neutralListener,
                                             DialogInterface.OnClickListener negativeListener, boolean cancelable) {
        AlertDialog dialog = createBuilder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(positiveRes, positiveListener)
                .setNeutralButton(neutralRes, neutralListener)
                .setNegativeButton(negativeRes, negativeListener)
                .setCancelable(cancelable)
                .create();
        dialog.show();
        applyStyle(dialog);
    }
}
