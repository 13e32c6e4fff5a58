package com.lanviza.crash;

/* Contract skeleton: its area fills the bodies. */
public class CrashHandler {

    public static void install(CrashListener listener) {
    }

    public static void uninstall() {
    }

    public static boolean isInstalled() {
        return false;
    }
}
