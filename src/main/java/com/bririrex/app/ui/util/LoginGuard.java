package com.bririrex.app.ui.util;

import android.app.Activity;

import com.cam.selvonia_app.R;
import com.bririrex.app.sdk.bz.usermgr.UserManager;

import java.util.HashMap;

public class LoginGuard {
	private final static HashMap<String, LoginCallback> callbacks = new HashMap<>();

	/**
	 * A null activity returns false without a toast. When logged in, callback runs synchronously with
	 * cancel false and true is returned. Otherwise a toast is shown and callback is never called.
	 */
	public static boolean checkLogin(Activity activity, LoginCallback callback) {
		if (activity == null) {
			// 不检查
			return false;
		}

		callbacks.clear();

		if (UserManager.isLoggedIn()) {
			if (callback != null)
				callback.onLoginResult(false);
			return true;
		} else {
			ToastUtils.showShort(R.string.user_need_logon);
			return false;
		}
	}

	public static abstract class LoginCallback {
		public abstract void onLoginResult(boolean cancel);
	}

	private static String buildKey(Activity activity) {
		// The key combines the class name with hashCode.
		return activity.getClass().getName() + "_" + activity.hashCode();
	}

	public static void removeLoginCallback(Activity activity) {
		removeCallback(buildKey(activity));
	}

	public static void removeCallback(String key) {
		if (key == null) {
			return;
		}
		callbacks.remove(key);
	}
}
