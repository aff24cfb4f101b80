/*
 * Stand-in for the device's EGL context object (com.google.android.gles_jni.EGLContextImpl), whose
 * GL binding is native on a device: on the Robolectric host, which has no EGL (see EGLImpl), a
 * context has no GL.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;

public class EGLContextImpl extends EGLContext {
  final long mEGLContext;

  public EGLContextImpl(long ctx) {
    mEGLContext = ctx;
  }

  @Override
  public GL getGL() {
    return null;
  }
}
