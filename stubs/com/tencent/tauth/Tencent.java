// Plain stand-in for the QQ sign-in SDK, which no registry serves: it only keeps the flag.
package com.tencent.tauth;

public final class Tencent {
    private static volatile boolean permissionGranted;

    private Tencent() {}

    public static void setIsPermissionGranted(boolean granted) {
        permissionGranted = granted;
    }

    public static boolean isPermissionGranted() {
        return permissionGranted;
    }
}
