package com.velradex.water.ripple.gpu;

import android.opengl.GLES20;

import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * GPU stand-in for the tests, in place of Robolectric's own GLES20 shadow: buffers, textures,
 * shaders and programs get new names, shaders compile and programs link, glGetString answers
 * "OpenGL ES 2.0" with no extensions, and every other call draws nothing.
 */
@Implements(GLES20.class)
public class ShadowGles20 {
    private static int names;

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_EXTENSIONS ? "" : "OpenGL ES 2.0";
    }

    @Implementation
    protected static synchronized void glGenBuffers(int n, int[] buffers, int offset) {
        for (int i = 0; i < n; i++) {
            buffers[offset + i] = ++names;
        }
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        glGenBuffers(n, textures, offset);
    }

    @Implementation
    protected static synchronized int glCreateShader(int type) {
        return ++names;
    }

    @Implementation
    protected static synchronized int glCreateProgram() {
        return ++names;
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int name, IntBuffer params) {
        params.put(0, name == GLES20.GL_COMPILE_STATUS ? 1 : 0);
    }

    @Implementation
    protected static void glGetProgramiv(int program, int name, IntBuffer params) {
        params.put(0, name == GLES20.GL_LINK_STATUS ? 1 : 0);
    }
}
