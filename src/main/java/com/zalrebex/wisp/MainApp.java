package com.zalrebex.wisp;

import com.zalrebex.zangi.App;

/**
 * The engine as the screens use it: the core's services of App, and what the screens share.
 */
public class MainApp extends App {
}
