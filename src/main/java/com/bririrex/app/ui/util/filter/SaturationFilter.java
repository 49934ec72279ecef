package com.bririrex.app.ui.util.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;

public class SaturationFilter extends GPUImageSaturationFilter{

	@Override
	public void onInit() {
		super.onInit();
		/**初始化为不调整饱和度**/
		setSaturation(0.0f);
	}
	
	/**
	 * @param saturation:
	 *            The degree of saturation or desaturation to apply to the image.
	 *            It is passed on as saturation / 150.
	 */
	@Override
	public void setSaturation(final float saturation){
		// 0 passes on 0. 150 passes on 1.0 and -75 passes on -0.5.
		float newsat = saturation/150.0f;
		super.setSaturation(newsat);
	}

}
