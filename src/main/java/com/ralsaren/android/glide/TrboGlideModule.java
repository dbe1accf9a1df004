/*
 * Static entry points that load SVG files from the app's assets through Glide. The bitmaps go to
 * image views, menu items, text views, map markers or any given target, or are only preloaded.
 * Every path builds the same request in loadSVG or preloadSVG: an asset URI opened as an
 * InputStream and turned into a Bitmap by the decoder the caller picks (plain, padded or radio
 * marker). Disk caching is off for these requests. Callers usually fix the pixel size with
 * override, and that size becomes the width and height passed to the decoder.
 */
package com.ralsaren.android.glide;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.GenericRequestBuilder;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.stream.StreamUriLoader;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.target.Target;
import com.ralsaren.android.core.database.Radio;

import java.io.InputStream;

public class TrboGlideModule implements GlideModule {
    /**
     * Both hooks are empty, so this module adds no options or components of its own.
     */
    @Override
    public void applyOptions(Context context, GlideBuilder builder) { }

    @Override
    public void registerComponents(Context context, Glide glide) { }

    public static void preload(@NonNull String svgFile, @NonNull Context context, int size) {
        // Preloads a square bitmap with an unpadded decoder. A later load can reuse it only with
        // the same file, size and decoder id ("padding=0").
        preloadSVG(svgFile, context, new SVGImageDecoder(context), size, size);
    }

    public static void preloadMenuItemIcon(@NonNull String svgFile, @NonNull Context context) {
        // Uses the same dimensions and padding as the menu-item load, so that request matches what
        // this preloads.
        int size = context.getResources().getDimensionPixelSize(com.ralsaren.android.R.dimen.action_bar_icon_size);
        int padding = context.getResources().getDimensionPixelSize(com.ralsaren.android.R.dimen.action_bar_icon_padding);
        preloadSVG(svgFile, context, new SVGImageDecoder(context, padding), size, size);
    }

    public static void load(@NonNull String svgFile, @NonNull Context context, @NonNull Target<Bitmap> target, int sizeOverride) {
        loadSVG(svgFile, context, new SVGImageDecoder(context))
                .override(sizeOverride, sizeOverride)
                .into(target);
    }

    public static void load(@NonNull String svgFile, @NonNull ImageView imageView) {
        Context context = imageView.getContext();

        // With no override, Glide sizes the bitmap to the view's dimensions.
        loadSVG(svgFile, context, new SVGImageDecoder(context))
                .into(imageView);
    }

    public static void load(@NonNull String svgFile, @NonNull ImageView imageView, int sizeOverride) {
        Context context = imageView.getContext();

        loadSVG(svgFile, context, new SVGImageDecoder(context))
                .override(sizeOverride, sizeOverride)
                .into(imageView);
    }

    public static void load(@NonNull String svgFile, @Nullable final MenuItem menuItem, final Activity activity) {
        // Activity.isDestroyed exists only from API 17, so the check is skipped on older versions.
        // A destroyed activity on newer ones gets no load.
        if (Build.VERSION.SDK_INT < 17 || !activity.isDestroyed()) {
            int actionBarIconSize = activity.getResources().getDimensionPixelSize(com.ralsaren.android.R.dimen.action_bar_icon_size);
            int padding = activity.getResources().getDimensionPixelSize(com.ralsaren.android.R.dimen.action_bar_icon_padding);

            loadSVG(svgFile, activity, new SVGImageDecoder(activity, padding))
                    .override(actionBarIconSize, actionBarIconSize)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // A null menu item still runs the request, and the finished bitmap is
                            // simply dropped.
                            if (menuItem != null) {
                                BitmapDrawable bitmapDrawable = new BitmapDrawable(activity.getResources(), resource);
                                menuItem.setIcon(bitmapDrawable);
                            }
                        }
                    });
        }
    }

    public static void loadMarker(@NonNull Context context, @NonNull Radio radio, int markerWidth, int markerHeight, @NonNull Target<Bitmap> target) {
        // The asset name is derived from the icon UUID. A radio with a null UUID opens an asset
        // that is always there instead of a missing "null.svg", as the load fails before decoding
        // when no stream opens; the marker decoder reads no icon from it and draws a plain pin.
        loadSVG(radio.getIconUUID() != null ? radio.getIconUUID() + ".svg" : "admin.svg", context, new RadioMarkerInputStreamDecoder(context, radio))
                .override(markerWidth, markerHeight)
                .into(target);
    }

    public static void loadCompoundDrawableTop(@NonNull String svgFile, @NonNull final TextView textView, int sizeOverride) {
        final Context context = textView.getContext();
        loadSVG(svgFile, context, new SVGImageDecoder(context))
                .override(sizeOverride, sizeOverride)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), resource);

                        // The other three sides are passed as null, so any drawables already there
                        // are removed.
                        textView.setCompoundDrawablesWithIntrinsicBounds(null, bitmapDrawable, null, null);
                    }
                });
    }

    public static void loadCompoundDrawableLeft(@NonNull String svgFile, @NonNull final TextView textView, int sizeOverride) {
        final Context context = textView.getContext();
        loadSVG(svgFile, context, new SVGImageDecoder(context))
                .override(sizeOverride, sizeOverride)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), resource);

                        // Sets only the left drawable and clears the top, right and bottom ones.
                        textView.setCompoundDrawablesWithIntrinsicBounds(bitmapDrawable, null, null, null);
                    }
                });
    }

    /**
     * Returns the builder unfinished so each caller can add an override and a target. The URI
     * points under the assets root, and StreamUriLoader opens it as a stream. With
     * DiskCacheStrategy.NONE nothing is written to disk, so each memory-cache miss re-reads and
     * re-renders the asset.
     */
    private static GenericRequestBuilder<Uri, InputStream, Bitmap, Bitmap> loadSVG(@NonNull String svgFile, @NonNull Context context, @NonNull ResourceDecoder<InputStream, Bitmap> decoder) {
        return Glide.with(context)
                .using(new StreamUriLoader(context), InputStream.class)
                .load(Uri.parse("file:///android_asset/" + svgFile))
                .as(Bitmap.class)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .decoder(decoder);
    }

    private static void preloadSVG(@NonNull String svgFile, @NonNull Context context, @NonNull ResourceDecoder<InputStream, Bitmap> decoder, int width, int height) {
        // Builds the same request as loadSVG but ends it with preload, which decodes at width by
        // height with no view or target.
        Glide.with(context)
                .using(new StreamUriLoader(context), InputStream.class)
                .load(Uri.parse("file:///android_asset/" + svgFile))
                .as(Bitmap.class)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .decoder(decoder)
                .preload(width, height);
    }
}
