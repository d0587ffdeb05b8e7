package com.eldetor.app.playback;

/** Loads the native vvdec (H.266) decoder; AVAILABLE is false when the library is absent. */
public final class VvdecNative {
    public static final boolean AVAILABLE = load();

    private VvdecNative() {
    }

    private static boolean load() {
        try {
            System.loadLibrary("vvdec");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
