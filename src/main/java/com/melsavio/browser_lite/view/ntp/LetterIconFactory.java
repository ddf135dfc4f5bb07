/*
 * Renders a bitmap icon showing one uppercase character in bold white, centred on a rounded
 * rectangle filled with a configurable colour. The constructor measures the font once and keeps
 * the size, radius and paints, so each drawLetter call only measures the glyph width, draws and
 * returns a new bitmap. createIcon first reduces the title with UrlUtils.simplify and draws its
 * first character, returning null when there is nothing to draw. The Context constructor takes
 * sizes in dp and converts them to pixels.
 */
package com.melsavio.browser_lite.view.ntp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;

import com.melsavio.browser_lite.util.UrlUtils;

import java.util.Locale;

public class LetterIconFactory {

    private static final String TAG = LetterIconFactory.class.getSimpleName();

    private final int width;
    private final int height;
    private final int radius;
    private final RectF rect;
    private final Paint bgPaint;
    private final TextPaint textPaint;

    private final float textHeight;
    private final float textAscent;

    /**
     * Each size is multiplied by the display density and truncated to an int, so 48 dp at density
     * 2.75 becomes 132 px.
     */
    public LetterIconFactory(Context context, int width, int height, int radius, int color, int textSize) {
        // convert dp to pixels
        this((int) (context.getResources().getDisplayMetrics().density * width)
                , (int) (context.getResources().getDisplayMetrics().density * height)
                , (int) (context.getResources().getDisplayMetrics().density * radius)
                , color
                , (int) (context.getResources().getDisplayMetrics().density * textSize));
    }


    public LetterIconFactory(int width, int height, int radius, int color, float textSize) {
        this.width = width;
        this.height = height;
        this.radius = radius;
        // The rectangle spans the whole bitmap, so the rounded background fills the icon edge to
        // edge.
        rect = new RectF(0, 0, this.width, this.height);

        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint.setColor(color);

        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setFakeBoldText(true);
        textPaint.setTextSize(textSize);

        Paint.FontMetrics fm = textPaint.getFontMetrics();
        // fm.top is negative, so textAscent is the positive distance from the top of the line box
        // to the baseline. textHeight is the full line box height, rounded up.
        textHeight = (float) Math.ceil(fm.bottom - fm.top);
        textAscent = -fm.top;
    }

    /**
     * Affects only later drawLetter calls; bitmaps already returned keep the colour they were
     * drawn with.
     */
    public void setColor(int color) {
        bgPaint.setColor(color);
    }

    /**
     * Allocates a new ARGB_8888 bitmap on every call; the caller owns it.
     */
    public Bitmap drawLetter(String letter) {
        Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);

        // Draw background
        canvas.drawRoundRect(rect, radius, radius, bgPaint);

        // Only the first UTF-16 char is kept, uppercased with the default locale.
        letter = letter.substring(0, 1).toUpperCase(Locale.getDefault());

        // Draw letter/digit
        float textStartX = (width - textPaint.measureText(letter)) / 2;
        // Centres the line box vertically and moves down by the ascent to reach the baseline. With
        // height 100, textHeight 40 and ascent 30 the baseline is 30 + 30 = 60. When the text is
        // taller than the bitmap the offset is 0, so the baseline sits at the ascent.
        float textStartY = (float) Math.round((Math.max(height, textHeight) - textHeight) / 2 + textAscent);
        canvas.drawText(letter, textStartX, textStartY, textPaint);

        return icon;
    }

    /**
     * Returns null for a null or empty title, or when simplifying leaves an empty string.
     */
    public Bitmap createIcon(String title, boolean forBookmark) {
        Bitmap letterBitmap = null;
        if (!TextUtils.isEmpty(title)) {
            String letter = normalizeTitle(title, forBookmark);
            if (!TextUtils.isEmpty(letter)) {
                letterBitmap = drawLetter(letter);
            }
        }
        return letterBitmap;
    }

    public Bitmap createDefaultIcon(String title) {
        return createIcon(title, false);
    }

    /**
     * The result comes only from UrlUtils.simplify(title, true).
     */
    public static String normalizeTitle(String title, boolean forBookmark) {
        return UrlUtils.simplify(title, true);
    }

}
