package com.zalrebex.wisp.screens;

import com.zalrebex.wisp.AbstractZangiActivity;

/**
 * An activity that hosts one fragment screen.
 */
public class BaseFragmentActivitySingle extends AbstractZangiActivity {
}
