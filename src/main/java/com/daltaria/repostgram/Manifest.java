/*
 * Holds the custom messaging permission name as a string constant.
 */
package com.daltaria.repostgram;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.daltaria.repostgram.permission.C2D_MESSAGE";
    }
}
