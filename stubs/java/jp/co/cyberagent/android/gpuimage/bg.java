// Stand-in for "bg" of the maker's obfuscated copy of GPUImage, which no registry serves under this
// name: the contrast filter (GPUImageContrastFilter), 1.0 neutral.
// It keeps the value set and draws nothing.
package jp.co.cyberagent.android.gpuimage;

public class bg extends ac {
    protected float value;

    /** Sets the filter's value. */
    public void a(float value) {
        this.value = value;
    }
}
