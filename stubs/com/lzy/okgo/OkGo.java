// Stand-in for the OkGo HTTP library (com.lzy.okgo, not served here). Names kept as the app spells them:
// O000000o(url) stands for OkGo's "get(url)", which makes a GET request.
package com.lzy.okgo;

import com.lzy.okgo.request.GetRequest;

public class OkGo {
    public static <T> GetRequest<T> O000000o(String url) {
        return new GetRequest<>(url);
    }
}
