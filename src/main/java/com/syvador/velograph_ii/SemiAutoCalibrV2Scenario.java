/*
 * Runs the same two-stage flow as the SO3SO2 scenario on the current par_us_t entry, with
 * different constants. Stage 0 derives cc and t_pr from two strobe times, taken either from the
 * strongest sample collected in ogib mode or from the current echo data. AcceptSetParam then moves
 * straight to stage 1 and opens a checkbox prompt; its answer sets angel_over_65 and returns to
 * condition setup within stage 1. Stage 1 derives alpha and its cosine and sine from strobe 0, and
 * the next AcceptSetParam finishes.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

public class SemiAutoCalibrV2Scenario extends AbstractScenario {

    StrobData[] strobData;
    /**
     * Set by the stage 1 checkbox; it chooses both the stage 1 description and the 7.6795 or 20
     * constant in CalcAndSetAngel.
     */
    boolean angel_over_65;
    SemiAutoCalibrV2Scenario(Resources r){
        super(r);
        strobData = new StrobData[2];
        strobData[0] = new StrobData();
        strobData[1] = new StrobData();

    }

    @Override
    public void start(DeviceParams deviceParams) {
        super.start(deviceParams);
        stage = 0;
        // A restart always begins at stage 0, setting up conditions.
        state = ScenarioInterface.STATE_SETUP_CONDITION;
    }

    @Override
    public String GetDecription() {
        String desc = super.GetDecription();
        switch(stage){
            case 0:
                desc = resources.getString(R.string.scen_semi_auto_calibr_v2_deskr_st0);
                break;
            case 1:
                if(!angel_over_65)
                    desc = resources.getString(R.string.scen_semi_auto_calibr_v2_deskr_st1);
                else
                    desc = resources.getString(R.string.scen_semi_auto_calibr_v2_deskr_st1a);
                break;
        }
        return desc;
    }

    @Override
    public void AcceptDecription() {
        switch(stage){
            case 0:
            case 1:
                // Collection starts immediately only when ogib mode is already on; otherwise the
                // user decides how to continue in AcceptUser.
                if(ogib_state) {
                    ResetMaxValue();
                    state = ScenarioInterface.STATE_COLL_MAX;
                }else
                    state = ScenarioInterface.STATE_WAIT_USER;
                break;
        }
    }


    @Override
    public void ToggleOgibMode(boolean mode) {
        super.ToggleOgibMode(mode);
        switch(stage){
            case 0:
            case 1:
                // Only switches between waiting and collecting; other states are left untouched.
                if(mode && (state == ScenarioInterface.STATE_WAIT_USER)) {
                    ResetMaxValue();
                    state = ScenarioInterface.STATE_COLL_MAX;
                }else if(!mode && (state == ScenarioInterface.STATE_COLL_MAX)){
                    state = ScenarioInterface.STATE_WAIT_USER;
                }
                break;
        }
    }
    /**
     * The two times must differ. Example: times 1000 and 2000 give cc = -12000000 / -1000 = 12000
     * and t_pr = (100000 - 125000) * 0.625 / -75 = 208.3, stored as 208.
     */
    void CalcAndSetTpr(final StrobData[] sd){
        final DeviceParams.par_us_t p_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
        int dlt_lv = sd[0].time;
        int dlt_ll = sd[1].time;
        p_us.cc = (char) (-12000000. / (dlt_lv - dlt_ll));
        p_us.t_pr = (char) ((50. * dlt_ll - 125. * dlt_lv) * 0.625 / -75.0);
        dev_par.change_flag |= 0x400000;
    }

    void CalcAndSetAngel(final StrobData[] sd){
        final DeviceParams.par_us_t p_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
        // Example: time 8000, t_pr 300 and cc 3000 give (50 - 3) * 3000 * 0.001 + 2.5 = 143.5.
        double l = 0.00625 * sd[0].time - 0.01 * p_us.t_pr;
        l *= p_us.cc;
        l *= 0.001;
        l += 2.5;
        double a = 7.6795;
        if(!angel_over_65)
            a = 20.0;
        // With a = 20 and l = 143.5 the ratio is 0.1394, whose arc cosine is about 81.99 degrees,
        // kept in tenths as 819 after truncation.
        a /= l;
        a = Math.acos(a) * 180.0 / Math.PI * 10.;
        p_us.alpha = (char)a;

        // pi / 1800 converts the stored tenths of a degree to radians, so the cached cosine and
        // sine match the truncated alpha.
        double alf = p_us.alpha * 0.001745329;
        dev_par.curr_cos_alpha = (float) Math.cos(alf);
        dev_par.curr_sin_alpha = (float) Math.sin(alf);
        dev_par.change_flag |= 0x400000;
    }

    @Override
    public void AcceptUser() {
        // COLL_MAX means a maximum sample is ready; other states hand over to ProcessConditions
        // for the echo data.
        if(state == ScenarioInterface.STATE_COLL_MAX){
            switch(stage){
                case 0:
                    state = ScenarioInterface.STATE_WAIT_PARAM;
                    CalcAndSetTpr(strobData);
                    break;
                case 1:
                    state = ScenarioInterface.STATE_WAIT_PARAM;
                    CalcAndSetAngel(strobData);
                    break;
            }
        }else {
            switch (stage) {
                case 0:
                case 1:
                    state = ScenarioInterface.STATE_WAIT_CONDITION;
                    break;
            }
        }
    }
    @Override
    public ScenarioInterface.ValueActivityProp GetValueActivityProp() {
        final ScenarioInterface.ValueActivityProp ret = super.GetValueActivityProp();
        // The checkbox prompt belongs to stage 1 because AcceptSetParam has already advanced the
        // stage before the prompt is shown.
        if(stage == 1){
            ret.title = resources.getString(R.string.scen_semi_auto_calibr_v2_title_st1);
            ret.value_enabled = false;
            ret.checkbox_enabled = true;
            ret.checkbox_descr = resources.getString(R.string.scen_semi_auto_calibr_v2_value_deskr_st1);
            ret.default_checkbox = angel_over_65;
        }

        return ret;
    }

    @Override
    public void ApplyValue(float value, boolean checkbox) {
        super.ApplyValue(value, checkbox);
        // The stage stays at 1, so the next condition pass computes the angle with the chosen
        // constant.
        if(stage == 1){
            angel_over_65 = checkbox;
            state = ScenarioInterface.STATE_SETUP_CONDITION;
        }
    }

    @Override
    public void ProcessConditions(final EhogramData ehogramData) {
        // Echo data is used as it arrives, with no maximum search.
        switch(stage){
            case 0:
                state = ScenarioInterface.STATE_WAIT_PARAM;
                CalcAndSetTpr(ehogramData.strobData);
                break;
            case 1:
                state = ScenarioInterface.STATE_WAIT_PARAM;
                CalcAndSetAngel(ehogramData.strobData);
                break;
        }
    }

    @Override
    public void CollectMaxValue(final EhogramData ehogramData) {
        switch(stage){
            case 0:
                // The first sample is always stored and later ones only when strobe 0 is strictly
                // stronger; stage 0 copies strobe 1 from the same frame to keep the pair
                // consistent.
                if(!val_collected) {
                    strobData[0].Copy(ehogramData.strobData[0]);
                    strobData[1].Copy(ehogramData.strobData[1]);
                    val_collected = true;
                }else{
                    if(ehogramData.strobData[0].ampl > strobData[0].ampl){
                        strobData[0].Copy(ehogramData.strobData[0]);
                        strobData[1].Copy(ehogramData.strobData[1]);
                    }
                }
                break;
            case 1:
                if(!val_collected) {
                    strobData[0].Copy(ehogramData.strobData[0]);
                    val_collected = true;
                }else{
                    if(ehogramData.strobData[0].ampl > strobData[0].ampl){
                        strobData[0].Copy(ehogramData.strobData[0]);
                    }
                }
                break;
        }
    }

    @Override
    public boolean AcceptSetParam() {
        switch(stage){
            case 0:
                // Here the stage advances before the prompt, unlike the SO3SO2 flow, where
                // ApplyValue advances it.
                stage = 1;
                state = ScenarioInterface.STATE_SETUP_VALUE;
                return true;
            case 1:
                state = ScenarioInterface.STATE_FINISHED;
                return true;
        }
        return false;
    }
    @Override
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor editor) {
        editor = super.ToEditor(editor);
        // Read back by FromPreferences; a missing key keeps the current value.
        editor.putBoolean("SemiAutoCalibrV2_angel_over_65", angel_over_65);
        return editor;
    }

    @Override
    public void FromPreferences(SharedPreferences pref) {
        super.FromPreferences(pref);
        angel_over_65 = pref.getBoolean("SemiAutoCalibrV2_angel_over_65", angel_over_65);

    }
}
