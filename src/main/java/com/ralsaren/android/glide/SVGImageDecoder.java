/*
 * Rasterizes an SVG stream into a new ARGB bitmap of the requested size, optionally inset by the
 * same padding on every side. The bitmap is wrapped for Glide with the shared bitmap pool.
 */
package com.ralsaren.android.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;

import java.io.IOException;
import java.io.InputStream;

public class SVGImageDecoder implements ResourceDecoder<InputStream, Bitmap> {
    @NonNull
    private final BitmapPool mBitmapPool;
    /**
     * Margin in pixels applied on all four sides; 0 draws edge to edge.
     */
    private final int mPadding;

    public SVGImageDecoder(@NonNull Context context) {
        this(context, 0);
    }

    public SVGImageDecoder(@NonNull Context context, int padding) {
        mBitmapPool = Glide.get(context).getBitmapPool();
        mPadding = padding;
    }

    @Override
    public Resource<Bitmap> decode(InputStream source, int width, int height) throws IOException {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        if (mPadding != 0) {
            // The shifted origin and the shrunk document size below together leave equal margins.
            // A 48×48 request with padding 8 draws the SVG in a 32×32 box at (8,8).
            canvas.translate(mPadding, mPadding);
        }

        try {
            com.caverock.androidsvg.SVG svg = com.caverock.androidsvg.SVG.getFromInputStream(source);
            svg.setDocumentWidth(width - mPadding * 2);
            svg.setDocumentHeight(height - mPadding * 2);
            svg.renderToCanvas(canvas);
        } catch (Exception e) {
            // Any parse or render failure becomes an IOException, so Glide treats the load as
            // failed.
            throw new IOException(e);
        }

        return new BitmapResource(bmp, mBitmapPool);
    }

    @Override
    public String getId() {
        // Decoders with equal padding share this id, and a different padding gives a separate
        // cache entry.
        return "padding=" + mPadding;
    }
}
