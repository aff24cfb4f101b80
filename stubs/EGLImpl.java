/*
 * Stand-in for the device's EGL (com.google.android.gles_jni.EGLImpl, native on a device), which
 * the Robolectric host lacks. It is on the test class path ahead of android-all, so that
 * EGLContext.getEGL() loads it. It acts as one device with one display and one config, for the
 * calls that GPUProbe makes: contexts and pbuffer surfaces are handles that it keeps until they
 * are destroyed or the display is terminated, and the current ones are those that eglMakeCurrent
 * set. It renders nothing; stubs/ShadowGLES10.java answers GL_RENDERER while a context is current.
 */
package com.google.android.gles_jni;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
  private static final int CONFIG_ID = 1;

  private final EGLDisplay display_ = new EGLDisplayImpl(1);
  private final EGLConfig config_ = new EGLConfigImpl(CONFIG_ID);
  private final Set<Object> created_ = new HashSet<>();
  private long nextHandle_ = 1;
  private boolean initialized_ = false;
  private EGLContext currentContext_ = EGL_NO_CONTEXT;
  private EGLSurface currentDraw_ = EGL_NO_SURFACE;
  private EGLSurface currentRead_ = EGL_NO_SURFACE;

  private boolean ready(EGLDisplay d) {
    return d == display_ && initialized_;
  }

  /** Keeps a new handle made on the display's own config, or answers none. */
  private <T> T create(EGLDisplay d, EGLConfig c, T handle, T none) {
    if (!ready(d) || c != config_)
      return none;
    created_.add(handle);
    return handle;
  }

  private boolean release(EGLDisplay d, Object handle) {
    if (!ready(d) || !created_.remove(handle))
      return false;
    if (currentContext_ == handle)
      currentContext_ = EGL_NO_CONTEXT;
    if (currentDraw_ == handle)
      currentDraw_ = EGL_NO_SURFACE;
    if (currentRead_ == handle)
      currentRead_ = EGL_NO_SURFACE;
    return true;
  }

  public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay) {
    return nativeDisplay == EGL_DEFAULT_DISPLAY ? display_ : EGL_NO_DISPLAY;
  }

  public synchronized boolean eglInitialize(EGLDisplay d, int[] version) {
    if (d != display_)
      return false;
    initialized_ = true;
    if (version != null) {
      version[0] = 1;
      version[1] = 4;
    }
    return true;
  }

  /** Releases every context and surface of the display, as eglTerminate does. */
  public synchronized boolean eglTerminate(EGLDisplay d) {
    if (d != display_)
      return false;
    initialized_ = false;
    created_.clear();
    currentContext_ = EGL_NO_CONTEXT;
    currentDraw_ = currentRead_ = EGL_NO_SURFACE;
    return true;
  }

  public synchronized boolean eglChooseConfig(EGLDisplay d, int[] a, EGLConfig[] c, int n, int[] num) {
    if (!ready(d))
      return false;
    if (c != null && n > 0)
      c[0] = config_;
    if (num != null)
      num[0] = 1;
    return true;
  }

  public synchronized EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) {
    return create(d, c, new EGLContextImpl(nextHandle_++), EGL_NO_CONTEXT);
  }

  public synchronized boolean eglDestroyContext(EGLDisplay d, EGLContext c) {
    return release(d, c);
  }

  public synchronized boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) {
    if (!ready(d) || !created_.contains(c) || a != EGL_CONFIG_ID)
      return false;
    v[0] = CONFIG_ID;
    return true;
  }

  public synchronized EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) {
    return create(d, c, new EGLSurfaceImpl(nextHandle_++), EGL_NO_SURFACE);
  }

  public synchronized boolean eglDestroySurface(EGLDisplay d, EGLSurface s) {
    return release(d, s);
  }

  public synchronized boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) {
    // No context and no surfaces releases the current ones.
    if (ready(d) && c == EGL_NO_CONTEXT && draw == EGL_NO_SURFACE && read == EGL_NO_SURFACE) {
      currentContext_ = EGL_NO_CONTEXT;
      currentDraw_ = currentRead_ = EGL_NO_SURFACE;
      return true;
    }
    if (!ready(d) || !created_.contains(c) || !created_.contains(draw) || !created_.contains(read))
      return false;
    currentContext_ = c;
    currentDraw_ = draw;
    currentRead_ = read;
    return true;
  }

  public synchronized EGLContext eglGetCurrentContext() { return currentContext_; }

  public synchronized EGLDisplay eglGetCurrentDisplay() {
    return currentContext_ == EGL_NO_CONTEXT ? EGL_NO_DISPLAY : display_;
  }

  public synchronized EGLSurface eglGetCurrentSurface(int readdraw) {
    return readdraw == EGL_READ ? currentRead_ : currentDraw_;
  }

  // Not called by the app. This stand-in keeps no error state and has no strings, windows or
  // pixmaps; these fail as EGL does for what it lacks.
  public int eglGetError() { return EGL_SUCCESS; }
  public String eglQueryString(EGLDisplay d, int name) { return null; }
  public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] num) { return false; }
  public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int a, int[] v) { return false; }
  public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return EGL_NO_SURFACE; }
  public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return EGL_NO_SURFACE; }
  public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
  public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
  public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
  public boolean eglWaitGL() { return false; }
  public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
  public boolean eglReleaseThread() { return false; }
}
