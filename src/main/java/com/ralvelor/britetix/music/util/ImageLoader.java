package com.ralvelor.britetix.music.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.britetix.sound.R;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Process-wide loader of album art files into ImageViews. Bitmaps are decoded on a background
 * thread, sampled down to about 200 dp, and kept in a memory cache. Must be called on the UI
 * thread.
 */
public class ImageLoader {

	/** Decode target for one side of a cover, in dp. */
	private static final int TARGET_SIZE_DP = 200;

	private static ImageLoader sInstance = null;

	private final int mTargetSize;
	private final LruCache<String, Bitmap> mCache;
	/**
	 * One thread, so decodes run one at a time in the order they were asked for.
	 */
	private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/** The path each view is waiting for, so a recycled view ignores an older result. */
	private final Map<ImageView, String> mRequests = new WeakHashMap<ImageView, String>();

	private ImageLoader(float density) {
		// For example, density 2.0 gives 400 px per side.
		mTargetSize = (int) (TARGET_SIZE_DP * density);
		// An eighth of the heap, counted in kilobytes.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
		mCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// In kilobytes, the unit of cacheSize; a 400x400 ARGB_8888 bitmap is 1600 bytes
				// per row times 400 rows, which is 625 KB.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
			}
		};
	}

	/**
	 * The first call creates the loader with the decode size for density; later calls return it
	 * and ignore the arguments. No context is kept.
	 */
	public static synchronized ImageLoader getInstance(Context appContext, float density) {
		if (sInstance == null) {
			sInstance = new ImageLoader(density);
		}
		return sInstance;
	}

	/**
	 * Shows the image file at albumArtPath in imageView. A null path or a missing file shows the
	 * default art, as does a file that fails to decode.
	 */
	public void displayImage(final String albumArtPath, final ImageView imageView) {
		if (albumArtPath == null || !new File(albumArtPath).exists()) {
			// Forgetting the request keeps a decode still running for this view from replacing the
			// default art.
			mRequests.remove(imageView);
			imageView.setImageResource(R.raw.default_artwork);
			return;
		}

		Bitmap cached = mCache.get(albumArtPath);
		if (cached != null) {
			mRequests.remove(imageView);
			imageView.setImageBitmap(cached);
			return;
		}

		// Recorded before the decode starts; a later call for the same view overwrites it, so only
		// the newest path is shown.
		mRequests.put(imageView, albumArtPath);
		// Clears a recycled view's old picture while the new one loads.
		imageView.setImageDrawable(null);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = decode(albumArtPath);
				if (bitmap != null) {
					mCache.put(albumArtPath, bitmap);
				}
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						// mRequests is only touched on the UI thread, here and in displayImage.
						if (albumArtPath.equals(mRequests.get(imageView))) {
							mRequests.remove(imageView);
							if (bitmap != null) {
								imageView.setImageBitmap(bitmap);
							} else {
								imageView.setImageResource(R.raw.default_artwork);
							}
						}
					}
				});
			}
		});
	}

	private Bitmap decode(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// Only fills outWidth and outHeight; no pixels are decoded.
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = Utils.calculateInSampleSize(options, mTargetSize, mTargetSize);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

}
