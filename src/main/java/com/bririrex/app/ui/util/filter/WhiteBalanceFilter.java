package com.bririrex.app.ui.util.filter;

import jp.co.cyberagent.android.gpuimage.bz;

public class WhiteBalanceFilter extends bz{
	@Override
	public void a() {
		super.a();
		/**初始化为不调整白平衡**/
		a(0.0f);		
	}
	
	/**
	 * @param temperature
	 *            The new whitebalance, with 0.0 as the normal level.
	 *            It is converted to a new temperature.
	 */
	@Override
	public void a(final float temperature){
		float newtemperature = 0.0f;
		// 0 maps to 6504 and 100 maps to 23000. Negative values run from 2000 at -100 up to 6504,
		// so -50 gives 4252.
		if(temperature >= 0){
			newtemperature = temperature/100.0f  * 16496 + 6504.0f;
		}else{
			newtemperature = (temperature + 100.0f)/100.0f * 4504.0f + 2000.0f;
		}
		super.a(newtemperature);
	}
}
