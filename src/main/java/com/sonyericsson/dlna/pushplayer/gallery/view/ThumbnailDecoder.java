/*
 * Decodes gallery thumbnails on a low-priority background HandlerThread and caches them by
 * position in a synchronized, access-ordered map that holds at most MAX_ENTRIES bitmaps and
 * recycles each one it removes. Callers queue work with requestThumbnailUpdate, either a window
 * around a position or a single forced position. For each position, the handler asks
 * LocatorProvider for a thumbnail locator, falls back to the full image locator, then decodes by
 * MIME type, scales to ThumbnailView.THUMBNAIL_WIDTH, draws into a rounded bitmap and rotates it,
 * stores the result and notifies the listener. getThumbnail reads the cache and queues a decode on
 * a miss. release stops the thread and recycles every cached bitmap.
 */
package com.sonyericsson.dlna.pushplayer.gallery.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import com.sonyericsson.dlna.common.BitmapSampleSizeCalculater;
import com.sonyericsson.dlna.pushplayer.media.util.DataSourceUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * サムネイルをデコードして保持するヘルパークラス
 */
public final class ThumbnailDecoder {

    /** タグ */
    private static final String TAG = "SemcDlnaPlayer";

    /** サブタグ */
    private static final String SUB_TAG = "ThumbnailDecoder :";

    /** 値の更新を行う.          アイテムの作成で使用する */
    public static final int UPDATE_CREATION = 0;

    /** 値の更新を行う.          強制的に入れ替える場合に使用する. */
    public static final int UPDATE_FORCE_REPLACE = 1;

    /** サムネイルをデコードする対象範囲. */
    private static final int DECODE_AREA = 20;

    /** サムネイル情報 */
    private final Map<Integer, Bitmap> mThumbnailHashMap;

    /** サムネイルを外部から供給するインターフェース */
    private LocatorProvider mLocatorProvider;

    /** リソース */
    private final Resources mContextResources;

    /** サムネイルデコードスレッド */
    private final HandlerThread mDecodeThread;

    /** サムネイルデコードスレッド実行ハンドラ */
    private final ThumbnailDecodeHandler mThumbnailDecodeHandler;

    /**
     * サムネイルの最大数.
     */
    private static final int MAX_ENTRIES = 100;

    /**
     * 描画ハンドラクラス.
     */
    private class ThumbnailDecodeHandler extends Handler {

        /**
         * コールバックメソッド.
         */
        private final ThumbnailDecodeListener mCallbackListener;

        /**
         * コンストラクタ.
         *
         * @param workLooper
         *            Looper
         * @param callback
         *            コールバック
         */
        public ThumbnailDecodeHandler(final Looper workLooper, final ThumbnailDecodeListener callback) {
            // Binding to the worker looper makes handleMessage run on the decode thread, never on
            // the caller's thread.
            super(workLooper);
            mCallbackListener = callback;
        }

        public void handleMessage(final Message msg) {
            // arg1 is the inclusive start and arg2 the exclusive end, as set by
            // requestThumbnailUpdate; for UPDATE_CREATION at location 5 the range is -15 to 24,
            // and negative positions go to isContentsExistence, which must reject them.
            int from = msg.arg1;
            int to = msg.arg2;

            for (int position = from; position < to; position++) {
                // release() interrupts this thread, so a long range stops at the next position
                // instead of decoding the whole window.
                if (getLooper().getThread().isInterrupted()) {
                    break;
                }
                // Positions the provider reports as absent are skipped with no cache entry and no
                // callback.
                if (mLocatorProvider.isContentsExistence(position)) {
                    try {
                        // Creation passes keep any existing entry, including a null entry left by
                        // a failed decode; UPDATE_FORCE_REPLACE always decodes again.
                        if (mThumbnailHashMap.containsKey(position) && msg.what == UPDATE_CREATION) {
                            continue;
                        }
                        Bitmap bm = null;
                        // The dedicated thumbnail locator is tried first; alpha 255 makes the
                        // result fully opaque.
                        String url = mLocatorProvider.getThumnailImageLocator(position);
                        if (url != null) {
                            bm = createThumnail(position, url, 255);
                        }
                        // The full image is used when there is no thumbnail locator or its decode
                        // failed; with no image locator either, the position is left uncached and
                        // no callback fires.
                        if (bm == null) {
                            url = mLocatorProvider.getImageLocator(position);
                            if (url == null) {
                                continue;
                            }
                            bm = createThumnail(position, url, 255);
                        }
                        // A null result is stored too, so containsKey becomes true and
                        // getThumbnail stops queueing the same failed position again.
                        if (bm != null) {
                            mThumbnailHashMap.put(position, bm);
                        } else {
                            mThumbnailHashMap.put(position, null);
                        }
                        // The listener is called on the decode thread, once per processed
                        // position, even when the stored bitmap is null.
                        if (mCallbackListener != null) {
                            mCallbackListener.onThumbnailDecoded(position);
                        }
                    } catch (RuntimeException e) {
                        // このポジションは諦めて次へ進む.
                    }
                }
            }
        }

        /**
         * Only MIME types starting with "video" or "image" are decoded; any other type leaves temp
         * null, so resizeBitmap returns null. On OutOfMemoryError the method returns whatever
         * resized held at that moment, possibly null. temp can be recycled in finally because
         * resizeBitmap always returns a newly drawn bitmap.
         */
        private Bitmap createThumnail(final int position, final String url, final int alpha) {
            Bitmap temp = null;
            Bitmap resized = null;
            try {
                String mimeType = DataSourceUtil.getMimeTypeFromUrl(url);
                if (mimeType != null && mimeType.startsWith("video")) {
                    temp = createVideoThumbnail(url);
                } else if (mimeType != null && mimeType.startsWith("image")) {
                    temp = createImageThumbnail(url);
                }
                resized = ThumbnailDecoder.resizeBitmap(temp, ThumbnailView.THUMBNAIL_WIDTH, alpha);
                int orient = mLocatorProvider.getImageOrientation(position);
                // If rotateBitmap fails it returns null, so the unrotated bitmap is recycled and
                // the method returns null, which sends the handler to the full-image fallback.
                if (resized != null && orient != 0) {
                    Bitmap rotatedBitmap = rotateBitmap(resized, orient);
                    resized.recycle();
                    resized = rotatedBitmap;
                }
            } catch (OutOfMemoryError e) {
                // メモリ不足時はそれまでの結果を返す.
            } finally {
                if (temp != null) {
                    temp.recycle();
                }
            }
            return resized;
        }

        private Bitmap createVideoThumbnail(final String url) {
            // MICRO_KIND asks the platform for its smallest video frame thumbnail.
            return ThumbnailUtils.createVideoThumbnail(url,
                    MediaStore.Images.Thumbnails.MICRO_KIND);
        }

        private Bitmap createImageThumbnail(final String url) {
            // Two-pass decode: the first pass sets only outWidth and outHeight without allocating
            // pixels. BitmapSampleSizeCalculater turns those bounds and the two request values,
            // passed as they stand, into inSampleSize. The second pass then decodes the subsampled
            // pixels in RGB_565.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            Bitmap ret = null;

            opt.inPurgeable = true;
            opt.inJustDecodeBounds = true;
            opt.inPreferredConfig = Bitmap.Config.RGB_565;

            BitmapFactory.decodeFile(url, opt);
            int reqwidth = 320;
            int reqheight = 196608;

            opt.inSampleSize = BitmapSampleSizeCalculater.computeSampleSize(opt.outWidth, opt.outHeight,
                    reqwidth, reqheight);
            // Without resetting this flag the second decodeFile would again return no bitmap.
            opt.inJustDecodeBounds = false;
            ret = BitmapFactory.decodeFile(url, opt);

            return ret;
        }
    }

    /**
     * コンストラクタ.
     *
     * @param context
     *            コンテキスト
     * @param locatorProvider
     *            画像取得インターフェース
     * @param listener
     *            サムネイルデコードが完了した時にコールされるリスナ
     * @throws IllegalArgumentException
     *             IllegalArgumentException
     */
    public ThumbnailDecoder(final Context context,
            final LocatorProvider locatorProvider,
            final ThumbnailDecodeListener listener) throws IllegalArgumentException {
        // Only context is checked; a null listener is tolerated by the handler, but a null
        // locatorProvider is called without a check.
        if (context == null) {
            throw new IllegalArgumentException("must set Context");
        }

        // LinkedHashMap is not thread safe. So we need to wrap mThumbnailHashMap to all access from multithreading.
        mThumbnailHashMap = Collections.synchronizedMap(new LinkedHashMap<Integer, Bitmap>(500, 1f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<Integer, Bitmap> eldest) {
                // Runs after each insertion; when the 101st distinct position is added, the least
                // recently touched entry is evicted.
                boolean result = size() > MAX_ENTRIES;
                if (result) {
                    remove(eldest.getKey());
                }
                return result;
            }

            @Override
            public Bitmap remove(Object key) {
                // Evicted or removed bitmaps are recycled here, so a BitmapDrawable handed out by
                // getThumbnail must not be drawn after its position leaves the cache.
                Bitmap target = get(key);
                if (target != null) {
                    if (!target.isRecycled()) {
                        target.recycle();
                    }
                }
                return super.remove(key);
            }
        });

        mLocatorProvider = locatorProvider;
        mContextResources = context.getResources();

        // Thread for thumbnail decoding.
        mDecodeThread = new HandlerThread("ThumbnailDecodeHandler");
        // Minimum priority lets decoding yield CPU time to the UI thread.
        mDecodeThread.setPriority(Thread.MIN_PRIORITY);
        mDecodeThread.start();
        // getLooper waits until the started thread has prepared its looper, so the handler has to
        // be built after start().
        final Looper looper = mDecodeThread.getLooper();
        mThumbnailDecodeHandler = new ThumbnailDecodeHandler(looper, listener);
    }

    /**
     * Interrupting first stops a running decode loop, and quitting the looper drops queued
     * requests. Entries are then removed one by one through the overriding remove so each bitmap
     * is recycled. Keys are copied before removal because removing through the live key set while
     * iterating it would throw. The lock on the map is needed because iterating a synchronizedMap
     * view is not locked automatically.
     */
    public void release() {
        if (mDecodeThread != null) {
            mDecodeThread.interrupt();

            final Looper looper = mDecodeThread.getLooper();
            if (looper != null) {
                looper.quit();
            } else {
                Log.w(TAG, SUB_TAG + "release" + "Looper of mBmpDecodeHandlerThread is null");
            }
            if (mThumbnailHashMap != null) {
                synchronized (mThumbnailHashMap) {
                    int currentSize = mThumbnailHashMap.size();
                    for (Integer key : new ArrayList<Integer>(mThumbnailHashMap.keySet())) {
                        mThumbnailHashMap.remove(key);
                    }
                    mThumbnailHashMap.clear();
                }
            }
        } else {
            Log.w(TAG, SUB_TAG + "release" + "mBmpDecodeHandlerThread is null");
        }

    }

    /**
     * サムネイルを取得する.
     *
     * @param position
     *            選択中のポジション
     * @return 取得したサムネイル
     */
    public Drawable getThumbnail(final int position) {
        Drawable result = null;
        // On a hit, a new BitmapDrawable wraps the cached bitmap on every call, even when that
        // bitmap is null. On a miss, the method returns null and queues that one position; the
        // caller learns of the result through the listener.
        if (mThumbnailHashMap.containsKey(position)) {
            Bitmap bitmap = mThumbnailHashMap.get(position);
            result = new BitmapDrawable(mContextResources, bitmap);
        } else {
            requestThumbnailUpdate(UPDATE_FORCE_REPLACE, position);
        }
        return result;
    }

    /**
     * Gallery描画時のロジック.
     *
     * @param type
     *            イベント種別
     * @param location
     *            開始位置
     * @return 常に true
     */
    public boolean requestThumbnailUpdate(final int type, final int location) {
        // obtainMessage takes a pooled message with its arg fields reset to 0.
        Message msg = mThumbnailDecodeHandler.obtainMessage();
        msg.what = type;

        // A forced replacement covers exactly [location, location + 1). Creation covers location ±
        // DECODE_AREA, which is 40 positions; for example, 30 gives 10 to 49. Any other type keeps
        // both args at 0, so the handler loop does nothing.
        if (type == UPDATE_FORCE_REPLACE) {
            msg.arg1 = location;
            msg.arg2 = location + 1;
        } else if (type == UPDATE_CREATION) {
            msg.arg1 = location - DECODE_AREA;
            msg.arg2 = location + DECODE_AREA;
        }
        mThumbnailDecodeHandler.sendMessage(msg);
        return true;
    }

    /**
     * Bitmap をリサイズする.
     *
     * @param originalImage
     *            ビットマップ
     * @param width
     *            幅
     *
     * @param alpha
     *            透明度
     * @return 変換したビットマップ
     */
    public static Bitmap resizeBitmap(final Bitmap originalImage, final int width, final int alpha) {
        // Returns null for a null source. One factor, width / originalWidth, scales both axes, so
        // the aspect ratio is kept: a 640x480 source with width 160 gets a factor of 0.25 and
        // becomes 160x120. The scaled copy is then redrawn with 1-pixel rounded corners and the
        // given alpha.
        Bitmap ret = null;
        if (originalImage == null) {
            return ret;
        }
        int originalWidth = originalImage.getWidth();
        int originalHeight = originalImage.getHeight();

        float scaleWidth = ((float) width) / originalWidth;
        float scaleHeight = scaleWidth;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap createBitmap = Bitmap.createBitmap(originalImage, 0, 0,
                originalWidth, originalHeight, matrix, true);

        ret = createRoundRectBitmap(createBitmap, 1, alpha);
        // Bitmap.createBitmap can return the source itself; this check keeps the caller's bitmap
        // from being recycled here, because the caller owns it.
        if (!originalImage.equals(createBitmap)) {
            if (createBitmap != null) {
                createBitmap.recycle();
            }
        }


        return ret;
    }

    /**
     * 角丸のビットマップオブジェクトを生成して返す.
     *
     * @param src
     *            ビットマップ
     * @param corner
     *            角丸サイズ
     * @param alpha
     *            透明度
     * @return 変換したビットマップ
     */
    private static Bitmap createRoundRectBitmap(final Bitmap src, final float corner, final int alpha) {
        // The shader-filled rounded rectangle covers the whole target, so only the corner pixels
        // stay transparent; ARGB_4444 keeps that alpha channel at 2 bytes per pixel.
        Paint p = createPaintForRoundRect(src, alpha);

        Bitmap target = Bitmap.createBitmap(
                src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_4444);
        Canvas c = new Canvas(target);
        c.drawRoundRect(new RectF(0, 0, src.getWidth(), src.getHeight()),
                corner, corner, p);

        return target;
    }

    /**
     * 角丸オブジェクト生成用の Paint オブジェクトを生成する.
     *
     * @param src
     *            ビットマップソース, このビットマップの情報が反映された
     *            Paint オブジェクトが生成される.
     * @param alpha
     *            透明度
     *
     * @return 生成した Paint オブジェクト.
     */
    private static Paint createPaintForRoundRect(final Bitmap src, final int alpha) {
        // CLAMP on both axes repeats edge pixels past the bitmap; the shader origin at 0,0 lines
        // the source up with the rectangle drawn from 0,0.
        BitmapShader bmpShader = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Paint ret = new Paint();
        ret.setShader(bmpShader);
        ret.setAntiAlias(true);
        ret.setAlpha(alpha);
        ret.setDither(true);

        return ret;
    }

    /**
     * 画像を回転させます。
     *
     * @param bitmap
     *            回転させる画像
     * @param degree
     *            回転させる角度（右回り）
     * @return 回転させた画像（orgがnullの場合もnull）
     */
    private Bitmap rotateBitmap(final Bitmap bitmap, final int degree) {
        // Rotates about the centre, and createBitmap sizes the output to the rotated bounds, so 90
        // degrees turns 160x120 into 120x160. Returns null when degree is 0, the bitmap is null or
        // creation throws; a failure logs the source size.
        Bitmap result = null;
        if (degree != 0 && bitmap != null) {
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            try {
                Matrix m = new Matrix();
                m.setRotate(degree, (float) w / 2, (float) h / 2);
                // 回転させた画像を作成
                result = Bitmap.createBitmap(bitmap, 0, 0, w, h, m, false);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "IllegalArgumentException : width = " + w
                        + ", height = " + h);
            } catch (Exception e) {
                Log.e(TAG, "Exception : width = " + w + ", height = " + h);
            }
        }
        return result;
    }

    /**
     * サムネイルのデコードに必要情報を外部から供給するインターフェース.
     */
    public interface LocatorProvider {

        /**
         * サムネイルURLを取得する.
         *
         * @param location
         *            ギャラリー選択中のインデックス
         * @return サムネイルLocator
         */
        String getThumnailImageLocator(int location);

        /**
         * 画像URL情報を取得する.
         *
         * @param location
         *            ギャラリー選択中のインデックス
         * @return 画像URLインフォーメーション
         */
        String getImageLocator(int location);

        /**
         * 画像の向きを取得する.
         *
         * @param location
         *            ギャラリー選択中のインデックス
         * @return 画像の向き
         */
        int getImageOrientation(int location);

        /**
         * Checked before any locator lookup; false makes the handler skip the position entirely.
         */
        boolean isContentsExistence(int location);
    }

    /**
     * サムネイルデコードが完了した時にコールされるリスナ.
     */
    public interface ThumbnailDecodeListener {

        /**
         * サムネイルデコードが完了した時にコールされるリスナ.
         *
         * @param position
         *            選択中のポジション
         */
        void onThumbnailDecoded(final int position);
    }
}
