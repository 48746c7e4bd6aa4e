/*
 * Hosts a native engine in an Android activity: it loads native-lib, hands it a drawing surface
 * and its size, pumps its update call from a main-thread Handler, and forwards keys and gamepads
 * to its native entry points. Startup is split: onCreate takes a multicast lock and initialises
 * JUCE, and finishOnCreate copies assets and builds the view once a permission result arrives.
 * surfaceChanged calls native init on its first call only and starts the update loop, and the
 * surface callbacks toggle running to set how fast that loop polls. Gamepads live in a static list
 * that updateGamePads rebuilds and that handleGamePadEvent reads, so a device's events are dropped
 * until updateGamePads has seen it.
 */
package net.zaldelio.v;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.InputDevice;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.roli.juce.Java;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ly.count.android.sdk.Countly;

public class BaseActivity extends Activity implements SurfaceHolder.Callback
{
    static {
        // Runs when the class is initialised, so the library is loaded before any of the native
        // methods declared below can be called.
        System.loadLibrary("native-lib");
    }

    /**
     * Stays null until finishOnCreate runs, so showKeyboard and hideKeyboard must not be called
     * before a permission result has arrived.
     */
    BaseView mView;
    private WifiManager.MulticastLock multicastLock;

    /**
     * Makes surfaceChanged call native init and start the update loop only on its first call for
     * this activity instance.
     */
    boolean first = true;
    volatile boolean running = false;
    private static final String logTag = "v.BaseActivity";

    // button / axis indices passed to handleGamePadInput
    private static final int BASE_GAMEPADBUTTON_LEFT_THUMB_STICK_X = 0;
    private static final int BASE_GAMEPADBUTTON_LEFT_THUMB_STICK_Y = 1;
    private static final int BASE_GAMEPADBUTTON_RIGHT_THUMB_STICK_X = 2;
    private static final int BASE_GAMEPADBUTTON_RIGHT_THUMB_STICK_Y = 3;
    private static final int BASE_GAMEPADBUTTON_LEFT_TRIGGER = 4;
    private static final int BASE_GAMEPADBUTTON_RIGHT_TRIGGER = 5;
    private static final int BASE_GAMEPADBUTTON_DPAD_UP = 6;
    private static final int BASE_GAMEPADBUTTON_DPAD_DOWN = 7;
    private static final int BASE_GAMEPADBUTTON_DPAD_LEFT = 8;
    private static final int BASE_GAMEPADBUTTON_DPAD_RIGHT = 9;
    private static final int BASE_GAMEPADBUTTON_A = 10;
    private static final int BASE_GAMEPADBUTTON_B = 11;
    private static final int BASE_GAMEPADBUTTON_X = 12;
    private static final int BASE_GAMEPADBUTTON_Y = 13;
    private static final int BASE_GAMEPADBUTTON_LEFT_THUMB = 14;
    private static final int BASE_GAMEPADBUTTON_RIGHT_THUMB = 15;
    private static final int BASE_GAMEPADBUTTON_LEFT_SHOULDER = 16;
    private static final int BASE_GAMEPADBUTTON_RIGHT_SHOULDER = 17;
    private static final int BASE_GAMEPADBUTTON_START = 18;
    private static final int BASE_GAMEPADBUTTON_SELECT = 19;

    public static void handleKeyEvent (KeyEvent ev) {
        // Any action other than ACTION_DOWN, including ACTION_UP, is passed as a release (down =
        // false).
        handleKey(ev.getAction() == KeyEvent.ACTION_DOWN,
                ev.getKeyCode(),
                ev.isShiftPressed(),
                ev.isCtrlPressed(),
                ev.isAltPressed());
    }

    public static void handleGamePadEvent (InputEvent ev) {
        // Events from a device that updateGamePads has not registered give null here and are
        // ignored.
        GamePad gamePad = findGamePad(ev.getDeviceId());
        if (gamePad != null) {
            if (ev instanceof KeyEvent) {
                KeyEvent kev = (KeyEvent)ev;
                // A key action other than ACTION_DOWN gives 0.0, so each button is reported as
                // fully pressed (1.0) or released (0.0), never in between.
                boolean down = kev.getAction() == KeyEvent.ACTION_DOWN;
                switch(kev.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_DPAD_UP, down ? 1.0f : 0.0f);
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_DPAD_DOWN, down ? 1.0f : 0.0f);
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_DPAD_LEFT, down ? 1.0f : 0.0f);
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_DPAD_RIGHT, down ? 1.0f : 0.0f);
                    break;
                case KeyEvent.KEYCODE_BUTTON_A:
                    handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_A, down ? 1.0f : 0.0f);
                    break;
                case KeyEvent.KEYCODE_BUTTON_B:
                    handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_B, down ? 1.0f : 0.0f);
                    break;
                case KeyEvent.KEYCODE_BUTTON_X:
                    handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_X, down ? 1.0f : 0.0f);
                    break;
                case KeyEvent.KEYCODE_BUTTON_Y:
                    handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_Y, down ? 1.0f : 0.0f);
                    break;
                case KeyEvent.KEYCODE_BUTTON_START:
                    handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_START, down ? 1.0f : 0.0f);
                    break;
                case KeyEvent.KEYCODE_BUTTON_SELECT:
                    handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_SELECT, down ? 1.0f : 0.0f);
                    break;
                case KeyEvent.KEYCODE_BUTTON_THUMBL:
                    handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_LEFT_THUMB, down ? 1.0f : 0.0f);
                    break;
                case KeyEvent.KEYCODE_BUTTON_THUMBR:
                    handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_RIGHT_THUMB, down ? 1.0f : 0.0f);
                    break;
                case KeyEvent.KEYCODE_BUTTON_L1:
                    handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_LEFT_SHOULDER, down ? 1.0f : 0.0f);
                    break;
                case KeyEvent.KEYCODE_BUTTON_R1:
                    handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_RIGHT_SHOULDER, down ? 1.0f : 0.0f);
                    break;
                case KeyEvent.KEYCODE_BUTTON_L2:
                    handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_LEFT_TRIGGER, down ? 1.0f : 0.0f);
                    break;
                case KeyEvent.KEYCODE_BUTTON_R2:
                    handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_RIGHT_TRIGGER, down ? 1.0f : 0.0f);
                    break;
                // Other key codes are ignored, so the stick and trigger slots 0 to 5 arrive here
                // only through the L2 and R2 keys.
                default:
                    break;
                }
            } else if (ev instanceof MotionEvent) {
                MotionEvent mev = (MotionEvent)ev;

                int index = mev.getActionIndex();

                int action = mev.getActionMasked();
                // Only ACTION_MOVE is handled, and every other motion action is dropped.
                switch (action) {
                case MotionEvent.ACTION_MOVE:
                {
                    // Re-sends every registered axis on each move, not just the ones that changed.
                    for (int i = 0; i < gamePad.axes.size(); i++) {
                        InputDevice.MotionRange motionRange = gamePad.axes.get(i);
                        float val = mev.getAxisValue(motionRange.getAxis(), index);
                        // Maps the axis range onto -1..1. For a stick with min -1 and range 2, a
                        // raw 0.5 gives (1.5 / 2 * 2) - 1 = 0.5. For a trigger with min 0 and
                        // range 1, a raw 0.25 gives 0.5 - 1 = -0.5, and a released trigger reports
                        // -1.
                        val = ((val - motionRange.getMin()) / motionRange.getRange() * 2.0f) - 1.0f;
                        switch (motionRange.getAxis()) {
                        case MotionEvent.AXIS_X:
                            handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_LEFT_THUMB_STICK_X, val);
                            break;
                        case MotionEvent.AXIS_Y:
                            handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_LEFT_THUMB_STICK_Y, val);
                            break;
                        case MotionEvent.AXIS_Z:
                            handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_RIGHT_THUMB_STICK_X, val);
                            break;
                        case MotionEvent.AXIS_RZ:
                            handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_RIGHT_THUMB_STICK_Y, val);
                            break;
                        case MotionEvent.AXIS_BRAKE:
                            handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_LEFT_TRIGGER, val);
                            break;
                        case MotionEvent.AXIS_GAS:
                            handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_RIGHT_TRIGGER, val);
                            break;
                        default:
                            break;
                        }
                    }
                    for (int i = 0; i < gamePad.hats.size(); i++) {
                        InputDevice.MotionRange motionRange = gamePad.hats.get(i);
                        float val = mev.getAxisValue(motionRange.getAxis(), index);
                        val = ((val - motionRange.getMin()) / motionRange.getRange() * 2.0f) - 1.0f;
                        switch (motionRange.getAxis()) {
                        case MotionEvent.AXIS_HAT_X:
                            // The value is compared with the range's own min and max. For a hat
                            // with range -1..1, normalising leaves -1, 0 and 1 unchanged, so -1
                            // presses left, 1 presses right and 0 releases both.
                            handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_DPAD_LEFT,  val == motionRange.getMin() ? 1.0f : 0.0f);
                            handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_DPAD_RIGHT, val == motionRange.getMax() ? 1.0f : 0.0f);
                            break;
                        case MotionEvent.AXIS_HAT_Y:
                            handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_DPAD_UP,   val == motionRange.getMin() ? 1.0f : 0.0f);
                            handleGamePadInput(gamePad.id, BASE_GAMEPADBUTTON_DPAD_DOWN, val == motionRange.getMax() ? 1.0f : 0.0f);
                            break;
                        default:
                            break;
                        }
                    }
                        break;
                }

                }

            }
        }
    }

    public static boolean isGamePad(int deviceId) {
        // Negative ids are rejected before the device lookup.
        if (deviceId < 0) return false;
        InputDevice device = InputDevice.getDevice(deviceId);
        if (device == null) return false;
        int sources = device.getSources();

        // SOURCE_GAMEPAD and SOURCE_DPAD must match in all of their bits, but any bit of the
        // joystick class is enough.
        if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) {
            return true;
        }
        if ((sources & InputDevice.SOURCE_CLASS_JOYSTICK) != 0) {
            return true;
        }
        if ((sources & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD) {
            return true;
        }
        return false;
    }

    private static GamePad findGamePad(int deviceId) {
        // Linear search by device id, giving null when no registered pad has that id.
        for (GamePad gp: gamePads) {
            if (gp.id == deviceId) return gp;
        }
        return null;
    }

    /**
     * One registered controller. The connected flag is scratch state for the mark-and-sweep in
     * updateGamePads.
     */
    private static class GamePad {
        int id;
        String name;
        String descriptor;
        int number;
        /**
         * Joystick-class motion ranges other than the two hat axes.
         */
        ArrayList<InputDevice.MotionRange> axes;
        /**
         * Only AXIS_HAT_X and AXIS_HAT_Y ranges, which handleGamePadEvent turns into d-pad
         * buttons.
         */
        ArrayList<InputDevice.MotionRange> hats;
        boolean connected;
    }

    /**
     * Shared static state, read by findGamePad and rewritten by updateGamePads.
     */
    private static ArrayList<GamePad> gamePads = new ArrayList<>();

    public static void updateGamePads() {
        // Mark-and-sweep: every pad is marked absent first, and each one still reported by the
        // system is marked present below.
        for (GamePad gp : gamePads) gp.connected = false;
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int i = 0; i < deviceIds.length; i++) {
            if (isGamePad(deviceIds[i])) {
                GamePad gp = findGamePad(deviceIds[i]);
                // A pad already in the list keeps its stored name and ranges, so the native side
                // is told of a connection only once per device id.
                if (gp == null) {
                    InputDevice device = InputDevice.getDevice(deviceIds[i]);

                    gp = new GamePad();
                    gp.id = deviceIds[i];
                    gp.name = device.getName();
                    gp.descriptor = device.getDescriptor();
                    gp.number = device.getControllerNumber();
                    gp.axes = new ArrayList<>();
                    gp.hats = new ArrayList<>();
                    List<InputDevice.MotionRange> motionRanges = device.getMotionRanges();
                    for(Iterator<InputDevice.MotionRange> iter = motionRanges.iterator(); iter.hasNext(); ) {
                        InputDevice.MotionRange motionRange = iter.next();
                        // Only ranges whose source includes every joystick class bit are kept, so
                        // ranges from other sources of the same device are left out.
                        if ((motionRange.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) == InputDevice.SOURCE_CLASS_JOYSTICK) {
                            if (motionRange.getAxis() == MotionEvent.AXIS_HAT_X || motionRange.getAxis() == MotionEvent.AXIS_HAT_Y) {
                                gp.hats.add(motionRange);
                            } else {
                                gp.axes.add(motionRange);
                            }
                        }
                    }
                    gamePads.add(gp);
                    handleGamePadConnect(gp.id, gp.name, gp.descriptor);
                }
                gp.connected = true;
            }
        }
        // Goes through the iterator so that removing a pad while looping does not break the
        // iteration. Each removed pad is first reported to the native side as disconnected.
        for (Iterator<GamePad> iter = gamePads.iterator(); iter.hasNext(); ) {
            GamePad gp = iter.next();
            if (!gp.connected) {
                handleGamePadDisconnect(gp.id);
                iter.remove();
            }
        }
    }

    /**
     * Copies each top-level asset entry into the app's private files, replacing any file of the
     * same name. Failures are logged per entry, so an entry that cannot be opened is skipped while
     * the rest are still copied.
     */
    private void copyAssets() {
        Log.i(logTag, "copyAssets...");
        try {
            String[] files = getAssets().list("");

            for (String fn: files) {
                Log.i(logTag, "" + fn);
                try (InputStream is = getAssets().open(fn);
                     FileOutputStream fos = openFileOutput(fn, Context.MODE_PRIVATE)) {
                    // Streams in 1024-byte chunks. Only the byteCount bytes actually read are
                    // written, so a short final read adds no stale bytes.
                    byte[] buffer = new byte[1024];
                    int byteCount;
                    while ((byteCount = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, byteCount);
                    }
                    fos.flush();
                } catch (Exception e) {
                    Log.i(logTag, "e: " + e);
                }
            }
        } catch (Exception e) {
            Log.i(logTag, "e: " + e);
        }
        Log.i(logTag, "copyAssets... DONE!");
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        Log.i(logTag, "onCreate");
        super.onCreate (savedInstanceState);

        // multicast service discovery
        getApplicationContext().getSystemService(Context.NSD_SERVICE);
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService (Context.WIFI_SERVICE);
        // The lock is reference-counted and acquired once here, and the single release in
        // onDestroy balances it.
        multicastLock = wm.createMulticastLock("MULTICAST_LOCK");
        multicastLock.setReferenceCounted(true);
        multicastLock.acquire();

        // The content view is not built here. That happens in finishOnCreate, which runs from
        // onRequestPermissionsResult.
        Java.initialiseJUCE(getApplicationContext());

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.i(logTag, "onRequestPermissionsResult");
        // The permission results are not inspected, so assets are copied and the view is built
        // whatever was granted. Each call builds a new view.
        finishOnCreate();
    }

    public void finishOnCreate()
    {
        Log.i(logTag, "finishOnCreate");

        copyAssets();

        mView = new BaseView (getApplication());
        mView.getHolder().addCallback(this);
        setContentView(mView);
    }

    @Override
    protected void onPause()
    {
        Log.i(logTag, "onPause");
        // The native side is paused before the framework pause runs. onResume uses the reverse
        // order and resumes it only after super.onResume.
        pause();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        Log.i(logTag, "onResume");
        super.onResume();
        resume();
    }

    @Override
    protected void onStop()
    {
        Log.i(logTag, "onStop");
        stop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        Log.i(logTag, "onDestroy");
        // Removing the callbacks after native exit stops the Runnable from reposting itself and
        // calling update again.
        exit();
        mHandler.removeCallbacks(m_Runnable);
        multicastLock.release();
        super.onDestroy();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) 
    {
        Log.i(logTag, "surfaceChanged");
        setSurface(holder.getSurface());

        // Stored in the static scale field before init and reshape use it.
        scale = getResources ().getDisplayMetrics().density;
        if (first) {
            first = false;
            // Native init gets the size in physical pixels together with the density.
            init(width, height, scale);
            if (Countly.sharedInstance().isInitialized()) {
                setAppProperty("countlyDeviceID", Countly.sharedInstance().getDeviceID());
            }
            // Starts the self-reposting update loop. Because of the first flag, it is posted only
            // once per activity.
            mHandler.postDelayed(m_Runnable, 1);
        }

        float inverseScale = 1.0f / scale;
        // Passes density-independent size, truncated by the int cast. For example, 1080x1920 at
        // density 2.625 gives 411x731.
        reshape ((int) (width * inverseScale), (int) (height * inverseScale));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) 
    {
        Log.i(logTag, "surfaceCreated");
        setSurface(holder.getSurface());
        // Switches the update loop from its one-second idle poll to calling update every
        // millisecond.
        running = true;
    }
    
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Log.i(logTag, "surfaceDestroyed");
        // Cleared before the surface is detached, so the loop stops calling update for the missing
        // surface.
        running = false;
        setSurface(null);
    }
    
    public void showKeyboard() {
        // The empty string passed by hideKeyboard is the hide request, and "text" asks for a text
        // keyboard.
        mView.showKeyboard("text");
    }

    public void hideKeyboard() {
        mView.showKeyboard("");
    }

    /**
     * Display density, set on each surfaceChanged and used to turn pixels into density-independent
     * units.
     */
    public static float scale;

    /**
     * Implemented in native-lib. All of these are static, so the native side keeps no per-activity
     * state through these calls.
     */
    public native static void init(int width, int height, float scale);
    public native static void setSurface(Surface surface);
    public native static void reshape(int width, int height);
    public native static void pause();
    public native static void resume();
    public native static void stop();
    public native static void exit();
    public native static void update();
    public native static void touch(int state, int id, float x, float y);
    public native static void handleMouseMove(float dx, float dy);
    public native static void handleText(String text);
    public native static void handleEditText(String text, int curFrom, int curTo);
    public native static void handleKey(boolean down, int code, boolean shift, boolean ctrl, boolean alt);
    public native static void setAppProperty(String name, String value);
    public native static void handleGamePadConnect(int id, String name, String descriptor);
    public native static void handleGamePadDisconnect(int id);
    public native static void handleGamePadInput(int id, int button, float val);

    // native update loop: every 1ms while the surface exists, otherwise polls once a second
    static Handler mHandler = new Handler();
    /**
     * Created once per activity and posted on the static handler. The no-argument Handler binds to
     * the Looper of the thread that initialises this class, and run executes on that thread.
     */
    private final Runnable m_Runnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself after 1 ms while the surface exists and after 1000 ms otherwise, until
            // onDestroy removes it.
            if (running) {
                update();
                mHandler.postDelayed(m_Runnable, 1);
            } else {
                mHandler.postDelayed(m_Runnable, 1000);
            }
        }
    };
}
