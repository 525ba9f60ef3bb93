/*
 * Takes the application context into the inherited context field on construction; start and stop
 * do no work and return true.
 */
package com.zalrebex.zangi.core.messaging.service;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.service.ZangiService;

public class ZangiServiceImpl extends BaseManager implements ZangiService {
    private static final String TAG = ZangiServiceImpl.class.getSimpleName();

    public ZangiServiceImpl() {
        this.context = ZangiApplication.getContext();
    }

    @Override
    public boolean start() {
        return true;
    }

    @Override
    public boolean stop() {
        return true;
    }
}
