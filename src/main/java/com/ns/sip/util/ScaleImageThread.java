package com.ns.sip.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Scales pictures down before they are sent.
 */
public final class ScaleImageThread {
    private static final int JPEG_QUALITY = 85;

    private ScaleImageThread() {
    }

    /**
     * Writes the picture as a JPEG that fits in maxWidth x maxHeight, keeping its proportions; a
     * picture that already fits keeps its size.
     */
    public static void resizeFile(File source, File target, int maxWidth, int maxHeight) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
        if (bitmap == null)
            throw new IOException("Not a picture: " + source);
        // The outer min with 1 never enlarges a picture. For example, 4000x3000 into 1280x1280
        // gives min(0.32, 0.43) = 0.32, which is 1280x960.
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        // A picture that already fits is still re-encoded as JPEG.
        Bitmap scaled = scale < 1f ? Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true) : bitmap;
        // The target is overwritten if it exists.
        try (OutputStream out = new FileOutputStream(target)) {
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out))
                throw new IOException("Could not write " + target);
        }
    }
}
