/*
 * Stand-in for the APICloud engine's HttpPost: a POST of HttpParams to a URL.
 */
package com.uzmap.pkg.uzkit.request;

public class HttpPost {

    final String url;
    final HttpParams params;
    int timeout;
    RequestCallback callback;

    public HttpPost(String url, HttpParams params) {
        this.url = url;
        this.params = params;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setCallback(RequestCallback callback) {
        this.callback = callback;
    }
}
