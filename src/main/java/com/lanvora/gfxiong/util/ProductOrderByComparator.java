/*
 * Sorts Product objects ascending by their getOrderBy value.
 */
package com.lanvora.gfxiong.util;

import com.lanvora.gfxiong.model.Product;

import java.util.Comparator;

public class ProductOrderByComparator implements Comparator<Product> {

    @Override
    public int compare(Product lhs, Product rhs) {
        int iRes = 0;
        float one = lhs.getOrderBy();
        float two = rhs.getOrderBy();
        // Only the sign of the difference is used: 2.5 minus 1.0 is 1.5, so compare returns 1 and
        // lhs sorts after rhs.
        float lRes = one - two;
        if (lRes > 0) {
            iRes = 1;
        } else if (lRes < 0) {
            iRes = -1;
        }
        return iRes;
    }
}
