package com.zalrebex.zangi.core.service;

/**
 * The client of the service's HTTP API.
 */
public interface HttpService extends BaseService {
}
