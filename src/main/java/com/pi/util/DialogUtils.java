/*
 * All views are built in code on the activity AppUtil reports as current. Toasts and loading boxes
 * are PopupWindows centred on that activity's decor view, all built by showBox. The alert helpers
 * go through show(), which builds a light-themed, non-cancelable AlertDialog and shows it. show()
 * maps either button to DialogClickListener with a confirm flag. createCustomDialog is the only
 * helper that returns a dialog not yet shown. Nothing is tracked here, so callers must keep the
 * returned window or dialog to dismiss it.
 */
package com.pi.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * Toasts, loading boxes and alert dialogs shown on the current activity
 * ({@link AppUtil#getCurrentActivity()}); call on the UI thread.
 */
public final class DialogUtils {

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private DialogUtils() {
    }

    public interface DialogClickListener {
        /**
         * @param confirm true for the confirm button, false for cancel
         */
        void onClick(View v, boolean confirm);
    }

    /**
     * Shows a toast box: the image file if given, else the icon ("success" a check mark,
     * "loading" a spinner, anything else none), and the title below.
     *
     * @param duration milliseconds until it closes by itself; 0 or less keeps it until dismissed
     * @param mask     true: a transparent layer over the screen blocks touches meanwhile
     * @return the shown window
     */
    public static PopupWindow showToast(String title, String icon, File image, int duration, boolean mask) {
        Activity activity = AppUtil.getCurrentActivity();
        View iconView = null;
        // An image file wins over icon. decodeFile returns null for an unreadable file, which
        // leaves an empty ImageView rather than throwing.
        if (image != null) {
            ImageView iv = new ImageView(activity);
            iv.setImageBitmap(BitmapFactory.decodeFile(image.getPath()));
            iconView = iv;
        } else if ("success".equals(icon)) {
            TextView tv = new TextView(activity);
            tv.setText("\u2713");
            tv.setTextSize(36);
            tv.setTextColor(Color.WHITE);
            iconView = tv;
        } else if ("loading".equals(icon)) {
            // Any other icon value, including null, leaves iconView null, so the box shows only
            // the title.
            iconView = new ProgressBar(activity);
        }
        final PopupWindow pw = showBox(activity, iconView, title, mask);
        // postDelayed on the content view runs the dismiss on the UI thread. If the caller already
        // dismissed the window, dismissing again does nothing.
        if (duration > 0) {
            pw.getContentView().postDelayed(new Runnable() {
                @Override
                public void run() {
                    pw.dismiss();
                }
            }, duration);
        }
        return pw;
    }

    /**
     * Shows a loading box (spinner and text) until it is dismissed.
     *
     * @param mask true: a transparent layer over the screen blocks touches meanwhile
     */
    public static PopupWindow createLoading(String text, boolean mask) {
        Activity activity = AppUtil.getCurrentActivity();
        return showBox(activity, new ProgressBar(activity), text, mask);
    }

    private static PopupWindow showBox(Activity activity, View iconView, String text, boolean mask) {
        // Sizes are in dp. With density 2.0, padding is 32 px, minimum width 240 px and corner
        // radius 16 px.
        float density = activity.getResources().getDisplayMetrics().density;
        int pad = (int) (16 * density);
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(pad, pad, pad, pad);
        box.setMinimumWidth((int) (120 * density));
        GradientDrawable bg = new GradientDrawable();
        // ARGB black with alpha 0xCC, about 80 percent opaque, so the screen shows faintly through
        // the box.
        bg.setColor(0xCC000000);
        bg.setCornerRadius(8 * density);
        box.setBackground(bg);
        if (iconView != null) {
            box.addView(iconView);
        }
        // Null or empty text adds no line, so a box can hold only a spinner.
        if (!TextUtils.isEmpty(text)) {
            TextView tv = new TextView(activity);
            tv.setText(text);
            tv.setTextColor(Color.WHITE);
            tv.setTextSize(16);
            tv.setGravity(Gravity.CENTER);
            box.addView(tv);
        }

        PopupWindow pw;
        // With mask, the window fills the screen and its clickable layer swallows every touch.
        // Without mask, the window wraps the box and is made untouchable, so touches reach the
        // activity below.
        if (mask) {
            FrameLayout layer = new FrameLayout(activity);
            layer.setClickable(true);
            layer.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            pw = new PopupWindow(layer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } else {
            pw = new PopupWindow(box, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            pw.setTouchable(false);
        }
        // The decor view supplies the window token, so the current activity must already be
        // attached to its window.
        pw.showAtLocation(activity.getWindow().getDecorView(), Gravity.CENTER, 0, 0);
        return pw;
    }

    /**
     * Shows a confirm dialog, with a cancel button when showCancel is set. Empty texts fall back
     * to the default button words; colours are "#RRGGBB" or null for the theme's.
     */
    public static AlertDialog createAlertDialog(String title, String content, boolean showCancel,
                                                String cancelText, String cancelColor,
                                                String confirmText, String confirmColor,
                                                DialogClickListener listener) {
        Activity activity = AppUtil.getCurrentActivity();
        // A null cancelText is what tells show() to leave out the cancel button, so it is resolved
        // to a word only when showCancel is set.
        AlertDialog dialog = show(activity, title, content,
                TextUtils.isEmpty(confirmText) ? activity.getString(R.string.confirm) : confirmText,
                showCancel ? (TextUtils.isEmpty(cancelText) ? activity.getString(R.string.s07_cancel) : cancelText) : null,
                listener);
        // getButton returns the real buttons only after the dialog is shown, which show() has
        // already done. An unparsable colour string makes Color.parseColor throw
        // IllegalArgumentException.
        if (!TextUtils.isEmpty(confirmColor)) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor(confirmColor));
        }
        // Guarded by showCancel as well, because without a cancel button there is no negative
        // button to colour.
        if (showCancel && !TextUtils.isEmpty(cancelColor)) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor(cancelColor));
        }
        return dialog;
    }

    /**
     * Shows a dialog with a single confirm button.
     */
    public static AlertDialog createAlertDialog1(String title, String text, DialogClickListener listener) {
        Activity activity = AppUtil.getCurrentActivity();
        return show(activity, title, text, activity.getString(R.string.confirm), null, listener);
    }

    /**
     * Shows a dialog with confirm and cancel buttons.
     */
    public static AlertDialog createAlertDialog2(String title, String content, DialogClickListener listener) {
        Activity activity = AppUtil.getCurrentActivity();
        return show(activity, title, content, activity.getString(R.string.confirm),
                activity.getString(R.string.s07_cancel), listener);
    }

    /**
     * Builds, without showing, a dialog on the given layout placed by gravity; after show() its
     * views can be found with findViewById.
     *
     * @param title null for none
     */
    public static AlertDialog createCustomDialog(String title, int layoutId, int gravity) {
        // A null title shows no title bar. The layout is inflated when the dialog is set up, not
        // here.
        AlertDialog dialog = new AlertDialog.Builder(AppUtil.getCurrentActivity(), AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(title)
                .setView(layoutId)
                .create();
        // Back key and outside taps cannot close it, so the caller must dismiss it.
        dialog.setCancelable(false);
        dialog.getWindow().setGravity(gravity);
        return dialog;
    }

    private static AlertDialog show(Activity activity, String title, String content, String confirmText,
                                    String cancelText, final DialogClickListener listener) {
        // One listener serves both buttons; which tells them apart, and only BUTTON_POSITIVE
        // counts as confirm.
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listener != null) {
                    // The clicked button view is handed on. AlertDialog closes itself after a
                    // button click, so the listener need not dismiss it.
                    listener.onClick(((AlertDialog) dialog).getButton(which),
                            which == DialogInterface.BUTTON_POSITIVE);
                }
            }
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT)
                .setTitle(title)
                .setMessage(content)
                .setPositiveButton(confirmText, onClick);
        if (cancelText != null) {
            builder.setNegativeButton(cancelText, onClick);
        }
        AlertDialog dialog = builder.create();
        // Back key and outside touches do nothing, so a button is the only way the user can close
        // it.
        dialog.setCancelable(false);
        dialog.show();
        return dialog;
    }
}
