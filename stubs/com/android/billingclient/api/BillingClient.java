// Stand-in for Google Play Billing's BillingClient (a billing service these machines can't reach):
// a Play store in memory. Its caller fills the catalogue. A billing flow ends unpaid; only a test's
// own call, setNextFlowState, makes the next one end paid or pending. Answers come later, on the
// main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "fff";
    }

    /** The features this store supports. */
    private static final List<String> FEATURES = List.of("subscriptions");

    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> owned = Collections.synchronizedList(new ArrayList<>());
    private static int nextFlowState = Purchase.PurchaseState.UNSPECIFIED_STATE;
    private static int orders;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static synchronized void addProduct(String productId, String productType, String price) {
        catalogue.put(productId, new SkuDetails(productId, productType, price));
    }

    /** A test's call: the next billing flow ends PURCHASED or PENDING instead of unpaid. */
    public static synchronized void setNextFlowState(int purchaseState) {
        nextFlowState = purchaseState;
    }

    /** The owned purchases that are not consumed yet: the store's own list. */
    public static List<Purchase> getOwnedPurchases() {
        return owned;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds even without a listener or enablePendingPurchases, where Play Billing's build
         * throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    /**
     * Always answers OK on the main looper without connecting anywhere;
     * onBillingServiceDisconnected is never called here, unlike Play Billing.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public BillingResult isFeatureSupported(String feature) {
        return result(FEATURES.contains(feature) ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    private static synchronized SkuDetails find(String productId, String productType) {
        SkuDetails product = catalogue.get(productId);
        return product != null && product.getType().equals(productType) ? product : null;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String productId : params.getSkusList()) {
            SkuDetails product = find(productId, params.getType());
            if (product != null) {
                found.add(product);
            }
        }
        mainHandler.post(() -> detailsListener.onSkuDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product asked : params.getProductList()) {
            SkuDetails product = find(asked.productId, asked.productType);
            if (product != null) {
                found.add(new ProductDetails(product));
            }
        }
        mainHandler.post(() -> detailsListener.onProductDetailsResponse(result(BillingResponseCode.OK), found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        queryPurchasesAsync(params.getProductType(), purchasesListener);
    }

    public void queryPurchasesAsync(String productType, PurchasesResponseListener purchasesListener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : new ArrayList<>(owned)) {
            if (find(purchase.getProductId(), productType) != null) {
                found.add(purchase);
            }
        }
        mainHandler.post(() -> purchasesListener.onQueryPurchasesResponse(result(BillingResponseCode.OK), found));
    }

    /**
     * Shows no purchase screen: a flow ends USER_CANCELED unless setNextFlowState chose a state,
     * and each chosen state serves only one flow.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        int state;
        synchronized (BillingClient.class) {
            state = nextFlowState;
            nextFlowState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        }
        if (state == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
            return result(BillingResponseCode.OK);
        }
        try {
            String json = new JSONObject()
                    .put("orderId", "GPA." + (++orders))
                    .put("productId", params.getProductId())
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("purchaseState", state)
                    .put("obfuscatedProfileId", params.getObfuscatedProfileId())
                    .toString();
            // The signature is a Base64 SHA-256 digest of the JSON, not Google Play's RSA
            // signature.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(json.getBytes(StandardCharsets.UTF_8));
            Purchase purchase = new Purchase(json, Base64.encodeToString(digest, Base64.NO_WRAP));
            owned.add(purchase);
            mainHandler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK),
                    Collections.singletonList(purchase)));
            return result(BillingResponseCode.OK);
        } catch (Exception e) {
            return result(BillingResponseCode.ERROR);
        }
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        boolean removed = owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.getPurchaseToken()));
        mainHandler.post(() -> consumeListener.onConsumeResponse(
                result(removed ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED), params.getPurchaseToken()));
    }
}
