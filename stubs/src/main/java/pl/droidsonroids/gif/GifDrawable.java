// Stand-in for android-gif-drawable's GifDrawable: the real decoder is a native Android library that
// cannot load on the JVM, so this one decodes the file's first frame and draws it as a still image.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

/**
 * Extends BitmapDrawable, unlike the library's GifDrawable, which extends Drawable and implements
 * Animatable.
 */
public class GifDrawable extends BitmapDrawable {

    public GifDrawable(String filePath) throws IOException {
        super(null, firstFrame(filePath));
    }

    private static Bitmap firstFrame(String filePath) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
        if (bitmap == null) {
            throw new IOException("cannot decode " + filePath);
        }
        return bitmap;
    }
}
