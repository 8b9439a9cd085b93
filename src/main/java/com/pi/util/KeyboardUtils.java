/*
 * Drives the soft keyboard through the InputMethodManager and the current activity from AppUtil,
 * and measures it from the window's visible display frame. Visibility, toggle and the change
 * listener all rest on getSoftInputHeight. That method compares the decor view's height with the
 * bottom of the visible frame and discounts the system bars. The change listener is a global
 * layout listener kept as a tag on the content view: registering stores it there, and
 * unregistering needs the same window to find and remove it.
 */
package com.pi.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

/**
 * Soft keyboard helpers: show, hide, toggle, visibility and height-change listening.
 */
public final class KeyboardUtils {

    private KeyboardUtils() {
    }

    public interface OnSoftInputChangedListener {
        void onSoftInputChanged(int height);
    }

    /**
     * Shows the soft keyboard on the current activity's focused view. The window's soft-input
     * state is set to visible as well, so the keyboard also comes up once the window gets focus.
     */
    public static void showSoftInput() {
        Activity activity = AppUtil.getCurrentActivity();
        if (activity == null) {
            return;
        }
        Window window = activity.getWindow();
        int mode = window.getAttributes().softInputMode;
        // Only the state bits of softInputMode are replaced, and the adjust bits stay as they
        // were. Example: ADJUST_RESIZE|STATE_HIDDEN becomes ADJUST_RESIZE|STATE_VISIBLE.
        window.setSoftInputMode((mode & ~WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE)
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        View view = activity.getCurrentFocus();
        if (view != null) {
            // Without a focused view nothing is shown now, but the window's soft-input state set
            // above still applies later.
            getImm().showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideSoftInput(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            // Any view of the window carries the same window token, so the decor view serves when
            // nothing has focus.
            view = activity.getWindow().getDecorView();
        }
        getImm().hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard of the current activity when it is visible, shows it otherwise.
     */
    public static void toggleSoftInput() {
        Activity activity = AppUtil.getCurrentActivity();
        if (activity == null) {
            return;
        }
        if (isSoftInputVisible(activity)) {
            hideSoftInput(activity);
        } else {
            showSoftInput();
        }
    }

    public static boolean isSoftInputVisible(Activity activity) {
        return getSoftInputHeight(activity.getWindow()) > 0;
    }

    /**
     * Calls the listener with the new keyboard height (0 when hidden) whenever it changes.
     * One listener per window; unregister it with {@link #unregisterSoftInputChangedListener}.
     */
    public static void registerSoftInputChangedListener(Activity activity,
                                                        final OnSoftInputChangedListener listener) {
        final Window window = activity.getWindow();
        View contentView = window.findViewById(android.R.id.content);
        // A one-element array lets the anonymous listener update the last height. Starting from
        // the current height means the listener fires only on a real change, never at
        // registration.
        final int[] lastHeight = {getSoftInputHeight(window)};
        ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = getSoftInputHeight(window);
                // Global layout fires on every layout pass, and this comparison drops the passes
                // in which the keyboard height stayed the same.
                if (height != lastHeight[0]) {
                    lastHeight[0] = height;
                    listener.onSoftInputChanged(height);
                }
            }
        };
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // The tag is how unregisterSoftInputChangedListener finds this exact listener object
        // again.
        contentView.setTag(R.id.tag_soft_input_listener, layoutListener);
    }

    public static void unregisterSoftInputChangedListener(Window window) {
        View contentView = window.findViewById(android.R.id.content);
        Object tag = contentView.getTag(R.id.tag_soft_input_listener);
        if (tag instanceof ViewTreeObserver.OnGlobalLayoutListener) {
            contentView.getViewTreeObserver()
                    .removeOnGlobalLayoutListener((ViewTreeObserver.OnGlobalLayoutListener) tag);
            contentView.setTag(R.id.tag_soft_input_listener, null);
        }
    }

    /**
     * Height of the window hidden below the visible display frame; up to the status bar plus
     * navigation bar height that counts as no keyboard and gives 0.
     */
    private static int getSoftInputHeight(Window window) {
        View decorView = window.getDecorView();
        Rect frame = new Rect();
        decorView.getWindowVisibleDisplayFrame(frame);
        // Example: a decor height of 2400 with a frame bottom of 1500 gives 900. With a 63 px
        // status bar and a 126 px navigation bar the threshold is 189, so 900 counts as a
        // keyboard, while a frame cut only by the navigation bar gives 0.
        int height = decorView.getHeight() - frame.bottom;
        return height > getSystemBarsHeight() ? height : 0;
    }

    private static int getSystemBarsHeight() {
        Resources res = Resources.getSystem();
        // The system dimension is looked up by name; an id of 0 means the device has no such
        // resource, and its height counts as 0.
        int navId = res.getIdentifier("navigation_bar_height", "dimen", "android");
        int navHeight = navId != 0 ? res.getDimensionPixelSize(navId) : 0;
        return navHeight + ScreenUtils.getStatusBarHeight();
    }

    private static InputMethodManager getImm() {
        return (InputMethodManager) AppUtil.getApp().getSystemService(Context.INPUT_METHOD_SERVICE);
    }
}
