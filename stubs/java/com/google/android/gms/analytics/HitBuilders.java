/*
 * Stand-in for Google Analytics' hit builders: each builds the map of values that a Tracker
 * stand-in logs.
 */
package com.google.android.gms.analytics;

import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "screenview");
            return hit;
        }
    }

    public static class EventBuilder {

        private final Map<String, String> hit = new HashMap<String, String>();
        private int productCount = 0;

        public EventBuilder() {
            hit.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setProductAction(ProductAction productAction) {
            hit.putAll(productAction.values);
            return this;
        }

        public EventBuilder addProduct(Product product) {
            productCount++;
            for (Map.Entry<String, String> value : product.values.entrySet()) {
                hit.put("&pr" + productCount + value.getKey(), value.getValue());
            }
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<String, String>(hit);
        }
    }
}
