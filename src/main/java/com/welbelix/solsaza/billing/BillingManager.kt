/*
 * Holds the user's tier, deciding it from build flags, from a build-assumed tier, or from Play
 * subscription purchases, and publishes it through two StateFlows. The constructor connects the
 * BillingClient. A successful setup runs queryPurchases, whose results and later purchase updates
 * both go through processPurchases into updateTier, which keeps FeatureManager and tierState
 * equal. purchaseQueryFinished tells observers when the current tier is settled. In most branches,
 * BASIC_ONLY forces BASIC and a non-null BuildAssumedTier.resolvedOrNull overrides anything Play
 * reports.
 */
package com.welbelix.solsaza.billing

import android.app.Activity
import android.content.Context
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.welbelix.solsaza.BuildConfig
import com.solsaza.core.FeatureManager
import com.solsaza.core.UserTier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class BillingManager(private val context: Context) : PurchasesUpdatedListener {

    /**
     * SupervisorJob keeps one failed retry coroutine from cancelling the scope; reconnect delays
     * run here off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Counts consecutive disconnects; a successful setup resets it to zero.
     */
    private var reconnectAttempt = 0
    
    // Product IDs
    companion object {
        private const val MAX_RECONNECT_ATTEMPTS = 6
        const val PRODUCT_PREMIUM = "p9_premium_upgrade"
        const val PRODUCT_PROFESSIONAL = "p9_pro_upgrade"

        /**
         * True when the build seals the tier without Play billing.
         */
        fun tierAutoPremiumByBuildPolicy(): Boolean = BuildAssumedTier.tierSealedWithoutPlay()
    }

    private val billingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build()
        )
        .build()

    // Global Tier State Flow
    private val _tierState = MutableStateFlow(FeatureManager.userTier)
    /**
     * Starts from whatever FeatureManager holds at construction, until a query or sync replaces
     * it.
     */
    val tierState: StateFlow<UserTier> = _tierState

    /** True after the Google Play purchase query (or short-circuit) completes. */
    private val _purchaseQueryFinished = MutableStateFlow(false)
    val purchaseQueryFinished: StateFlow<Boolean> = _purchaseQueryFinished.asStateFlow()

    init {
        if (BuildConfig.BASIC_ONLY) {
            FeatureManager.setUserTier(UserTier.BASIC)
            _tierState.value = UserTier.BASIC
            _purchaseQueryFinished.value = true
        } else {
            if (tierAutoPremiumByBuildPolicy()) {
                // Observers need not wait for Play, but the connection still starts and later
                // paths apply the build-assumed tier.
                _purchaseQueryFinished.value = true
            }
            startConnection()
        }
    }

    private fun startConnection() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    reconnectAttempt = 0
                    Log.d("BillingManager", "Billing client setup successful")
                    queryPurchases()
                } else {
                    // A failed setup still marks the query finished, so the UI does not wait
                    // forever on an unreachable Play.
                    applyDebugPremiumIfNeeded()
                    _purchaseQueryFinished.value = true
                }
            }

            override fun onBillingServiceDisconnected() {
                if (reconnectAttempt >= MAX_RECONNECT_ATTEMPTS) {
                    Log.w("BillingManager", "Billing disconnected; giving up after $MAX_RECONNECT_ATTEMPTS attempts")
                    return
                }
                reconnectAttempt++
                // Capped exponential backoff: 1s, 2s, 4s, 8s, 16s, 30s
                val delayMs = minOf(30_000L, 1_000L shl (reconnectAttempt - 1))
                Log.w("BillingManager", "Billing disconnected; retry $reconnectAttempt in ${delayMs}ms")
                scope.launch {
                    delay(delayMs)
                    startConnection()
                }
            }
        })
    }

    fun queryPurchases() {
        if (!billingClient.isReady) {
            applyDebugPremiumIfNeeded()
            _purchaseQueryFinished.value = true
            return
        }
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(BillingClient.ProductType.SUBS)
            .build()

        // The tier is updated before the finished flag, so anyone reacting to finished=true reads
        // the final tier.
        billingClient.queryPurchasesAsync(params) { billingResult, purchases ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                processPurchases(purchases)
            } else {
                applyDebugPremiumIfNeeded()
            }
            _purchaseQueryFinished.value = true
        }
    }

    private fun applyDebugPremiumIfNeeded() {
        if (BuildConfig.BASIC_ONLY) {
            updateTier(UserTier.BASIC)
            return
        }
        BuildAssumedTier.resolvedOrNull()?.let { updateTier(it) }
    }

    private fun processPurchases(purchases: List<Purchase>) {
        if (BuildConfig.BASIC_ONLY) {
            updateTier(UserTier.BASIC)
            return
        }
        // A build-assumed tier wins over real purchases, which are then neither counted nor
        // acknowledged.
        BuildAssumedTier.resolvedOrNull()?.let {
            updateTier(it)
            return
        }

        var hasPremium = false
        var hasPro = false

        for (purchase in purchases) {
            // Only PURCHASED entries count; pending ones are ignored, so a user with only a
            // pending order stays BASIC.
            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged) {
                    // Acknowledgement runs asynchronously and its result does not affect the tier
                    // chosen here.
                    acknowledgePurchase(purchase)
                }
                
                for (product in purchase.products) {
                    if (product == PRODUCT_PREMIUM) {
                        hasPremium = true
                    } else if (product == PRODUCT_PROFESSIONAL) {
                        hasPro = true
                    }
                }
            }
        }

        // Premium outranks pro: purchases holding both product IDs give PREMIUM.
        val newTier = if (hasPremium) {
            UserTier.PREMIUM
        } else if (hasPro) {
            UserTier.PROFESSIONAL
        } else {
            UserTier.BASIC
        }

        updateTier(newTier)
    }

    private fun acknowledgePurchase(purchase: Purchase) {
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient.acknowledgePurchase(params) { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d("BillingManager", "Purchase acknowledged")
            }
        }
    }

    private fun updateTier(tier: UserTier) {
        FeatureManager.setUserTier(tier)
        _tierState.value = tier
    }

    /**
     * Keeps [tierState] aligned with [FeatureManager] without hitting Play.
     */
    fun syncTierStateFromFeatureManager() {
        // Only the flow is refreshed; FeatureManager is read, not written.
        _tierState.value = FeatureManager.userTier
    }

    /**
     * After factory reset: clear cached tier and either resolve from build policy immediately
     * ([BuildConfig.BASIC_ONLY], sealed builds) or re-query Play for subs purchases.
     */
    fun applyFactoryResetTier() {
        // Resetting the flag first makes observers wait again until the tier below is settled.
        _purchaseQueryFinished.value = false
        if (BuildConfig.BASIC_ONLY) {
            FeatureManager.setUserTier(UserTier.BASIC)
            _tierState.value = UserTier.BASIC
            _purchaseQueryFinished.value = true
            return
        }
        BuildAssumedTier.resolvedOrNull()?.let { t ->
            FeatureManager.setUserTier(t)
            _tierState.value = t
            _purchaseQueryFinished.value = true
            return
        }
        // BASIC is set before querying because, if the query fails, applyDebugPremiumIfNeeded
        // changes nothing here (resolvedOrNull was already null), so the reset stays BASIC.
        FeatureManager.setUserTier(UserTier.BASIC)
        _tierState.value = UserTier.BASIC
        queryPurchases()
    }

    /** Testing hook: applies [tier] in debug builds without a build-assumed tier. */
    fun applyDebugTier(tier: UserTier) {
        // Order matters: BASIC_ONLY applies even in release builds, a build-assumed tier blocks
        // overrides, and only then are release builds refused.
        if (BuildConfig.BASIC_ONLY) {
            updateTier(UserTier.BASIC)
            return
        }
        if (BuildAssumedTier.resolvedOrNull() != null) return
        if (!BuildConfig.DEBUG) return
        updateTier(tier)
    }

    fun launchBillingFlow(activity: Activity, productId: String) {
        if (BuildConfig.BASIC_ONLY) {
            return
        }
        if (BuildAssumedTier.resolvedOrNull() != null) {
            return
        }
        val productList = listOf(
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.SUBS)
                .build()
        )

        val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        // Only the first returned product is used; a non-OK result or an empty list ends silently,
        // and the purchase outcome arrives later in onPurchasesUpdated.
        billingClient.queryProductDetailsAsync(queryProductDetailsParams) { billingResult, productDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && productDetailsList.isNotEmpty()) {
                val productDetails = productDetailsList[0]
                val offerToken = subscriptionOfferToken(productDetails)
                if (offerToken.isNullOrEmpty()) {
                    Log.e("BillingManager", "No subscription offer token for $productId")
                    return@queryProductDetailsAsync
                }

                val productDetailsParamsList = listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        .setProductDetails(productDetails)
                        .setOfferToken(offerToken)
                        .build()
                )

                val billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()

                billingClient.launchBillingFlow(activity, billingFlowParams)
            }
        }
    }

    /** First P1Y offer token, or first offer. */
    private fun subscriptionOfferToken(productDetails: ProductDetails): String? {
        val offers = productDetails.subscriptionOfferDetails ?: return null
        if (offers.isEmpty()) return null
        // A match in any pricing phase counts: with a monthly offer first and a second offer with
        // a trial phase then P1Y, the second offer's token is returned.
        offers.forEach { offer ->
            offer.pricingPhases.pricingPhaseList.forEach { phase ->
                if (phase.billingPeriod == "P1Y") {
                    return offer.offerToken
                }
            }
        }
        return offers[0].offerToken
    }

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        // An OK result with null purchases falls through to the error log.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            processPurchases(purchases)
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            Log.i("BillingManager", "User canceled purchase")
        } else {
            // The provider's debug message is logged only in debug builds; release logs keep just
            // the response code.
            if (BuildConfig.DEBUG) {
                Log.e(
                    "BillingManager",
                    "Purchase error: code=${billingResult.responseCode} msg=${billingResult.debugMessage}",
                )
            } else {
                Log.e("BillingManager", "Purchase error: code=${billingResult.responseCode}")
            }
        }
    }
}
