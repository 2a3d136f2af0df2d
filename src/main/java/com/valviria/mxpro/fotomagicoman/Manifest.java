/*
 * Holds the MAPS_RECEIVE permission name as a compile-time string constant.
 */
package com.valviria.mxpro.fotomagicoman;

public final class Manifest {
    public static final class permission {
		public static final String MAPS_RECEIVE="com.valviria.mxpro.mobilexpresspro.permission.MAPS_RECEIVE";
    }
}
