package com.bririrex.app.ui.util.filter;

import jp.co.cyberagent.android.gpuimage.bj;

public class SaturationFilter extends bj{

	@Override
	public void a() {
		super.a();
		/**初始化为不调整饱和度**/
		a(0.0f);
	}
	
	/**
	 * @param saturation:
	 *            The degree of saturation or desaturation to apply to the image.
	 *            It is passed on as saturation / 150.
	 */
	@Override
	public void a(final float saturation){
		// 0 passes on 0. 150 passes on 1.0 and -75 passes on -0.5.
		float newsat = saturation/150.0f;
		super.a(newsat);
	}

}
