/*
 * Stand-in for the APICloud engine's RequestCallback: called once a request has ended.
 */
package com.uzmap.pkg.uzkit.request;

public interface RequestCallback {

    void onFinish(HttpResult result);
}
