/*
 * toString is overridden, so concatenation and String.valueOf give the id; for example WEEKLY
 * becomes "weekly", not "WEEKLY".
 */
package com.pelmevex.app.vo;

/**
 * Premium subscriptions; the text is the store's subscription id.
 */
public enum ProductType {
    MONTHLY("monthly"), WEEKLY("weekly");

    private final String sku;

    ProductType(String sku) {
        this.sku = sku;
    }

    @Override
    public String toString() {
        return sku;
    }
}
