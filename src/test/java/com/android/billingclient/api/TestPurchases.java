package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

/** Test-only switch of the billing stand-in: owning a sku makes the user paid; clear() undoes it. */
public final class TestPurchases {
    private TestPurchases() {
    }

    public static void own(String skuType, String sku) throws Exception {
        BillingClient.OWNED.put(skuType, new ArrayList<>(Collections.singletonList(
                new Purchase("{\"productId\":\"" + sku + "\"}", ""))));
    }

    public static void clear() {
        BillingClient.OWNED.clear();
    }
}
