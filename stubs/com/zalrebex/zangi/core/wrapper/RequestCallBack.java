/*
 * Stand-in for the native engine's request callback (the engine is a JNI library that cannot be had here):
 * ZangiWrapper.httpRequest answers through it, on the engine's thread, with the request's id and the reply's JSON
 * (null when the request could not be made).
 */
package com.zalrebex.zangi.core.wrapper;

public interface RequestCallBack {
    void onResponse(String queryId, String response);
}
