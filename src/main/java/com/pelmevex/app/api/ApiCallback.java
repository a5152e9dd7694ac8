/*
 * Delivers the outcome of one asynchronous API request: either a parsed server answer or the
 * exception that stopped it.
 */
package com.pelmevex.app.api;

/**
 * Answer of one ApiClient request, delivered on the main thread.
 */
public interface ApiCallback {
    void onResponse(ApiResponse response);

    void onFailure(Throwable throwable);
}
