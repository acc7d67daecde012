package com.welvoza.iiyh.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes and scales images to fit within a given size, keeping their aspect ratio.
 */
public class ScalingUtilities {

    public enum ScalingLogic {
        FIT
    }

    /**
     * Decodes the file subsampled by an integer factor, so the result is near but not
     * below the fitted size; createScaledBitmap then gives the exact size.
     */
    public static Bitmap decodeFile(String path, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / Math.max(1, dstWidth), options.outHeight / Math.max(1, dstHeight)));
        return BitmapFactory.decodeFile(path, options);
    }

    public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        float scale = Math.min((float) dstWidth / unscaledBitmap.getWidth(), (float) dstHeight / unscaledBitmap.getHeight());
        int width = Math.max(1, Math.round(unscaledBitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(unscaledBitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(unscaledBitmap, width, height, true);
    }
}
