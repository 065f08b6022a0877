/*
 * Walks the user through two calibration stages for the par_us_t entry selected by
 * par_dop.curr_tact and curr_us. Stage 0 takes the times of two strobes, either from the strongest
 * sample gathered while ogib mode is on or from the current echo data, and derives cc and t_pr.
 * AcceptSetParam then opens a checkbox prompt whose answer sets angel_over_70 and moves to stage
 * 1. Stage 1 uses strobe 0's time with the new cc and t_pr to derive alpha and its cosine and
 * sine, and the next AcceptSetParam finishes. Both calculations set bit 0x400000 in
 * dev_par.change_flag.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

public class SemiAutoCalibrSO3SO2Scenario extends AbstractScenario {

    /**
     * Holds the sample kept by CollectMaxValue; stage 0 needs both entries taken from the same
     * frame, while stage 1 reads only entry 0.
     */
    StrobData[] strobData;
    /**
     * Set by the stage 0 checkbox; it picks both the stage 1 description and the 15 or 44 constant
     * in CalcAndSetAngel.
     */
    boolean angel_over_70;
    SemiAutoCalibrSO3SO2Scenario(Resources r){
        super(r);
        // Both entries are created once here and then filled in place by StrobData.Copy, so the
        // array itself is never replaced.
        strobData = new StrobData[2];
        strobData[0] = new StrobData();
        strobData[1] = new StrobData();
    }

    @Override
    public void start(DeviceParams deviceParams) {
        super.start(deviceParams);
        // A restart always returns to stage 0, so stage 1 is reached again only through
        // ApplyValue.
        stage = 0;
        state = ScenarioInterface.STATE_SETUP_CONDITION;
    }

    @Override
    public String GetDecription() {
        String desc = super.GetDecription();
        switch(stage){
            case 0:
                desc = resources.getString(R.string.scen_semi_auto_calibr_so3so2_deskr_st0);
                break;
            case 1:
                if(angel_over_70)
                    desc = resources.getString(R.string.scen_semi_auto_calibr_so3so2_deskr_st1a);
                else
                    desc = resources.getString(R.string.scen_semi_auto_calibr_so3so2_deskr_st1);
                break;
        }
        return desc;
    }

    @Override
    public void AcceptDecription() {
        switch(stage){
            case 0:
            case 1:
                // With ogib mode already on, collection starts at once from a cleared maximum;
                // otherwise the user either switches it on or confirms to use the current echo
                // data.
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
                // Only switches between waiting and collecting; any other state, such as a pending
                // parameter confirmation, is left as it is.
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
     * Both times come from the same sample and must differ. Example: times 1000 and 2000 give cc =
     * -17600000 / -1000 = 17600 and t_pr = (110000 - 165000) * 0.625 / -110 = 312.5, stored as
     * 312.
     */
    void CalcAndSetTpr(final StrobData[] sd){
        final DeviceParams.par_us_t p_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
        int dlt_lv = sd[0].time;
        int dlt_ll = sd[1].time;
        p_us.cc = (char) (-17600000. / (dlt_lv - dlt_ll));
        p_us.t_pr = (char) ((55. * dlt_ll - 165. * dlt_lv) * 0.625 / -110.0);
        dev_par.change_flag |= 0x400000;
    }

    void CalcAndSetAngel(final StrobData[] sd){
        final DeviceParams.par_us_t p_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
        // Example: time 8000, t_pr 300 and cc 3000 give (50 - 3) * 3000 * 0.001 + 3 = 144.
        double l = 0.00625 * sd[0].time - 0.01 * p_us.t_pr;
        l *= p_us.cc;
        l *= 0.001;
        l += 3.0;
        double a = 15.0;
        if(!angel_over_70)
            a = 44.0;
        // When l does not exceed a, the ratio would be 1 or more, so alpha is set to zero instead
        // of calling acos. With a = 44 and l = 144, acos(0.3056) is about 72.2 degrees, stored in
        // tenths as 722.
        if (a >= l)
            p_us.alpha = (char) 0;
        else{
            a /= l;
            a = Math.acos(a) * 180.0 / Math.PI * 10.;
            p_us.alpha = (char) a;
        }
        // 0.001745329 is pi / 1800, turning the tenths of a degree in alpha back into radians, so
        // the cached cosine and sine follow the truncated stored value.
        double alf = p_us.alpha * 0.001745329;
        dev_par.curr_cos_alpha = (float) Math.cos(alf);
        dev_par.curr_sin_alpha = (float) Math.sin(alf);
        dev_par.change_flag |= 0x400000;
    }

    @Override
    public void AcceptUser() {
        // In COLL_MAX the kept maximum sample is used; in any other state the scenario waits for
        // ProcessConditions to deliver echo data.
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
    public void ProcessConditions(final EhogramData ehogramData) {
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
                // The first sample is stored unconditionally; later ones replace it only when
                // strobe 0 is strictly stronger, so ties keep the earlier sample and strobe 1
                // stays paired with its own frame.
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
            // Stage 0 only opens the checkbox prompt; the move to stage 1 happens in ApplyValue
            // once the answer arrives.
            case 0:
                state = ScenarioInterface.STATE_SETUP_VALUE;
                return true;
            case 1:
                state = ScenarioInterface.STATE_FINISHED;
                return true;
        }
        return false;
    }

    @Override
    public ScenarioInterface.ValueActivityProp GetValueActivityProp() {
        final ScenarioInterface.ValueActivityProp ret = super.GetValueActivityProp();
        // Only stage 0 customises the prompt, and its value field is disabled, so only the
        // checkbox answer matters.
        if(stage == 0){
            ret.title = resources.getString(R.string.scen_semi_auto_calibr_so3so2_title_st0);
            ret.value_enabled = false;
            ret.checkbox_enabled = true;
            ret.checkbox_descr = resources.getString(R.string.scen_semi_auto_calibr_so3so2_value_deskr_st0);
            ret.default_checkbox = angel_over_70;
        }

        return ret;
    }

    @Override
    public void ApplyValue(float value, boolean checkbox) {
        super.ApplyValue(value, checkbox);
        // The float value is ignored; the checkbox becomes angel_over_70 and the flow returns to
        // condition setup for stage 1.
        if(stage == 0){
            angel_over_70 = checkbox;
            stage = 1;
            state = ScenarioInterface.STATE_SETUP_CONDITION;
        }
    }

    @Override
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor editor) {
        editor = super.ToEditor(editor);
        // Read back by FromPreferences under the same key.
        editor.putBoolean("SemiAutoCalibrSO3SO2_angel_over_70", angel_over_70);
        return editor;
    }

    @Override
    public void FromPreferences(SharedPreferences pref) {
        super.FromPreferences(pref);
        // A missing key keeps the current value as the default.
        angel_over_70 = pref.getBoolean("SemiAutoCalibrSO3SO2_angel_over_70", angel_over_70);
    }
}
