// Stand-in for the Samsung In-App Purchase SDK (not served by any registry), under the names that
// gppGalaxyStorePurchase imports: the store's operation modes.
package com.samsung.android.sdk.iap.lib.helper;

public class a_2 {
    public enum a_3 {
        OPERATION_MODE_PRODUCTION,
        OPERATION_MODE_TEST
    }
}
