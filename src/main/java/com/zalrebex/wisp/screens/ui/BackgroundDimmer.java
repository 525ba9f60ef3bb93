package com.zalrebex.wisp.screens.ui;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Window;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/** Sets how much the screen darkens behind the dialogs and bottom sheets a screen's fragments show. */
public class BackgroundDimmer {
    private static final Map<FragmentManager, Boolean> dimmed = Collections.synchronizedMap(new WeakHashMap<FragmentManager, Boolean>());

    /**
     * From now on, each dialog fragment started under this manager or its fragments' child
     * managers dims what is behind it by dimAmount (0 none, 1 black). Once per manager.
     */
    public static void init(FragmentManager fragmentManager, final float dimAmount) {
        if (dimmed.put(fragmentManager, Boolean.TRUE) != null) {
            return;
        }
        fragmentManager.registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentStarted(FragmentManager fm, Fragment fragment) {
                if (fragment instanceof DialogFragment) {
                    Dialog dialog = ((DialogFragment) fragment).getDialog();
                    Window window = dialog == null ? null : dialog.getWindow();
                    if (window != null) {
                        window.setDimAmount(dimAmount);
                    }
                }
            }
        }, true);
    }
}
