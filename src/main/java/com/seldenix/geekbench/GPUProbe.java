/*
 * Reads the GPU renderer name by building the smallest off-screen EGL setup and querying
 * GL_RENDERER. initialize() goes in order: default display, any config, a context, then a 1x1
 * pbuffer made current on the calling thread. Each failed step logs a warning and returns, so
 * model() stays empty while any handles already made remain in the fields. terminate() unbinds
 * from the calling thread and releases those handles. finalize() only logs if they were never
 * released.
 */
package com.seldenix.geekbench;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.opengl.GLES10;
import android.util.Log;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class GPUProbe {

  // Log tag.
  public static final String TAG = "gb::GPUProbe";

  /**
   * The Context may be null; initialize() then logs and returns without probing.
   */
  public GPUProbe(Context android_context) {
    android_context_ = android_context;
  }

  /**
   * Empty until initialize() reaches its last step.
   */
  public String model() { return model_; }

  public void initialize() {

    Log.i(TAG, "initialize()");

    if (android_context_ == null) {
      Log.w(TAG, "Instantiated with null Context. Unable to probe GPU info");
      return;
    }

    ActivityManager activity_manager =
          (ActivityManager)
          android_context_.getSystemService(Context.ACTIVITY_SERVICE);
    ConfigurationInfo info = activity_manager.getDeviceConfigurationInfo();

    // reqGlEsVersion packs the major version in the upper 16 bits and the minor in the lower, so
    // 0x10000 is GLES 1.0 (0x30002 would be 3.2); anything lower means no GLES.
    if (info.reqGlEsVersion < 0x10000) {
      Log.w(TAG, "GLES is not supported on this device." +
                 " Unable to probe GPU details");
      return;
    }

    egl_ = (EGL10) EGLContext.getEGL();
    if (egl_ == null) {
      Log.w(TAG, "EGLContext returned a null EGL instance");
      return;
    }

    display_ = egl_.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
    if (display_ == EGL10.EGL_NO_DISPLAY) {
      Log.w(TAG, "No display found");
      return;
    }

    // Receives the EGL major and minor version from eglInitialize, and is later reused as the
    // output of the config-id query.
    int[] version = new int[2];

    if (!egl_.eglInitialize(display_, version)) {
      Log.w(TAG, "EGL initialization failed");
      return;
    }

    // A list holding only EGL_NONE sets no constraints, so any config may be chosen; only the
    // first slot is filled and used.
    final int[] configAttributes = {
      EGL10.EGL_NONE
    };

    EGLConfig[] configs = new EGLConfig[1];

    if (!egl_.eglChooseConfig(display_, configAttributes, configs, 1, null)) {
      Log.w(TAG, "Failed to choose an EGLConfig");
      return;
    }

    final int[] contextAttributes = { 
      EGL10.EGL_NONE
    };

    context_ = egl_.eglCreateContext(display_, configs[0], 
                                     EGL10.EGL_NO_CONTEXT, contextAttributes);

    if (context_ == EGL10.EGL_NO_CONTEXT) {
      Log.w(TAG, "Failed to create an EGLContext");
      return;
    }

    if (!egl_.eglQueryContext(display_, context_, EGL10.EGL_CONFIG_ID,
                              version)) {
      Log.w(TAG, "Test query of the EGL context failed" + version[0]);
      return;
    }

    // A 1x1 pbuffer needs no window and is enough to make the context current.
    final int[] surfaceAttributes = {
        EGL10.EGL_WIDTH, 1,
        EGL10.EGL_HEIGHT, 1,
        EGL10.EGL_NONE
    };

    surface_ = egl_.eglCreatePbufferSurface(display_, configs[0],
                                            surfaceAttributes);

    if (surface_ == EGL10.EGL_NO_SURFACE) {
      Log.w(TAG, "Failed to create EGL surface");
      return;
    }
    
    // GLES10 calls go to the thread's current context, so glGetString needs this binding first.
    if (!egl_.eglMakeCurrent(display_, surface_, surface_, context_)) {
      Log.w(TAG, "Failed to make the EGL surface current");
      return;
    }

    model_ = GLES10.glGetString(GLES10.GL_RENDERER);
  }

  public void terminate() {
    
    Log.i(TAG, "terminate()");

    // Also returns when initialize() stopped before a display was obtained, or when terminate()
    // already ran, since display_ is reset at the end.
    if (display_ == EGL10.EGL_NO_DISPLAY) {
      return;
    }

    // Unbind the context from this thread, so that destroying it and the display is not deferred.
    egl_.eglMakeCurrent(display_, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

    if (surface_ != EGL10.EGL_NO_SURFACE) {
      if (!egl_.eglDestroySurface(display_, surface_)) {
        Log.w(TAG, "eglDestroySurface failed");
      }
    }
    // Reset even if destroying failed, so finalize() stays quiet and a later call does not retry.
    surface_ = EGL10.EGL_NO_SURFACE;

    if (context_ != EGL10.EGL_NO_CONTEXT) {
      if (!egl_.eglDestroyContext(display_, context_)) {
        Log.w(TAG, "eglDestroyContext failed");
      }
    }
    context_ = EGL10.EGL_NO_CONTEXT;

    if (!egl_.eglTerminate(display_)) {
      Log.w(TAG, "eglTerminate failed");
    }

    display_ = EGL10.EGL_NO_DISPLAY;
  }

  /**
   * Only reports leaked handles; it releases nothing.
   */
  protected void finalize() {
    if ((display_ != EGL10.EGL_NO_DISPLAY) ||
        (surface_ != EGL10.EGL_NO_SURFACE) ||
        (context_ != EGL10.EGL_NO_CONTEXT)) {
      Log.e(TAG, "Instance is being destroyed but terminate was never called");
    }
  }

  Context android_context_ = null;
  EGL10 egl_ = null;
  /**
   * The EGL sentinel defaults let terminate() and finalize() tell which handles were actually
   * created.
   */
  EGLDisplay display_ = EGL10.EGL_NO_DISPLAY;
  EGLContext context_ = EGL10.EGL_NO_CONTEXT;
  EGLSurface surface_ = EGL10.EGL_NO_SURFACE;
  private String model_ = "";
}
