/*
 * Opens each calibration, report-info and selection screen under Robolectric from an Intent built
 * the way its caller builds it, drives the screen's views, and reads the result back the way that
 * caller would, for the apply button and for Back. open finds the Activity class from the Intent's
 * component, so each screen starts from its Intent alone. click and back both require that the
 * screen is finishing and check its result code before handing over the result Intent.
 * ControllingInfo and ControllingPointInfo travel as Bundles through ToBundle and FromBundle, and
 * most extra keys are built from the package prefix P.
 */
package com.syvador.velograph_ii;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.os.Environment;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The calibration and report screens, each opened from the Intent its caller builds and read back
 * the way its caller reads it, on OK and on Back.
 */
@RunWith(RobolectricTestRunner.class)
public class FlowScreensTest {
    /**
     * Package prefix of most extra keys; QuestionDialogActivity, IPsetActivity and
     * OtherFunctionsActivity are given bare keys instead.
     */
    private static final String P = "com.syvador.velograph_ii.";
    /**
     * Application resources, used to compare screen titles and texts with their string resources.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    private static Intent to(Class<?> c) {
        return new Intent(RuntimeEnvironment.getApplication(), c);
    }

    @SuppressWarnings("unchecked")
    private static Activity open(Intent in) throws Exception {
        // Class.forName yields Class<?>, hence the unchecked cast; setup takes the screen through
        // create, start and resume to visible before the test touches its views.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(in.getComponent().getClassName()), in).setup().get();
    }

    /**
     * Sets the text directly, without key events, and the screen reads it only when a button is
     * clicked.
     */
    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static int shown(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static void select(Activity a, int spinner, int pos) {
        ((Spinner) a.findViewById(spinner)).setSelection(pos);
        // Idles the main looper after selecting, so the spinner's selection listener runs before
        // the caller checks which rows are shown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks id and returns the result after checking that the screen closed with code. */
    private static Intent click(Activity a, int id, int code) {
        a.findViewById(id).performClick();
        // This helper fails on a screen that stays open, so a click that must be rejected is
        // checked with performClick and assertFalse(isFinishing) instead, as the value and control
        // tests do.
        assertTrue(a.isFinishing());
        assertEquals(code, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent();
    }

    /** Back on a fresh screen: RESULT_CANCELED, and the Intent that comes with it. */
    private static Intent back(Intent in) throws Exception {
        // A new screen is opened on every call, so an Intent already used for another screen can
        // be passed again.
        Activity a = open(in);
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
        // Callers read this Intent only where the screen puts a result on Back, as
        // QuestionDialogActivity does.
        return shadowOf(a).getResultIntent();
    }

    /** As ScenarioProvider.StartValueActivity builds it for the scenario's current stage. */
    private static Intent valueScreen(AbstractScenario scen) {
        // GetValueActivityProp follows the scenario's current stage, so setting stage before this
        // call chooses what the screen shows.
        return scen.GetValueActivityProp().toIntEnt(to(ScenarioValueActivity.class));
    }

    private static Bundle value(Intent result) {
        // The answer is a Bundle under ACTION_SCENARIO_VALUE, holding the "value" and "checkbox"
        // entries that the tests read.
        return result.getBundleExtra(ScenarioValueActivity.ACTION_SCENARIO_VALUE);
    }

    @Test
    public void scenarioValueKeepsItsLimits() throws Exception {
        SemiAutoVRChScenario vrch = new SemiAutoVRChScenario(res);
        Activity a = open(valueScreen(vrch)); // stage 0: 2..8 points
        assertEquals(res.getString(R.string.scen_semi_auto_vrch_title_st0), a.getTitle().toString());
        assertEquals(res.getString(R.string.scen_semi_auto_vrch_value_deskr_st0), text(a, R.id.valueInfomation));
        // The field starts at stage 0's lower limit of 2.
        assertEquals("2", text(a, R.id.editValue));
        // 9 is above the upper limit of 8, so apply must leave the screen open rather than return
        // it.
        type(a, R.id.editValue, "9");
        a.findViewById(R.id.buttonApplyValue).performClick();
        assertFalse(a.isFinishing());
        type(a, R.id.editValue, "5");
        Bundle b = value(click(a, R.id.buttonApplyValue, RESULT_OK));
        // AcceptValueActivity is called first, then ApplyValue with the returned value 5, which
        // must end up in num_points.
        vrch.AcceptValueActivity();
        vrch.ApplyValue(b.getFloat("value"), b.getBoolean("checkbox"));
        assertEquals(5, vrch.num_points);
    }

    @Test
    public void scenarioValueCheckboxAndMessage() throws Exception {
        SemiAutoCalibrV2Scenario v2 = new SemiAutoCalibrV2Scenario(res);
        v2.stage = 1; // a checkbox and no value
        Activity a = open(valueScreen(v2));
        // With no value for this stage the value row is hidden and the checkbox carries the
        // stage's text.
        assertEquals(View.GONE, shown(a, R.id.valueLinearLayout));
        assertEquals(res.getString(R.string.scen_semi_auto_calibr_v2_value_deskr_st1), text(a, R.id.checkBoxValue));
        // One click ticks the checkbox, so the returned checkbox flag is true.
        a.findViewById(R.id.checkBoxValue).performClick();
        assertTrue(value(click(a, R.id.buttonApplyValue, RESULT_OK)).getBoolean("checkbox"));
        SemiAutoVRChScenario vrch = new SemiAutoVRChScenario(res);
        vrch.stage = 4; // a plain message
        a = open(valueScreen(vrch));
        assertEquals(View.GONE, shown(a, R.id.checkBoxValue));
        // Stage 4 hides the checkbox, and its flag comes back false.
        assertFalse(value(click(a, R.id.buttonApplyValue, RESULT_OK)).getBoolean("checkbox"));
        back(valueScreen(vrch));
    }

    @Test
    public void infoSelectResumesOrStartsSto083() throws Exception {
        // As ReportScenarioProcessor.RestartScenario builds it.
        Intent in = to(InfoSelectActivity.class).putExtra(P + "InfoSelectActivity.resume", false).putExtra(P + "InfoSelectActivity.text_info", " ? ");
        Activity a = open(in);
        assertEquals(" ? ", text(a, R.id.text_info_prev_set));
        // With resume false the resume button is disabled, leaving STO-083 as the way on.
        assertFalse(a.findViewById(R.id.button_info_resume).isEnabled());
        Intent r = click(a, R.id.button_sto_083, RESULT_OK);
        // Starting fresh returns resume false together with type INFO_STO_083.
        assertFalse(r.getBooleanExtra(P + "InfoSelectActivity.resume", true));
        assertEquals(ReportScenarioProcessor.INFO_STO_083, r.getIntExtra(P + "InfoSelectActivity.type", 0));
        // putExtra changes in itself, so from here on in carries resume true, also for the back
        // call below.
        r = click(open(in.putExtra(P + "InfoSelectActivity.resume", true)), R.id.button_info_resume, RESULT_OK);
        assertTrue(r.getBooleanExtra(P + "InfoSelectActivity.resume", false));
        back(in);
    }

    /** ControllingInfo in a Bundle, as ReportScenarioProcessor hands it to each info screen. */
    private static Intent infoScreen(Class<?> c, String key, ControllingInfo ci) {
        // The info is packed with ToBundle into a fresh Bundle under the prefixed key.
        return to(c).putExtra(P + key, ci.ToBundle(new Bundle()));
    }

    private static ControllingInfo readInfo(Intent r, String key) {
        // The fields the tests compare come from FromBundle on the Bundle the screen returned
        // under the same key.
        ControllingInfo ci = new ControllingInfo(ReportScenarioProcessor.INFO_STO_083);
        ci.FromBundle(r.getBundleExtra(P + key));
        return ci;
    }

    @Test
    public void setInfoWeldReturnsTheWeldData() throws Exception {
        ControllingInfo ci = new ControllingInfo(ReportScenarioProcessor.INFO_STO_083);
        ci.report_num = "12";
        Intent in = infoScreen(SetInfoWeldActivity.class, "set_info_weld_data", ci);
        Activity a = open(in);
        // The report number passed in appears in its edit field.
        assertEquals("12", text(a, R.id.edit_report_num));
        type(a, R.id.edit_weld_id_numb, "W3");
        Intent r = click(a, R.id.button_info_weld_apply, RESULT_OK);
        ControllingInfo out = readInfo(r, "set_info_weld_data");
        assertEquals("W3", out.weld_id_number);
        assertEquals("", out.pipe_params); // left empty: "" for PrintProtocol's isEmpty()
        // Keeping report number 12 answers set_info_new_report false; typing 13 over it below
        // answers true.
        assertFalse(r.getBooleanExtra(P + "set_info_new_report", true));
        a = open(in);
        type(a, R.id.edit_report_num, "13");
        assertTrue(click(a, R.id.button_info_weld_apply, RESULT_OK).getBooleanExtra(P + "set_info_new_report", false));
        back(in);
    }

    @Test
    public void questionAnswersEvenOnBack() throws Exception {
        // As ReportScenarioProcessor case 13 builds it; case 10 reads the answer before the code.
        String q = res.getString(R.string.contr_scen_perfom_calibration);
        Intent in = to(QuestionDialogActivity.class).putExtra("SkipEnabled", false).putExtra("Deskription", q);
        Activity a = open(in);
        assertEquals(q, text(a, R.id.label_question_dskr));
        // SkipEnabled false hides the skip checkbox.
        assertEquals(View.GONE, shown(a, R.id.checkbox_skip));
        assertTrue(click(a, R.id.button_question_apply, RESULT_OK).getBooleanExtra("ResultDecision", false));
        // Cancel also closes with RESULT_OK but answers false, and Back gives RESULT_CANCELED with
        // ResultDecision false still in the result.
        assertFalse(click(open(in), R.id.button_question_cancel, RESULT_OK).getBooleanExtra("ResultDecision", true));
        assertFalse(back(in).getBooleanExtra("ResultDecision", true));
    }

    @Test
    public void probeCalibrReturnsTheScenarioId() throws Exception {
        // The nine buttons, in this order, must return 0 to 8 under PROBE_CALIBR_DIALOG; each
        // click finishes the screen, so a new one is opened per button.
        int[] ids = {R.id.button_semiauto_v2, R.id.button_semiauto_so3so2, R.id.button_semiauto_thick_calibr,
                R.id.button_semiauto_tvg_calibr, R.id.button_semiauto_gener_dac, R.id.button_auto_thick_calibr,
                R.id.button_auto_v2, R.id.button_auto_so3so2, R.id.button_auto_dgs_calibr};
        for (int i = 0; i < ids.length; ++i)
            assertEquals(i, click(open(to(ProbeCalibrActivity.class)), ids[i], RESULT_OK).getIntExtra(ProbeCalibrActivity.PROBE_CALIBR_DIALOG, -1));
        back(to(ProbeCalibrActivity.class));
    }

    @Test
    public void setInfoControlReturnsTheControlData() throws Exception {
        ControllingInfo ci = new ControllingInfo(ReportScenarioProcessor.INFO_STO_083);
        ci.probe_deskr2 = "P121";
        // The probe text arrives as its own extra, apart from the ControllingInfo Bundle.
        Intent in = infoScreen(SetInfoControlActivity.class, "set_info_control_data", ci).putExtra(P + "set_info_control_probe", "F = 5 MHz");
        Activity a = open(in);
        assertEquals("F = 5 MHz", text(a, R.id.contr_scen_probe_information));
        assertEquals("P121", text(a, R.id.edit_probe_name));
        assertEquals(View.GONE, shown(a, R.id.row_flat_hole_diam)); // notch by default
        // FLAT_BOTTOM_HOLE is used as the spinner position; selecting it swaps the notch width row
        // for the hole diameter row.
        select(a, R.id.spinner_reflector_shape, ControllingInfo.REFLECTOR_FLAT_BOTTOM_HOLE);
        assertEquals(View.VISIBLE, shown(a, R.id.row_flat_hole_diam));
        assertEquals(View.GONE, shown(a, R.id.row_notch_width));
        a.findViewById(R.id.checkBox_auto_protocol_num).performClick();
        // Ticking auto numbering reveals the row for the next protocol number.
        assertEquals(View.VISIBLE, shown(a, R.id.row_next_protocol_num));
        type(a, R.id.edit_rejection_area, "x");
        a.findViewById(R.id.button_info_contr_apply).performClick();
        assertFalse(a.isFinishing()); // a bad number keeps the screen open
        type(a, R.id.edit_rejection_area, "5.5");
        type(a, R.id.edit_next_protocol_num, "7");
        // With a valid area and a next number filled in, the result carries the reflector, the
        // area 5.5, the auto flag and the number 7.
        ControllingInfo out = readInfo(click(a, R.id.button_info_contr_apply, RESULT_OK), "set_info_control_data");
        assertEquals(ControllingInfo.REFLECTOR_FLAT_BOTTOM_HOLE, out.reflector_type);
        assertEquals(5.5f, out.rejection_area, 0f);
        assertTrue(out.auto_protocol_number);
        assertEquals(7, out.next_protocol_number);
        // A field never filled comes back as an empty string.
        assertEquals("", out.qualification_sertif);
        back(in);
    }

    @Test
    public void showInfoUsualReturnsTheSkipFlag() throws Exception {
        Intent in = to(ShowInfoUsualActivity.class).putExtra(P + "show_info_usual_skip", false);
        Activity a = open(in);
        assertEquals(res.getString(R.string.contr_scen_info_usual_deskr), text(a, R.id.label_show_usual_dskr));
        a.findViewById(R.id.checkbox_skip_show_usual).performClick();
        // The skip flag starts false, and one click on its checkbox returns it true.
        assertTrue(click(a, R.id.button_info_show_ok, RESULT_OK).getBooleanExtra(P + "show_info_usual_skip", false));
        back(in);
    }

    @Test
    public void ipSetNeverReturnsNull() throws Exception {
        Intent in = to(IPsetActivity.class).putExtra("ip_address", "127.0.0.1");
        Activity a = open(in);
        // Apply returns the address as passed in; an emptied field returns an empty string rather
        // than a missing extra.
        assertEquals("127.0.0.1", click(a, R.id.button_ip_apply, RESULT_OK).getStringExtra("ip_address"));
        a = open(in);
        type(a, R.id.editIP_address, "");
        assertEquals("", click(a, R.id.button_ip_apply, RESULT_OK).getStringExtra("ip_address"));
        back(in);
    }

    @Test
    public void otherFunctionsOffersDgsOnlyWhenEnabled() throws Exception {
        // As the main screen's "Other" entry builds it.
        Intent in = to(OtherFunctionsActivity.class).putExtra("dgs_enabled", false).putExtra("B_scan_mode", true).putExtra("Ampl_scan_mode", false);
        Activity a = open(in);
        // dgs_enabled false hides the DGS button, and with B_scan_mode true the B-scan button is
        // labelled with the A-scan mode string.
        assertEquals(View.GONE, shown(a, R.id.button_auto_dgs_calibr));
        assertEquals(res.getString(R.string.s_a_scan_mode), text(a, R.id.button_b_scan_mode));
        // Return codes: 9 for the B-scan button, 8 for DGS, 10 for the amplitude scan button.
        assertEquals(9, click(a, R.id.button_b_scan_mode, RESULT_OK).getIntExtra(OtherFunctionsActivity.ACTION_OTHER_FUNCTIONS_VALUE, -1));
        // in now keeps dgs_enabled true for the amplitude-scan and Back checks below.
        a = open(in.putExtra("dgs_enabled", true));
        assertEquals(8, click(a, R.id.button_auto_dgs_calibr, RESULT_OK).getIntExtra(OtherFunctionsActivity.ACTION_OTHER_FUNCTIONS_VALUE, -1));
        assertEquals(10, click(open(in), R.id.button_ampl_scan_mode, RESULT_OK).getIntExtra(OtherFunctionsActivity.ACTION_OTHER_FUNCTIONS_VALUE, -1));
        back(in);
    }

    @Test
    public void setInfoGeneralPicksAFolder() throws Exception {
        ControllingInfo ci = new ControllingInfo(ReportScenarioProcessor.INFO_STO_083);
        ci.laboratory_name = "Lab";
        // No directory yet: the folder picker (folder_activity) opens at once.
        Intent in = infoScreen(SetInfoGeneralActivity.class, "set_info_general_data", ci).putExtra(P + "set_info_general_directory", "");
        Activity a = open(in);
        assertEquals("Lab", text(a, R.id.edit_laboratory_name));
        // Clicking selectfolder in the latest dialog takes a folder, which fills the
        // current-directory text.
        ShadowDialog.getLatestDialog().findViewById(R.id.selectfolder).performClick();
        String dir = text(a, R.id.info_curr_directory);
        assertFalse(dir.isEmpty());
        Intent r = click(a, R.id.button_info_gen_apply, RESULT_OK);
        // The chosen directory returns as its own extra, and the customer name, never filled,
        // returns as an empty string.
        assertEquals(dir, r.getStringExtra(P + "set_info_general_directory"));
        assertEquals("", readInfo(r, "set_info_general_data").customer_name);
        back(in);
        // a folder outside the storage root: Up climbs to the top of the file system and stops there
        a = open(infoScreen(SetInfoGeneralActivity.class, "set_info_general_data", ci)
                .putExtra(P + "set_info_general_directory", Environment.getExternalStorageDirectory().getParent()));
        // Reopens the folder dialog; Up is clicked at most 50 times, so a button that never
        // disables fails the assertion instead of looping forever.
        a.findViewById(R.id.button_info_directory).performClick();
        View up = ShadowDialog.getLatestDialog().findViewById(R.id.directory_up);
        for (int i = 0; i < 50 && up.isEnabled(); i++)
            up.performClick();
        assertFalse(up.isEnabled());
    }

    @Test
    public void setInfoPointReturnsThePoint() throws Exception {
        // As ReportScenarioProcessor.StartFlawSaveDialog builds it, without auto numbering.
        ControllingPointInfo info = new ControllingPointInfo();
        info.S_eq = 2.5f;
        Intent in = to(SetInfoPointActivity.class).putExtra(P + "set_info_point_data", info.ToBundle(new Bundle()));
        Activity a = open(in);
        // The area 2.5 is shown with two decimals.
        assertEquals("2.50", text(a, R.id.edit_info_equivalent_area));
        // Without auto numbering the current protocol number row is hidden.
        assertEquals(View.GONE, shown(a, R.id.row_curr_protocol_num));
        // FLAW_TYPE_REPAIR is used as the spinner position and must come back as flaw_type.
        select(a, R.id.spinner_info_flaw_nature, ControllingPointInfo.FLAW_TYPE_REPAIR);
        select(a, R.id.spinner_info_flaw_conclusion, 1);
        ControllingPointInfo out = new ControllingPointInfo();
        out.FromBundle(click(a, R.id.button_info_contr_apply, RESULT_OK).getBundleExtra(P + "set_info_point_data"));
        assertEquals(ControllingPointInfo.FLAW_TYPE_REPAIR, out.flaw_type);
        // The conclusion returns as the text of flaw_conclusion_list entry 1, not as its index.
        assertEquals(res.getStringArray(R.array.flaw_conclusion_list)[1], out.conclusion);
        assertEquals("", out.comment);
        back(in);
    }
}
