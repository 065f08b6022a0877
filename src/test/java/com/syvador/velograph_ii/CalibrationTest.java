package com.syvador.velograph_ii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/**
 * The calibrations, each from its entry on the main screen against the stand-in set up as its
 * block; the screens they open are answered as a user would, and the result is read back from
 * the stand-in's parameters.
 */
@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    private MainScreenHarness h;
    private VelographII_act act;

    @After
    public void tearDown() {
        if (h != null)
            h.close();
    }

    /** The stand-in holding the object on its stored setting n (1: angle probe), the main screen connected. */
    private void start(String object, int setting) throws Exception {
        h = new MainScreenHarness(object);
        byte[] select = {3, 56, 2, 0, (byte) setting, 0, 0, 0};
        FCS16Calculator.addfcs16(select, 0, 6);
        h.device.handlePacket(select);
        act = h.start();
    }

    private AbstractScenario running() {
        return ((ScenarioProvider) h.field("scenario")).current_scenario;
    }

    /** The stand-in's parameters, as the app reads them. */
    private DeviceParams device() {
        DeviceParams p = new DeviceParams();
        p.FromArray(h.device.image());
        return p;
    }

    private static DeviceParams.par_us_t us(DeviceParams p) {
        return p.par_trk.takts[p.par_dop.curr_tact].uss[p.par_dop.curr_us];
    }

    /** A mode_selector entry, counted from the end for the action entries. */
    private void mode(int pos) {
        Spinner modes = h.view(R.id.mode_selector);
        modes.setSelection(pos < 0 ? modes.getCount() + pos : pos);
    }

    /** "Other", then the function's button on that screen. */
    private void other(int function) throws Exception {
        mode(-2);
        answer(OtherFunctionsActivity.class, 8, a -> a.findViewById(OtherFunctionsActivity.function_buttons[function]).performClick());
    }

    interface User {
        void on(Activity screen) throws Exception;
    }

    /** Waits for the screen the main screen starts, lets the user work it, and hands back its result. */
    private Activity answer(Class<? extends Activity> screen, int request, User user) throws Exception {
        assertTrue(h.runUntil(() -> shadowOf(act).peekNextStartedActivityForResult() != null, 20000));
        IntentForResult started = h.started(screen, request);
        Activity a = h.over(screen, started.intent);
        user.on(a);
        assertTrue(a.isFinishing());
        h.back(started.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        return a;
    }

    /** The value screen: the value typed (null keeps what it offers), the checkbox, Apply. */
    private Activity value(String v, boolean check) throws Exception {
        return answer(ScenarioValueActivity.class, 7, a -> {
            if (v != null)
                ((TextView) a.findViewById(R.id.editValue)).setText(v);
            ((CheckBox) a.findViewById(R.id.checkBoxValue)).setChecked(check);
            a.findViewById(R.id.buttonApplyValue).performClick();
        });
    }

    private boolean waitsForUser() {
        int s = running() == null ? -1 : running().state();
        return s == 5 || s == 6 || s == 7;
    }

    /** Runs until the scenario waits for the user, opens a screen or ends; true if it waits. */
    private boolean waitUser() {
        assertTrue(h.runUntil(() -> waitsForUser() || running() == null || shadowOf(act).peekNextStartedActivityForResult() != null, 20000));
        return waitsForUser();
    }

    /** Next, once the scenario waits for the user and a few frames came. */
    private void next() {
        assertTrue(waitUser());
        h.run(100);
        h.view(R.id.button_scen_next).performClick();
    }

    /** Next each time the scenario waits for the user, until it opens a screen or ends. */
    private void nextAll() {
        while (waitUser())
            next();
    }

    /** The user's gate n from beg over len (0.1 us), as the gates tab sends it. */
    private void gate(int n, int beg, int len) {
        DeviceParams.par_strb_t s = us(act.dev_par).strb[n];
        s.beg = (char) beg;
        s.len = (char) len;
        act.dev_par.par_dop.curr_strob = (byte) n;
        act.dev_par.change_flag |= 0x600;
        assertTrue(h.runUntil(() -> us(device()).strb[n].beg == beg && act.dev_par.sent_change_flag == 0, 5000));
    }

    private void ends() {
        assertTrue(h.runUntil(() -> running() == null, 20000));
    }

    /** Sound speed (m/s), prism delay (10 ns) and angle (0.1 degree) the device now holds. */
    private void probe(int cc, int t_pr, int alpha) {
        // The last change may still be on its way to the device when the scenario ends.
        h.runUntil(() -> Math.abs(us(device()).cc - cc) <= 5 && Math.abs(us(device()).t_pr - t_pr) <= 2
                && Math.abs(us(device()).alpha - alpha) <= 5, 3000);
        DeviceParams.par_us_t us = us(device());
        assertEquals(cc, us.cc, 5);
        assertEquals(t_pr, us.t_pr, 2);
        assertEquals(alpha, us.alpha, 5);
    }

    @Test
    public void semiAutoV2() throws Exception {
        start("v2", 1);
        other(0);
        gate(0, 380, 60);
        gate(1, 850, 50);
        next();
        value(null, false);
        h.device.setTestObject("v2hole");
        gate(0, 340, 70);
        next();
        ends();
        probe(3240, 500, 650);
    }

    @Test
    public void semiAutoSO3SO2() throws Exception {
        start("so3", 1);
        other(1);
        gate(0, 410, 60);
        gate(1, 1090, 60);
        next();
        value(null, false);
        h.device.setTestObject("so2");
        gate(0, 690, 70);
        next();
        ends();
        probe(3240, 500, 650);
    }

    /** Entering the first thickness again as the second is asked again, not a hang. */
    @Test
    public void semiAutoThickness() throws Exception {
        start("plate10", 0);
        other(2);
        value("10", false);
        gate(0, 30, 80);
        next();
        value("10", false);
        value("25", false);
        h.device.setTestObject("plate25");
        next();
        ends();
        probe(5900, 50, 0);
    }

    /** Points on three echoes that weaken with depth: each brought to the level by the curve. */
    @Test
    public void semiAutoTvg() throws Exception {
        start("c=5900 tpr=0.5 10:8 20:4 30:2", 0);
        other(3);
        value("3", false);
        value(null, false);
        int[] gates = {30, 65, 100};
        for (int g : gates) {
            assertTrue(waitUser());
            gate(0, g, 30);
            next();
        }
        ends();
        DeviceParams.par_vrch_t tvg = us(device()).vrch;
        assertEquals(1, tvg.on_vrch);
        assertEquals(3, tvg.num_p);
        assertTrue(tvg.time[0] < tvg.time[1] && tvg.time[1] < tvg.time[2]);
        assertTrue(0 < tvg.kus[1] && tvg.kus[1] < tvg.kus[2]);
        int ampl = h.device.echoFrame()[256] & 0xFF;
        assertTrue(ampl > 0.91 * 204 && ampl < 1.1 * 204);
    }

    /**
     * The DAC from a 3 mm2 reference echo, drawn for 1 mm2: at the echo's depth it stands at a third
     * of it. A point's value then typed as -3.5 dB reaches the device as 4 dB of gain less 0.5 dB.
     */
    @Test
    public void semiAutoDac() throws Exception {
        start("c=5900 tpr=0.5 20:6", 0);
        other(4);
        for (int i = 0; i < 7; i++)
            value(null, false);
        next();
        ends();
        DeviceParams p = device();
        DeviceParams.par_ark_t dac = p.par_dop.ark;
        assertEquals(1, dac.on_ark);
        assertEquals(20, dac.num_p);
        assertEquals(100, dac.ark_area_mm2);
        byte[] f = h.device.echoFrame();
        int echo = f[256] & 0xFF, time = (f[257] & 0xFF) | (f[258] & 0xFF) << 8;
        int i = 0;
        while (dac.time[i + 1] * 8 < time)
            i++;
        double r = time / 8.0 / dac.time[i];
        double curve = dac.ark_val[i] * Math.pow(10, (us(p).kus - dac.ark_us[i]) / 20.0) / (r * r);
        assertEquals(echo / 3.0, curve, echo / 3.0 * 0.15);

        h.choose(act.getString(R.string.DAC));
        h.enter(R.id.editDACvalueVal, "-3.5");
        int kus = us(p).kus, pt = act.dev_par.par_dop.ark.curr_p;
        assertTrue(h.runUntil(() -> device().par_dop.ark.ark_us[pt] == kus - 4, 5000));
        assertEquals(240, (int) device().par_dop.ark.ark_val[pt]);

        // a touch on a point as the plot draws it selects that point
        EhogrammPlotter plot = h.field("eho_plotter");
        DeviceParams.par_dop_t dop = act.dev_par.par_dop;
        float perTime = 0.1f * plot.width / ((dop.curr_step_r + 1) * 256 * 0.05f);
        int k = dop.ark.num_p / 2;
        float x = plot.x_b + (dop.ark.time[k] - dop.curr_begr) * perTime;
        float y = plot.y_b + (int) (plot.height * (1 - dop.ark.ark_val[k] * Math.pow(10, 0.05 * (us(act.dev_par).kus - dop.ark.ark_us[k])) / 255));
        assertTrue(x > plot.x_b && x < plot.x_b + plot.width && y > plot.y_b && y < plot.y_b + plot.height);
        long t = SystemClock.uptimeMillis();
        h.view(R.id.ehogram).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        assertEquals(k, (int) dop.ark.curr_p);
    }

    /** A thinner plate, then a thicker one whose echo is weaker: the TVG makes up for it. */
    @Test
    public void autoThickness() throws Exception {
        start("plate10", 0);
        other(5);
        nextAll();
        value("10", false);
        nextAll();
        value("25", false);
        h.device.setTestObject("c=5900 tpr=0.5 25:20 50:10");
        nextAll();
        ends();
        probe(5900, 50, 0);
        DeviceParams.par_us_t us = us(device());
        assertEquals(1, us.vrch.on_vrch);
        assertTrue(us.vrch.kus[1] > 0);
    }

    @Test
    public void autoV2() throws Exception {
        start("v2", 1);
        other(6);
        nextAll();
        h.device.setTestObject("v2hole");
        value(null, false);
        nextAll();
        ends();
        probe(3240, 500, 650);
    }

    @Test
    public void autoSO3SO2() throws Exception {
        start("so3", 1);
        other(7);
        nextAll();
        h.device.setTestObject("so2");
        value(null, false);
        nextAll();
        ends();
        probe(3240, 500, 650);
    }

    /** DGS on the V-2 block's back wall, then the equivalent area of the echo in the gate. */
    @Test
    public void dgs() throws Exception {
        start("c=5900 tpr=0.5 25:40 50:20", 0);
        other(8);
        answer(DGSSetupActivity.class, 9, a -> a.findViewById(R.id.button_dgs_setup_V2).performClick());
        value(null, false);
        value(null, false);
        value(null, false);
        value(null, false);
        nextAll();
        ends();
        DeviceParams.par_dgs_t dgs = device().par_dop.dgs;
        assertEquals(1, dgs.dgs_calibrated);
        assertEquals(2, dgs.mode);
        assertEquals(12, dgs.reffer_Pow);
        DGSPlotData[] plots = h.field("DGSplots");
        assertTrue(plots[0].begin_offset < 256 && Float.isFinite(plots[0].DGS[255]));
        h.run(300);
        assertTrue(h.text(R.id.db_DAC_value).startsWith(act.getString(R.string.s_area_DGS_is)));
    }

    /** The AWS tab's button: B from the echo in gate 0 (100 of 127.5 at 40 dB) and the gain. */
    @Test
    public void aws() throws Exception {
        start("c=3240 tpr=5 a=65 h20/2.5:1", 1);
        gate(0, 340, 70);
        mode(7);
        h.view(R.id.calibrate_aws_button).performClick();
        next();
        ends();
        DeviceParams.par_aws_t aws = device().par_dop.aws;
        assertEquals(1, aws.aws_calibrated);
        assertEquals(421, aws.B_level, 1);
    }

    /**
     * B-scan, then amplitude scan: each switches the display and collects the frames it draws;
     * display preferences applied then keep the amplitude scan's share of the plot.
     */
    @Test
    public void bScanAndAmplitudeScan() throws Exception {
        start("flaw", 0);
        other(9);
        h.run(300);
        assertTrue(act.OscProp.B_scan_mode);
        EhogramCircleCollector frames = h.field("ehogram_collector");
        assertTrue(last(frames).ehogram[71] > 0);
        other(10);
        h.run(300);
        assertTrue(act.OscProp.Ampl_scan_mode);
        assertFalse(act.OscProp.B_scan_mode);
        assertTrue(last(frames).strobData[0].ampl > 0);
        EhogrammPlotter plotter = h.field("eho_plotter");
        int height = plotter.height;
        h.view(R.id.imageView_battery).performClick();
        answer(PropertiesActivity.class, 2, a -> a.findViewById(R.id.button_pr_apply).performClick());
        assertTrue(act.OscProp.Ampl_scan_mode);
        assertEquals(height, plotter.height);
    }

    private static EhogramData last(EhogramCircleCollector c) {
        return c.circ_array[(c.next_el + c.circ_array.length - 1) % c.circ_array.length];
    }

    /** At the first TVG point a saturated echo takes 5 dB off the gain. */
    @Test
    public void saturatedEchoLowersTheGain() throws Exception {
        start("c=5900 tpr=0.5 10:11.5", 0);
        other(3);
        value(null, false);
        value(null, false);
        gate(0, 30, 30);
        next();
        assertTrue(waitUser());
        assertEquals(25, us(device()).kus);
        assertTrue(running() != null);
    }

    /** No echo over the gate's threshold: a message, then the same measurement again. */
    @Test
    public void noEchoInTheGate() throws Exception {
        start("plate10", 0);
        other(2);
        value("10", false);
        gate(0, 200, 100);
        next();
        Activity message = value(null, false);
        assertEquals(act.getString(R.string.scen_semi_auto_thick_title_st5), message.getTitle().toString());
        assertTrue(waitUser());
    }

    /** No echo in the DGS gate: one 6 dB step, then the message, which Next ends uncalibrated. */
    @Test
    public void dgsWithoutEchoEnds() throws Exception {
        start("c=5900 tpr=0.5", 0);
        other(8);
        answer(DGSSetupActivity.class, 9, a -> a.findViewById(R.id.button_dgs_setup_V2).performClick());
        for (int i = 0; i < 4; i++)
            value(null, false);
        nextAll();
        ends();
        assertEquals(6, us(device()).kus);
        assertEquals(0, device().par_dop.dgs.dgs_calibrated);
    }

    /** No second echo on the V-2 or SO-3 block: after the first correction each Next adds 6 dB of gain. */
    @Test
    public void autoCalibrationWithoutSecondEcho() throws Exception {
        for (String[] block : new String[][]{{"c=3240 tpr=5 a=65 50:16", "6"}, {"c=3240 tpr=5 a=65 55:16", "7"}}) {
            start(block[0], 1);
            other(Integer.parseInt(block[1]));
            next();
            for (int i = 0; i < 2; i++) {
                assertTrue(waitUser());
                int kus = us(device()).kus;
                next();
                assertTrue(waitUser());
                assertEquals(kus + 6, us(device()).kus);
            }
            h.close();
        }
        h = null;
    }

    @Test
    public void cancelledValueScreenEndsTheScenario() throws Exception {
        start("plate10", 0);
        other(2);
        answer(ScenarioValueActivity.class, 7, Activity::onBackPressed);
        assertNull(running());
        assertEquals(View.GONE, h.view(R.id.button_scen_next).getVisibility());
    }
}
