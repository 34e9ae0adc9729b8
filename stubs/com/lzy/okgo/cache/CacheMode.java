// Stand-in for OkGo's cache modes (com.lzy.okgo, not served here): DEFAULT follows the HTTP cache headers.
package com.lzy.okgo.cache;

public enum CacheMode {
    DEFAULT
}
