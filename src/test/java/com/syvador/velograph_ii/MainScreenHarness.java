package com.syvador.velograph_ii;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.VelographStandIn;

/**
 * The main screen against the device stand-in: the stand-in's packet handler answers UDP on
 * standin.host:2000 (default 127.0.0.1; any 127.x keeps parallel runs apart), the app's own
 * settings point Wi-Fi there as an earlier use would have left them, and VelographII_act is built
 * and run with the main looper following real time.
 */
public class MainScreenHarness {
    public static final String HOST = System.getProperty("standin.host", "127.0.0.1");
    public final VelographStandIn device;
    /** Packets the stand-in got, by command (48, 49, 50, 51, 44, ...). */
    public final AtomicIntegerArray requests = new AtomicIntegerArray(256);
    /** While true the stand-in takes packets and answers none (out of reach). */
    public volatile boolean silent;
    public ActivityController<VelographII_act> controller;
    public VelographII_act act;
    private final DatagramSocket udp;
    private boolean stopped;

    /** Starts the stand-in with the given test object (as its command line takes it). */
    public MainScreenHarness(String object) throws IOException {
        device = new VelographStandIn(object);
        udp = new DatagramSocket(VelographStandIn.DEFAULT_PORT, InetAddress.getByName(HOST));
        Thread t = new Thread(() -> {
            byte[] buf = new byte[2048];
            try {
                while (true) {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    udp.receive(in);
                    requests.incrementAndGet(buf[1] & 0xFF);
                    byte[] r = device.handlePacket(Arrays.copyOf(buf, in.getLength()));
                    if (r != null && !silent)
                        udp.send(new DatagramPacket(r, r.length, in.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed
            }
        }, "stand-in UDP");
        t.setDaemon(true);
        t.start();
    }

    /** Wi-Fi at the stand-in in the app's own settings, then the activity started and loaded. */
    public VelographII_act start() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Velograph II", Context.MODE_PRIVATE).edit()
                .putInt("connect_mode", 2).putString("device_ip", HOST).commit();
        open();
        if (!runUntil(() -> act.GetConnectionState() == 3 && act.dev_par.par_loaded && ehogramDrawn(), 10000))
            throw new AssertionError("no connection to the stand-in");
        return act;
    }

    /** The activity started with the app's settings as they are (on a first start: no link). */
    public VelographII_act open() {
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        device.hold(true);	// from here on it answers only in step()
        controller = Robolectric.buildActivity(VelographII_act.class).setup();
        return act = controller.get();
    }

    /** The screen the activity started last for a result, once it has: its class and request code checked. */
    public IntentForResult started(Class<?> c, int requestCode) {
        if (!runUntil(() -> shadowOf(act).peekNextStartedActivityForResult() != null, 5000))
            throw new AssertionError("no screen started");
        IntentForResult s = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(c.getName(), s.intent.getComponent().getClassName());
        assertEquals(requestCode, s.requestCode);
        return s;
    }

    /**
     * The screen built from the Intent the main activity gave, with the main activity taken through
     * what a device does for it: paused, and stopped unless the screen's window floats.
     */
    public <T extends Activity> T over(Class<T> c, Intent intent) {
        controller.pause();
        T screen = Robolectric.buildActivity(c, intent).setup().get();
        if (stopped = !screen.getWindow().isFloating())
            controller.stop();
        return screen;
    }

    /** The screen's result handed back as a device does: restarted if it was stopped, the result, resumed. */
    public void back(Intent requested, int resultCode, Intent data) {
        if (stopped)
            controller.restart();
        stopped = false;
        shadowOf(act).receiveResult(requested, resultCode, data);
        controller.resume();
    }

    /** True when the app asks for frames (44-46) three more times within ms. */
    public boolean polling(long ms) {
        int n = frames();
        return runUntil(() -> frames() > n + 2, ms);
    }

    private int frames() {
        return requests.get(44) + requests.get(45) + requests.get(46);
    }

    /** Types text into the field and presses Done, as the user enters a value. */
    public void enter(int id, String text) {
        EditText field = view(id);
        field.requestFocus();
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        run(100);
    }

    /** Picks the mode_selector entry with that text, as the user does. */
    public void choose(String entry) {
        Spinner s = view(R.id.mode_selector);
        for (int i = 0; i < s.getCount(); i++)
            if (s.getItemAtPosition(i).equals(entry))
                s.setSelection(i);
        run(300);
    }

    /** Runs the main looper with real time passing until cond holds or ms run out. */
    public boolean runUntil(BooleanSupplier cond, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            step();
        }
        return true;
    }

    /** Runs the main looper for ms of real time. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end)
            step();
    }

    private void step() {
        step(device);
    }

    /**
     * 5 ms of real time, in which alone the stand-in answers, then the main looper's tasks due over
     * the next 5 ms. A link that answered each request at once while the looper runs would keep
     * its idle running for ever. Animations end at once: each of their frames moves the clock 15 ms,
     * and a view's state animation ran it some 270 ms within one step, so the app's request timeout
     * ran out while the stand-in was held, and the request it sent again went out beside the one
     * that the late reply started.
     */
    public static void step(VelographStandIn device) {
        ReflectionHelpers.callStaticMethod(ValueAnimator.class, "setDurationScale", ClassParameter.from(float.class, 0f));
        device.hold(false);
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        device.hold(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
    }

    /** True once a frame from the stand-in has reached the plot. */
    public boolean ehogramDrawn() {
        EhogramData e = field("ehogram");
        for (char c : e.ehogram)
            if (c != 0)
                return true;
        return false;
    }

    /** A private field of the activity. */
    public <T> T field(String name) {
        return ReflectionHelpers.getField(act, name);
    }

    public <T extends View> T view(int id) {
        return act.findViewById(id);
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Stops the activity (onStop saves the settings) and the stand-in. */
    public void close() {
        udp.close();
        if (controller != null)
            controller.pause().stop().destroy();
    }
}
