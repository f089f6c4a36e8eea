/*
 * Float.compare gives a total order and places NaN distances after all others, so sorting stays
 * consistent.
 */
package com.lanvora.gfxiong.util;

import com.lanvora.gfxiong.model.Engineer;

import java.util.Comparator;

/**
 * Orders engineers ascending by getDistance, so the nearest comes first.
 */
public class DistanceComparator implements Comparator<Engineer> {

    @Override
    public int compare(Engineer lhs, Engineer rhs) {
        return Float.compare(lhs.getDistance(), rhs.getDistance());
    }
}
