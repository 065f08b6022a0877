package com.syvador.velograph_ii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The control report (mode_selector's last entry) through the main screen against the stand-in.
 * Each screen it starts is run from the Intent it was given over the main screen, its buttons
 * pressed, and its result returned to the main screen as a device would.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlReportTest {
	private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'};
	private MainScreenHarness h;
	private VelographII_act act;
	private Intent started;

	@After
	public void tearDown() {
		if (h != null)
			h.close();
	}

	private void start(String object) throws Exception {
		h = new MainScreenHarness(object);
		act = h.start();
	}

	/** Starts or ends the report: the last entry of mode_selector. */
	private void reportEntry() {
		Spinner modes = h.view(R.id.mode_selector);
		modes.setSelection(modes.getCount() - 1);
		h.run(50);
	}

	private String lastEntry() {
		Spinner modes = h.view(R.id.mode_selector);
		return (String) modes.getItemAtPosition(modes.getCount() - 1);
	}

	/** The screen the main screen started last, built from its Intent. */
	private <T extends Activity> T screen(Class<T> c, int requestCode) {
		return h.over(c, started(c, requestCode));
	}

	private Intent started(Class<?> c, int requestCode) {
		return started = h.started(c, requestCode).intent;
	}

	/** Back on a screen that returns no Intent on it, as the framework delivers it. */
	private void cancel(Class<? extends Activity> c, int requestCode) {
		screen(c, requestCode);
		h.back(started, Activity.RESULT_CANCELED, null);
		h.run(20);
	}

	/** Presses a button of the screen (0: Back); its result goes back to the main screen. */
	private void press(Activity a, int id) {
		if (id == 0)
			a.onBackPressed();
		else
			a.findViewById(id).performClick();
		assertTrue(a.isFinishing());
		h.back(started, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		h.run(20);
	}

	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}

	/** Freeze, Save, the point screen's Apply with the comment, and unfreeze. */
	private void savePoint(String comment) {
		act.findViewById(R.id.imageButtonFreeze).performClick();
		act.findViewById(R.id.imageButtonSave).performClick();
		SetInfoPointActivity p = screen(SetInfoPointActivity.class, 17);
		type(p, R.id.edit_flaw_comment, comment);
		press(p, R.id.button_info_contr_apply);
		act.findViewById(R.id.imageButtonFreeze).performClick();
	}

	/** The point protocols in the report's folder, sorted, each checked for the PNG signature. */
	private String[] protocols(String reportNum) throws Exception {
		File dir = new File(act.save_result.absolute_save_path, act.getString(R.string.contr_scen_report_num_deskr) + reportNum);
		String[] names = dir.list();
		Arrays.sort(names);
		for (String n : names)
			assertArrayEquals(n, PNG, Arrays.copyOf(Files.readAllBytes(new File(dir, n).toPath()), 8));
		return names;
	}

	@Test
	public void reportWithCalibrationWritesNumberedPointProtocols() throws Exception {
		start("v2");
		reportEntry();
		assertEquals(act.getString(R.string.controlling_scen_end), lastEntry());
		press(screen(InfoSelectActivity.class, 11), R.id.button_sto_083);
		SetInfoGeneralActivity g = screen(SetInfoGeneralActivity.class, 12);
		ShadowDialog.getLatestDialog().findViewById(R.id.selectfolder).performClick();
		type(g, R.id.edit_laboratory_name, "Lab 1");
		press(g, R.id.button_info_gen_apply);
		SetInfoWeldActivity w = screen(SetInfoWeldActivity.class, 13);
		type(w, R.id.edit_report_num, "12.5");
		press(w, R.id.button_info_weld_apply);
		press(screen(QuestionDialogActivity.class, 10), R.id.button_question_apply);
		press(screen(ProbeCalibrActivity.class, 14), R.id.button_auto_v2);
		// Auto V-2 as the user runs it: Next on the held echoes, the angle screen answered, then the hole.
		ScenarioProvider sp = h.field("scenario");
		long end = System.currentTimeMillis() + 20000;
		while (sp.current_scenario != null && System.currentTimeMillis() < end) {
			int state = sp.current_scenario.state();
			if (shadowOf(act).peekNextStartedActivityForResult() != null) {
				press(screen(ScenarioValueActivity.class, 7), R.id.buttonApplyValue);
				h.device.setTestObject("v2hole");
			} else if (state >= ScenarioInterface.STATE_WAIT_USER && state <= ScenarioInterface.STATE_COLL_MAX) {
				h.run(300);
				act.findViewById(R.id.button_scen_next).performClick();
			}
			h.run(20);
		}
		DeviceParams.par_us_t us = act.dev_par.par_trk.takts[0].uss[act.dev_par.par_dop.curr_us];
		assertEquals(3240, us.cc, 20);
		assertEquals(650, us.alpha, 10);
		SetInfoControlActivity c = screen(SetInfoControlActivity.class, 15);
		c.findViewById(R.id.checkBox_auto_protocol_num).performClick();
		press(c, R.id.button_info_contr_apply);
		press(screen(ShowInfoUsualActivity.class, 16), R.id.button_info_show_ok);
		assertTrue(act.report_proc.IsInControlMode());
		savePoint("root.2");
		savePoint("");
		String[] names = protocols("12*5");
		assertEquals(2, names.length);
		String point = act.getString(R.string.print_header_report_p1);
		assertTrue(names[0], names[0].matches("\\Q" + point + "\\E1 L = 0\\.0 root\\*2 \\d{4}\\.\\d\\d\\.\\d\\d \\d\\d-\\d\\d\\.png"));
		assertTrue(names[1], names[1].matches("\\Q" + point + "\\E2 L = 0\\.0 \\d{4}\\.\\d\\d\\.\\d\\d \\d\\d-\\d\\d\\.png"));
	}

	/** A report left by an earlier use is resumed with its numbering; the entry then ends it, and Save is the usual one. */
	@Test
	public void resumeContinuesNumberingAndEntryEnds() throws Exception {
		ControllingInfo ci = new ControllingInfo(ReportScenarioProcessor.INFO_STO_083);
		for (Field f : ControllingInfo.class.getFields())
			if (f.getType() == String.class)
				f.set(ci, "");	// as the info screens return empty fields
		ci.report_num = "7";
		ci.auto_protocol_number = true;
		ci.next_protocol_number = 3;
		ci.ToEditor(RuntimeEnvironment.getApplication().getSharedPreferences("Velograph II", Context.MODE_PRIVATE).edit())
				.putInt("curr_controlling_info", ReportScenarioProcessor.INFO_STO_083)
				.putString("absolute_save_path", RuntimeEnvironment.getApplication().getExternalFilesDir(null).getPath()).commit();
		start("flaw");
		reportEntry();
		InfoSelectActivity s = screen(InfoSelectActivity.class, 11);
		assertTrue(s.findViewById(R.id.button_info_resume).isEnabled());
		assertTrue(((TextView) s.findViewById(R.id.text_info_prev_set)).getText().toString().endsWith(act.getString(R.string.contr_scen_report_num_deskr) + "7"));
		press(s, R.id.button_info_resume);
		assertTrue(act.report_proc.IsInControlMode());
		savePoint("");
		String[] names = protocols("7");
		assertEquals(1, names.length);
		assertTrue(names[0], names[0].startsWith(act.getString(R.string.print_header_report_p1) + "3 L = "));
		assertEquals(4, act.report_proc.controlling_info_sto083.next_protocol_number);
		reportEntry();
		assertFalse(act.report_proc.ScenarioState());
		assertEquals(View.GONE, h.view(R.id.image_scenario_state).getVisibility());
		assertEquals(act.getString(R.string.controlling_scen_start), lastEntry());
		act.findViewById(R.id.imageButtonSave).performClick();
		started(SaveResultActivity.class, 6);
	}

	/** Back on the first screen ends the report; cancelled info screens move on; "no", Back or a cancelled choice skip the calibration. */
	@Test
	public void cancelledScreensAndNoCalibration() throws Exception {
		start("flaw");
		reportEntry();
		press(screen(InfoSelectActivity.class, 11), 0);
		assertFalse(act.report_proc.ScenarioState());
		assertEquals(act.getString(R.string.controlling_scen_start), lastEntry());
		for (int answer : new int[] {R.id.button_question_cancel, 0, R.id.button_question_apply}) {
			if (act.report_proc.ScenarioState())
				reportEntry();	// ends the run before
			reportEntry();
			press(screen(InfoSelectActivity.class, 11), R.id.button_sto_083);
			cancel(SetInfoGeneralActivity.class, 12);
			cancel(SetInfoWeldActivity.class, 13);
			press(screen(QuestionDialogActivity.class, 10), answer);
			if (answer == R.id.button_question_apply)
				cancel(ProbeCalibrActivity.class, 14);
			screen(SetInfoControlActivity.class, 15);
			assertEquals(ReportScenarioProcessor.STATE_SET_INFO_CONTROL, act.report_proc.current_state);
			h.back(started, Activity.RESULT_CANCELED, null);
			cancel(ShowInfoUsualActivity.class, 16);
		}
		// every screen of a first report cancelled: a point is still saved
		act.save_result.absolute_save_path = RuntimeEnvironment.getApplication().getFilesDir().getPath();
		savePoint("");
		assertEquals(1, protocols("").length);
	}
}
