package com.lanvora.gfxiong.adapter;

/**
 * 服务详情页的技师等级：only the type of a field in ProductDetailActivity that nothing assigns.
 */
public class ProductDetailStarAdapter {
}
