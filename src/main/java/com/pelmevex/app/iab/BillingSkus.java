/*
 * Builds the product id list that queryInventory filters by: one id per ProductType constant,
 * taken from its toString, in declaration order.
 */
package com.pelmevex.app.iab;

import com.pelmevex.app.vo.ProductType;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscription ids that make a user premium.
 */
public class BillingSkus {

    public static List<String> getSkus() {
        List<String> skus = new ArrayList<>();
        for (ProductType type : ProductType.values())
            skus.add(type.toString());
        return skus;
    }
}
