/*
 * Keeps downscaled picture snapshots of browser tabs in a process-wide singleton, with an
 * in-memory LRU and a disk LRU under the external cache directory, both keyed by a cache key
 * derived from the tab's current URL. bindSnapshot checks memory first, then loads from disk on a
 * background task. If neither tier has a snapshot and the tab is not read-only, it calls
 * requestSnapshot, which captures the tab's view on the main thread and reports the result through
 * the SnapshotListener. captureSnapshot captures synchronously and fills both tiers, while
 * getSnapshot reads memory or captures without storing. Every disk access holds diskLock and first
 * waits for the asynchronous opening of the disk cache to finish.
 */
package com.melsavio.browser_lite.tabcenter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;

import com.melsavio.browser_lite.BrowserUiController;
import com.jakewharton.disklrucache.DiskLruCache;
import com.melsavio.browser_lite.tabgallery.TabContent;
import com.melsavio.browser_lite.util.AppUtils;
import com.melsavio.browser_lite.util.SizeFormatter;
import com.melsavio.browser_lite.webview.TabController;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

/**
 * Tab快照的内存和磁盘缓存
 */
public class SnapshotCache {

    /**
     * Double-checked creation: the lock ensures only one constructor runs when two threads both
     * pass the first null check. The context is used only on the call that creates the instance;
     * later calls ignore it.
     */
    public static SnapshotCache getInstance(Context context) {
        if (instance == null)
            synchronized (instanceLock) {
                if (instance == null)
                    instance = new SnapshotCache(context);
            }
        return instance;
    }

    /**
     * A memory hit is set on tabContent at once on the calling thread. Otherwise a background task
     * reads the disk, and a disk miss leads to a live capture request. tabContent may be null, in
     * which case only the cache is filled.
     */
    public void bindSnapshot(final TabController tab, final TabContent tabContent) {
        final String key = SizeFormatter.toCacheKey(tab.getCurrentUrl());
        SnapshotDrawable drawable = memoryCache.get(key);
        if (drawable != null) {
            if (tabContent != null) {
                tabContent.setSnapshotDrawable(drawable);
            }
            return;
        }
        new AsyncTask<Void, Void, SnapshotDrawable>(){

            @Override
            protected SnapshotDrawable doInBackground(Void... params) {
                // Memory is checked again because another path may have filled the entry since the
                // check on the calling thread.
                SnapshotDrawable drawable = memoryCache.get(key);
                if (drawable == null) {
                    Bitmap bitmap = loadFromDisk(key);
                    if (bitmap != null) {
                        drawable = new SnapshotDrawable(resources, bitmap, LOADED_FROM_DISK);
                    }
                }
                return drawable;
            }


            @Override
            protected void onPostExecute(SnapshotDrawable drawable) {
                if (drawable != null) {
                    // An entry put while the disk read ran, such as a live capture, is kept rather
                    // than replaced by the older disk copy.
                    if (memoryCache.get(key) == null) {
                        memoryCache.put(key, drawable);
                    }
                    if (tabContent != null) {
                        //不覆盖实时快照
                        Drawable currentDrawable = tabContent.getSnapshotDrawable();
                        // Any SnapshotDrawable already shown is left in place; only a null or a
                        // non-snapshot drawable is replaced.
                        if (currentDrawable == null || !(currentDrawable instanceof SnapshotDrawable)) {
                            tabContent.showSnapshot(drawable, false);
                        }

                    }
                } else if (!tab.isReadOnly()) {
                    requestSnapshot(tab);
                }
            }


        }.execute();
    }

    /**
     * 抓取新的快照并放入缓存，抓取失败返回null
     *
     * @return 最近抓取的快照
     */
    public Drawable captureSnapshot(TabController tab) {
        if (tab == null) {
            return null;
        }
        String key = SizeFormatter.toCacheKey(tab.getCurrentUrl());
        View view = getViewFor(tab);
        SnapshotDrawable drawable = captureView(view, tab);

        if (drawable != null) {
            // The memory entry is available at once, while JPEG compression and the disk write run
            // on a background task.
            memoryCache.put(key, drawable);
            saveToDiskAsync(key, drawable.getBitmap());
        }
        return drawable;
    }

    /**
     * @return 内存缓存中的快照，没有则直接抓取
     */
    public Drawable getSnapshot(TabController tab) {
        String key = SizeFormatter.toCacheKey(tab.getCurrentUrl());
        // A capture made on a miss is not put into memoryCache, so each miss for the same URL
        // captures again.
        Drawable drawable = memoryCache.get(key);
        if (drawable == null) {
            View view = getViewFor(tab);
            drawable = captureView(view, tab);
        }

        return drawable;
    }

    public interface SnapshotListener {

        void onSnapshotReady(String url, Drawable bitmap);
    }

    public void setSnapshotListener(SnapshotListener listener) {
        this.listener = listener;
    }

    public void requestSnapshot(final TabController tab) {
        final String url = tab.getCurrentUrl();

        final String key = SizeFormatter.toCacheKey(url);
        // Requests are de-duplicated by raw URL, so a second request for the same page is dropped
        // while one is outstanding. The URL is released in onSnapshotLoaded even when the capture
        // fails, so a later request can retry.
        if (markPending(url)) {
            View view = getViewFor(tab);
            captureAsync(view, tab, new SnapshotCallback() {
                @Override
                public void onLoaded(SnapshotDrawable drawable) {
                    onSnapshotLoaded(url, key, drawable);
                }
            });
        }
    }

    /**
     * The class type lets bindSnapshot tell cache snapshots apart from other drawables set on a
     * TabContent.
     */
    public class SnapshotDrawable extends BitmapDrawable {

        public SnapshotDrawable(Resources res, Bitmap bitmap, int source) {
            super(res, bitmap);
        }
    }

    private static SnapshotCache instance = null;
    private Resources resources;
    private LruCache<String, SnapshotDrawable> memoryCache = null;
    private DiskLruCache diskCache = null;
    private final Object diskLock = new Object();
    private boolean diskCacheInitializing = false;

    /**
     * Guarded by its own monitor; holds the URLs whose asynchronous capture has not yet been
     * delivered.
     */
    private final HashSet<String> pendingUrls = new HashSet<String>();

    private SnapshotListener listener = null;

    private static Object instanceLock = new Object();

    private SnapshotCache(final Context context) {
        this.resources = context.getResources();

        // Heap limit in kilobytes; one eighth of it becomes the cache budget. For example, a 256
        // MB heap gives 262144 KB, so the budget is 32768 KB.
        int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);

        final int cacheSizeRaw = memClass / 8;

        memoryCache = new LruCache<String, SnapshotDrawable>(cacheSizeRaw) {
            @Override
            protected int sizeOf(String key, SnapshotDrawable drawable) {
                return calcSize(key, drawable);
            }

            // Sizes are in the same kilobyte unit as the budget, so the budget bounds the total
            // bitmap memory rather than the entry count.
            protected int calcSize(String key, SnapshotDrawable drawable) {

                // The cache size will be measured in kilobytes rather than
                // number of items.
                return drawable.getBitmap().getByteCount() / 1024;
            }
        };

        final File cacheRoot = getDiskCacheDir(context, "tabsnapshot");
        // Without external storage there is no disk cache: the flag stays false, waits return at
        // once, and every disk operation sees a null cache and does nothing.
        if (cacheRoot != null) {
            diskCacheInitializing = true;
            new AsyncTask<File, Void, Void>() {

                @Override
                protected Void doInBackground(File... params) {
                    File cacheDir = params[0];
                    try {
                        // The app version code is passed as the cache version, so DiskLruCache
                        // discards existing entries when it changes. There is one value per entry,
                        // matching DISK_CACHE_INDEX, and the size limit is 5 MB.
                        diskCache = DiskLruCache.open(cacheDir, getAppVersionCode(context), 1, 5 * 1024 * 1024);
                    } catch (IOException e) {
                        AppUtils.logError(e);
                    } finally {
                        // Cleared and signalled in finally, so threads waiting for the disk cache
                        // wake up even when opening fails; they then find diskCache null.
                        diskCacheInitializing = false;
                        synchronized (diskLock) {
                            diskLock.notifyAll();
                        }
                    }
                    return null;

                }
            }.execute(cacheRoot);
        }
    }

    /**
     * getExternalCacheDir returns null when shared storage is unavailable, and that null is passed
     * on. The subdirectory is not created here.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File file = context.getExternalCacheDir();

        if (file == null) {
            return null;
        }

        String cachePath = file.getPath();
        return new File(cachePath + File.separator + uniqueName);
    }

    private int getAppVersionCode(Context context) {
        // Falls back to version 1 when the package lookup fails.
        int version = 1;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionCode;
        } catch (Exception e) {
            AppUtils.logError(e);
        }
        return version;
    }

    private static final int LOADED_FROM_HTML = 2;
    private static final int LOADED_FROM_DISK = 1;

    public interface SnapshotCallback {

        void onLoaded(SnapshotDrawable bitmap);
    }

    /**
     * Waits for any pending open before closing, so a cache opened later cannot be left unclosed.
     * Clearing instance makes the next getInstance build a fresh cache.
     */
    public void destroy() {
        clearMemory();

        synchronized (diskLock) {
            waitForDiskCache();
            if (diskCache != null && !diskCache.isClosed()) {
                try {
                    diskCache.close();
                } catch (IOException e) {
                    AppUtils.logError(e);
                }

            }
        }

        instance = null;
    }

    /**
     * Check and insert happen under one lock, so exactly one caller gets true for a URL until it
     * is removed.
     */
    private boolean markPending(String url) {
        synchronized (pendingUrls) {
            if (!pendingUrls.contains(url)) {
                pendingUrls.add(url);
                return true;
            }
        }
        return false;
    }

    private void onSnapshotLoaded(String url, String key, SnapshotDrawable drawable) {
        if (drawable != null) {
            memoryCache.put(key, drawable);
        }
        // The listener is called while pendingUrls is locked, and removal happens whether or not a
        // drawable was captured.
        synchronized (pendingUrls) {
            if (drawable != null) {
                if (listener != null) {
                    listener.onSnapshotReady(url, drawable);
                }
            }
            pendingUrls.remove(url);
        }
    }

    private void captureAsync(final View view, final TabController tab, final SnapshotCallback callback) {
        // Captures after a background turn, on the main thread through onPostExecute, since live
        // views are measured, laid out and drawn there only. The callback runs there too.
        new AsyncTask<Void, Void, SnapshotDrawable>() {
            @Override
            protected SnapshotDrawable doInBackground(Void... params) {
                return null;

            }

            @Override
            protected void onPostExecute(SnapshotDrawable drawable) {
                deliver(capture());
            }

            protected SnapshotDrawable capture() {
                return captureView(view, tab);
            }

            protected void deliver(SnapshotDrawable drawable) {
                callback.onLoaded(drawable);
            }


        }.execute();
    }

    // 空白页抓取首页视图，其余抓取tab自身的视图
    private View getViewFor(TabController tab) {
        // For a blank page, the home view is captured instead of the tab's container.
        return tab.isBlankPage() ? BrowserUiController.getInstance(null).getHomeView() : tab.getContainerView();
    }

    private SnapshotDrawable captureView(View view, TabController tab) {
        try {
            /**
             * 视图尚未测量时，按内容区域尺寸强制测量和布局
             */
            if (view.getMeasuredHeight() == 0 || view.getMeasuredWidth() == 0) {
                Point point = BrowserUiController.getInstance(null).getContentSize();
                final int width = point.x;
                final int height = point.y;
                // EXACTLY forces the content-area size whatever the view's own layout parameters
                // request.
                int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
                int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY);
                view.measure(widthMeasureSpec, heightMeasureSpec);
                view.layout(0, 0, width, height);

                /**
                 * 不在主线程时，等待300ms后再抓取
                 */
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    Thread.sleep(300);
                }

            }
            /**
             * 创建缓存bitmap
             */
            view.setDrawingCacheEnabled(true);// 打开图像缓存
            // The drawing cache is disabled in finally, which releases this bitmap. The scaled
            // copy made below is what outlives this method.
            Bitmap bitmap = view.getDrawingCache();// 获取视图的图像缓存
            if (bitmap == null){
                return null;
            }

            // A blank-page capture of the home view is cut to the home view's current width and
            // height before scaling.
            if(tab.isBlankPage()) {
                bitmap = cropToView(bitmap);
                if(bitmap == null)
                    return null;
            }
            bitmap = scaleBitmap(bitmap);


            return new SnapshotDrawable(resources, bitmap, LOADED_FROM_HTML);
        } catch (Throwable e) {
            AppUtils.logError(e);
            return null;
        } finally {
            if (view != null) {
                view.setDrawingCacheEnabled(false);// 关闭图像缓存
            }
        }
    }

    /**
     * Copies the top-left region the size of the home view; returns null when there is no home
     * view.
     */
    public Bitmap cropToView(Bitmap srcBitmap){
        View homeView = BrowserUiController.getInstance(null).getHomeView();
        if(homeView == null){
            return null;
        }
        return Bitmap.createBitmap(srcBitmap, 0, 0, homeView.getWidth(), homeView.getHeight());
    }

    public void clearMemory() {
        if (memoryCache != null) {
            memoryCache.evictAll();
        }
    }

    /**
     * Returns null when the cache is missing or closed, on a miss, on an I/O error, or when
     * decoding runs out of memory. The stream is closed in every case.
     */
    private Bitmap loadFromDisk(String key) {
        synchronized (diskLock) {
            waitForDiskCache();
            if (diskCache == null || diskCache.isClosed()) {
                return null;
            }

            InputStream snapshotInputStream = null;
            try {
                DiskLruCache.Snapshot snapshot = diskCache.get(key);

                if (snapshot == null) {
                    return null;
                }

                snapshotInputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
                try {
                    return BitmapFactory.decodeStream(snapshotInputStream);
                } catch (OutOfMemoryError e) {
                    AppUtils.logError(e);
                }
            } catch (IOException e) {
                AppUtils.logError(e);
            } finally {
                if (snapshotInputStream != null) {
                    try {
                        snapshotInputStream.close();
                    } catch (IOException e) {
                        AppUtils.logError(e);
                    }
                }
            }
            return null;
        }
    }

    private void saveToDiskAsync(final String key, final Bitmap bitmap) {
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                saveToDisk(key, bitmap);
                return null;
            }
        }.execute();
    }

    private void saveToDisk(String key, Bitmap bitmap) {
        OutputStream out = null;
        synchronized (diskLock) {
            waitForDiskCache();
            try {
                if (diskCache == null || diskCache.isClosed()) {
                    return;
                }

                DiskLruCache.Editor editor = diskCache.edit(key);
                out = editor.newOutputStream(DISK_CACHE_INDEX);
                //compress thumbnail to jpg file
                bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                // Committing publishes the entry. flush then writes the journal so the entry is
                // recorded on disk before the lock is released.
                editor.commit();

                diskCache.flush();

            } catch (Exception e) {
                AppUtils.logError(e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        AppUtils.logError(e);
                    }
                }
            }
        }
    }

    private static final int DISK_CACHE_INDEX = 0;

    /**
     * Re-entrant when the caller already holds diskLock. wait releases the lock so the opening
     * task can acquire it and call notifyAll. An interrupt is logged and the loop keeps waiting
     * until the flag clears.
     */
    private void waitForDiskCache() {
        synchronized (diskLock) {
            while (diskCacheInitializing) {
                try {
                    diskLock.wait();
                } catch (InterruptedException e) {
                    AppUtils.logError(e);
                }
            }
        }
    }

    /**
     * Scales both sides to 40% into an RGB_565 bitmap, which has no alpha and uses 2 bytes per
     * pixel. For example, 1080x1920 becomes 432x768, or 663552 bytes, which counts as 648 KB in
     * the memory cache. Bitmap filtering smooths the downsampling.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        float scale = 0.4f;

        int originWidth = bitmap.getWidth();
        int originHeight = bitmap.getHeight();
        // The casts truncate, so a side shorter than 3 pixels scales to 0, createBitmap throws,
        // and captureView's handler turns that into null.
        int scaleWidth = (int) (originWidth * scale);
        int scaleHeight = (int) (originHeight * scale);
        Bitmap scaledBitmap = Bitmap.createBitmap(scaleWidth, scaleHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(scaledBitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(bitmap, new Rect(0, 0, originWidth, originHeight), new Rect(0, 0, scaleWidth, scaleHeight), paint);

        return scaledBitmap;
    }
}
