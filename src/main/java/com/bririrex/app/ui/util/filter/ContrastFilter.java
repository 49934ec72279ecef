package com.bririrex.app.ui.util.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;

public class ContrastFilter extends GPUImageContrastFilter {
	
	@Override
	public void onInit() {
		super.onInit();
		/**初始化为不调整对比度**/
		setContrast(0.0f);
	}

	/**
	 * @param contrast
	 *            The new contrast, with 0.0 as the normal level. It is
	 *            passed on as (contrast + 100) / 100, with 1.0 as the
	 *            normal level.
	 */
	
	@Override
	public void setContrast(final float contrast){
		// 0 maps to 1.0, the neutral level. -100 maps to 0 and 100 maps to 2.0.
		float newcontransts = (contrast+100.0f)/100.0f;
		super.setContrast(newcontransts);
	} 
}
