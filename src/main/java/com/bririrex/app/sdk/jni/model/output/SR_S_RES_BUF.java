/*
 * Result holder whose list is created on the first add; add never touches length.
 */
package com.bririrex.app.sdk.jni.model.output;

import java.util.ArrayList;
import java.util.List;

public class SR_S_RES_BUF {
	public int length;
	public List<SR_S_RES_INFO> infoList;

	public void add(SR_S_RES_INFO info) {
		if (infoList == null) {
			infoList = new ArrayList<SR_S_RES_INFO>();
		}
		infoList.add(info);
	}
}
