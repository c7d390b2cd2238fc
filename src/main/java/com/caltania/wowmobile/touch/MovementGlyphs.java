/*
 * Decodes the walk and autorun bitmaps once, then draws one of them as a 48x48 square centered on
 * a point. The rectangle and paint are reused on every draw.
 */
package com.caltania.wowmobile.touch;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import pub.wowimito.R;

final class MovementGlyphs {
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF rect = new RectF();
    private final Bitmap walk;
    private final Bitmap autorun;

    MovementGlyphs(Resources resources) {
        walk = BitmapFactory.decodeResource(resources, R.drawable.imito_walk);
        autorun = BitmapFactory.decodeResource(resources, R.drawable.imito_autorun);
    }

    void draw(Canvas canvas, float centerX, float centerY, boolean autorunSelected) {
        // This size is a literal number of canvas units and is not scaled by screen density.
        float size = 48;
        rect.set(centerX - size / 2, centerY - size / 2,
                centerX + size / 2, centerY + size / 2);
        canvas.drawBitmap(autorunSelected ? autorun : walk, null, rect, paint);
    }
}
