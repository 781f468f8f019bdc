// Stand-in for the Samsung In-App Purchase SDK's helper (not served by any registry), under the
// names that gppGalaxyStorePurchase calls. A billing service: it never answers paid on its own. A
// purchase ends in the store's "payment canceled" error unless a test's own call has set the store
// to pay; nothing is owned until a paid purchase; products come from the catalog that the example
// or a test gives; consuming takes purchases out of the owned list. Like the store, it answers
// each request later, on the main thread.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.samsung.android.sdk.iap.lib.vo.c_2;
import com.samsung.android.sdk.iap.lib.vo.e_2;
import com.samsung.android.sdk.iap.lib.vo.g_2;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class d_2 {
    public interface OwnedListListener {
        void onGetOwnedProducts(c_2 error, ArrayList<com.samsung.android.sdk.iap.lib.vo.d_2> owned);
    }

    public interface ProductsDetailsListener {
        void onGetProducts(c_2 error, ArrayList<e_2> products);
    }

    public interface PaymentListener {
        void onPayment(c_2 error, g_2 purchase);
    }

    public interface ConsumeListener {
        void onConsumePurchasedItems(c_2 error, ArrayList<String> consumedPurchaseIds);
    }

    private static final d_2 instance = new d_2();
    private static final Map<String, e_2> catalog = new LinkedHashMap<>();
    private static final List<com.samsung.android.sdk.iap.lib.vo.d_2> owned = new ArrayList<>();
    private static boolean paying = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private a_2.a_3 operationMode = a_2.a_3.OPERATION_MODE_PRODUCTION;

    public static d_2 p(Context context) {
        return instance;
    }

    /** Opens the store with these products and nothing owned. */
    public static void setCatalog(List<e_2> products) {
        catalog.clear();
        owned.clear();
        for (e_2 product : products) {
            catalog.put(product.g(), product);
        }
    }

    /** Only a test's own call sets the store to pay. */
    public static void setPaying(boolean paying) {
        d_2.paying = paying;
    }

    public a_2.a_3 getOperationMode() {
        return operationMode;
    }

    public void C(a_2.a_3 operationMode) {
        this.operationMode = operationMode;
    }

    private static c_2 success() {
        return new c_2(0, "IAP_ERROR_NONE");
    }

    /** The owned purchases. */
    public boolean q(String productType, OwnedListListener listener) {
        ArrayList<com.samsung.android.sdk.iap.lib.vo.d_2> list = new ArrayList<>(owned);
        return mainHandler.post(() -> listener.onGetOwnedProducts(success(), list));
    }

    /** The details of the listed products (ids joined with ","), or of all when the list is empty. */
    public boolean s(String itemIds, ProductsDetailsListener listener) {
        ArrayList<e_2> products = new ArrayList<>();
        if (itemIds.trim().isEmpty()) {
            products.addAll(catalog.values());
        } else {
            for (String itemId : itemIds.split(",")) {
                e_2 product = catalog.get(itemId.trim());
                if (product != null) {
                    products.add(product);
                }
            }
        }
        return mainHandler.post(() -> listener.onGetProducts(success(), products));
    }

    /** Buys a product; paid only when the store has been set to pay. A purchase that fails has no ids. */
    public boolean G(String itemId, String payload, PaymentListener listener) {
        g_2 unpaid = new g_2(itemId, "", "", "", "", payload);
        if (!catalog.containsKey(itemId)) {
            return mainHandler.post(() -> listener.onPayment(new c_2(-1005, "IAP_ERROR_PRODUCT_DOES_NOT_EXIST"), unpaid));
        }
        if (!paying) {
            return mainHandler.post(() -> listener.onPayment(new c_2(1, "IAP_PAYMENT_IS_CANCELED"), unpaid));
        }
        g_2 purchase = new g_2(itemId, UUID.randomUUID().toString(), UUID.randomUUID().toString(),
                UUID.randomUUID().toString(),
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()), payload);
        owned.add(new com.samsung.android.sdk.iap.lib.vo.d_2(purchase));
        return mainHandler.post(() -> listener.onPayment(success(), purchase));
    }

    /** Consumes the owned purchases whose ids are listed (joined with ","). */
    public boolean n(String purchaseIds, ConsumeListener listener) {
        ArrayList<String> consumed = new ArrayList<>();
        for (String purchaseId : purchaseIds.split(",")) {
            for (com.samsung.android.sdk.iap.lib.vo.d_2 item : owned) {
                if (item.y().equals(purchaseId.trim())) {
                    owned.remove(item);
                    consumed.add(item.y());
                    break;
                }
            }
        }
        c_2 error = consumed.isEmpty() ? new c_2(-1002, "IAP_ERROR_COMMON") : success();
        return mainHandler.post(() -> listener.onConsumePurchasedItems(error, consumed));
    }
}
