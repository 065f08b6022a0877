/*
 * Calibrates sound velocity and zero offset for the current channel from echoes at two known
 * thicknesses. A stage counter decides what the value screen and the description show and how each
 * callback moves on. Stage 0 asks for the first thickness and stage 1 measures its echo time in
 * strobe 0. Stage 2, or stage 4 when the first thickness is entered again, asks for the second,
 * and stage 3 measures again and fits cc and t_pr. Stages 5, 6 and 7 only show a notice and then
 * return to the measurement they came from.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

public class SemiAutoThickScenario extends AbstractScenario {

    /**
     * Thicknesses in millimetres entered at stages 0 and 2; these values are only the defaults
     * offered before anything is entered or restored from preferences.
     */
    float old_thick_1 = 10.0f;
    float old_thick_2 = 25.0f;

    // текущие координаты
    char time_1;
    /**
     * Strobe 0 echo times taken at stages 1 and 3; both feed the two-point fit in
     * ProcessConditions.
     */
    char time_2;

    /**
     * Constructor
     *
     * @param res resource
     */
    SemiAutoThickScenario(Resources res) {
        super(res);
    }

    @Override
    public void start(DeviceParams devpar) {
        super.start(devpar);
        // Every run begins at the first-thickness prompt, whatever stage a previous run ended on.
        stage = 0;
        state = ScenarioInterface.STATE_SETUP_VALUE;
    } // start


    /**
     * Stages 1 and 3 are not listed and keep the base class properties. Stages 5 and 6 share the
     * missing-signal notice, and stage 7 reuses the second-thickness title with the stage 4
     * message. All three disable the value field, so they only need confirming.
     */
    @Override
    public ValueActivityProp GetValueActivityProp() {
        ValueActivityProp curr_prop = super.GetValueActivityProp();
        switch (stage) {
            case 0:
                curr_prop.title = resources.getString(R.string.scen_semi_auto_thick_title_st0);
                curr_prop.MainInformation = resources.getString(R.string.scen_semi_auto_thick_value_deskr_st0);
                curr_prop.value_enabled = true;
                curr_prop.defaultValue = old_thick_1;
                curr_prop.ValueUnits = resources.getString(R.string.s_mm);
                break;

            case 2:
                curr_prop.title = resources.getString(R.string.scen_semi_auto_thick_title_st2);
                curr_prop.MainInformation = resources.getString(R.string.scen_semi_auto_thick_value_deskr_st2);
                curr_prop.value_enabled = true;
                curr_prop.defaultValue = old_thick_2;
                curr_prop.ValueUnits = resources.getString(R.string.s_mm);
                break;

            case 4:
                curr_prop.title = resources.getString(R.string.scen_semi_auto_thick_title_st2);
                curr_prop.MainInformation = resources.getString(R.string.scen_semi_auto_thick_value_deskr_st4);
                curr_prop.value_enabled = true;
                curr_prop.defaultValue = old_thick_2;
                curr_prop.ValueUnits = resources.getString(R.string.s_mm);
                break;

            case 5:
            case 6:
                curr_prop.title = resources.getString(R.string.scen_semi_auto_thick_title_st5);
                curr_prop.MainInformation = resources.getString(R.string.scen_semi_auto_thick_value_deskr_st5);
                curr_prop.value_enabled = false;
                break;

            case 7:
                curr_prop.title = resources.getString(R.string.scen_semi_auto_thick_title_st2);
                curr_prop.MainInformation = resources.getString(R.string.scen_semi_auto_thick_value_deskr_st4);
                curr_prop.value_enabled = false;
                break;

        } // switch(stage)
        return curr_prop;
    } // GetValueActivityProp

    /**
     * Entering the first thickness again at stage 2 or 4 leads to stage 4 and leaves old_thick_2
     * untouched, so the fit always gets two different thicknesses. The notice stages return to
     * stage 1 (from 5) or to stage 3 (from 6 and 7) in STATE_WAIT_USER, so the measurement is
     * repeated.
     */
    @Override
    public void ApplyValue(float new_val, boolean default_usage) {
        super.ApplyValue(new_val, default_usage);
        switch (stage) {
            case 0:
                old_thick_1 = new_val;

                stage = 1;
                state = ScenarioInterface.STATE_SETUP_CONDITION;
                break;

            case 2:
            case 4:
                if (new_val == old_thick_1) {
                    stage = 4;
                    state = ScenarioInterface.STATE_SETUP_VALUE;
                } else {
                    old_thick_2 = new_val;
                    stage = 3;
                    state = ScenarioInterface.STATE_SETUP_CONDITION;
                }
                break;

            case 5:
                state = ScenarioInterface.STATE_WAIT_USER;
                stage = 1;
                break;

            case 6:
            case 7:
                state = ScenarioInterface.STATE_WAIT_USER;
                stage = 3;
                break;
        } // switch(stage)
    } // ApplyValue


    @Override
    public String GetDecription() {
        String curr_dec;
        curr_dec = super.GetDecription();
        switch (stage) {
            case 1:
                curr_dec = resources.getString(R.string.scen_semi_auto_thick_deskr_st1);
                break;

            case 3:
                curr_dec = resources.getString(R.string.scen_semi_auto_thick_deskr_st3);
                break;
        } // switch(stage)
        return curr_dec;
    } // GetDecription

    /**
     * The measuring stages need the description confirmed (STATE_WAIT_USER) and then the user's
     * go-ahead in AcceptUser (STATE_WAIT_CONDITION) before ProcessConditions acts on a frame.
     */
    @Override
    public void AcceptDecription() {
        switch (stage) {
            case 1:
            case 3:
                state = ScenarioInterface.STATE_WAIT_USER;
                break;
        } // switch(stage)
    } // AcceptDecription

    @Override
    public void AcceptUser() {
        switch (stage) {
            case 1:
            case 3:
                state = ScenarioInterface.STATE_WAIT_CONDITION;
                break;
        } // switch(stage)
    } // AcceptUser


    @Override
    public void ProcessConditions(EhogramData cur_data) {
        switch (stage) {
            case 1:
                // An echo counts only when the strobe 0 amplitude reaches that strobe's threshold
                // por on the current tact and channel; below it, stage 5 reports that no signal
                // was found.
                if (cur_data.strobData[0].ampl < dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].strb[0].por) {
                    // сигнала не нашли
                    stage = 5;
                    state = ScenarioInterface.STATE_SETUP_VALUE;
                } else {
                    time_1 = cur_data.strobData[0].time;
                    stage = 2;
                    state = ScenarioInterface.STATE_SETUP_VALUE;
                }
                break;

            case 3:
                // Stage 3 also rejects an echo less than 8 time units away from the first one
                // (stage 7), which keeps the divisor time_1 - time_2 of the fit away from zero.
                if (cur_data.strobData[0].ampl < dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].strb[0].por) {
                    // сигнала не нашли
                    stage = 6;
                    state = ScenarioInterface.STATE_SETUP_VALUE;
                } else if (Math.abs(cur_data.strobData[0].time - time_1) < 8) {
                    // время мало
                    stage = 7;
                    state = ScenarioInterface.STATE_SETUP_VALUE;
                } else {
                    time_2 = cur_data.strobData[0].time;
                    // Keeps old_thick_1 - old_thick_2 nonzero for the division below.
                    if (old_thick_1 == old_thick_2) old_thick_2 = old_thick_1 + 1.0f;

                    // A zero angle (cos 1, sin 0) is set on the current channel together with the
                    // fitted values.
                    DeviceParams.par_us_t p_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];

                    // установка значения альфа
                    p_us.alpha = 0;

                    // устанавливаем косинус
                    dev_par.curr_cos_alpha = 1.0f;

                    // устанавливаем синус
                    dev_par.curr_sin_alpha = 0.0f;

                    // устанавливаем скорость
                    p_us.cc = (char) ((old_thick_1 - old_thick_2) * 160000.0f / (time_1 - time_2));
                    // Time is fitted as a straight line of thickness. cc is the thickness step
                    // over the time step, scaled by 160000, and t_pr is the time at zero
                    // thickness, scaled by 0.625. Example: 10 mm at 240 and 25 mm at 540 give cc =
                    // (10 - 25) * 160000 / (240 - 540) = 8000. The slope is 20 units per mm and
                    // the zero point is 40, so t_pr is 25. Both char casts drop the fraction.
                    p_us.t_pr = (char) ((time_2 * old_thick_1 - time_1 * old_thick_2) * 0.625f / (old_thick_1 - old_thick_2));

                    // Waits for the device to acknowledge the new parameters; AcceptSetParam then
                    // ends the scenario.
                    state = ScenarioInterface.STATE_WAIT_PARAM; //hang
                    dev_par.change_flag |= 0x400000;

                }
                break;

        } // switch(stage)
    } // ProcessConditions


    /**
     * Only the acknowledgement that follows the stage 3 fit ends the scenario; at any other stage
     * it returns false.
     */
    @Override
    public boolean AcceptSetParam() {
        boolean result;
        switch (stage) {
            case 3:
                state = ScenarioInterface.STATE_FINISHED; //exit
                result = true;
                break;
            default:
                result = false;
        } // switch(stage)
        return result;
    }

    /**
     * Saves both thicknesses so the next run offers them as defaults.
     */
    @Override
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor ed) {
        ed = super.ToEditor(ed);
        ed.putFloat("SemAutoThick_old_thick_1", old_thick_1);
        ed.putFloat("SemAutoThick_old_thick_2", old_thick_2);
        return ed;
    }

    @Override
    public void FromPreferences(SharedPreferences pref) {
        super.FromPreferences(pref);
        // A missing key leaves the current value unchanged.
        old_thick_1 = pref.getFloat("SemAutoThick_old_thick_1", old_thick_1);
        old_thick_2 = pref.getFloat("SemAutoThick_old_thick_2", old_thick_2);

    }

}
