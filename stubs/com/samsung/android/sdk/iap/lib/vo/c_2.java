// Stand-in for the Samsung In-App Purchase SDK: the store's answer to a request, 0 for success.
package com.samsung.android.sdk.iap.lib.vo;

public class c_2 {
    private final int code;
    private final String message;

    public c_2(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int b() {
        return code;
    }

    public String c() {
        return message;
    }
}
