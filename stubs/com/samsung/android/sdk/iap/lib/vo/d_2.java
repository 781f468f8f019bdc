// Stand-in for the Samsung In-App Purchase SDK: an owned, not yet consumed, purchase.
package com.samsung.android.sdk.iap.lib.vo;

public class d_2 {
    private final g_2 purchase;

    public d_2(g_2 purchase) {
        this.purchase = purchase;
    }

    public String g() {
        return purchase.g();
    }

    public String y() {
        return purchase.B();
    }

    public String w() {
        return purchase.z();
    }

    public String x() {
        return purchase.A();
    }

    public String v() {
        return purchase.y();
    }
}
