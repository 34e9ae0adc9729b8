// Stand-in for OkGo's callback (com.lzy.okgo, not served here): turns the response stream into T
// (off the main thread) and receives the result on the main thread.
package com.lzy.okgo.callback;

import com.lzy.okgo.model.Response;

import java.io.InputStream;

public interface Callback<T> {
    T convertResponse(InputStream body) throws Exception;

    void onSuccess(Response<T> response);
}
