package com.bririrex.app.ui.util.filter;

import jp.co.cyberagent.android.gpuimage.q;

/**
 * Maps a signed slider value to the factor passed to super.a(); 0 is meant to leave the image
 * unchanged.
 */
public class SharpenFilter extends  q {
	@Override
	public void a() {
		super.a();
		/**初始化为不调整**/
		a(0.0f);
	}

	/** Values above 1 map to 1 + 0.006 * value, the rest to 1 - 0.005 * |value|. */
	@Override
	public void a(float value) {		
		// Worked values: 50 gives 1.3, -20 gives 0.9, and 0 gives 1.0.
		if(value > 1){
			value = 1+0.006f*value;
		}else{
			value = 1-0.005f*(float)Math.abs(value);
		}
		super.a(value);
		
	}
}
