// Stand-in for the Samsung In-App Purchase SDK: a product of the store's catalog.
package com.samsung.android.sdk.iap.lib.vo;

public class e_2 {
    private final String itemId;
    private final String name;
    private final double price;
    private final String priceString;
    private final String currencyCode;
    private final String description;

    public e_2(String itemId, String name, double price, String priceString, String currencyCode, String description) {
        this.itemId = itemId;
        this.name = name;
        this.price = price;
        this.priceString = priceString;
        this.currencyCode = currencyCode;
        this.description = description;
    }

    public String g() {
        return itemId;
    }

    public String h() {
        return name;
    }

    public Double i() {
        return price;
    }

    public String j() {
        return priceString;
    }

    public String b() {
        return currencyCode;
    }

    public String f() {
        return description;
    }
}
