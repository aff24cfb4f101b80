/*
 * Stand-in for the device's GL driver behind android.opengl.GLES10, whose methods are native and
 * do nothing under Robolectric: a shadow, registered for every run in robolectric.properties. It
 * answers GL_RENDERER with the stand-in GPU's name while a context of the EGL stand-in
 * (stubs/EGLImpl.java) is current, as glGetString needs, and null otherwise.
 */
package stubs;

import android.opengl.GLES10;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GLES10.class)
public class ShadowGLES10 {
  public static final String RENDERER = "Stand-in GLES Renderer";

  @Implementation
  protected static String glGetString(int name) {
    EGL10 egl = (EGL10) EGLContext.getEGL();
    if (name != GLES10.GL_RENDERER || egl.eglGetCurrentContext() == EGL10.EGL_NO_CONTEXT)
      return null;
    return RENDERER;
  }
}
