/*
 * Holds the push-messaging permission name as a string constant.
 */
package com.swrve.sdk.conversations;

public final class Manifest {
    public static final class permission {
		public static final String C2D_MESSAGE = "com.meltarel.derbyking.permission.C2D_MESSAGE";
	}
}
