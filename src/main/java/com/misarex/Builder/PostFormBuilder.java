package com.misarex.Builder;

import com.misarex.request.PostFormRequest;
import com.misarex.request.RequestCall;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A multipart form: the params as fields, then each added file under its field name.
 */
public class PostFormBuilder extends OkHttpRequestBuilder implements HasParamsable
{
    /**
     * Files follow all params in the order added; one field name may appear more than once.
     */
    private final List<PostFormRequest.FileInput> files = new ArrayList<>();

    public PostFormBuilder addFile(String name, String filename, File file)
    {
        // The file is read only when the request body is written.
        files.add(new PostFormRequest.FileInput(name, filename, file));
        return this;
    }

    @Override
    public RequestCall build()
    {
        return new PostFormRequest(url, tag, params, headers, files, id).build();
    }
}
