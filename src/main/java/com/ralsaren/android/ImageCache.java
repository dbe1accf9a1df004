/*
 * Renders bitmaps for radios, map markers, dispatchers, groups, SVG assets, action-bar icons and
 * drawable resources, and keeps them in one LRU cache whose budget is counted in kilobytes. Each
 * kind of image has its own key builder, and the key holds every input that changes the drawing,
 * so a state change gives a new key instead of overwriting the old entry. loadTo and
 * loadActionBarIcon check the cache first. On a miss they start an AsyncTask whose background step
 * calls the matching load method, which draws onto a fresh ARGB_8888 canvas and caches the result,
 * and whose UI-thread step applies it. loadMarker and fetchImageResource fill the cache on the
 * calling thread.
 */
package com.ralsaren.android;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.MenuItem;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;
import com.ns.android.logger.Log;
import com.ralsaren.android.core.database.Dispatcher;
import com.ralsaren.android.core.database.Group;
import com.ralsaren.android.core.database.Radio;
import com.ralsaren.android.core.database.util.Subscriber;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;

public class ImageCache {
	public static final int COLOR_VALIDITY_VOID = Color.parseColor("#33B5E5");
	public static final int COLOR_VALIDITY_NO_GPS = Color.parseColor("#FFBB33");
	public static final int COLOR_VALIDITY_OK = Color.parseColor("#99CC00");
	public static final int COLOR_RADIO_OFFLINE = 0xFF888888;
	public static final int COLOR_RADIO_ONLINE = Color.parseColor("#266A2E");
	private static final String TAG = ImageCache.class.getCanonicalName();
	/**
	 * Every load path shares this cache, and each kind of image uses its own key prefix (marker:,
	 * group:, radio-uuid-, dispatcher-, svg:, actionbar-, drawable:), so keys for different kinds
	 * cannot collide.
	 */
	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * cacheSizeKB is cast to int and used as the budget in kilobytes, and the least recently used
	 * entries are evicted once the summed sizes exceed it; for example a 100x100 ARGB_8888 bitmap
	 * is 40000 bytes and counts as 40.
	 */
	public ImageCache(long cacheSizeKB) {
		mMemoryCache = new LruCache<String, Bitmap>((int) cacheSizeKB) {
			// Counts the bitmap's byte count in kilobytes, rounded up, so every non-empty bitmap
			// uses up at least one unit of the budget.
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return (bitmap.getByteCount() + 1023) / 1024;
			}
		};
	}

	/**
	 * Removes only the entry for the radio's current icon UUID, online, validity and alarm values;
	 * bitmaps drawn for its earlier states stay until they are evicted.
	 */
	public void deleteIcon(Radio person, int size) {
		mMemoryCache.remove(getKey(person, size));
	}

	public void deleteIcon(Group group, int size) {
		mMemoryCache.remove(getKey(group, size));
	}

	/**
	 * The marker key is built from the radio id and state rather than the icon UUID, so this
	 * removes the marker only if width and state match what loadMarker was given.
	 */
	public void deleteMarker(Radio person, int size) {
		mMemoryCache.remove(getKeyForMarker(person, size));
	}

	public Bitmap loadMarker(Radio person, Context context, int width) {
		final String key = getKeyForMarker(person, width);

		final Bitmap rv;
		if (mMemoryCache.get(key) != null) {
			rv = mMemoryCache.get(key);
		} else {
			// Markers are a third taller than wide. For example, width 48 gives height 64: a
			// circle of diameter 48 fills the top, and the triangle from (0,24) through (24,64) to
			// (48,24) forms the point below it.
			int height = width * 4 / 3;
			rv = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(rv);

			Paint paint = new Paint();
			paint.setAntiAlias(true);

			// Alarm wins over online state, and the validity colour is only used while the radio
			// is online.
			if (person.getAlarm())
				paint.setColor(context.getResources().getColor(R.color.alarm));
			else if (person.getOnline()) {
				if (person.getValidity() == 1)
					paint.setColor(COLOR_VALIDITY_OK);
				else if (person.getValidity() == 2)
					paint.setColor(COLOR_VALIDITY_VOID);
				else
					paint.setColor(COLOR_VALIDITY_NO_GPS);
			} else
				paint.setColor(COLOR_RADIO_OFFLINE);

			canvas.drawCircle(width / 2, width / 2, width / 2, paint);

			Path path = new Path();
			path.moveTo(0, width / 2);
			path.lineTo(width / 2, height);
			path.lineTo(width, width / 2);
			path.close();

			canvas.drawPath(path, paint);

			// The icon is scaled into the top width x width square so that it sits over the circle
			// and not over the point.
			this.drawSvg(context, person, canvas, width, width);

			// The marker is cached only on this miss path, under a key that includes online,
			// validity, alarm and width, so any state change draws a new marker.
			mMemoryCache.put(key, rv);
		}

		return rv;
	}

	/**
	 * Draws and caches every time, even when the key is already present; loadTo is the entry point
	 * that checks the cache. If one of the caught exceptions occurs, the still-transparent bitmap
	 * is cached and returned anyway.
	 */
	public Bitmap load(String svgFile, Context context, int size) {
		Bitmap rv = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rv);

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		try {
			SVG svg = SVG.getFromAsset(context.getAssets(), svgFile);
			svg.setDocumentWidth(size);
			svg.setDocumentHeight(size);
			svg.renderToCanvas(canvas);
		} catch (SVGParseException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Log.d(TAG, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}

		final String key = getKey(svgFile, size);
		mMemoryCache.put(key, rv);

		return rv;
	}

	/**
	 * The key covers icon id, online, validity, alarm and size.
	 */
	public Bitmap load(Radio person, Context context, int size) {
		Bitmap rv = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rv);

		Paint paint = new Paint();
		paint.setAntiAlias(true);

		// Same colour choice as loadMarker: alarm first, validity colours only while online,
		// otherwise COLOR_RADIO_OFFLINE.
		if (person.getAlarm())
			paint.setColor(context.getResources().getColor(R.color.alarm));
		else if (person.getOnline()) {
			if (person.getValidity() == 1)
				paint.setColor(COLOR_VALIDITY_OK);
			else if (person.getValidity() == 2)
				paint.setColor(COLOR_VALIDITY_VOID);
			else
				paint.setColor(COLOR_VALIDITY_NO_GPS);
		} else
			paint.setColor(COLOR_RADIO_OFFLINE);

		// The radius is half the height and the bitmap is size x size, so the circle touches all
		// four edges.
		canvas.drawCircle(rv.getWidth() / 2, rv.getHeight() / 2,
				rv.getHeight() / 2, paint);

		// The icon is drawn after the circle so it lands on top of it; when the icon UUID is null,
		// only the circle is drawn.
		this.drawSvg(context, person, canvas, size, size);

		final String key = getKey(person, size);
		mMemoryCache.put(key, rv);

		return rv;
	}

	/**
	 * Runs in the action-bar task's background step. The SVG is drawn into a centred inset square
	 * inside an iconSizePx square, optionally over a full background fill.
	 */
	private BitmapDrawable loadActionbarIcon(String svgFile,
			Integer backgroundColor, Context context) {
		int iconSizePx = context.getResources().getDimensionPixelSize(
				R.dimen.action_bar_icon_size);
		int iconInsetPx = context.getResources().getDimensionPixelSize(
				R.dimen.action_bar_icon_optical_square);

		// The padding splits the leftover space evenly; for example, size 32 and inset 24 give 4
		// pixels on each side.
		int iconPaddingPx = (int) ((iconSizePx - iconInsetPx) / 2);

		Bitmap rv = Bitmap.createBitmap(iconSizePx, iconSizePx,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rv);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setDither(true);

		if (backgroundColor != null) {
			paint.setColor(backgroundColor);
			canvas.drawRect(0f, 0f, iconSizePx, iconSizePx, paint);
		}

		// The translate comes after the background fill, so the fill covers the whole icon while
		// the SVG starts at the padding offset.
		canvas.translate(iconPaddingPx, iconPaddingPx);

		try {
			SVG svg = SVG.getFromAsset(context.getAssets(), svgFile);
			svg.setDocumentWidth(iconInsetPx);
			svg.setDocumentHeight(iconInsetPx);
			svg.renderToCanvas(canvas);
		} catch (SVGParseException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Log.d(TAG, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}

		// The key holds only the file name and not the background colour, so a later
		// loadActionBarIcon for the same file reuses this bitmap whatever colour it asks for.
		final String key = getKeyActionBar(svgFile);
		mMemoryCache.put(key, rv);

		// The raw bitmap goes into the cache while the caller gets a new drawable around it; a
		// cache hit in loadActionBarIcon wraps it again.
		return new BitmapDrawable(context.getResources(), rv);
	}

	/**
	 * Every dispatcher gets the same COLOR_RADIO_ONLINE circle and admin.svg icon, but the key
	 * still includes the dispatcher id and size.
	 */
	public Bitmap load(Dispatcher dispatcher, Context context, int size) {
		Bitmap rv = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rv);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(COLOR_RADIO_ONLINE);

		canvas.drawCircle(rv.getWidth() / 2, rv.getHeight() / 2,
				rv.getHeight() / 2, paint);

		try {
			SVG svg = SVG.getFromAsset(context.getAssets(), "admin.svg");
			svg.setDocumentWidth(size);
			svg.setDocumentHeight(size);
			svg.renderToCanvas(canvas);
		} catch (SVGParseException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			Log.d(TAG, e.getMessage());
		} catch (IOException e) {
			e.printStackTrace();
		}

		final String key = getKey(dispatcher, size);
		mMemoryCache.put(key, rv);

		return rv;
	}

	public Bitmap load(Group group, Context context, int size) {
		Bitmap rv = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(rv);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Subscriber.getColor(context, group));

		canvas.drawCircle(rv.getWidth() / 2, rv.getHeight() / 2,
				rv.getHeight() / 2, paint);

		paint.setColor(Color.WHITE);
		// Takes the first character of the group name, upper-cased in the default locale; the name
		// must be non-empty, because substring(0, 1) throws on an empty string.
		String letter = group.getName().substring(0, 1)
				.toUpperCase(Locale.getDefault());

		// The text size is 70% of the bitmap size; for example, size 40 gives 28.
		paint.setTextSize(size * 0.7f);
		// Centres the letter horizontally by subtracting half its measured width from the
		// midpoint.
		int xPos = (int) (canvas.getWidth() / 2 - paint.measureText(letter) / 2);
		// Ascent is negative, so subtracting the average of descent and ascent moves the baseline
		// below the midpoint, which centres the glyph vertically.
		int yPos = (int) ((canvas.getHeight() / 2) - ((paint.descent() + paint
				.ascent()) / 2));

		canvas.drawText(letter, xPos, yPos, paint);

		final String key = getKey(group, size);

		mMemoryCache.put(key, rv);

		return rv;
	}

	/**
	 * On a hit the bitmap is set at once. On a miss a task renders it off the UI thread, and the
	 * view receives it with a fade-in. A null imageView is ignored on a hit; on a miss the task
	 * finds no view, so nothing is drawn or cached.
	 */
	public void loadTo(Dispatcher dispatcher, ImageView imageView, int size) {
		final String key = getKey(dispatcher, size);

		if (mMemoryCache.get(key) != null) {
			if (imageView != null) {
				imageView.setImageBitmap(mMemoryCache.get(key));
			}
		} else {
			DispatcherBitmapLoaderTaskResource bitmapTask = new DispatcherBitmapLoaderTaskResource(
					dispatcher, imageView, size);
			bitmapTask.execute();
		}
	}

	/**
	 * Same check-then-task pattern as loadTo, except the result is wrapped in a BitmapDrawable and
	 * set as the menu item's icon.
	 */
	public void loadActionBarIcon(String svgFile, Integer backgroundColor,
			MenuItem item, Context context) {
		final String key = getKeyActionBar(svgFile);

		if (mMemoryCache.get(key) != null) {
			if (item != null) {
				item.setIcon(new BitmapDrawable(context.getResources(),
						mMemoryCache.get(key)));
			}
		} else {
			ActionbarBitmapLoaderTaskResource bitmapTask = new ActionbarBitmapLoaderTaskResource(
					svgFile, item, backgroundColor, context);
			bitmapTask.execute();
		}
	}

	public void loadTo(Group group, ImageView imageView, int size) {
		final String key = getKey(group, size);

		if (mMemoryCache.get(key) != null) {
			if (imageView != null) {
				imageView.setImageBitmap(mMemoryCache.get(key));
			}
		} else {
			GroupBitmapLoaderTaskResource bitmapTask = new GroupBitmapLoaderTaskResource(
					group, imageView, size);
			bitmapTask.execute();
		}
	}

	/**
	 * The lookup key is the icon UUID plus state, so radios that share an icon and a state also
	 * share one cached bitmap.
	 */
	public void loadTo(Radio person, ImageView imageView, int size) {
		final String key = getKey(person, size);

		if (mMemoryCache.get(key) != null) {
			if (imageView != null) {
				imageView.setImageBitmap(mMemoryCache.get(key));
			}
		} else {
			PersonBitmapLoaderTaskResource bitmapTask = new PersonBitmapLoaderTaskResource(
					person, imageView, size);
			bitmapTask.execute();
		}
	}

	public void loadTo(String svgFile, ImageView imageView, int size) {
		final String key = getKey(svgFile, size);

		if (mMemoryCache.get(key) != null) {
			if (imageView != null) {
				imageView.setImageBitmap(mMemoryCache.get(key));
			}
		} else {
			SVGBitmapLoaderTaskResource bitmapTask = new SVGBitmapLoaderTaskResource(
					svgFile, imageView, size);
			bitmapTask.execute();
		}
	}

	/**
	 * Decodes the resource only on the first request. The key ignores the Resources argument, so
	 * later calls get the first decoded bitmap whichever Resources they pass.
	 */
	public Bitmap fetchImageResource(Resources resources, int resourceId) {
		Bitmap rv;

		final String key = getKeyForDrawableResourceId(resourceId);

		if (mMemoryCache.get(key) != null) {
			rv = mMemoryCache.get(key);
		} else {
			rv = BitmapFactory.decodeResource(resources, resourceId);
			mMemoryCache.put(key, rv);
		}

		return rv;
	}

	/**
	 * Renders the asset named iconUUID plus .svg, scaled to width x height, over whatever the
	 * canvas already holds. A null UUID skips drawing. A missing asset is logged at debug level,
	 * while parse and other read errors print a stack trace.
	 */
	private void drawSvg(Context context, Radio person, Canvas canvas,
			float width, float height) {
		String iconUUID = person.getIconUUID();

		if (iconUUID != null) {
			try {
				SVG svg = SVG.getFromAsset(context.getAssets(), iconUUID
						+ ".svg");

				svg.setDocumentWidth(width);
				svg.setDocumentHeight(height);

				svg.renderToCanvas(canvas);

			} catch (SVGParseException e) {
				e.printStackTrace();
			} catch (FileNotFoundException e) {
				Log.d(TAG, e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private String getKeyActionBar(String svgfile) {
		return "actionbar-" + svgfile;
	}

	private String getKeyForDrawableResourceId(int resourceId) {
		return "drawable:" + resourceId;
	}

	/**
	 * For example, id 7, online, validity 1, no alarm and width 48 give marker:7-true-1-false-48.
	 */
	private String getKeyForMarker(Radio person, int size) {
		return "marker:" + person.getId() + "-" + person.getOnline() + "-"
				+ person.getValidity() + "-" + person.getAlarm() + "-" + size;
	}

	private String getKey(Group group, int size) {
		return "group:" + group.getGroupId() + "-" + size;
	}

	/**
	 * Unlike the marker key, this uses the icon UUID rather than the radio id; a null UUID is
	 * concatenated as the text null.
	 */
	private String getKey(Radio person, int size) {
		return "radio-uuid-" + person.getIconUUID() + "-" + person.getOnline()
				+ "-" + person.getValidity() + "-" + person.getAlarm() + "-"
				+ size;
	}

	private String getKey(Dispatcher dispatcher, int size) {
		return "dispatcher-" + dispatcher.getId() + "-" + size;
	}

	private String getKey(String svg, int size) {
		return "svg:" + svg + "-" + size;
	}

	/**
	 * Holds the MenuItem weakly so that a discarded menu is not kept alive, while the Context
	 * stays strongly referenced for the task's lifetime.
	 */
	private class ActionbarBitmapLoaderTaskResource extends
			AsyncTask<Void, Void, BitmapDrawable> {
		private final WeakReference<MenuItem> imageViewReference;
		private final String mSvgFile;
		private final Context mContext;
		private final Integer mBackground;

		public ActionbarBitmapLoaderTaskResource(String svgFile,
				MenuItem item, Integer background, Context context) {
			imageViewReference = new WeakReference<MenuItem>(item);
			mSvgFile = svgFile;
			mContext = context;
			mBackground = background;
		}

		@Override
		protected BitmapDrawable doInBackground(Void... params) {
			return loadActionbarIcon(mSvgFile, mBackground, mContext);
		}

		@Override
		protected void onPostExecute(BitmapDrawable bitmap) {
			if (imageViewReference != null && bitmap != null) {
				final MenuItem item = imageViewReference.get();
				if (item != null) {
					item.setIcon(bitmap);
				}
			}
		}
	}

	/**
	 * The ImageView tasks here share one pattern. They render in the background only while the
	 * view is still reachable, then on the UI thread set the bitmap and fade it in over 300 ms.
	 */
	private class DispatcherBitmapLoaderTaskResource extends
			AsyncTask<Void, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private final int mSize;
		private final Dispatcher mDispatcher;

		public DispatcherBitmapLoaderTaskResource(Dispatcher radio,
				ImageView imageView, int size) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			mSize = size;
			mDispatcher = radio;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			if (imageViewReference != null) {
				// The context is read from the view itself, so a view collected before the task
				// runs means no drawing, no caching and a null result.
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					return load(mDispatcher, imageView.getContext(), mSize);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A null result means the view was already gone, so nothing is set or animated.
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
					AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
					fadeIn.setDuration(300);
					imageView.startAnimation(fadeIn);
				}
			}
		}
	}

	/**
	 * Same pattern as the dispatcher task, rendering through load(String, Context, int).
	 */
	private class SVGBitmapLoaderTaskResource extends
			AsyncTask<Void, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private final int mSize;
		private final String mSvgFile;

		public SVGBitmapLoaderTaskResource(String svgFile,
				ImageView imageView, int size) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			mSize = size;
			mSvgFile = svgFile;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			if (imageViewReference != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					return load(mSvgFile, imageView.getContext(), mSize);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
					AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
					fadeIn.setDuration(300);
					imageView.startAnimation(fadeIn);
				}
			}
		}
	}

	/**
	 * Same pattern as the dispatcher task, rendering through load(Radio, Context, int).
	 */
	private class PersonBitmapLoaderTaskResource extends
			AsyncTask<Void, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private final int mSize;
		private final Radio mPerson;

		public PersonBitmapLoaderTaskResource(Radio radio,
				ImageView imageView, int size) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			mSize = size;
			mPerson = radio;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			if (imageViewReference != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					return load(mPerson, imageView.getContext(), mSize);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
					AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
					fadeIn.setDuration(300);
					imageView.startAnimation(fadeIn);
				}
			}
		}
	}

	/**
	 * Same pattern as the dispatcher task, rendering through load(Group, Context, int).
	 */
	private class GroupBitmapLoaderTaskResource extends
			AsyncTask<Void, Void, Bitmap> {
		private final WeakReference<ImageView> imageViewReference;
		private final int mSize;
		private final Group mGroup;

		public GroupBitmapLoaderTaskResource(Group group, ImageView imageView,
				int size) {
			imageViewReference = new WeakReference<ImageView>(imageView);
			mSize = size;
			mGroup = group;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			if (imageViewReference != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					return load(mGroup, imageView.getContext(), mSize);
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			if (imageViewReference != null && bitmap != null) {
				final ImageView imageView = imageViewReference.get();
				if (imageView != null) {
					imageView.setImageBitmap(bitmap);
					AlphaAnimation fadeIn = new AlphaAnimation(0f, 1f);
					fadeIn.setDuration(300);
					imageView.startAnimation(fadeIn);
				}
			}
		}
	}
}
