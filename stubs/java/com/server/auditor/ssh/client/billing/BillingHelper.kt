package com.server.auditor.ssh.client.billing

import android.app.Activity
import android.content.Context
import android.content.Intent

/**
 * Stand-in for the app store's billing service, which is not rebuilt here. It sells nothing: every
 * purchase answers unpaid (RESULT_CANCELED) through the purchase request code, and restore finds
 * nothing, unless a test's own call to markOwned has marked the product owned.
 */
class BillingHelper(private val context: Context, private val listener: Listener) {

    interface Listener {
        /** The purchase flow's result, to be handed back through handleActivityResult. */
        fun onPurchaseFlowResult(requestCode: Int, resultCode: Int, data: Intent)
        fun onProductPurchased()
        fun onSubscriptionUpdated()
    }

    fun purchase(productId: String) {
        val resultCode = if (isOwned(context, productId)) Activity.RESULT_OK else Activity.RESULT_CANCELED
        listener.onPurchaseFlowResult(PURCHASE_REQUEST_CODE, resultCode, Intent().putExtra(EXTRA_PRODUCT_ID, productId))
    }

    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val productId = data?.getStringExtra(EXTRA_PRODUCT_ID) ?: return
        if (requestCode == PURCHASE_REQUEST_CODE && resultCode == Activity.RESULT_OK && isOwned(context, productId)) {
            listener.onProductPurchased()
        }
    }

    fun restore() {
        if (owned(context).all.isNotEmpty()) {
            listener.onSubscriptionUpdated()
        }
    }

    companion object {
        const val PURCHASE_REQUEST_CODE = 32459
        const val EXTRA_PRODUCT_ID = "productId"

        private fun owned(context: Context) = context.getSharedPreferences("billing_stand_in", Context.MODE_PRIVATE)

        private fun isOwned(context: Context, productId: String) = owned(context).getBoolean(productId, false)

        /** For tests only: the stand-in never marks anything owned by itself. */
        fun markOwned(context: Context, productId: String) {
            owned(context).edit().putBoolean(productId, true).apply()
        }
    }
}
