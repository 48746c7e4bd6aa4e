/*
 * At startup, checks the audio recording and external storage permissions and requests any that
 * are not yet granted. When all three are already held, it calls finishOnCreate directly;
 * otherwise this method does not call it.
 */
package net.zaldelio.vTEST;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;

import net.zaldelio.v.BaseActivity;

public class MainActivity extends BaseActivity {

	public static final String logTag = "vTEST.MainActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i(logTag, "onCreate");
		super.onCreate(savedInstanceState);

		String[] PERMISSIONS = {
				Manifest.permission.RECORD_AUDIO,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE
		};

		ArrayList<String> missingPermissions = new ArrayList<>();
		for (String permission : PERMISSIONS) {
			if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
				missingPermissions.add(permission);
			}
		}

		if (!missingPermissions.isEmpty()) {
			// Only the missing permissions are requested, under request code 1, so if only audio
			// is denied the request asks for that alone.
			ActivityCompat.requestPermissions(this, missingPermissions.toArray(new String[0]), 1);
		} else {
			// We already have permission, so handle as normal
			finishOnCreate();
		}
	}
}
