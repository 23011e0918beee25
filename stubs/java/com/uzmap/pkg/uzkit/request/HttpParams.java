/*
 * Stand-in for the APICloud engine's HttpParams: the files of a multipart request, by field name.
 */
package com.uzmap.pkg.uzkit.request;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpParams {

    final Map<String, String> files = new LinkedHashMap<String, String>();

    public void addFile(String name, String path) {
        files.put(name, path);
    }
}
