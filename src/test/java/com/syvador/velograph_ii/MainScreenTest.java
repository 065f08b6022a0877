/*
 * Drives VelographII_act end to end against the harness's device over UDP. Each test starts the
 * link with a test object, acts as a user would through views, keys, touches and popups, and then
 * checks both the screen and the device's parameter image. The device answers only inside the
 * harness's step(), so every wait goes through h.run or h.runUntil. reread() waits for a fresh
 * full read (command 51), which shows that values typed on the screen have reached the image and
 * come back.
 */
package com.syvador.velograph_ii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

/** The main screen's jobs, through the activity as the app builds it, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    // image offsets of the stand-in's parameters (US 0): kus, sweep start, t_pr, gate 0, current gate
    static final int KUS = 15, BEGR = 186, T_PR = 21, GATE0 = 32, CURR_STROB = 194, LINK = 90, REJ_OSC = 192, AXES = 196;
    private MainScreenHarness h;
    private VelographII_act act;

    @After
    public void tearDown() {
        // h stays null if the harness constructor threw, for example when the UDP port was taken;
        // close frees the socket and takes the activity through pause, stop and destroy.
        if (h != null)
            h.close();
    }

    private VelographII_act start(String object) throws Exception {
        h = new MainScreenHarness(object);
        // start writes Wi-Fi settings pointing at the device and waits up to 10 s for state 3,
        // loaded parameters and a drawn echo, throwing AssertionError otherwise.
        return act = h.start();
    }

    private int image(int off) {
        // Masked to unsigned, so bytes 128 to 255 read as 128 to 255, not as negative values.
        return h.device.image()[off] & 0xFF;
    }

    private int image16(int off) {
        // Little-endian: bytes 60 and 0 read as 60, and bytes 0 and 1 read as 256.
        return image(off) | image(off + 1) << 8;
    }

    /** A full re-read (51) after now, so the app has compared its parameters with the device's. */
    private void reread() {
        int n = h.requests.get(51);
        // The count of command 51 only grows, so a count above the one taken before proves that a
        // full read started after the change.
        assertTrue(h.runUntil(() -> h.requests.get(51) > n, 8000));
        // Lets the reply be handled and compared before the caller asserts.
        h.run(300);
    }

    private void touch(View v, int action, float x, float y) {
        // Down time and event time are the same instant, with no meta keys, and the event goes
        // straight to the view's dispatch.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    private void popupChoose(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the popup's listener with the menu item, as a tap on that item would, then runs
        // the looper so any resulting send goes out.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        h.run(100);
    }

    @Test
    public void startConnectsOverWifiAndShowsTheEcho() throws Exception {
        start("c=5900 tpr=0.5 40:5");	// a 40 mm reflector: 14.56 us, 5 x 10^(30/20) = 158 of 255
        // 3 is the connected state that start() waits for.
        assertEquals(3, act.currState);
        assertEquals(act.getString(R.string.stop), h.text(R.id.connect_button));
        assertEquals("0037", h.field("last_devise_name"));
        assertEquals("Normal 5 MHz", act.dev_par.setting_name);
        assertEquals("30", h.text(R.id.editAmplVal_t));
        assertEquals("62.0%", h.text(R.id.ampl_value));
        assertEquals("+1.8 dB", h.text(R.id.db_value));
        assertEquals("t = 13.6 µs", h.text(R.id.time_value));
        assertEquals("Y = 40.0 mm", h.text(R.id.y_value));
        assertNotNull(((ImageView) h.view(R.id.ehogram)).getDrawable());
        // Sample 100 of the plot equals byte 100 of the device's echo frame, read unsigned, so the
        // frame reached the plot unchanged at that point.
        assertEquals(h.device.echoFrame()[100] & 0xFF, (int) ((EhogramData) h.field("ehogram")).ehogram[100]);
    }

    @Test
    public void typedValuesReachTheDevice() throws Exception {
        start("flaw");
        h.choose(act.getString(R.string.scaning));
        assertEquals(View.VISIBLE, h.view(R.id.scaning_tab).getVisibility());
        assertEquals(View.GONE, h.view(R.id.gates_tab).getVisibility());
        h.enter(R.id.editAmplVal_a, "42");
        h.enter(R.id.editRazvBegVal, "5");	// us after the prism: 5 * 10 + t_pr 50 * 0.2
        h.choose(act.getString(R.string.probe));
        h.enter(R.id.editTprVal, "0.75");
        h.choose(act.getString(R.string.gates));
        h.enter(R.id.editGateBegVal, "3");
        h.enter(R.id.editGateBegVal, "");	// an empty entry is dropped
        reread();
        assertEquals(42, image(KUS));
        // The sweep start keeps 60, which was worked out with the old t_pr of 50 even though t_pr
        // changed afterwards.
        assertEquals(60, image16(BEGR));
        // The 0.75 entered for t_pr is stored as 75.
        assertEquals(75, image16(T_PR));
        // Gate 0 begin sits 4 bytes into the gate block; it was typed after the t_pr change, so it
        // uses 75: 3 × 10 + 75 / 5 = 45, and the empty entry after it left 45 in place.
        assertEquals(3 * 10 + 75 / 5, image16(GATE0 + 4));
        assertEquals("42", h.text(R.id.editAmplVal_t));
        // The app's own copy for takts[0].uss[0] holds the same gain.
        assertEquals(42, act.dev_par.par_trk.takts[0].uss[0].kus);
    }

    /** A pulse length between the listed ones, shown on the generator tab, is not replaced by the listed one. */
    @Test
    public void unlistedPulseLengthStaysOnTheDevice() throws Exception {
        start("flaw");
        int gen = act.dev_par.par_dop.curr_gen;
        // Sets a pulse length directly, between the listed ones, and raises change flag bit
        // 0x80000 so the app sends it.
        act.dev_par.par_trk.takts[0].gens[gen].len_imp = 5;
        act.dev_par.change_flag |= 0x80000;
        // Waits until the device's byte for this generator holds 5 and the app has no send
        // outstanding, so the test covers what opening the tab does later.
        assertTrue(h.runUntil(() -> image(11 + 2 * gen) == 5 && act.dev_par.sent_change_flag == 0, 5000));
        h.choose(act.getString(R.string.generator));
        reread();
        // The value is still 5 after the generator tab was shown and a full read came back.
        assertEquals(5, image(11 + 2 * gen));
    }

    @Test
    public void setterBarAndKeysStepTheSelectedParameter() throws Exception {
        start("flaw");
        View bar = h.view(R.id.seekBar);
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, bar.getHeight() / 2f);
        // While the bar is held above its middle, it keeps stepping the selected gain up.
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, bar.getHeight() * 0.3f);	// held up
        assertTrue(h.runUntil(() -> act.dev_par.par_trk.takts[0].uss[0].kus >= 34, 3000));
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() / 2f, bar.getHeight() * 0.3f);
        h.run(300);
        int kus = act.dev_par.par_trk.takts[0].uss[0].kus;
        // On release the bar goes back to 50, its middle.
        assertEquals(50, ((SeekBar) bar).getProgress());
        h.run(500);
        assertEquals(kus, (int) act.dev_par.par_trk.takts[0].uss[0].kus);	// released: no more steps
        // This key is sent before the gate begin is selected, so the volume key lowers the gain by
        // one ButtonAmplifStep.
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        h.view(R.id.gate_beg_deskr).performClick();	// selects the gate begin for the setter
        h.run(100);
        act.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, 302));	// the page-up key of the device's keypad
        reread();
        assertEquals(kus - ((IndicatorProperties) h.field("IndProp")).ButtonAmplifStep, image(KUS));
        // The keypad key then steps the newly selected gate 0 begin, which ends at 51.
        assertEquals(51, image16(GATE0 + 4));
    }

    @Test
    public void gateButtonsAndTheirPopup() throws Exception {
        start("plate12");
        h.view(R.id.gate1).performClick();
        // The first click makes gate 1 current, which the device's current-gate byte shows as 1.
        assertTrue(h.runUntil(() -> image(CURR_STROB) == 1, 3000));
        // A click on the gate that is already current opens its popup.
        h.view(R.id.gate1).performClick();
        popupChoose(R.id.gate_number_is_3);
        assertEquals(View.VISIBLE, h.view(R.id.gate2).getVisibility());
        h.view(R.id.gate1).performClick();
        popupChoose(R.id.gate_linked);
        h.view(R.id.gate1).performClick();
        popupChoose(R.id.thick_gate);
        int n = h.requests.get(45);
        // Waits for three more frame requests (45), so the thickness from the linked gates is
        // shown.
        assertTrue(h.runUntil(() -> h.requests.get(45) > n + 2, 3000));
        // Linking shows as 3 in the device's link byte, and the thickness gate shows as 1 at
        // offset 16 of the gate block.
        assertEquals(3, image(LINK));
        assertEquals(1, image(GATE0 + 16));
        // 12.0 mm is the thickness of the plate12 object.
        assertEquals(act.getString(R.string.s_thick_is) + " 12.0 mm", h.text(R.id.thick_value));
    }

    @Test
    public void touchOnTheEchogram() throws Exception {
        start("flaw");
        h.choose(act.getString(R.string.gates));
        EhogrammPlotter p = h.field("eho_plotter");
        View im = h.view(R.id.ehogram);
        // x lies 10 / 25.6 of the plot width from its left edge, and y lies 2 pixels below the
        // amplitude level 128.
        float x = p.x_b + p.width * 10f / 25.6f, y = p.y_b + p.height - 128 * p.plot_y_step + 2;
        touch(im, MotionEvent.ACTION_DOWN, x, y);
        // Drags one 25.6th of the width to the right and a quarter of the height up.
        touch(im, MotionEvent.ACTION_MOVE, x + p.width / 25.6f, y - p.height / 4f);
        touch(im, MotionEvent.ACTION_UP, x + p.width / 25.6f, y - p.height / 4f);
        // A tap 5 pixels below the plot's bottom opens the popup for the X axis.
        touch(im, MotionEvent.ACTION_DOWN, p.x_b + p.width / 2, p.y_b + p.height + 5);
        touch(im, MotionEvent.ACTION_UP, p.x_b + p.width / 2, p.y_b + p.height + 5);
        popupChoose(R.id.axis_x_y_mm);
        // A tap 5 pixels left of the plot opens the popup for the Y axis.
        touch(im, MotionEvent.ACTION_DOWN, p.x_b - 5, p.y_b + p.height / 2);
        touch(im, MotionEvent.ACTION_UP, p.x_b - 5, p.y_b + p.height / 2);
        popupChoose(R.id.axis_y_dB);
        h.choose(act.getString(R.string.other));
        // Hands the result to the screen that choosing other started, as if it had returned OK
        // with 10.
        shadowOf(act).receiveResult(shadowOf(act).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra(OtherFunctionsActivity.ACTION_OTHER_FUNCTIONS_VALUE, 10));	// amplitude scan on
        int scanHeight = p.ampl_scan_height;
        touch(im, MotionEvent.ACTION_DOWN, p.ampl_scan_x_b + 5, p.ampl_scan_y_b + scanHeight / 2);
        touch(im, MotionEvent.ACTION_UP, p.ampl_scan_x_b + 5, p.ampl_scan_y_b + scanHeight / 2);
        // The amplitude scan's popup sets it to a quarter, so its strip gets shorter.
        popupChoose(R.id.ampl_part_25);
        assertEquals(0.25f, p.GetAmplScanPart(), 0);
        assertTrue(p.ampl_scan_height < scanHeight);
        h.choose(act.getString(R.string.scaning));
        h.view(R.id.amplifier_osc).performClick();	// checked is the undetected display (rej_osc 0)
        reread();
        // After the click the device holds rej_osc 0.
        assertEquals(0, image(REJ_OSC));
        // The drag left gate 0 with begin 60 and a level above 180, and the two axis choices set
        // both axis bytes to 1.
        assertEquals(60, image16(GATE0 + 4));
        assertTrue(image(GATE0 + 1) > 180);
        assertEquals(1, image(AXES));
        assertEquals(1, image(AXES + 1));
    }

    @Test
    public void freezeAndEnvelope() throws Exception {
        start("c=5900 tpr=0.5 40:3");
        EhogramData e = h.field("ehogram");
        h.view(R.id.imageButtonOgib).performClick();
        // Turns the envelope on, then changes the object, so a second echo near sample 213 joins
        // the one near 145.
        h.run(400);
        h.device.setTestObject("c=5900 tpr=0.5 60:3");
        h.run(600);
        EhogramEnvel env = h.field("ehogr_envelop");
        assertTrue(env.enabled);
        assertTrue(env.ehogram[145] > 50 && env.ehogram[213] > 50);	// both echoes held
        h.view(R.id.imageButtonFreeze).performClick();
        assertEquals(View.VISIBLE, h.view(R.id.imageButtonSave).getVisibility());
        // While the frame is frozen, Save is shown and the envelope button is disabled.
        assertFalse(h.view(R.id.imageButtonOgib).isEnabled());
        h.device.setTestObject("c=5900 tpr=0.5 40:3");
        h.run(600);
        assertTrue(e.ehogram[213] > 50 && e.ehogram[145] < 10);	// still the frozen frame
        h.view(R.id.imageButtonFreeze).performClick();
        h.run(600);
        // Once unfrozen, the live 40 mm echo is back near sample 145, and Save is hidden again.
        assertTrue(e.ehogram[145] > 50);
        assertEquals(View.GONE, h.view(R.id.imageButtonSave).getVisibility());
    }

    @Test
    public void versionShowsDeviceNumberAndFirmware() throws Exception {
        start("flaw");
        h.choose(act.getString(R.string.version));
        // The version dialog appears only after the device replies, so the test waits for it.
        assertTrue(h.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 3000));
        String text = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The dialog names device number 0037 and the firmware string the device reports.
        assertTrue(text, text.contains("0037") && text.contains("VII stand-in 1.0"));
    }

    @Test
    public void onStopSavesAndANewStartRestores() throws Exception {
        start("flaw");
        h.choose(act.getString(R.string.probe));
        // onStop writes the settings, so the preferences can be read before destroy.
        h.controller.pause().stop();
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Velograph II", Context.MODE_PRIVATE);
        // 2 is the probe tab chosen above.
        assertEquals(2, prefs.getInt("selected_tab", -1));
        assertEquals(2, prefs.getInt("connect_mode", -1));
        assertEquals(MainScreenHarness.HOST, prefs.getString("device_ip", ""));
        assertEquals("P111-5", prefs.getString("preobr_name", ""));
        h.controller.destroy();
        // start() writes the link settings again and builds a new activity, which reopens the
        // saved probe tab.
        act = h.start();
        assertEquals(View.VISIBLE, h.view(R.id.probe_tab).getVisibility());
        assertEquals(View.GONE, h.view(R.id.gates_tab).getVisibility());
    }

    @Test
    public void batteryAndStatusFollowTheDevice() throws Exception {
        start("flaw");
        ImageView battery = h.view(R.id.imageView_battery);
        assertEquals(R.drawable.batareys_lev3, shadowOf(battery.getDrawable()).getCreatedFromResId());
        // Battery level 1 reaches the icon within the status replies of the next 500 ms.
        h.device.battery = 1;
        h.run(500);
        assertEquals(R.drawable.batareys_lev1, shadowOf(battery.getDrawable()).getCreatedFromResId());
        assertEquals(Color.rgb(80, 255, 80), statusColour());
        h.silent = true;	// out of reach: blue at the first timeout, then red
        // The state goes to 4 at the first timeout, then to 2, and back to 3 once the device
        // answers again.
        assertTrue(h.runUntil(() -> act.currState == 4, 3000));
        assertEquals(Color.rgb(80, 80, 255), statusColour());
        assertTrue(h.runUntil(() -> act.currState == 2, 3000));
        assertEquals(Color.rgb(255, 0, 0), statusColour());
        h.silent = false;
        assertTrue(h.runUntil(() -> act.currState == 3, 3000));
        assertEquals(Color.rgb(80, 255, 80), statusColour());
    }

    private int statusColour() {
        // the button's themed background is a ripple: the tint lands on its layer
        LayerDrawable background = (LayerDrawable) h.view(R.id.StatusIcon).getBackground();
        // Reflection calls getColor on the colour filter of the ripple's first layer.
        return ReflectionHelpers.callInstanceMethod(background.getDrawable(0).getColorFilter(), "getColor");
    }
}
