package javax.microedition.khronos.egl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * GPU stand-in for the tests (no GPU here): replaces Android's EGLContext, whose EGL is native, with
 * a pure-Java EGL that hands out plain objects and one 8-8-8 config with a 16-bit depth. The GL of
 * a context comes from ShadowEglHelper, as this class lies outside Robolectric's sandbox.
 */
public abstract class EGLContext {

    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(),
            new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "eglGetDisplay":
                        return new EGLDisplay() { };
                    case "eglChooseConfig":
                        ((int[]) args[4])[0] = 1;
                        if (args[2] != null) {
                            ((EGLConfig[]) args[2])[0] = new EGLConfig() { };
                        }
                        return true;
                    case "eglGetConfigAttrib":
                        int attribute = (Integer) args[2];
                        ((int[]) args[3])[0] = attribute == EGL10.EGL_DEPTH_SIZE ? 16
                                : attribute == EGL10.EGL_RED_SIZE || attribute == EGL10.EGL_GREEN_SIZE
                                        || attribute == EGL10.EGL_BLUE_SIZE ? 8 : 0;
                        return true;
                    case "eglCreateContext":
                        return new EGLContext() {
                            @Override
                            public GL getGL() {
                                return null;
                            }
                        };
                    case "eglCreateWindowSurface":
                    case "eglCreatePbufferSurface":
                        return new EGLSurface() { };
                    case "eglGetError":
                        return EGL10.EGL_SUCCESS;
                    case "eglQueryString":
                        return "";
                    default:
                        return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
                }
            });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
