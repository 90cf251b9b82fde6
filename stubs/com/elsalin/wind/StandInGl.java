/*
 * Unlike a real driver, void queries it does not handle, such as glGetIntegerv, leave their output
 * buffers unwritten.
 */
package com.elsalin.wind;

import com.badlogic.gdx.graphics.GL20;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's GPU, which Robolectric lacks: one object that is both the GL10 given to the renderer
 * and libGDX's GL20. It says "OpenGL ES 2.0", lets every shader compile and link, hands out non-zero names, and
 * keeps what it is asked to draw instead of drawing it.
 */
public final class StandInGl implements InvocationHandler {
    /** One entry per draw call: the bound texture's name and the sprites drawn (6 indices each). */
    public final List<int[]> draws = new ArrayList<>();
    /** Per texture name not yet deleted: width, height and first pixel (RGBA8888) of its last upload. */
    public final Map<Integer, int[]> textures = new HashMap<>();
    public final Object gl = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {GL10.class, GL20.class}, this);
    private int bound;
    private int names;

    @Override
    public Object invoke(Object proxy, Method m, Object[] a) {
        String name = m.getName();
        switch (name) {
            case "glGetString":
                return (int) a[0] == GL10.GL_VERSION ? "OpenGL ES 2.0" : "stand-in";
            case "glGetShaderiv":
            case "glGetProgramiv":
                int status = (int) a[1] == GL20.GL_COMPILE_STATUS || (int) a[1] == GL20.GL_LINK_STATUS ? 1 : 0;
                ((IntBuffer) a[2]).put(((IntBuffer) a[2]).position(), status);
                return null;
            case "glBindTexture":
                bound = (int) a[1];
                return null;
            case "glTexImage2D":
                textures.put(bound, new int[] {(int) a[3], (int) a[4], ((ByteBuffer) a[8]).duplicate().getInt()});
                return null;
            case "glDeleteTexture":
                textures.remove(a[0]);
                return null;
            case "glDrawElements":
                draws.add(new int[] {bound, (int) a[1] / 6});
                return null;
        }
        Class<?> type = m.getReturnType();
        // Other int-returning calls give 0, so glGetError always reports GL_NO_ERROR, whatever
        // came before.
        if (type == int.class) return name.startsWith("glGen") || name.startsWith("glCreate") ? ++names : 0;
        return type == boolean.class ? Boolean.FALSE : type == float.class ? (Object) 0f : null;
    }
}
