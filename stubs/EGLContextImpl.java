/*
 * Stand-in for the device's EGL context object (com.google.android.gles_jni.EGLContextImpl), whose
 * GL binding is native on a device: the context handles of the EGL stand-in (see EGLImpl) have no
 * GL object; GL calls go through android.opengl.GLES10 (see ShadowGLES10).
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
