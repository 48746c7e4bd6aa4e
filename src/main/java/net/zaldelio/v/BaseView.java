/*
 * Forwards touch, hover, key, gamepad and soft-keyboard input from a surface to BaseActivity's
 * static handlers, dividing positions by BaseActivity.scale. Gamepad devices are checked first, so
 * their events never reach the keyboard or mouse paths. Text flows through the inner
 * MyInputConnection, which is replaced each time an input method connects and also receives text
 * that onKey commits.
 */
package net.zaldelio.v;

import android.content.Context;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

class BaseView extends SurfaceView implements View.OnKeyListener {
	private static final String logTag = "v.BaseView";
	/**
	 * Shared by onKey and sendKeyEvent as the target for committed characters; it always points at
	 * the most recently created connection.
	 */
	private InputConnection inputConnection = new MyInputConnection(this, true);
	public BaseView(Context context) {
		super(context);
		// This is what lets requestFocus in onTouchEvent succeed, so hardware keys reach this
		// listener after a tap.
		setFocusableInTouchMode(true);
		setOnKeyListener(this);
	}

	@Override
	public boolean onGenericMotionEvent(MotionEvent me) {
		if (BaseActivity.isGamePad(me.getDeviceId())) {
			// handle gamepad events
			BaseActivity.handleGamePadEvent(me);
			return true;
		} else {
			// Only hover movement reaches the mouse handler; other non-gamepad motion falls
			// through unhandled.
			if (me.getAction() == MotionEvent.ACTION_HOVER_MOVE) {
				// With scale 2, a hover at x 300 is reported as 150.
				BaseActivity.handleMouseMove(me.getX() * (1.0f / BaseActivity.scale), me.getY() * (1.0f / BaseActivity.scale));
			}
			return false;
		}
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent ke) {
		int inputDevice = ke.getSource();
		if (BaseActivity.isGamePad(ke.getDeviceId())) {
			// handle gamepad events
			if (ke.getRepeatCount() == 0) {
				BaseActivity.handleGamePadEvent(ke);
			}
			return true;
		} else if ((inputDevice & InputDevice.SOURCE_KEYBOARD) != 0) {
			if (ke.getAction() == KeyEvent.ACTION_DOWN) {
				BaseActivity.handleKeyEvent(ke);
				if (isTextInputEvent(ke)) {
					// Until an IME connects, the view's own connection takes the text.
					inputConnection.commitText(String.valueOf((char) ke.getUnicodeChar()), 1);
				}
				return true;
			} else if (ke.getAction() == KeyEvent.ACTION_UP) {
				BaseActivity.handleKeyEvent(ke);
				return true; //Overrides some presses, example: BACK
			}
		}
		return false;
	}

	public static boolean isTextInputEvent(KeyEvent event) {
		// A Ctrl chord such as Ctrl+C yields no text even though the key itself prints a
		// character.
		if (event.isCtrlPressed()) {
			return false;
		}
		return event.isPrintingKey() || event.getKeyCode() == KeyEvent.KEYCODE_SPACE;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo ei) {
		ei.inputType = InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_FILTER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
		ei.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN;
		// A new connection for each request, stored so that onKey commits into the one the input
		// method is using.
		inputConnection = new MyInputConnection(this, true);
		return inputConnection;
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		requestFocus();
		int touchId;
		int state;
		float invScale = 1.0f / BaseActivity.scale;
		int a = me.getAction();
		switch (a & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_CANCEL: {
				int pointerCount = me.getPointerCount();
				// Every pointer gets the same state, so a MOVE with two fingers sends two state-2
				// touches.
				for (int i = 0; i < pointerCount; ++i) {
					touchId = me.getPointerId(i);
					state = GetStateFromAction(a & MotionEvent.ACTION_MASK);
					BaseActivity.touch(state, touchId, me.getX(i) * invScale, me.getY(i) * invScale);
				}
				break;
			}
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_POINTER_UP: {
				// For a = 0x0105 the action is 5 (POINTER_DOWN) and the index is 1, so only the
				// second finger is reported, with state 1.
				int i = (a & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
				touchId = me.getPointerId(i);
				state = GetStateFromAction(a & MotionEvent.ACTION_MASK);
				BaseActivity.touch(state, touchId, me.getX(i) * invScale, me.getY(i) * invScale);
				break;
			}
		}
		return true; /* indicate event was handled */
	}

	public class MyInputConnection extends BaseInputConnection {
		View view;
		String composingText = "";

		MyInputConnection(View targetView, boolean fullEditor) {
			super(targetView, fullEditor);
			view = targetView;
		}

		@Override
		public boolean setComposingRegion(int start, int end) {
			/* a non-empty composing region restarts the ime */
			if (start == 0 && end == 0) {
				return super.setComposingRegion(start, end);
			} else {
				InputMethodManager ims = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				ims.restartInput(view);
				return false;
			}
		}

		@Override
		public boolean finishComposingText() {
			// Pending composition goes through commitText, so handleText sees it before super ends
			// the composing span.
			if (composingText.length() > 0) {
				commitText(composingText, 0);
			}
			return super.finishComposingText();
		}

		@Override
		public boolean sendKeyEvent(KeyEvent event) {
			BaseActivity.handleKeyEvent(event);
			// A printable key down from the input method reaches BaseActivity both as a raw key
			// event and as committed text.
			if (event.getAction() == KeyEvent.ACTION_DOWN && isTextInputEvent(event)) {
				inputConnection.commitText(String.valueOf((char) event.getUnicodeChar()), 1);
			}
			return super.sendKeyEvent(event);
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition) {
			// Cleared first so that finishComposingText does not commit the same text again.
			composingText = "";
			// The newline is never inserted into the editable; it becomes a synthetic Enter press.
			if (text.length() == 1 && text.charAt(0) == '\n') {
				/* Enter was pressed */
				BaseActivity.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
				BaseActivity.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
				return true;
			}
			BaseActivity.handleText(text.toString());
			return super.commitText(text, newCursorPosition);
		}

		@Override
		public boolean setComposingText(CharSequence text, int newCursorPosition) {
			composingText = text.toString();
			// The whole composing string is sent on every update, not just the change.
			BaseActivity.handleEditText(text.toString(), 0, 0);

			return super.setComposingText(text, newCursorPosition);
		}

		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) {
			// Only backward deletion becomes key presses: beforeLength 3 with afterLength 0 sends
			// three DEL down/up pairs, while anything else goes to super.
			if (beforeLength > 0 && afterLength == 0) {
				// backspace(s)
				while (beforeLength-- > 0) {
					BaseActivity.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
					BaseActivity.handleKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
				}
				return true;
			}
			return super.deleteSurroundingText(beforeLength, afterLength);
		}
	}

	public void showKeyboard(String initText) {
		InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mgr != null) {
			// Non-empty text forces the soft keyboard up, and empty text hides it.
			if (initText.length() > 0) {
				mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
				mgr.setInputMethod(getWindowToken(), initText);
			} else {
				mgr.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
	}

	/**
	 * Down and pointer down map to 1, move to 2, up and pointer up to 3, cancel to 4, and any
	 * other action to 0.
	 */
	static int GetStateFromAction(int a) {
		switch (a) {
			case MotionEvent.ACTION_DOWN:
				return 1;
			case MotionEvent.ACTION_MOVE:
				return 2;
			case MotionEvent.ACTION_UP:
				return 3;
			case MotionEvent.ACTION_CANCEL:
				return 4;
			case MotionEvent.ACTION_POINTER_DOWN:
				return 1;
			case MotionEvent.ACTION_POINTER_UP:
				return 3;
			default:
				break;
		}
		return 0;
	}
}
