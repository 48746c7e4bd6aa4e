/*
 * Stand-in for JUCE's Java side, which is not served here: it keeps the application context that
 * it is handed, as the real one does for the native code.
 */
package com.roli.juce;

import android.content.Context;

public class Java {
	private static Context context;

	public static void initialiseJUCE(Context appContext) {
		// Only stores it, where JUCE's version hands it to native code.
		context = appContext;
	}
}
