/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): BitmapDescriptor, the
 * image of a marker. Made only by BitmapDescriptorFactory; resources and default markers are
 * turned into a Bitmap on first use.
 */
package it.seat.android.opengl.map.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import it.seat.android.opengl.map.MapsInitializer;

public class BitmapDescriptor {

    private static final int DEFAULT_SIZE_DP = 24;

    private final int resourceId;
    private final int color;
    private Bitmap bitmap;

    BitmapDescriptor(int resourceId, int color, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.color = color;
        this.bitmap = bitmap;
    }

    /**
     * Used by the stand-in's MapView to draw and hit-test markers. Null when a resource can't be
     * loaded yet (MapsInitializer not initialized).
     */
    public synchronized Bitmap getBitmap() {
        if (bitmap == null) {
            Context context = MapsInitializer.getContext();
            if (context == null) {
                return null;
            }
            if (resourceId != 0) {
                Drawable drawable = context.getResources().getDrawable(resourceId, null);
                int size = Math.round(DEFAULT_SIZE_DP * context.getResources().getDisplayMetrics().density);
                int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : size;
                int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : size;
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                drawable.setBounds(0, 0, w, h);
                drawable.draw(new Canvas(bitmap));
            } else {
                // default marker: a plain dot of the given colour
                int size = Math.round(DEFAULT_SIZE_DP * context.getResources().getDisplayMetrics().density);
                bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(color);
                new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            }
        }
        return bitmap;
    }
}
