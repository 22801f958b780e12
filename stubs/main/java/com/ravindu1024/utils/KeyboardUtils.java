/*
 * Stand-in for the KeyboardUtils library, which no registry here serves: a small working
 * replacement with only what MainActivity calls. It watches the activity's layout and tells the
 * listener each time the soft keyboard shows or hides.
 */
package com.ravindu1024.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

public class KeyboardUtils implements ViewTreeObserver.OnGlobalLayoutListener {

    /** The keyboard counts as shown when it covers more than this part of the root view. */
    private static final float KEYBOARD_MIN_HEIGHT_RATIO = 0.15f;

    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }

    private static final List<KeyboardUtils> registered = new ArrayList<>();

    private final View rootView;
    private final SoftKeyboardToggleListener listener;
    private boolean keyboardVisible = false;

    private KeyboardUtils(Activity activity, SoftKeyboardToggleListener listener) {
        this.rootView = activity.getWindow().getDecorView().getRootView();
        this.listener = listener;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    public static void addKeyboardToggleListener(Activity activity, SoftKeyboardToggleListener listener) {
        registered.add(new KeyboardUtils(activity, listener));
    }

    public static void removeAllKeyboardToggleListeners() {
        for (KeyboardUtils registration : registered) {
            registration.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(registration);
        }
        registered.clear();
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        int covered = rootView.getHeight() - visible.height();
        boolean visibleNow = covered > rootView.getHeight() * KEYBOARD_MIN_HEIGHT_RATIO;
        if (visibleNow != keyboardVisible) {
            keyboardVisible = visibleNow;
            listener.onToggleSoftKeyboard(visibleNow);
        }
    }
}
