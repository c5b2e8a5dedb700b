/*
 * Stand-in for the native OpenGL map library (it.seat.android.opengl.map): OpenGlMapFactory, the
 * owner of the native renderer. The stand-in has no native part, so there is nothing to free.
 */
package it.seat.android.opengl.map.jni;

public class OpenGlMapFactory {

    public static void delete() {
    }
}
