package com.zalrebex.wisp;

import com.zalrebex.wisp.service.ScreenService;
import com.zalrebex.zangi.App;
import com.zalrebex.zangi.ZangiApplication;

/**
 * The engine as the screens use it: the core's services of App, and what the screens share.
 */
public class MainApp extends App {

    private ScreenService screenService;

    public ScreenService getScreenService() {
        if (screenService == null) {
            screenService = new ScreenService(ZangiApplication.getContext());
        }
        return screenService;
    }
}
