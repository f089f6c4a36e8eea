/*
 * Looks up one Product by object id in the background, with its image resolved, and passes the
 * result or error to the given callback.
 */
package com.lanvora.gfxiong.ui.product;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.GetCallback;
import com.lanvora.gfxiong.model.Product;

public class ProductControl {
    public static void getProductDetail(String pid, GetCallback<Product> getCallback) {
        AVQuery<Product> productAVQuery = AVObject.getQuery(Product.class);
        productAVQuery.whereEqualTo("objectId", pid);
        // Including image brings the referenced image object back with the product, so the
        // callback does not need a second fetch.
        productAVQuery.include("image");
        productAVQuery.getFirstInBackground(getCallback);
    }
}
