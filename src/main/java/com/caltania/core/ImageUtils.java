/*
 * Loads a bitmap from an app asset, either whole or limited to a rectangle, and returns null when
 * the asset cannot be opened or decoded.
 */
package com.caltania.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

public abstract class ImageUtils {
    public static Bitmap getBitmapFromAsset(Context context, String assetPath, Rect rect, BitmapFactory.Options options) {
        Bitmap bitmap = null;
        InputStream inputStream = null;

        try {
            inputStream = context.getAssets().open(assetPath);
            // With a rect, only that area is decoded; the options, such as a sample size, still
            // apply to the region.
            if (rect != null) {
                bitmap = BitmapRegionDecoder.newInstance(inputStream, false).decodeRegion(rect, options);
            }
            else bitmap = options != null ? BitmapFactory.decodeStream(inputStream, null, options) : BitmapFactory.decodeStream(inputStream);
        }
        catch (IOException e) {
            // The IOException is logged and swallowed, so callers must check for a null result.
            e.printStackTrace();
        }
        finally {
            if (inputStream != null) {
                try {
                    // A close failure is ignored because any decoded bitmap is already held.
                    inputStream.close();
                }
                catch (IOException e) {}
            }
        }

        return bitmap;
    }

    public static Bitmap getBitmapFromAsset(Context context, String assetPath) {
        return getBitmapFromAsset(context, assetPath, null, null);
    }
}
