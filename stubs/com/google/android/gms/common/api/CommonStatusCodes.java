/* Stand-in for Google Play services: the status code that the app checks. */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static final int RESOLUTION_REQUIRED = 6;
}
