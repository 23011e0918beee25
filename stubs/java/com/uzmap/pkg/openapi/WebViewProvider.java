/*
 * Stand-in for the APICloud engine's WebViewProvider: the page that made a call.
 */
package com.uzmap.pkg.openapi;

public interface WebViewProvider {
}
