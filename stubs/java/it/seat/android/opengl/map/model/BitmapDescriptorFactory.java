/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map):
 * BitmapDescriptorFactory, the makers of marker images. Written from the app's calls only.
 */
package it.seat.android.opengl.map.model;

import android.graphics.Bitmap;

public class BitmapDescriptorFactory {

    /**
     * A drawable of the app; loaded through the context kept by MapsInitializer.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, 0, null);
    }

    /**
     * The key names the image in the renderer's cache; the stand-in keeps no cache.
     */
    public static BitmapDescriptor fromBitmap(String key, Bitmap bitmap) {
        return new BitmapDescriptor(0, 0, bitmap);
    }

    /**
     * A plain marker of the given RGB colour (e.g. 0xff8000).
     */
    public static BitmapDescriptor defaultMarker(int rgb) {
        return new BitmapDescriptor(0, 0xff000000 | rgb, null);
    }
}
