/*
 * Exposes one permission name as a constant, grouped under a nested permission class.
 */
package com.lanvora.gfxiong;

public final class Manifest {
    public static final class permission {
        public static final String MIPUSH_RECEIVE = "com.lanvora.gfxiong.permission.MIPUSH_RECEIVE";
    }
}
