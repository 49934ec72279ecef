// Stand-in for "q" of the maker's obfuscated copy of GPUImage, which no registry serves under this
// name: a sharpen filter, 1.0 neutral as the app passes it.
// It keeps the value set and draws nothing.
package jp.co.cyberagent.android.gpuimage;

public class q extends ac {
    protected float value;

    /** Sets the filter's value. */
    public void a(float value) {
        this.value = value;
    }
}
