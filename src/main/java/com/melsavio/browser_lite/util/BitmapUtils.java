/*
 * Bitmap helpers that scale, decode and render images. Out-of-memory errors while scaling or
 * decoding are logged through AppUtils.logError and turn into a null bitmap or a size of 0 instead
 * of propagating.
 */
package com.melsavio.browser_lite.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

public class BitmapUtils {
    // 按比例缩放图片
	public static synchronized Bitmap scaleBitmap(Bitmap origin, int originalWidth, int originalHeight,
			int targetWidth, int targetHeight) {
        // The scale factors come from target/original for each axis: 200×100 scaled to 100×50
        // gives 0.5 and 0.5. Since the method is synchronized, concurrent calls run one at a time.
        float scaleWidth = ((float) targetWidth) / originalWidth;  
        float scaleHeight = ((float) targetHeight) / originalHeight;  
        Matrix matrix = new Matrix();  
        matrix.postScale(scaleWidth, scaleHeight);  
        Bitmap newBM = null;
        try {
        	// Passing true filters the pixels while scaling.
        	newBM = Bitmap.createBitmap(origin, 0, 0, originalWidth, originalHeight, matrix, true);
		} catch (OutOfMemoryError e) {
			AppUtils.logError(e);
		} catch (Exception e){
			AppUtils.logError(e);
		}
		return newBM;  
	}
	
	/**
	 * decode image
	 * @param buffer
	 * @return null when OOM
	 */
	public static final Bitmap decodeBitmap(byte[] buffer) {
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // inPurgeable lets older Android versions free the decoded pixel memory under
            // pressure; newer versions ignore it.
            opt.inPurgeable = true;
            // Returns null when the bytes cannot be decoded; a null buffer throws before decoding,
            // and that exception is not caught.
            bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opt);
        } catch (OutOfMemoryError e) {
			AppUtils.logError(e);
        }
        return bitmap;
    }

    /**
     * The whole image is decoded just to read its larger side: a 640×480 image gives 640, and
     * undecodable data or an out-of-memory error gives 0.
     */
    public static final int decodeMaxSide(byte[] buffer) {
        int maxSide = 0;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPurgeable = true;
            Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, opt);
            if (bitmap != null) {
                maxSide = bitmap.getWidth() > bitmap.getHeight() ? bitmap.getWidth() : bitmap.getHeight();
            }
        } catch (OutOfMemoryError e) {
			AppUtils.logError(e);
        }
        return maxSide;
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        // Uses the drawable's intrinsic size, which is -1 for drawables that have none, and
        // createBitmap then throws. ARGB_8888 is chosen unless the drawable reports itself as
        // opaque.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must be set before drawing, or the drawable would not fill the new bitmap.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }


}
