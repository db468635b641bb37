package com.velradex.water.ripple.gpu;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * GPU stand-in for the tests: GLSurfaceView's EGL helper hands its renderer a GL that answers
 * "OpenGL ES 2.0" to glGetString, the version libGDX checks, and nothing else. Drawing goes
 * through GLES20, which ShadowGles20 stands in for.
 */
@Implements(className = "android.opengl.GLSurfaceView$EglHelper", isInAndroidSdk = false)
public class ShadowEglHelper {

    @Implementation
    protected GL createGL() {
        // GL comes from Robolectric's sandbox and GL10 from outside it: the proxy is both.
        return (GL) Proxy.newProxyInstance(GL.class.getClassLoader(), new Class<?>[] {GL.class, GL10.class},
                (proxy, method, args) -> method.getName().equals("glGetString") ? "OpenGL ES 2.0"
                        : method.getReturnType() == int.class ? 0 : null);
    }
}
