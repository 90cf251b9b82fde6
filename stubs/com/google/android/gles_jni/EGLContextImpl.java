/*
 * getGL gives null, unlike the platform class.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

/** Stand-in for the device's EGL context: android-all's class of this name makes a GL that loads natives. */
public class EGLContextImpl extends EGLContext {
    public EGLContextImpl(long context) {}

    public GL getGL() { return null; }
}
