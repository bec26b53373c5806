/*
 * Names the app's own C2D_MESSAGE permission as a string constant.
 */
package com.ta.spadacom;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.ta.spadacom.permission.C2D_MESSAGE";
    }
}
