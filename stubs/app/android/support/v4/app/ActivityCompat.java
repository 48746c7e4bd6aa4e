/*
 * Replacement for the support library's ActivityCompat, which no registry here serves: only the
 * call that the app makes, handed on to the framework.
 */
package android.support.v4.app;

import android.app.Activity;

public class ActivityCompat {
	/**
	 * Unlike the support library, this has no fallback below API 23, where Activity lacks
	 * requestPermissions.
	 */
	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		activity.requestPermissions(permissions, requestCode);
	}
}
