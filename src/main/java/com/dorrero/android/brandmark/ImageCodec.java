/*
 * Converts between Base64 text and images. It decodes square grayscale byte data into opaque ARGB
 * bitmaps, and compresses bitmaps, or encodes raw bytes, into Base64 strings.
 */
package com.dorrero.android.brandmark;

import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

final public class ImageCodec {

    public static Bitmap decodeGrayBitmap(final String base64data) {
        final byte[] gray = Base64.decode(base64data, Base64.DEFAULT);
        final int[] colors = new int[gray.length];
        // The side is the floor of the square root, so only a perfect-square length is used in
        // full. For example, 20 bytes give a 4x4 image and the last 4 bytes are ignored.
        final int dimension = (int) Math.sqrt(gray.length);
        final int pixels = dimension * dimension;
        for(int i = 0; i != pixels; ++i) {
            // Masking maps the signed byte to 0..255, and that value is copied into red, green and
            // blue under full alpha.
            final int color = 255 & gray[i];
            colors[i] = 0xFF << 24 | (color << 16) | (color << 8) | color;
        }
        return Bitmap.createBitmap(colors, dimension, dimension, Bitmap.Config.ARGB_8888);
    }

    public static String encodeBitmap(final Bitmap image, final Bitmap.CompressFormat format, final int quality) {
        final ByteArrayOutputStream stream = new ByteArrayOutputStream();
        image.compress(format, quality, stream);
        return encodeBase64(stream.toByteArray());
    }

    public static String encodeBase64(final byte[] buffer) {
        return Base64.encodeToString(buffer, Base64.DEFAULT);
    }
}
