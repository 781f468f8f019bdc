// Stand-in for the Samsung In-App Purchase SDK: a paid purchase.
package com.samsung.android.sdk.iap.lib.vo;

public class g_2 {
    private final String itemId;
    private final String purchaseId;
    private final String paymentId;
    private final String orderId;
    private final String purchaseDate;
    private final String payload;

    public g_2(String itemId, String purchaseId, String paymentId, String orderId, String purchaseDate, String payload) {
        this.itemId = itemId;
        this.purchaseId = purchaseId;
        this.paymentId = paymentId;
        this.orderId = orderId;
        this.purchaseDate = purchaseDate;
        this.payload = payload;
    }

    public String g() {
        return itemId;
    }

    public String B() {
        return purchaseId;
    }

    public String z() {
        return paymentId;
    }

    public String x() {
        return orderId;
    }

    public String A() {
        return purchaseDate;
    }

    public String y() {
        return payload;
    }
}
