/*
 * Has one answer method per kind of purchase call; Unity implements it, and IBasePurchase.init
 * hands it in.
 */
package com.callaro.purchaselibrary

/** Implemented by Unity; each answer is a PurchaseResponse JSON string. */
interface PurchaseComplete {
    fun initComplete(json: String)
    fun refreshComplete(json: String)
    fun purchaseComplete(json: String)
    fun restoreComplete(json: String)
    fun getPurchasesComplete(json: String)
    fun consumeComplete(json: String)
}
