/*
 * Stand-in for Play Services' connection result codes (Play Services is a device component, not
 * available here).
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_DISABLED = 3;
}
