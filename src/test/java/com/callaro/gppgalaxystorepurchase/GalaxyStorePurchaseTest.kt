/*
 * Drives gppGalaxyStorePurchase against the d_2 store helper and collects every JSON answer sent
 * to its PurchaseComplete, tagged by kind. Each test starts with an activity as
 * UnityPlayer.currentActivity, a two-product catalog, nothing owned and init already called. The
 * helper answers on the main looper, so answer() idles it before taking the newest answer of a
 * kind. The After hook turns off the static paying flag that paidPurchasesAreRestoredAndConsumed
 * switches on, and clears currentActivity.
 */
package com.callaro.gppgalaxystorepurchase

import android.app.Activity
import android.os.Looper
import com.callaro.purchaselibrary.PurchaseComplete
import com.samsung.android.sdk.iap.lib.helper.a_2.a_3
import com.samsung.android.sdk.iap.lib.helper.d_2
import com.samsung.android.sdk.iap.lib.vo.e_2
import com.unity3d.player.UnityPlayer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalaxyStorePurchaseTest {
    private val answers = mutableListOf<Pair<String, JSONObject>>()
    private val purchaseComplete = object : PurchaseComplete {
        override fun initComplete(json: String) { answers += "init" to JSONObject(json) }
        override fun refreshComplete(json: String) { answers += "refresh" to JSONObject(json) }
        override fun purchaseComplete(json: String) { answers += "purchase" to JSONObject(json) }
        override fun restoreComplete(json: String) { answers += "restore" to JSONObject(json) }
        override fun getPurchasesComplete(json: String) { answers += "purchases" to JSONObject(json) }
        override fun consumeComplete(json: String) { answers += "consume" to JSONObject(json) }
    }
    private val store = gppGalaxyStorePurchase().also {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // setCatalog also empties the static owned list, so no purchase made in an earlier test is
        // still owned.
        d_2.setCatalog(listOf(
            e_2("gem_10", "10 Gems", 1.99, "$1.99", "USD", "Ten gems"),
            e_2("gem_50", "50 Gems", 7.5, "$7.50", "USD", "Fifty gems")))
        it.init(purchaseComplete)
    }

    @After
    fun closeStore() {
        d_2.setPaying(false)
        UnityPlayer.currentActivity = null
    }

    private fun answer(name: String): JSONObject {
        shadowOf(Looper.getMainLooper()).idle()
        return answers.last { it.first == name }.second
    }


    @Test
    fun initAndOperationMode() {
        assertEquals(0, answer("init").getInt("responseCode"))
        // d_2.p ignores its context and returns its single instance, so the mode the store set can
        // be read back. 0 is checked to give production and 2 to give test.
        store.setOperationMode(0)
        assertEquals(a_3.OPERATION_MODE_PRODUCTION, d_2.p(null).operationMode)
        store.setOperationMode(2)
        assertEquals(a_3.OPERATION_MODE_TEST, d_2.p(null).operationMode)
    }

    @Test
    fun refreshGivesTheProductsDetails() {
        // Products come back in the order the ids were asked for, so gem_50 is at index 1. price
        // is compared with the Double 7.5 that the catalog entry holds.
        store.refresh(arrayOf("gem_10", "gem_50"))
        val products = answer("refresh").getJSONArray("data")
        assertEquals(2, products.length())
        assertEquals("gem_50", products.getJSONObject(1).getString("productId"))
        assertEquals(7.5, products.getJSONObject(1).get("price"))
        assertEquals("50 Gems", products.getJSONObject(1).getString("title"))
    }

    @Test
    fun purchaseIsUnpaidUnlessTheStorePays() {
        store.purchase("gem_10", "payload")
        // Without paying, the helper answers code 1 (IAP_PAYMENT_IS_CANCELED) and records nothing
        // as owned. The purchase answer and the later receipts answer therefore both lack data.
        assertEquals(1, answer("purchase").getInt("responseCode"))
        assertFalse(answer("purchase").has("data"))
        store.getUnconsumedReceipts()
        assertFalse(answer("purchases").has("data"))
    }

    @Test
    fun paidPurchasesAreRestoredAndConsumed() {
        // With paying on, each purchase is added to the owned list with fresh random UUID ids, and
        // is answered with code 0.
        d_2.setPaying(true)
        store.purchase("gem_10", "payload-1")
        val purchase = answer("purchase").getJSONObject("data")
        assertEquals("payload-1", purchase.getString("payload"))
        store.purchase("gem_50", "payload-2")

        store.getUnconsumedReceipts()
        val receipts = answer("purchases").getJSONArray("data")
        assertEquals(2, receipts.length())
        // The owned list keeps purchase order, so the first receipt belongs to gem_10. Its orderId
        // is expected to equal the purchaseId the purchase answer gave.
        assertEquals(purchase.getString("purchaseId"), receipts.getJSONObject(0).getString("orderId"))
        store.restore("gem_10")
        assertEquals(purchase.getString("purchaseId"), answer("restore").getJSONObject("data").getString("purchaseId"))

        // consume takes a product id. Code 0 and a single remaining gem_50 receipt show that only
        // gem_10's purchase left the owned list.
        store.consume("gem_10")
        assertEquals(0, answer("consume").getInt("responseCode"))
        store.getUnconsumedReceipts()
        assertEquals("gem_50", answer("purchases").getJSONArray("data").getJSONObject(0).getString("itemId"))
        assertEquals(1, answer("purchases").getJSONArray("data").length())

        // consumeAll empties the owned list, so the receipts answer that follows carries no data
        // at all.
        store.consumeAll()
        assertEquals(0, answer("consume").getInt("responseCode"))
        store.getUnconsumedReceipts()
        assertFalse(answer("purchases").has("data"))
    }
}
