/*
 * Declares the calls Unity makes on a store's purchase plug-in. init must come first, because it
 * hands in where every later call answers.
 */
package com.callaro.purchaselibrary

/**
 * A store's purchase plug-in, created and called by Unity. Each call answers through the
 * PurchaseComplete given to init.
 */
interface IBasePurchase {
    fun init(purchaseComplete: PurchaseComplete)
    fun restore(itemId: String)
    fun refresh(itemIds: Array<out String>)
    fun purchase(itemId: String, payload: String)
    fun getUnconsumedReceipts()
    fun consume(itemId: String)
    fun consumeAll()
}
