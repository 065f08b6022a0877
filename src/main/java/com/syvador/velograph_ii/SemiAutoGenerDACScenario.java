/*
 * Collects the inputs for a DAC curve through a series of value prompts, then builds the curve
 * from one reference echo and writes it into dev_par.par_dop.ark. When par_dop.curr_gen differs
 * from curr_us, start jumps to stage 9, which only shows information and finishes. Otherwise
 * stages 0 to 6 each ask for one value in ApplyValue and advance, with stage 3 asking for
 * diam_infin_otv or s_otrag depending on the stage 0 checkbox. Stage 8 takes strobe 0 either from
 * the strongest sample gathered in ogib mode or from the current echo data and runs GenerateARK,
 * and AcceptSetParam then finishes.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

public class SemiAutoGenerDACScenario extends AbstractScenario {
    /**
     * These defaults hold until the prompts or FromPreferences replace them; each is shown as its
     * prompt's starting value, so the last answer is offered again.
     */
    float pep_diam = 5.0f,
            main_freq = 5.0f,
    s_otrag = 3.0f,
            diam_infin_otv = 6.0f,
            delta = 0,
            s_to_set = 1.0f;
    /**
     * GenerateARK writes this many points and divides the span by n_points - 1.
     */
    int n_points = 20;
    /**
     * Set by the stage 0 checkbox; it decides which stage 3 value is asked for and which reference
     * formula GenerateARK uses.
     */
    boolean using_cylind_base = false;
    /**
     * Strongest strobe 0 sample found while collecting in stage 8, filled in place by Copy.
     */
    StrobData curr_strob = new StrobData();
    SemiAutoGenerDACScenario(Resources r){
        super(r);

    }

    @Override
    public void start(DeviceParams deviceParams) {
        super.start(deviceParams);
        // Equal indices lead to the full setup; any other pair goes to the information-only stage
        // 9.
        if(dev_par.par_dop.curr_gen == dev_par.par_dop.curr_us)
            stage = 0;
        else
            stage = 9;
        // Every start opens with a value prompt, stage 9 included.
        state = ScenarioInterface.STATE_SETUP_VALUE;
    }

    @Override
    public ScenarioInterface.ValueActivityProp GetValueActivityProp() {
        final ScenarioInterface.ValueActivityProp ret = super.GetValueActivityProp();
        switch(stage){
            case 9:
                ret.title = resources.getString(R.string.scen_semi_auto_gener_dac_title_st9);
                ret.MainInformation = resources.getString(R.string.scen_semi_auto_gener_dac_value_deskr_st9);
                ret.value_enabled = false;
                break;
            case 0:
                ret.title = resources.getString(R.string.scen_semi_auto_gener_dac_title_st0);
                ret.MainInformation = resources.getString(R.string.scen_semi_auto_gener_dac_value_deskr_st0);
                ret.value_enabled = false;
                ret.checkbox_enabled = true;
                ret.default_checkbox = using_cylind_base;
                ret.checkbox_descr = resources.getString(R.string.scen_semi_auto_gener_dac_value2_deskr_st0);
                break;
            case 1:
                ret.title = resources.getString(R.string.scen_semi_auto_gener_dac_title_st1);
                ret.MainInformation = resources.getString(R.string.scen_semi_auto_gener_dac_value_deskr_st1);
                ret.value_enabled = true;
                ret.defaultValue = pep_diam;
                ret.ValueUnits = resources.getString(R.string.s_mm);
                break;
            case 2:
                ret.title = resources.getString(R.string.scen_semi_auto_gener_dac_title_st2);
                ret.MainInformation = resources.getString(R.string.scen_semi_auto_gener_dac_value_deskr_st2);
                ret.value_enabled = true;
                ret.defaultValue = main_freq;
                ret.ValueUnits = resources.getString(R.string.s_mhz);
                break;
            case 3:
                ret.value_enabled = true;
                // The cylinder option asks for a diameter in mm; the other asks for an area in mm2
                // with two decimals.
                if(using_cylind_base){
                    ret.ValueUnits = resources.getString(R.string.s_mm);
                    ret.title = resources.getString(R.string.scen_semi_auto_gener_dac_title_st3a);
                    ret.MainInformation = resources.getString(R.string.scen_semi_auto_gener_dac_value_deskr_st3a);
                    ret.defaultValue = diam_infin_otv;
                }else {

                    ret.ValueFormat = "%.2f";
                    ret.ValueUnits = resources.getString(R.string.s_mm2);
                    ret.title = resources.getString(R.string.scen_semi_auto_gener_dac_title_st3);
                    ret.MainInformation = resources.getString(R.string.scen_semi_auto_gener_dac_value_deskr_st3);
                    ret.defaultValue = s_otrag;
                }
                break;

            case 4:
                ret.title = resources.getString(R.string.scen_semi_auto_gener_dac_title_st4);
                ret.MainInformation = resources.getString(R.string.scen_semi_auto_gener_dac_value_deskr_st4);
                ret.value_enabled = true;
                ret.ValueFormat = "%.4f";
                ret.defaultValue = delta;
                ret.ValueUnits = resources.getString(R.string.s_dB_per_mm);
                break;
            case 5:
                ret.title = resources.getString(R.string.scen_semi_auto_gener_dac_title_st5);
                ret.MainInformation = resources.getString(R.string.scen_semi_auto_gener_dac_value_deskr_st5);
                ret.value_enabled = true;
                ret.ValueFormat = "%.2f";
                ret.defaultValue = s_to_set;
                ret.ValueUnits = resources.getString(R.string.s_mm2);
                break;
            case 6:
                ret.title = resources.getString(R.string.scen_semi_auto_gener_dac_title_st6);
                ret.MainInformation = resources.getString(R.string.scen_semi_auto_gener_dac_value_deskr_st6);
                ret.value_enabled = true;
                // Integer format, because ApplyValue truncates the value to int.
                ret.ValueFormat = "%.0f";
                ret.ValueUnits = "";
                ret.defaultValue = n_points;
                break;
        }

        return ret;
    }

    @Override
    public void ApplyValue(float value, boolean checkbox) {
        super.ApplyValue(value, checkbox);
        switch(stage){
            // Stage 9 ends the scenario whatever value is entered.
            case 9:
                state = ScenarioInterface.STATE_FINISHED;
                break;
            case 0:
                using_cylind_base = checkbox;
                stage = 1;
                state = ScenarioInterface.STATE_SETUP_VALUE;
                break;
            case 1:
                pep_diam = value;
                stage = 2;
                state = ScenarioInterface.STATE_SETUP_VALUE;
                break;
            case 2:
                main_freq = value;
                stage = 3;
                state = ScenarioInterface.STATE_SETUP_VALUE;
                break;
            case 3:
                if(using_cylind_base)
                    diam_infin_otv = value;
                else
                    s_otrag = value;
                stage = 4;
                state = ScenarioInterface.STATE_SETUP_VALUE;
                break;
            case 4:
                delta = value;
                stage = 5;
                state = ScenarioInterface.STATE_SETUP_VALUE;
                break;
            case 5:
                s_to_set = value;
                stage = 6;
                state = ScenarioInterface.STATE_SETUP_VALUE;
                break;
            case 6:
                // The cast truncates, so 20.9 gives 20 points; stage 7 is skipped and the flow
                // goes to stage 8 to set up measurement conditions.
                n_points = (int) value;
                stage = 8;
                state = ScenarioInterface.STATE_SETUP_CONDITION;
                break;
        }
    }

    @Override
    public String GetDecription() {
        String desc = super.GetDecription();
        switch(stage){
            case 8:
                desc = resources.getString(R.string.scen_semi_auto_gener_dac_deskr_st8);

                break;
        }
        return desc;
    }

    @Override
    public void AcceptDecription() {
        switch(stage){
            case 8:
                // Collection starts at once only when ogib mode is already on.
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
            case 8:
                // Only toggles between waiting and collecting.
                if(mode && (state == ScenarioInterface.STATE_WAIT_USER)) {
                    ResetMaxValue();
                    state = ScenarioInterface.STATE_COLL_MAX;
                }else if(!mode && (state == ScenarioInterface.STATE_COLL_MAX)){
                    state = ScenarioInterface.STATE_WAIT_USER;
                }
                break;
        }
    }

    // Builds the DAC curve points from the reference echo
    void GenerateARK(final StrobData cs){
        final DeviceParams.par_us_t p_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
        // A reference echo at or below strobe 0's por threshold is ignored: the state is left
        // unchanged, so no curve is written and the flow keeps waiting.
        if(cs.ampl <= p_us.strb[0].por) return;
        // it_begr scales the echo time by 0.00625 and cc * 0.001 into the same units as curr_r in
        // the loop; time 8000 with cc 3000 gives 150.
        double it_begr = cs.time;
        it_begr *= 0.00625;
        it_begr = it_begr * 0.001 * dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].cc;

        int Vu = cs.ampl;
        double Sr = s_to_set;
        double Dz = this.delta;
        // Dz is delta scaled by 0.1 and multiplies the distance difference in the loop's 10^(-2 *
        // dv) factor.
        Dz *= 0.1;
        final DeviceParams.par_ark_t ark = dev_par.par_dop.ark;
        if(p_us.t_pr == 0) {
            // t_pr must not be zero
            p_us.t_pr = 1;
            dev_par.change_flag |= 0x400000;
        }
        // This local cc is p_us.cc * 0.001 / main_freq, for example 3000 and 5 give 0.6; it
        // divides both the cylinder formula and the max_ap_r limit.
        double cc = p_us.cc * 0.001 / main_freq;
        double au;
        double r = it_begr;
        if(using_cylind_base){
            // Cylinder case: au = Vu * sqrt(8 * r^3 / diam_infin_otv) / cc.
            au = 8.0 * r * r * r;
            au /= diam_infin_otv;
            au = Math.sqrt(au);
            au *= Vu;
            au /= cc;
        }else{
            // Flat case: amplitude 100, r 150 and s_otrag 3 give au = 100 * 22500 / 3 = 750000.
            au = (double)Vu * r * r / s_otrag;
        }

        float point_time = dev_par.par_dop.curr_begr;
        // time is the span from the start to the end of the curve; curr_step_r 3 gives 4 * 128 =
        // 512.
        int time = (dev_par.par_dop.curr_step_r + 1) * 128;
        // Example: diameter 5, cc 6 and p_us.cc 30000 give 25 / 24 * 3 * 20000 / 30000 = 2.08.
        float max_ap_r = (float)(pep_diam * pep_diam / (cc * 4.0) * 3.0 * 20000.0 / p_us.cc);
        // Moving the start up to max_ap_r shortens the span by the same amount, so
        // point_time + time, the curve end, stays fixed.
        if(max_ap_r > point_time){
            time = (int)(time - (max_ap_r - point_time));
            point_time = max_ap_r;
        }

        // Points are spaced so the last one lands at point_time + time. A span of 512 over 20
        // points gives a step of about 26.95. With n_points of 1 the step is infinite, though only
        // one point is written.
        float dt = (float)time / (n_points - 1);
        int i = 0;
        for(; i < n_points; ++i){
            // Adding 0.5 before the char cast rounds a non-negative point_time to the nearest
            // integer.
            ark.time[i] = (char)(0.5f + point_time);
            // Converts the point time into the same distance units as it_begr, using 0.05 * 0.001
            // * cc.
            double curr_r = point_time * 0.05 * 0.001 * p_us.cc;

            // dv is the distance from the reference echo scaled by Dz; with positive Dz, points
            // beyond the echo get a smaller 10^(-2 * dv) factor.
            double dv = Dz * (curr_r - it_begr);
            curr_r *= curr_r;
            // The expected level falls with the square of curr_r.
            double dB = Sr * au * Math.pow(10.0, -2.0 * dv) / curr_r;

            dB = 255. / dB;

            // Decibels needed to raise the expected level to 255.
            dB = 20.0 * Math.log10(dB);
            int us;
            // Splits the gain into a whole part us and a remainder; negative values step down by
            // one before truncation, so -2.3 gives -3 with remainder 0.7, and an exact -2.0 also
            // gives -3 with remainder 1.0.
            if(dB < 0)
                us = (int)(dB - 1.);
            else
                us = (int)dB;
            // Clamping keeps kus + us between 0 and kus + 84; after clamping the remainder can
            // exceed one decibel, so 90 clamped to 84 leaves 6.
            if(us > 84)
                us = 84;
            if(us < -p_us.kus)
                us = -p_us.kus;
            ark.ark_us[i] = (char)(p_us.kus + us);
            dB -= us;
            // The remainder becomes a linear factor of 255: remainder 0.5 gives 255 * 10^(-0.025)
            // = 240, 0.7 gives 235 and 6 gives 127.
            dB = Math.pow(10.0, -dB/20);
            dB = dB * 255.0;
            ark.ark_val[i] = (char)dB;
            point_time += dt;
        }
        // i equals n_points after the loop, so num_p counts exactly the points written.
        ark.num_p = (char)i;
        ark.ark_area_on = 1;
        ark.on_ark = 1;
        // Area stored in hundredths: s_to_set 1.0 gives 100.
        ark.ark_area_mm2 = (char)(s_to_set * 100.0f);
        // ark_max_area_db is 20 * log10 of the area of a circle of diameter pep_diam divided by
        // s_to_set: diameter 5 with 1.0 gives 19.63, about 25.9 dB, stored as 25.
        double dm = pep_diam * pep_diam;
        dm *= Math.PI;
        dm /= 4.0;
        dm /= s_to_set;
        dm = Math.log10(dm);
        dm *= 20.0;
        ark.ark_max_area_db = (byte)dm;
        // WAIT_PARAM lets the user confirm through AcceptSetParam; bit 0x2000000 is set after the
        // curve is written, separate from the 0x400000 bit used for t_pr.
        state = ScenarioInterface.STATE_WAIT_PARAM;
        dev_par.change_flag |= 0x2000000;
    }

    @Override
    public void AcceptUser() {
        // Outside COLL_MAX the scenario waits for ProcessConditions; in COLL_MAX the stored
        // maximum is used.
        if(stage == 8){
            if(state != ScenarioInterface.STATE_COLL_MAX)
                state = ScenarioInterface.STATE_WAIT_CONDITION;
            else
                GenerateARK(curr_strob);
        }
    }

    @Override
    public void ProcessConditions(final EhogramData ehogramData) {
        // Only strobe 0 of the current echo data is used.
        if(stage == 8)
            GenerateARK(ehogramData.strobData[0]);
    }

    @Override
    public void CollectMaxValue(final EhogramData ehogramData) {
        if(stage == 8){
            // The first sample is stored unconditionally and later ones only when strictly
            // stronger, so ties keep the earlier sample.
            if(!val_collected) {
                curr_strob.Copy(ehogramData.strobData[0]);
                val_collected = true;
            }else{
                if(ehogramData.strobData[0].ampl > curr_strob.ampl){
                    curr_strob.Copy(ehogramData.strobData[0]);
                }
            }
        }
    }

    @Override
    public boolean AcceptSetParam() {
        // Only stage 8 accepts; other stages return false and keep their state.
        if(stage == 8){
            state = ScenarioInterface.STATE_FINISHED;
            return true;
        }
        return false;
    }

    @Override
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor editor) {
        editor = super.ToEditor(editor);
        // Every prompt value and the checkbox are saved under SemiAutoGenerDAC_ keys and restored
        // by FromPreferences.
        editor.putFloat("SemiAutoGenerDAC_pep_diam", pep_diam);
        editor.putFloat("SemiAutoGenerDAC_main_freq", main_freq);
        editor.putBoolean("SemiAutoGenerDAC_using_cylind_base", using_cylind_base);
        editor.putFloat("SemiAutoGenerDAC_s_otrag", s_otrag);
        editor.putFloat("SemiAutoGenerDAC_diam_infin_otv", diam_infin_otv);
        editor.putFloat("SemiAutoGenerDAC_delta", delta);
        editor.putInt("SemiAutoGenerDAC_n_points", n_points);
        editor.putFloat("SemiAutoGenerDAC_s_to_set", s_to_set);
        return editor;
    }

    @Override
    public void FromPreferences(SharedPreferences pref) {
        super.FromPreferences(pref);
        // Missing keys keep the current values as defaults.
        pep_diam = pref.getFloat("SemiAutoGenerDAC_pep_diam", pep_diam);
        main_freq = pref.getFloat("SemiAutoGenerDAC_main_freq", main_freq);
        using_cylind_base = pref.getBoolean("SemiAutoGenerDAC_using_cylind_base", using_cylind_base);
        s_otrag = pref.getFloat("SemiAutoGenerDAC_s_otrag", s_otrag);
        diam_infin_otv = pref.getFloat("SemiAutoGenerDAC_diam_infin_otv", diam_infin_otv);
        delta = pref.getFloat("SemiAutoGenerDAC_delta", delta);
        n_points = pref.getInt("SemiAutoGenerDAC_n_points", n_points);
        s_to_set = pref.getFloat("SemiAutoGenerDAC_s_to_set", s_to_set);
    }
}
