package com.zalrebex.zangi.core.service;

/**
 * A service of the engine, started and stopped with it.
 */
public interface BaseService {

    boolean start();

    boolean stop();
}
