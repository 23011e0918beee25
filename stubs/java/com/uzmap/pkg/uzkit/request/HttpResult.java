/*
 * Stand-in for the APICloud engine's HttpResult: the answer's body.
 */
package com.uzmap.pkg.uzkit.request;

public class HttpResult {

    public String data;
}
