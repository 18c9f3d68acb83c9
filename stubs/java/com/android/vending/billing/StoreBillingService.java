/*
 * Stand-in for the store's side of in-app billing (Google Play is not rebuilt here). It serves the
 * product catalogue that whoever sets it up gives it and answers unpaid: nothing is owned unless a
 * test's own call adds it, and it signs nothing.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreBillingService extends IInAppBillingService.Stub {

    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
    private final ArrayList<String> ownedProductIds = new ArrayList<String>();
    private final ArrayList<String> ownedPurchaseData = new ArrayList<String>();
    private final ArrayList<String> ownedSignatures = new ArrayList<String>();

    public StoreBillingService(Context context) {
        this.context = context;
    }

    public void addProduct(String productId, String price, long priceAmountMicros, String currencyCode) {
        try {
            // Only these four fields are kept, unlike Google Play's SKU details, which also carry
            // the item's type, title and description.
            catalogue.put(productId, new JSONObject()
                    .put("productId", productId)
                    .put("price", price)
                    .put("price_amount_micros", priceAmountMicros)
                    .put("price_currency_code", currencyCode));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void addOwned(String productId, String purchaseData, String signature) {
        ownedProductIds.add(productId);
        ownedPurchaseData.add(purchaseData);
        ownedSignatures.add(signature);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion >= 3 && "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle response = new Bundle();
        // apiVersion and type are ignored here, and a bundle without ITEM_ID_LIST throws rather
        // than answering with an error code as Google Play does.
        ArrayList<String> productIds = skusBundle.getStringArrayList("ITEM_ID_LIST");
        ArrayList<String> details = new ArrayList<String>();
        for (String productId : productIds) {
            if (catalogue.containsKey(productId)) {
                details.add(catalogue.get(productId).toString());
            }
        }
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putStringArrayList("DETAILS_LIST", details);
        return response;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle response = new Bundle();
        if (!catalogue.containsKey(sku)) {
            response.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else if (ownedProductIds.contains(sku)) {
            response.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else {
            Intent purchase = new Intent("com.android.vending.billing.PURCHASE").putExtra("productId", sku);
            response.putInt("RESPONSE_CODE", RESULT_OK);
            response.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, purchase, PendingIntent.FLAG_IMMUTABLE));
        }
        return response;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        // type and continuationToken are ignored and every owned item comes back in one answer,
        // unlike Google Play, which pages long lists with INAPP_CONTINUATION_TOKEN.
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", RESULT_OK);
        response.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(ownedProductIds));
        response.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(ownedPurchaseData));
        response.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(ownedSignatures));
        return response;
    }
}
