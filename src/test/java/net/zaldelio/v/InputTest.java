/*
 * Drives BaseView and BaseActivity with synthetic touch, mouse, key, input-method and game-pad
 * events under Robolectric, and compares the engine calls that ShadowBaseActivity records, in
 * order, with the expected ones. Every test starts from startApp, which leaves an activity with
 * its view, a 1080 by 1920 surface and an empty call list. The helpers motion, touch and key build
 * the events, and pad builds devices for the shadow InputManager. The xhdpi qualifier gives a
 * density of 2, so pixel positions reach the engine halved, 100 becoming 50.
 */
package net.zaldelio.v;

import static net.zaldelio.v.MainActivityTest.call;
import static net.zaldelio.v.ShadowBaseActivity.calls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.InputDeviceBuilder;
import org.robolectric.shadows.ShadowInputManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class InputTest {
	/**
	 * Set afresh by startApp before each test; view is the activity's mView, which is only set at
	 * start because start grants the permissions first.
	 */
	BaseActivity activity;
	BaseView view;

	@Before
	public void startApp() {
		activity = MainActivityTest.start().get();
		view = activity.mView;
		// the scale that input is divided by comes with the surface, before any input
		MainActivityTest.surface(activity, "changed", new Surface(), 1080, 1920);
		// drops the pads that an earlier test left behind
		BaseActivity.updateGamePads();
		// Cleared last, so the calls made by setup itself never reach a test's assertions; the
		// list is static and outlives each test.
		calls.clear();
	}

	/**
	 * Each row is one pointer: its id, then pairs of axis constant and value, so { 0, AXIS_X, 100,
	 * AXIS_Y, 200 } is pointer 0 at (100, 200); rows must have odd length, or a + 1 runs past the
	 * end.
	 */
	static MotionEvent motion(int action, int source, int deviceId, float[][] pointers) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers.length];
		for (int i = 0; i < pointers.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = (int) pointers[i][0];
			coords[i] = new MotionEvent.PointerCoords();
			for (int a = 1; a < pointers[i].length; a += 2) {
				coords[i].setAxisValue((int) pointers[i][a], pointers[i][a + 1]);
			}
		}
		// Both times, meta and button state, edge flags and flags are zero and both precisions are
		// 1; only action, pointers, device id and source vary between calls.
		return MotionEvent.obtain(0, 0, action, pointers.length, properties, coords, 0, 0, 1, 1, deviceId, 0, source, 0);
	}

	/**
	 * Takes each pointer as { id, x, y } and widens it to the axis rows that motion expects, from
	 * device 0 with the touchscreen source.
	 */
	static MotionEvent touch(int action, float[]... pointers) {
		float[][] axes = new float[pointers.length][];
		for (int i = 0; i < pointers.length; i++) {
			axes[i] = new float[] { pointers[i][0], MotionEvent.AXIS_X, pointers[i][1], MotionEvent.AXIS_Y, pointers[i][2] };
		}
		return motion(action, InputDevice.SOURCE_TOUCHSCREEN, 0, axes);
	}

	/**
	 * The argument order differs from the KeyEvent constructor, which takes repeat before meta
	 * state; scan code, flags and both times are 0.
	 */
	static KeyEvent key(int action, int code, int meta, int repeat, int deviceId, int source) {
		return new KeyEvent(0, 0, action, code, repeat, meta, deviceId, 0, 0, source);
	}

	/**
	 * A first press (repeat 0) from the virtual keyboard device, whose id -1 isGamePad rejects in
	 * gamePadsAreAnnouncedOnceAndDroppedWhenGone.
	 */
	static KeyEvent key(int action, int code, int meta) {
		return key(action, code, meta, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, InputDevice.SOURCE_KEYBOARD);
	}

	@Test
	public void touchSendsStateIdAndDpPositionOfEachPointer() {
		// Ids 0 and 7 differ from the indexes 0 and 1, so the expected calls show that the engine
		// gets the id, not the index.
		float[] first = { 0, 100, 200 };
		float[] second = { 7, 300, 400 };
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, first));
		// ORing 1 into the pointer-index bits makes this event about the second pointer, id 7, so
		// only that pointer is reported as pressed.
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), first, second));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, first, second));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), first, second));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, first));
		view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, first, second));
		// State is 1 for a press, 2 for a move, 3 for a release and 4 for a cancel; press and
		// release name only the pointer the action concerns, while move and cancel report every
		// pointer, and (300, 400) arrives as (150, 200).
		assertEquals(Arrays.asList(
				call("touch", 1, 0, 50f, 100f),
				call("touch", 1, 7, 150f, 200f),
				call("touch", 2, 0, 50f, 100f), call("touch", 2, 7, 150f, 200f),
				call("touch", 3, 7, 150f, 200f),
				call("touch", 3, 0, 50f, 100f),
				call("touch", 4, 0, 50f, 100f), call("touch", 4, 7, 150f, 200f)), calls);
	}

	@Test
	public void mouseHoverMovesInDpAndOtherMotionIsNotHandled() {
		float[][] pointer = { { 0, MotionEvent.AXIS_X, 100, MotionEvent.AXIS_Y, 200 } };
		// A hover move from the mouse source reaches handleMouseMove with the hover position
		// halved, (100, 200) giving (50, 100).
		view.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_HOVER_MOVE, InputDevice.SOURCE_MOUSE, 0, pointer));
		assertEquals(Arrays.asList(call("handleMouseMove", 50f, 100f)), calls);
		// Called directly so the return value can be read: a mouse scroll is not handled and
		// records nothing, leaving only the hover call.
		assertFalse(view.onGenericMotionEvent(motion(MotionEvent.ACTION_SCROLL, InputDevice.SOURCE_MOUSE, 0, pointer)));
		assertEquals(1, calls.size());
	}

	@Test
	public void keyboardKeysReachHandleKeyAndPrintingKeysBecomeText() {
		// a printing key before any input method has connected
		view.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B, 0));
		view.onCreateInputConnection(new EditorInfo());
		// Shift sets the second flag of handleKey and also changes the text, giving A rather than
		// a.
		view.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, KeyEvent.META_SHIFT_ON));
		// A release reports alt in the last flag and produces no text.
		view.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, KeyEvent.META_ALT_ON));
		// With ctrl held the press reaches handleKey with the ctrl flag set but yields no text.
		view.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, KeyEvent.META_CTRL_ON));
		// handleKey takes down, key code, shift, ctrl and alt in that order, and its call comes
		// before the text the key produces.
		assertEquals(Arrays.asList(
				call("handleKey", true, KeyEvent.KEYCODE_B, false, false, false),
				call("handleText", "b"),
				call("handleKey", true, KeyEvent.KEYCODE_A, true, false, false),
				call("handleText", "A"),
				call("handleKey", false, KeyEvent.KEYCODE_A, false, false, true),
				call("handleKey", true, KeyEvent.KEYCODE_A, false, true, false)), calls);
	}

	@Test
	public void inputConnectionTurnsImeEditsIntoEngineCalls() {
		InputConnection connection = view.onCreateInputConnection(new EditorInfo());
		connection.commitText("hi", 1);
		// A committed newline becomes an Enter press and release instead of text.
		connection.commitText("\n", 1);
		// Composing text goes to handleEditText, here with both cursor values 0, and is sent as
		// text only when composing finishes.
		connection.setComposingText("ab", 1);
		connection.finishComposingText();
		// Deleting 3 characters before the cursor becomes 3 Delete presses, each followed by its
		// release.
		connection.deleteSurroundingText(3, 0);
		List<List<Object>> expected = new ArrayList<>(Arrays.asList(
				call("handleText", "hi"),
				call("handleKey", true, KeyEvent.KEYCODE_ENTER, false, false, false),
				call("handleKey", false, KeyEvent.KEYCODE_ENTER, false, false, false),
				call("handleEditText", "ab", 0, 0),
				call("handleText", "ab")));
		for (int i = 0; i < 3; i++) {
			expected.add(call("handleKey", true, KeyEvent.KEYCODE_DEL, false, false, false));
			expected.add(call("handleKey", false, KeyEvent.KEYCODE_DEL, false, false, false));
		}
		assertEquals(expected, calls);
	}

	@Test
	public void softKeyboardShowsAndHides() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		activity.showKeyboard();
		assertTrue(shadowOf(imm).isSoftInputVisible());
		activity.hideKeyboard();
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	/**
	 * The shadow of the activity's InputManager, whose device list the tests edit to add and
	 * remove pads.
	 */
	ShadowInputManager inputManager() {
		return shadowOf(activity.getSystemService(InputManager.class));
	}

	/**
	 * Builds a device whose name Pad id and descriptor pad-id the connect call echoes, with
	 * joystick ranges for X, the gas trigger (0 to 1) and both hat axes (-1 to 1).
	 */
	static InputDevice pad(int id, int sources) {
		return InputDeviceBuilder.newBuilder().setId(id).setName("Pad " + id).setDescriptor("pad-" + id).setSources(sources)
				.addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
				.addMotionRange(MotionEvent.AXIS_GAS, InputDevice.SOURCE_JOYSTICK, 0, 1, 0, 0, 0)
				.addMotionRange(MotionEvent.AXIS_HAT_X, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
				.addMotionRange(MotionEvent.AXIS_HAT_Y, InputDevice.SOURCE_JOYSTICK, -1, 1, 0, 0, 0)
				.build();
	}

	@Test
	public void gamePadsAreAnnouncedOnceAndDroppedWhenGone() {
		inputManager().addInputDevice(pad(5, InputDevice.SOURCE_GAMEPAD));
		// Pad 6 has only the keyboard source and is never announced.
		inputManager().addInputDevice(pad(6, InputDevice.SOURCE_KEYBOARD));
		BaseActivity.updateGamePads();
		// The second update finds pad 5 already known and announces nothing, so one connect call
		// is expected.
		BaseActivity.updateGamePads();
		inputManager().removeInputDevice(5);
		BaseActivity.updateGamePads();
		assertEquals(Arrays.asList(call("handleGamePadConnect", 5, "Pad 5", "pad-5"), call("handleGamePadDisconnect", 5)), calls);

		// Pads 7 and 8 are checked without an update, so isGamePad answers for pads not yet
		// announced: joystick and D-pad sources count, keyboard does not, and unknown ids 9 and -1
		// give false.
		inputManager().addInputDevice(pad(7, InputDevice.SOURCE_JOYSTICK));
		inputManager().addInputDevice(pad(8, InputDevice.SOURCE_DPAD));
		assertTrue(BaseActivity.isGamePad(7));
		assertTrue(BaseActivity.isGamePad(8));
		assertFalse(BaseActivity.isGamePad(6));
		assertFalse(BaseActivity.isGamePad(9));
		assertFalse(BaseActivity.isGamePad(-1));
	}

	@Test
	public void gamePadButtonsSticksTriggersAndHatsBecomeNumberedInputs() {
		int source = InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK;
		inputManager().addInputDevice(pad(5, source));
		float[][] axes = { { 0, MotionEvent.AXIS_X, 0.5f, MotionEvent.AXIS_GAS, 0.25f, MotionEvent.AXIS_HAT_X, -1, MotionEvent.AXIS_HAT_Y, 1 } };
		// a pad that updateGamePads has not seen is dropped
		view.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 5, source));
		// The key reaches neither handleGamePadInput nor handleKey.
		assertTrue(calls.isEmpty());

		BaseActivity.updateGamePads();
		calls.clear();
		view.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 5, source));
		// The same press with repeat 1 records nothing; only the first press and the release of A,
		// button 10, are sent.
		view.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 1, 5, source));
		view.dispatchKeyEvent(key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 5, source));
		view.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2, 0, 0, 5, source));
		view.dispatchKeyEvent(key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R2, 0, 0, 5, source));
		// The pad's motion is handled, unlike the mouse scroll; AXIS_Y, which the pad declares no
		// range for, gives no call.
		assertTrue(view.onGenericMotionEvent(motion(MotionEvent.ACTION_MOVE, source, 5, axes)));
		// X 0.5 goes out as axis 0 unchanged; gas 0.25 arrives on 5, the R2 number, as -0.5, which
		// is 0.25 * 2 - 1; hat X -1 (left) sets 8 to 1 and 9 to 0, hat Y 1 (down) sets 6 to 0 and
		// 7 to 1.
		assertEquals(Arrays.asList(
				call("handleGamePadInput", 5, 10, 1f),
				call("handleGamePadInput", 5, 10, 0f),
				call("handleGamePadInput", 5, 4, 1f),
				call("handleGamePadInput", 5, 5, 1f),
				call("handleGamePadInput", 5, 0, 0.5f),
				call("handleGamePadInput", 5, 5, -0.5f),
				call("handleGamePadInput", 5, 8, 1f),
				call("handleGamePadInput", 5, 9, 0f),
				call("handleGamePadInput", 5, 6, 0f),
				call("handleGamePadInput", 5, 7, 1f)), calls);
	}
}
