/*
 * Reuses GetBuilder's collected URL, tag, params, headers and id to build a HEAD request call.
 */
package com.misarex.Builder;

import com.misarex.request.OtherRequest;
import com.misarex.request.RequestCall;

public class HeadBuilder extends GetBuilder {
    @Override
    public RequestCall build() {
        return new OtherRequest(null, null, "HEAD", url, tag, params, headers, id).build();
    }
}
