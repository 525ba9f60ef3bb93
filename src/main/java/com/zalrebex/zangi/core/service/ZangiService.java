package com.zalrebex.zangi.core.service;

/**
 * The account's service of the engine, started and stopped with it.
 */
public interface ZangiService extends BaseService {
}
