/*
 * Adapts an in-app purchase helper to the IBasePurchase interface by turning each store callback
 * into a PurchaseResponse whose JSON string goes to the matching PurchaseComplete method. init
 * must run first, because it stores the listener and creates the helper that every other method
 * reads. Each request method passes a callback, and the store results arrive only through that
 * callback. In most methods a false return from the helper call instead reports -1002
 * "IAP_ERROR_COMMON" straight away. Inside the callbacks a null error object counts as failure
 * with that same code, while code 0 counts as success, and item fields are then copied into a JSON
 * object or array attached to the response.
 */
package com.callaro.gppgalaxystorepurchase

import com.callaro.commonlibrary.Debug
import com.callaro.commonlibrary.unityFramework
import com.callaro.purchaselibrary.IBasePurchase
import com.callaro.purchaselibrary.PurchaseComplete
import com.callaro.purchaselibrary.PurchaseResponse
import com.samsung.android.sdk.iap.lib.helper.a_2.a_3
import com.samsung.android.sdk.iap.lib.helper.d_2
import com.samsung.android.sdk.iap.lib.vo.c_2
import com.samsung.android.sdk.iap.lib.vo.e_2
import com.samsung.android.sdk.iap.lib.vo.g_2
import org.json.JSONArray
import org.json.JSONObject

class gppGalaxyStorePurchase : IBasePurchase {

    /**
     * Receives every result. It is set only in init, so calling any other method before init
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var purchaseComplete : PurchaseComplete
    /**
     * Built from unityFramework.mainActivity in init and shared by every request method and by
     * setOperationMode.
     */
    private lateinit var iapHelper : d_2

    private val TAG = "GPPGALAXYSTORE"

    override fun init(purchaseComplete: PurchaseComplete) {
        this.purchaseComplete = purchaseComplete
        iapHelper = d_2.p(unityFramework.mainActivity)
        // init always reports code 0 "success" at once, without waiting on any store answer.
        val result = PurchaseResponse(0, "success")
        purchaseComplete.initComplete(result.toJsonString())
    }

    override fun restore(itemId: String) {
        // Looks up the owned items and reports the one matching itemId
        if (!iapHelper.q("item", {
                errorVo: c_2?, inboxVoList: ArrayList<com.samsung.android.sdk.iap.lib.vo.d_2> ->
            run {
                if (errorVo == null) {
                    val result = PurchaseResponse(-1002, "IAP_ERROR_COMMON")
                    purchaseComplete.getPurchasesComplete(result.toJsonString())
                } else {
                    val result = PurchaseResponse(errorVo.b(), errorVo.c())
                    if (errorVo.b() == 0) {
                        // first throws NoSuchElementException when no owned item has g() equal to
                        // itemId.
                        val item = inboxVoList.first { it.g() == itemId }
                        val jsonObject = JSONObject()
                        // orderId is sent empty here, and purchaseId takes y(), the same value
                        // consume later passes to n.
                        jsonObject.put("orderId", "")
                        jsonObject.put("purchaseId", item.y())
                        jsonObject.put("paymentId", item.w())
                        jsonObject.put("itemId", item.g())
                        jsonObject.put("purchaseDate", item.x())
                        jsonObject.put("payload", item.v())
                        result.setJsonObject(jsonObject)
                    }
                    purchaseComplete.restoreComplete(result.toJsonString())
                }
            }
        })) {
            val result = PurchaseResponse(-1002, "IAP_ERROR_COMMON")
            purchaseComplete.restoreComplete(result.toJsonString())
        }
    }

    override fun refresh(itemIds: Array<out String>) {
        // joinToString uses ", " by default, so ["a", "b"] becomes the single string "a, b", which
        // is logged and sent as one request.
        val itemIdsStr = itemIds.joinToString()
        Debug.Log(TAG, itemIdsStr)
        // Requests the product details for the given ids
        iapHelper.s(itemIdsStr, {
                errorVo: c_2?, productVoList:
                ArrayList<e_2> ->
            run {
                // The store's code and message pass through unchanged, for example code 0 with its
                // message. Only a null error object is replaced with -1002.
                val result = if (errorVo != null) PurchaseResponse(errorVo.b(), errorVo.c())
                else PurchaseResponse(-1002, "IAP_ERROR_COMMON")
                if (errorVo != null) {
                    if (errorVo.b() == 0) {
                        val jsonArray = JSONArray()
                        for (item in productVoList) {
                            val jsonObject = JSONObject()
                            jsonObject.put("productId", item.g())
                            // name and title both take h(), so they always hold the same text.
                            jsonObject.put("name", item.h())
                            jsonObject.put("title", item.h())
                            // Converted to Double so the price is written as a JSON number rather
                            // than text.
                            jsonObject.put("price", item.i().toDouble())
                            jsonObject.put("priceString", item.j())
                            jsonObject.put("currencyCode", item.b())
                            jsonObject.put("description", item.f())
                            jsonArray.put(jsonObject)
                            // When productVoList is empty no array is attached, and the response
                            // carries only the code and message.
                            result.setJsonArray(jsonArray)
                        }
                    }
                }
                purchaseComplete.refreshComplete(result.toJsonString())
            }
        })
    }

    override fun purchase(itemId: String, payload: String) {
        if (!iapHelper.G(itemId, payload, {
                errorVo: c_2?, purchaseVo:
                g_2 ->
            run {
                // The result is built before the success check, so a non-zero code still reaches
                // purchaseComplete with the store's message.
                val result = if (errorVo != null) PurchaseResponse(errorVo.b(), errorVo.c())
                else PurchaseResponse(-1002, "IAP_ERROR_COMMON")
                errorVo?.let {
                    if (errorVo.b() == 0) {
                        val jsonObject = JSONObject()
                        jsonObject.put("purchaseId", purchaseVo.B())
                        jsonObject.put("paymentId", purchaseVo.z())
                        jsonObject.put("itemId", purchaseVo.g())
                        jsonObject.put("purchaseDate", purchaseVo.A())
                        // Unlike restore, orderId here is filled from x().
                        jsonObject.put("orderId", purchaseVo.x())
                        jsonObject.put("payload", purchaseVo.y())
                        result.setJsonObject(jsonObject)
                    }
                }
                purchaseComplete.purchaseComplete(result.toJsonString())
            }
        })) {
            val result = PurchaseResponse(-1002, "IAP_ERROR_COMMON")
            purchaseComplete.purchaseComplete(result.toJsonString())
        }
    }

    override fun getUnconsumedReceipts() {
        if (!iapHelper.q("item", {
                errorVo: c_2?, ownedProductVoList:
                ArrayList<com.samsung.android.sdk.iap.lib.vo.d_2> ->
            run {
                // Same mapping as in purchase: the store's code and message, or -1002 when the
                // error object is null.
                val result = if (errorVo != null) PurchaseResponse(errorVo.b(), errorVo.c())
                else PurchaseResponse(-1002, "IAP_ERROR_COMMON")
                errorVo?.let {
                    if (errorVo.b() == 0) {
                        val jsonArray = JSONArray()
                        for (item in ownedProductVoList) {
                            jsonArray.put(
                                JSONObject()
                                    .put("itemId", item.g())
                                    .put("orderId", item.y())
                            )
                            result.setJsonArray(jsonArray)
                        }
                    }
                }
                purchaseComplete.getPurchasesComplete(result.toJsonString())
            }
        })) {
            val result = PurchaseResponse(-1002, "IAP_ERROR_COMMON")
            purchaseComplete.getPurchasesComplete(result.toJsonString())
        }
    }

    override fun consume(itemId: String) {
        // Finds the owned item matching itemId and consumes its purchase id
        if (!iapHelper.q("item", {
                // The lookup's error object is discarded, so the item search runs whatever code
                // the lookup returned.
                _: c_2?, inboxVoList: ArrayList<com.samsung.android.sdk.iap.lib.vo.d_2> ->
            run {
                val item = inboxVoList.first { it.g() == itemId }
                // Only this inner callback calls consumeComplete, so on success exactly one report
                // comes from the consume step.
                iapHelper.n(item.y(), {
                        errorVo: c_2?, _ ->
                    run {
                        val result = if (errorVo != null) PurchaseResponse(errorVo.b(), errorVo.c())
                        else PurchaseResponse(-1002, "IAP_ERROR_COMMON")
                        purchaseComplete.consumeComplete(result.toJsonString())
                    }
                })
            }
        })) {
            val result = PurchaseResponse(-1002, "IAP_ERROR_COMMON")
            purchaseComplete.consumeComplete(result.toJsonString())
        }
    }

    override fun consumeAll() {
        // Consumes every owned item's purchase id in a single request
        if (!iapHelper.q("item", {
                errorVo: c_2?, ownedProductVoList: ArrayList<com.samsung.android.sdk.iap.lib.vo.d_2> ->
            run {
                // A null error object ends the flow with -1002 and no consume request is made.
                if (errorVo == null) {
                    val result = PurchaseResponse(-1002, "IAP_ERROR_COMMON")
                    purchaseComplete.consumeComplete(result.toJsonString())
                } else if (errorVo.b() == 0) {
                    // Example: owned items whose y() values are "p1" and "p2" produce the single
                    // argument "p1, p2".
                    iapHelper.n(ownedProductVoList.map { it.y() }.joinToString(), {
                            consumeErrorVo: c_2?, _ ->
                        run {
                            val result = if (consumeErrorVo != null) PurchaseResponse(consumeErrorVo.b(), consumeErrorVo.c())
                            else PurchaseResponse(-1002, "IAP_ERROR_COMMON")
                            purchaseComplete.consumeComplete(result.toJsonString())
                        }
                    })
                }
            }
        })) {
            val result = PurchaseResponse(-1002, "IAP_ERROR_COMMON")
            purchaseComplete.consumeComplete(result.toJsonString())
        }
    }

    fun setOperationMode(operationMode : Int) {
        var mode : a_3 = a_3.OPERATION_MODE_TEST
        when(operationMode) {
           // Only 0 selects production. Any other value, such as 1 or -1, selects test mode, so
           // the initial value above is always overwritten.
           0 ->  mode = a_3.OPERATION_MODE_PRODUCTION
           else ->  mode = a_3.OPERATION_MODE_TEST
        }
        Debug.Log(TAG, "operation mode :: $mode")
        // Reads iapHelper, so this must be called after init.
        iapHelper.C(mode)
    }

}
