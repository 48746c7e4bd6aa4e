/*
 * Stand-in for libnative-lib, the native engine and renderer behind BaseActivity, which is not
 * rebuilt here: a Robolectric shadow that records each native call and its arguments in calls.
 */
package net.zaldelio.v;

import android.view.Surface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowActivity;

@Implements(BaseActivity.class)
public class ShadowBaseActivity extends ShadowActivity {
	/** Each call as its name followed by its arguments. */
	public static final List<List<Object>> calls = new ArrayList<>();

	public static List<List<Object>> calls(String name) {
		List<List<Object>> named = new ArrayList<>();
		for (List<Object> call : calls) {
			if (call.get(0).equals(name)) {
				named.add(call);
			}
		}
		return named;
	}

	private static void record(Object... call) {
		calls.add(Arrays.asList(call));
	}

	@Resetter
	public static void reset() {
		calls.clear();
	}

	@Implementation
	protected static void init(int width, int height, float scale) { record("init", width, height, scale); }
	@Implementation
	protected static void setSurface(Surface surface) { record("setSurface", surface); }
	@Implementation
	protected static void reshape(int width, int height) { record("reshape", width, height); }
	@Implementation
	protected static void pause() { record("pause"); }
	@Implementation
	protected static void resume() { record("resume"); }
	@Implementation
	protected static void stop() { record("stop"); }
	@Implementation
	protected static void exit() { record("exit"); }
	@Implementation
	protected static void update() { record("update"); }
	@Implementation
	protected static void touch(int state, int id, float x, float y) { record("touch", state, id, x, y); }
	@Implementation
	protected static void handleMouseMove(float dx, float dy) { record("handleMouseMove", dx, dy); }
	@Implementation
	protected static void handleText(String text) { record("handleText", text); }
	@Implementation
	protected static void handleEditText(String text, int curFrom, int curTo) { record("handleEditText", text, curFrom, curTo); }
	@Implementation
	protected static void handleKey(boolean down, int code, boolean shift, boolean ctrl, boolean alt) { record("handleKey", down, code, shift, ctrl, alt); }
	@Implementation
	protected static void setAppProperty(String name, String value) { record("setAppProperty", name, value); }
	@Implementation
	protected static void handleGamePadConnect(int id, String name, String descriptor) { record("handleGamePadConnect", id, name, descriptor); }
	@Implementation
	protected static void handleGamePadDisconnect(int id) { record("handleGamePadDisconnect", id); }
	@Implementation
	protected static void handleGamePadInput(int id, int button, float val) { record("handleGamePadInput", id, button, val); }
}
