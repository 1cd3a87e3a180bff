/*
 * Sets up the Universal Image Loader once per process and loads remote images into ImageViews
 * through static helpers. The first getInstance call builds an ImagesManager whose constructor
 * runs init, which configures the library's shared ImageLoader with memory and disk caches and
 * prepares one DisplayImageOptions set. The helpers then read that loader and those options. Every
 * helper calls getInstance before touching the static manager field, which is what makes
 * manager.getOptions() non-null there.
 */
package ma.itaxi.driver.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

public class ImagesManager {

	private ImageLoaderConfiguration config;
	private File cacheDir;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Set only by the first getInstance call, so the Context passed on that call is the one kept
	 * for the life of the process.
	 */
	private static ImagesManager manager;
	private Context mContext;

	public ImagesManager(Context mContext) {
		Log.w("ImageManager generated");
		this.mContext = mContext;
		init();
	}

	public void init() {
		// The disk cache lives in an app-owned directory named by this relative path, under the
		// storage that StorageUtils chooses.
		cacheDir = StorageUtils.getOwnCacheDirectory(mContext,
				"CacheManage/Cache");

		imageLoader = ImageLoader.getInstance();

		// Bitmaps kept in memory are decoded at most 480x800, and three worker threads run one
		// step below normal priority. Only one size per image is cached in memory, and the
		// frequency-limited memory cache holds up to 2*1024*1024 = 2 MiB. The disk cache has no
		// size limit and names its files by the URL's hash code.
		config = new ImageLoaderConfiguration.Builder(mContext)
				.memoryCacheExtraOptions(480, 800)
				.threadPoolSize(3).threadPriority(Thread.NORM_PRIORITY - 1)
				.denyCacheImageMultipleSizesInMemory()
				.memoryCache(new UsingFreqLimitedMemoryCache(2 * 1024 * 1024))
				.discCache(new UnlimitedDiscCache(cacheDir))
				.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
				.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
				.build();

		imageLoader.init(config);

		// The helpers' options cache each image both in memory and on disk, and decode it
		// down-sampled by a power of two (1/2, 1/4, ...) rather than by an arbitrary factor.
		options = new DisplayImageOptions.Builder()
				.showStubImage(0)
				.showImageForEmptyUri(0).cacheInMemory(true).cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).build();
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public DisplayImageOptions getOptions() {
		return options;
	}

	/**
	 * Creates the manager lazily on first use; on later calls the Context argument is ignored.
	 */
	public static ImagesManager getInstance(Context mContext) {
		if (manager == null) {
			manager = new ImagesManager(mContext);
		}
		return manager;
	}

	public static void setImage(Context mContext, final ImageView mView,
			String url) {
		final ImageLoader imgLoader = ImagesManager.getInstance(mContext)
				.getImageLoader();
		imgLoader.displayImage(url, mView, manager.getOptions());
	}

	public static void setRoundedImage(Context mContext, final ImageView mView,
			String url) {
		final ImageLoader imgLoader = ImagesManager.getInstance(mContext)
				.getImageLoader();
		// After the loader finishes, the listener overwrites the view's bitmap with the rounded
		// copy from Utils.getRoundedShape. It does nothing on start, failure or cancel.
		imgLoader.displayImage(url, mView, manager.getOptions(),
				new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {

					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {

					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						if (loadedImage != null) {
							mView.setImageBitmap(Utils
									.getRoundedShape(loadedImage));
						}
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {

					}
				});
	}

	public static void setImage(Context mContext, final ImageView mView,
			String url, boolean useOptions) {

		// Without options, the loader falls back to the config's default createSimple options, so
		// this path does not cache the image in memory or on disk.
		if (!useOptions) {
			final ImageLoader imgLoader = ImagesManager.getInstance(mContext)
					.getImageLoader();
			imgLoader.displayImage(url, mView);
		} else {
			final ImageLoader imgLoader = ImagesManager.getInstance(mContext)
					.getImageLoader();
			imgLoader.displayImage(url, mView, manager.getOptions());
		}
	}

}
