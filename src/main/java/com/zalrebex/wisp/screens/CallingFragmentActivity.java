package com.zalrebex.wisp.screens;

import com.zalrebex.wisp.AbstractZangiActivity;

/**
 * The activity that hosts the call screens.
 */
public class CallingFragmentActivity extends AbstractZangiActivity {

    public static CallingFragmentActivity sInstance;

    public static boolean chatScreenButtonsState;
}
