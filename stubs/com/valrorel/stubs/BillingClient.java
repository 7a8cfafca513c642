package com.valrorel.stubs;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which can't be had here: no purchase is ever
 * paid. Only a test's own call to setPurchasedForTest marks a product as bought.
 */
public class BillingClient {

    private static final Set<String> purchased = new HashSet<>();

    public static void setPurchasedForTest(String product, boolean bought) {
        if (bought) {
            purchased.add(product);
        } else {
            purchased.remove(product);
        }
    }

    public boolean isPurchased(String product) {
        return purchased.contains(product);
    }

    // The store can't be reached, so the purchase ends unpaid; returns whether the product is owned.
    public boolean purchase(Activity activity, String product) {
        return isPurchased(product);
    }
}
