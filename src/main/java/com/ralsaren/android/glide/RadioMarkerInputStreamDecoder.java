/*
 * Renders a map-marker bitmap for a radio. The marker is a filled circle over a downward-pointing
 * triangle, both in the subscriber colour. When the radio has an icon id, the SVG read from the
 * source stream is drawn over the circle. Glide calls decode with the stream it opened and the
 * requested size, and the result wraps a new bitmap together with Glide's shared pool.
 */
package com.ralsaren.android.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapResource;
import com.ralsaren.android.core.database.Radio;
import com.ralsaren.android.core.database.util.Subscriber;

import java.io.IOException;
import java.io.InputStream;

import org.slf4j.LoggerFactory;

public class RadioMarkerInputStreamDecoder implements ResourceDecoder<InputStream, Bitmap> {
    @NonNull
    private final Context mContext;
    @NonNull
    private final BitmapPool mBitmapPool;
    @NonNull
    private final Radio mRadio;

    public RadioMarkerInputStreamDecoder(@NonNull Context context, @NonNull Radio radio) {
        mContext = context;
        // The pool is fetched once from the Glide singleton, so the returned resource can give the
        // bitmap back to it when released.
        mBitmapPool = Glide.get(context).getBitmapPool();
        mRadio = radio;
    }

    @Override
    public Resource<Bitmap> decode(InputStream source, int width, int height) throws IOException {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Subscriber.getColor(mContext, mRadio));

        // The head is centred at (width/2, width/2) with radius width/2, so it fills the top
        // width-by-width square; for a 40×60 marker it spans y 0 to 40.
        canvas.drawCircle(width / 2, width / 2, width / 2, paint);

        Path path = new Path();
        // The triangle runs from the circle's left and right edges at its middle row down to the
        // bottom centre. For 40×60 its corners are (0,20), (20,60) and (40,20).
        path.moveTo(0, width / 2);
        path.lineTo(width / 2, height);
        path.lineTo(width, width / 2);
        path.close();

        canvas.drawPath(path, paint);

        // Without an icon id the stream is never read, and the marker stays a plain coloured pin.
        if (mRadio.getIconUUID() != null) {
            try {
                com.caverock.androidsvg.SVG svg = com.caverock.androidsvg.SVG.getFromInputStream(source);
                // The icon is sized width by width, so it covers the round head and not the tail.
                svg.setDocumentWidth(width);
                svg.setDocumentHeight(width);
                svg.renderToCanvas(canvas);
            } catch (Exception e) {
                // A bad icon is only logged, and the pin is still returned without it, so the load
                // does not fail.
                LoggerFactory.getLogger(getClass()).debug("", e);
            }
        }

        return new BitmapResource(bmp, mBitmapPool);
    }

    @Override
    public String getId() {
        // The id must change whenever the drawn marker would, so it includes icon and status
        // values and the subscriber colour.
        return "radio-marker:" + mRadio.getIconUUID() + "-" + mRadio.getOnline() + "-" + mRadio.getValidity() + "-" + mRadio.getAlarm() + "-" + Subscriber.getColor(mContext, mRadio);
    }
}
