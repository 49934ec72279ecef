// Stand-in for the base filter (GPUImageFilter) of the maker's obfuscated copy of GPUImage, which no
// registry serves under this name: it keeps the shader sources and the uniform values set on it and
// draws nothing. Only the members the app's filters call: a() init, b() after init, m() program,
// a(int, float) set a float uniform.
package jp.co.cyberagent.android.gpuimage;

import java.util.HashMap;
import java.util.Map;

public class ac {
    protected final String vertexShader;
    protected final String fragmentShader;
    protected boolean initialized;
    /** Float uniforms by location, as last set. */
    protected final Map<Integer, Float> floats = new HashMap<>();

    public ac() {
        this(null, null);
    }

    public ac(String vertexShader, String fragmentShader) {
        this.vertexShader = vertexShader;
        this.fragmentShader = fragmentShader;
    }

    /** Init (onInit). */
    public void a() {
        initialized = true;
    }

    /** After init (onInitialized). */
    public void b() {
    }

    /** The GL program; none is made here. */
    public int m() {
        return 0;
    }

    /** Sets a float uniform (setFloat). */
    protected void a(int location, float value) {
        floats.put(location, value);
    }
}
