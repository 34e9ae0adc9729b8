// Stand-in for the xUtils library's HTTP handler (the library is not served here): only the
// download states that the app reads.
package com.lidroid.xutils.http;

public class HttpHandler {
    public enum State {
        WAITING, STARTED, LOADING, FAILURE, CANCELLED, SUCCESS
    }
}
