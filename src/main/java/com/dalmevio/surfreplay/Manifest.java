/*
 * Exposes the C2D_MESSAGE permission name as a compile-time string constant for code use.
 */
package com.dalmevio.surfreplay;

public final class Manifest {
    public static final class permission {
        public static final java.lang.String C2D_MESSAGE="com.dalmevio.surfreplay.permission.C2D_MESSAGE";
    }
}
