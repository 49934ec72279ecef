// Stand-in for "bz" of the maker's obfuscated copy of GPUImage, which no registry serves under this
// name: the white balance filter (GPUImageWhiteBalanceFilter), a temperature in kelvin.
// It keeps the value set and draws nothing.
package jp.co.cyberagent.android.gpuimage;

public class bz extends ac {
    protected float value;

    /** Sets the filter's value. */
    public void a(float value) {
        this.value = value;
    }
}
