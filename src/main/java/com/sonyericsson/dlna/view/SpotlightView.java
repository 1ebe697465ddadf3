/*
 * Draws a decoded glow bitmap stretched over the whole view, mirrored horizontally when the view
 * is created in landscape and tinted on request through a lighting filter. A static initializer
 * looks up hidden framework members by reflection once per process, and sReflectionOk records
 * whether all of them were found. isRtlAlphabet reads the framework RTL flag only in that case.
 * release recycles the bitmap and drops the drawable, after which drawing and colorization do
 * nothing.
 */
package com.sonyericsson.dlna.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.sonyericsson.dlna.R;
import com.sonyericsson.dlna.common.ImageUtil;

import java.lang.reflect.Method;

/**
 * Displays a view with a diffused spotlight glow
 */
public class SpotlightView extends View {

    private static final String TAG = "SpotlightView";

    private BitmapDrawable mDrawable;
    /**
     * True only when all five lookups in the static block succeed; any caught exception sets it
     * false, even if earlier lookups worked.
     */
    private static boolean sReflectionOk = false;

    // For calling ViewGroup#setDirectionality
    private static Method sSetDirectionalityMethod;
    // For calling ViewGroup#getDirectionality
    private static Method sGetDirectionalityMethod;
    // For calling View#shouldMirror
    private static Method sShouldMirrorMethod;
    // For calling View#hasBackgroundDrawablePadding
    private static Method sHasBackgroundDrawablePaddingMethod;
    // Field for getting com.android.internal.R.bool.alphabet_isRtl
    private static int sRtlAlphabetField;

    static {
        // Get setDirectionality method
        try {
            sSetDirectionalityMethod = ViewGroup.class.getMethod("setDirectionality",
                    new Class[] { int.class });

            // Get getDirectionality method
            sGetDirectionalityMethod = ViewGroup.class.getMethod("getDirectionality");

            // Get shouldMirror method
            sShouldMirrorMethod = View.class.getDeclaredMethod("shouldMirror");
            // setAccessible is needed because getDeclaredMethod can return non-public methods,
            // which invoke would otherwise reject.
            sShouldMirrorMethod.setAccessible(true);

            // Get hasBackgroundDrawablePadding method
            sHasBackgroundDrawablePaddingMethod = View.class
                    .getDeclaredMethod("hasBackgroundDrawablePadding");
            sHasBackgroundDrawablePaddingMethod.setAccessible(true);

            // Get the field of R.bool.alphabet_isRtl
            // As R.bool.alphabet_isRtl is in framework it is likely to be hidden
            sRtlAlphabetField = Class.forName("com.android.internal.R$bool")
                    .getField("alphabet_isRtl").getInt(null);

            sReflectionOk = true;
        } catch (SecurityException e) {
            sReflectionOk = false;
        } catch (NoSuchMethodException e) {
            sReflectionOk = false;
        } catch (NoSuchFieldException e) {
            sReflectionOk = false;
        } catch (IllegalArgumentException e) {
            sReflectionOk = false;
        } catch (IllegalAccessException e) {
            sReflectionOk = false;
        } catch (ClassNotFoundException e) {
            sReflectionOk = false;
        }
    }

    /**
     * Creates a View with a diffused spotlight glow
     * 
     * @param context Context
     * @param attrs Attributes
     */
    public SpotlightView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDrawingCacheQuality(DRAWING_CACHE_QUALITY_HIGH);

        Bitmap bitmap = ImageUtil.getBitmap(context.getResources(),
                R.raw.spotlight_glow, 200, 102400);
        // Orientation is sampled only here, so rotating without recreating the view keeps the
        // image chosen at construction.
        mDrawable = new BitmapDrawable(bitmap);

        // Check if device is in landscape
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Flip the bitmap
            Bitmap defaultMap = mDrawable.getBitmap();
            // Create a new bitmap for flipped images
            Bitmap rtlAlbumArt = Bitmap.createBitmap(defaultMap.getWidth(),
                    defaultMap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(rtlAlbumArt);
            canvas.save();
            // mirror horizontally to flip the image
            canvas.scale(-1, 1);
            // After scale(-1, 1) an x coordinate maps to -x. Drawing at -width places the source
            // at -width..0, which lands on width..0, so with width 100 the image exactly fills the
            // new bitmap, flipped left to right.
            canvas.drawBitmap(defaultMap, -defaultMap.getWidth(), 0, null);
            canvas.restore();
            mDrawable = new BitmapDrawable(rtlAlbumArt);
        }
        mDrawable.setDither(true);
    }

    /**
     * Will set colorization to the glow using a lightingFilter
     * 
     * @param color The color to be used
     */
    public void setColorization(int color) {
        if (mDrawable != null) {
            // LightingColorFilter multiplies each RGB channel by the matching channel of color and
            // adds zero, so 0xFFFF0000 keeps only red and 0xFFFFFFFF leaves the glow unchanged;
            // invalidate triggers a redraw.
            mDrawable.setColorFilter(new LightingColorFilter(color, 0x00000000));
            invalidate();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mDrawable != null) {
            // Bounds are in view-local coordinates, so left 10 and right 310 give a drawable 300
            // wide starting at 0, stretching the glow across the view.
            mDrawable.setBounds(0, 0, right - left, bottom - top);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawable != null) {
            mDrawable.draw(canvas);
        }
    }

    /**
     * Release the drawable
     */
    public void release() {
        if (mDrawable != null) {
            // The bitmap is recycled before the reference is dropped. After this, onDraw and
            // setColorization see null and skip, so the glow cannot be shown again without a new
            // instance.
            mDrawable.getBitmap().recycle();
            mDrawable = null;
        }
    }

    /**
     * Checks if the language is RTL specified
     * 
     * @param context
     * @return true if RTL
     */
    public final boolean isRtlAlphabet(Context context) {
        // Without successful reflection, or when the resource is missing, the method reports false
        // instead of failing.
        if (sReflectionOk) {
            try {
                return context.getResources().getBoolean(sRtlAlphabetField);
            } catch (Resources.NotFoundException e) {
                Log.e(TAG, "Failed to get RtlAlphabetField", e);
            }
        }
        return false;
    }

}
