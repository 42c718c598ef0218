// Stand-in for the in-app billing library (billing does not run here). It answers unpaid:
// nothing is owned at first and purchase() fails; only a purchase result handed to
// handleActivityResult for PURCHASE_FLOW_REQUEST_CODE makes a product owned.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BillingProcessor {
    public static final int PURCHASE_FLOW_REQUEST_CODE = 32459;
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String PRODUCT_ID = "PRODUCT_ID";
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    private final IBillingHandler handler;
    private final Set<String> ownedProducts = new LinkedHashSet<String>();

    /**
     * Ignores the context and license key and binds to no billing service, unlike the library,
     * which connects to Play billing.
     */
    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
    }

    public boolean isPurchased(String productId) {
        return ownedProducts.contains(productId);
    }

    /**
     * Always reports billing unavailable and returns false, whereas the library starts the Play
     * purchase flow.
     */
    public boolean purchase(Activity activity, String productId) {
        handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null);
        return false;
    }

    public boolean consumePurchase(String productId) {
        return ownedProducts.remove(productId);
    }

    public List<String> listOwnedProducts() {
        return new ArrayList<String>(ownedProducts);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PURCHASE_FLOW_REQUEST_CODE)
            return false;
        int response = data == null ? BILLING_RESPONSE_RESULT_USER_CANCELED
                : data.getIntExtra(RESPONSE_CODE, resultCode == Activity.RESULT_OK ? 0 : BILLING_RESPONSE_RESULT_USER_CANCELED);
        if (response == 0) {
            String productId = data.getStringExtra(PRODUCT_ID);
            ownedProducts.add(productId);
            handler.onProductPurchased(productId, new TransactionDetails());
        } else {
            handler.onBillingError(response, null);
        }
        return true;
    }

    public void release() {
        Log.i("BillingProcessor", "released with " + ownedProducts.size() + " owned products");
    }
}
