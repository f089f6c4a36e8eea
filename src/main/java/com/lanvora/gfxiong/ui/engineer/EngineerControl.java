/*
 * Runs LeanCloud queries for an engineer's profile screen. Each static method only builds a query,
 * starts it in the background and passes the results to the caller's callback; no state is held.
 */
package com.lanvora.gfxiong.ui.engineer;

import com.avos.avoscloud.AVObject;
import com.avos.avoscloud.AVQuery;
import com.avos.avoscloud.AVRelation;
import com.avos.avoscloud.FindCallback;
import com.avos.avoscloud.GetCallback;
import com.lanvora.gfxiong.model.Engineer;
import com.lanvora.gfxiong.model.EngineerComment;
import com.lanvora.gfxiong.model.Product;

public class EngineerControl {
    /**
     * Fetches up to 1000 comments on this engineer, newest first, and loads each comment's user
     * and order objects in the same response.
     */
    public static void getCommentList(Engineer engineer, FindCallback<EngineerComment> callback) {
        AVQuery<EngineerComment> query = AVObject.getQuery(EngineerComment.class);
        query.whereEqualTo("engineer", engineer);
        query.include("user");
        query.include("order");
        query.limit(1000);
        query.addDescendingOrder("createdAt");
        query.findInBackground(callback);
    }

    /**
     * Looks the engineer up by objectId and loads the head pointer with it; the callback gets only
     * the first match.
     */
    public static void getEngineerById(String engineerId, GetCallback<Engineer> callback) {
        AVQuery<Engineer> query = AVQuery.getQuery(Engineer.class);
        query.whereEqualTo("objectId", engineerId);
        query.include("head");
        query.getFirstInBackground(callback);
    }

    /**
     * Follows the engineer's products relation, keeps products whose isDelete is false, and loads
     * their image and titleImage pointers.
     */
    public static void getProductList(Engineer engineer, FindCallback<Product> callback) {
        AVRelation<Product> relation = engineer.getRelation("products");
        relation.getQuery().whereEqualTo("isDelete",false).include("image").include("titleImage")
                .findInBackground(callback);
    }
}
