/*
 * Reports at runtime whether both GIF classes a splash needs can be loaded, with no compile-time
 * dependency on them.
 */
package com.open.ad.polyunion;

/**
 * GIF splashes need the host app to ship the pl.droidsonroids.gif library.
 */
public class GifLibraryChecker {

    public static boolean isGifSupported() {
        try {
            Class.forName("pl.droidsonroids.gif.GifDrawable");
            Class.forName("pl.droidsonroids.gif.GifImageView");
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
