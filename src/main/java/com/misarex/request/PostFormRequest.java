/*
 * Builds a multipart form-data POST. buildRequestBody adds each param as a text field in the map's
 * iteration order, then each FileInput as a file part typed application/octet-stream. buildRequest
 * sends the result with POST.
 */
package com.misarex.request;

import java.io.File;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * A POST of a multipart form: the params as fields, then the files.
 */
public class PostFormRequest extends OkHttpRequest
{
    private final List<FileInput> files;

    public PostFormRequest(String url, Object tag, Map<String, String> params, Map<String, String> headers,
                           List<FileInput> files, int id)
    {
        super(url, tag, params, headers, id);
        // files must not be null, because buildRequestBody loops over it unchecked; params may be
        // null.
        this.files = files;
    }

    @Override
    protected RequestBody buildRequestBody()
    {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (params != null)
        {
            for (Map.Entry<String, String> param : params.entrySet())
            {
                builder.addFormDataPart(param.getKey(), param.getValue());
            }
        }
        for (FileInput input : files)
        {
            // The file's bytes are read when okhttp writes the body, not here.
            builder.addFormDataPart(input.key, input.filename,
                    RequestBody.create(MediaType.parse("application/octet-stream"), input.file));
        }
        return builder.build();
    }

    @Override
    protected Request buildRequest(Request.Builder builder, RequestBody requestBody)
    {
        return builder.post(requestBody).build();
    }

    /**
     * One file part: key is the form field name, and filename is the name sent with the part.
     */
    public static class FileInput
    {
        public final String key;
        public final String filename;
        public final File file;

        public FileInput(String key, String filename, File file)
        {
            this.key = key;
            this.filename = filename;
            this.file = file;
        }
    }
}
