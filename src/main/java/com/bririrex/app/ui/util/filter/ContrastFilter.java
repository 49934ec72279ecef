package com.bririrex.app.ui.util.filter;

import jp.co.cyberagent.android.gpuimage.bg;

public class ContrastFilter extends bg {
	
	@Override
	public void a() {
		super.a();
		/**初始化为不调整对比度**/
		a(0.0f);
	}

	/**
	 * @param contrast
	 *            The new contrast, with 0.0 as the normal level. It is
	 *            passed on as (contrast + 100) / 100, with 1.0 as the
	 *            normal level.
	 */
	
	@Override
	public void a(final float contrast){
		// 0 maps to 1.0, the neutral level. -100 maps to 0 and 100 maps to 2.0.
		float newcontransts = (contrast+100.0f)/100.0f;
		super.a(newcontransts);
	} 
}
