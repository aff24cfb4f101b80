/*
 * Stand-in for the device's EGL (com.google.android.gles_jni.EGLImpl, native on a device), which
 * the Robolectric host lacks. It is on the test class path ahead of android-all, so that
 * EGLContext.getEGL() loads: this host has no EGL display, every call fails the way EGL fails
 * without one, and GPUProbe finds no GPU.
 */
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class EGLImpl implements EGL10 {
  public EGLDisplay eglGetDisplay(Object nativeDisplay) { return EGL_NO_DISPLAY; }
  public int eglGetError() { return EGL_BAD_DISPLAY; }
  public boolean eglInitialize(EGLDisplay d, int[] version) { return false; }
  public boolean eglTerminate(EGLDisplay d) { return false; }
  public String eglQueryString(EGLDisplay d, int name) { return null; }
  public boolean eglChooseConfig(EGLDisplay d, int[] a, EGLConfig[] c, int n, int[] num) { return false; }
  public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] c, int n, int[] num) { return false; }
  public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int a, int[] v) { return false; }
  public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext s, int[] a) { return EGL_NO_CONTEXT; }
  public boolean eglDestroyContext(EGLDisplay d, EGLContext c) { return false; }
  public boolean eglQueryContext(EGLDisplay d, EGLContext c, int a, int[] v) { return false; }
  public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] a) { return EGL_NO_SURFACE; }
  public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object p, int[] a) { return EGL_NO_SURFACE; }
  public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object w, int[] a) { return EGL_NO_SURFACE; }
  public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) { return false; }
  public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int a, int[] v) { return false; }
  public boolean eglMakeCurrent(EGLDisplay d, EGLSurface draw, EGLSurface read, EGLContext c) { return false; }
  public EGLContext eglGetCurrentContext() { return EGL_NO_CONTEXT; }
  public EGLDisplay eglGetCurrentDisplay() { return EGL_NO_DISPLAY; }
  public EGLSurface eglGetCurrentSurface(int readdraw) { return EGL_NO_SURFACE; }
  public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) { return false; }
  public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object p) { return false; }
  public boolean eglWaitGL() { return false; }
  public boolean eglWaitNative(int engine, Object bindTarget) { return false; }
  public boolean eglReleaseThread() { return false; }
}
