/*
 * Declares the app's C2D_MESSAGE permission name as a string constant.
 */
package com.fenrotro.rapbattle;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.fenrotro.rapbattle.permission.C2D_MESSAGE";
    }
}
