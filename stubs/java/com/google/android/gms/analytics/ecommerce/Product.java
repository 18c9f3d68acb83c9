/*
 * Stand-in for Google Analytics' e-commerce product: keeps its values for an event hit.
 */
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

public class Product {

    /**
     * Public only in this stub; the SDK's Product exposes no such field.
     */
    public final Map<String, String> values = new HashMap<String, String>();

    public Product setId(String id) {
        values.put("id", id);
        return this;
    }

    public Product setName(String name) {
        values.put("nm", name);
        return this;
    }

    public Product setCategory(String category) {
        values.put("ca", category);
        return this;
    }

    public Product setPrice(double price) {
        values.put("pr", String.valueOf(price));
        return this;
    }

    public Product setQuantity(int quantity) {
        values.put("qt", String.valueOf(quantity));
        return this;
    }
}
