/*
 * Stand-in for Google Analytics' e-commerce product action: keeps its values for an event hit.
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class ProductAction {

    public static final String ACTION_PURCHASE = "purchase";

    /**
     * Public only in this stub; the SDK's ProductAction exposes no such field.
     */
    public final Map<String, String> values = new HashMap<String, String>();

    public ProductAction(String action) {
        values.put("&pa", action);
    }

    public ProductAction setTransactionId(String transactionId) {
        values.put("&ti", transactionId);
        return this;
    }

    public ProductAction setTransactionAffiliation(String affiliation) {
        values.put("&ta", affiliation);
        return this;
    }

    public ProductAction setTransactionRevenue(double revenue) {
        values.put("&tr", String.valueOf(revenue));
        return this;
    }
}
