package llc.auroraappdesign.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.URL;

/**
 * Loads an image from an address for the widget's book.
 */
public class BitmapFromUrl {

    /**
     * Returns the decoded image, or null when it can't be fetched or decoded.
     */
    public static Bitmap getBitmapFromUrl(Context context, String url) {
        try {
            InputStream is = new URL(url).openStream();
            try {
                return BitmapFactory.decodeStream(is);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
