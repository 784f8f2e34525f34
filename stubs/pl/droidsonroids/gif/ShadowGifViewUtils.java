/*
 * Both methods return false unconditionally, while the library returns true once it loads a GIF.
 */
package pl.droidsonroids.gif;

import android.net.Uri;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the part of android-gif-drawable that needs its Android-only native library: under
 * Robolectric a GifImageView loads no GIF and behaves as a plain ImageView.
 */
@Implements(value = GifViewUtils.class, isInAndroidSdk = false)
public class ShadowGifViewUtils {

    @Implementation
    protected static boolean setResource(ImageView view, boolean isSrc, int resId) {
        return false;
    }

    @Implementation
    protected static boolean setGifImageUri(ImageView imageView, Uri uri) {
        return false;
    }
}
