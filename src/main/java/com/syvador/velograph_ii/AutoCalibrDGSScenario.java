/*
 * Guides the user through automatic DGS calibration as a numbered stage machine that the host
 * drives through ScenarioInterface callbacks. Stages 0 to 4 gather probe settings (diameter or
 * area, frequency, attenuation) into dev_par.par_dop.dgs, and stage 4 then sets up one gate around
 * the expected reference echo and resets gain. During stages 5 and 6, ProcessConditions keeps the
 * highest gate-0 peak seen. AcceptUser then either stores that peak as the reference and rebuilds
 * the DGS tables (stage 7), raises gain once and measures again (stage 6), or reports failure
 * (stage 8). Each callback reads stage to decide what to show and writes state to tell the host
 * what to wait for next.
 */
package com.syvador.velograph_ii;

import android.content.res.Resources;

public class AutoCalibrDGSScenario  extends  AbstractScenario{

    /**
     * Must be set, along with DGSCalc, before start; start finishes at once unless this lies in
     * 1..4.
     */
    public int scenario_mode = 0;
    /**
     * Minimum peak amplitude accepted as the reference in stage 5; stage 4 overwrites this initial
     * value in each of the four modes.
     */
    char selected_level=0x00AB;

    public DGSCalculator    DGSCalc;
    /**
     * Holds the highest gate-0 reading seen since strob_collected was last cleared.
     */
    StrobData curr_strob = new StrobData();
    /**
     * False means the next ProcessConditions call starts a new peak search instead of comparing
     * against curr_strob.
     */
    boolean strob_collected;

    AutoCalibrDGSScenario(Resources _resources) {
        super(_resources);
    }

    @Override
    public void start(DeviceParams _dev_par){
        super.start(_dev_par);
        stage=0;
        // Without a valid mode or a calculator the scenario ends before asking for any value.
        if (scenario_mode < 1 || scenario_mode > 4 || DGSCalc == null)
            state = ScenarioInterface.STATE_FINISHED;
        else {
            strob_collected = false;
            state = ScenarioInterface.STATE_SETUP_VALUE;
        }
    }

    @Override
    public ScenarioInterface.ValueActivityProp GetValueActivityProp(){
        // Stored device values are integers in fixed fractions of the displayed unit, so defaults
        // are scaled down here and ApplyValue scales entered values back up by the same factor.
        ScenarioInterface.ValueActivityProp value_prop=super.GetValueActivityProp();

        switch (stage) {
            case 0:
                value_prop.title = resources.getString(R.string.scen_auto_calibr_dgs_title_st0);
                value_prop.MainInformation = resources.getString(R.string.scen_auto_calibr_dgs_value_deskr_st0);
                value_prop.value_enabled=false;
                value_prop.checkbox_enabled =true;
                // The box is pre-checked unless the diameter option (probe_set_diam == 1) is
                // stored; a checked box leads to the area prompt of stage 2.
                value_prop.default_checkbox=(dev_par.par_dop.dgs.probe_set_diam!=1);
                value_prop.checkbox_descr = resources.getString(R.string.scen_auto_calibr_dgs_value2_deskr_st0);
                break;

            case 1:
                value_prop.title = resources.getString(R.string.scen_auto_calibr_dgs_title_st1);
                value_prop.MainInformation = resources.getString(R.string.scen_auto_calibr_dgs_value_deskr_st1);
                value_prop.value_enabled=true;
                value_prop.defaultValue = dev_par.par_dop.dgs.probe_diam*0.1f;
                value_prop.ValueUnits = resources.getString(R.string.s_mm);
                value_prop.ValueFormat = "%.1f";
                break;

            case 2:
                value_prop.title = resources.getString(R.string.scen_auto_calibr_dgs_title_st2);
                value_prop.MainInformation = resources.getString(R.string.scen_auto_calibr_dgs_value_deskr_st2);
                value_prop.value_enabled=true;
                value_prop.defaultValue = dev_par.par_dop.dgs.probe_S*0.1f;
                value_prop.ValueFormat = "%.1f";
                value_prop.ValueUnits = resources.getString(R.string.s_mm2);
                break;

            case 3:
                value_prop.title = resources.getString(R.string.scen_auto_calibr_dgs_title_st3);
                value_prop.MainInformation = resources.getString(R.string.scen_auto_calibr_dgs_value_deskr_st3);
                value_prop.value_enabled=true;
                value_prop.defaultValue = dev_par.par_dop.dgs.probe_freq*0.1f;
                value_prop.ValueUnits = resources.getString(R.string.s_mhz);
                break;

            case 4:
                value_prop.title = resources.getString(R.string.scen_auto_calibr_dgs_title_st4);
                value_prop.MainInformation = resources.getString(R.string.scen_auto_calibr_dgs_value_deskr_st4);
                value_prop.value_enabled=true;
                value_prop.ValueFormat = "%.4f";
                // KMM is kept in ten-thousandths, so a stored 125 shows as 0.0125.
                value_prop.defaultValue = dev_par.par_dop.dgs.KMM*0.0001f;
                value_prop.ValueUnits = resources.getString(R.string.s_dB_per_mm);
                break;

        }
        return value_prop;

    }

    @Override
    public void ApplyValue(float Value, boolean Checked){
        super.ApplyValue(Value,Checked);
        DeviceParams.par_dgs_t par_dgs = dev_par.par_dop.dgs;
        // Stages 1 and 2 are alternatives chosen by the stage-0 checkbox and both continue to
        // stage 3, so a run updates only one of probe_diam and probe_S.
        switch (stage){
            case 0:
                if (Checked) {
                    par_dgs.probe_set_diam = 0;
                    stage=2;
                } else {
                    par_dgs.probe_set_diam = 1;
                    stage=1;
                }
                state = ScenarioInterface.STATE_SETUP_VALUE;
                break;

            case 1:
                // The cast truncates, so an entry of 6.35 is stored as 63, not 64.
                par_dgs.probe_diam = (int)(Value*10.0f);
                stage=3;
                state = ScenarioInterface.STATE_SETUP_VALUE;
                break;

            case 2:
                par_dgs.probe_S = (int)(Value*10.0f);
                stage=3;
                state = ScenarioInterface.STATE_SETUP_VALUE;
                break;

            case 3:
                par_dgs.probe_freq = (char)(Value*10.0f);
                stage=4;
                state = ScenarioInterface.STATE_SETUP_VALUE;
                break;

            case 4:
                par_dgs.KMM = (int)(Value*10000.0f);

                // Called after all four probe values are stored and before GetA1 and GetA2 are
                // read.
                DGSCalc.ApplySetings();
                // curr_SE is kept in tenths (40 means 4.0). Both tests compare against this value
                // taken before either assignment, so when A1 is above it and A2 below it, the A2
                // result is what remains.
                double min_lvl = par_dgs.curr_SE*0.1;
                if (DGSCalc.GetA1()>min_lvl)
                    par_dgs.curr_SE = (char)(DGSCalc.GetA1()*10.0f);
                if (DGSCalc.GetA2()<min_lvl)
                    par_dgs.curr_SE = (char)(DGSCalc.GetA2()*10.0f);

                // The gate and gain changes below apply only to the currently selected tact and
                // channel.
                DeviceParams.par_us_t par_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];

                // Calibration runs with exactly one enabled gate, gate 0, which is the one
                // ProcessConditions reads.
                par_us.num_strb = 1;
                dev_par.par_dop.curr_strob = 0;

                par_us.strb[0].down_up = 0;
                par_us.strb[0].vibro = 0;
                par_us.strb[0].on_strb = 1;
                // Gain restarts at zero; stage 5 either records this kus as reffer_Pow or raises
                // it by the computed step.
                par_us.kus = 0x00;
                par_us.strb[0].por = 0x80;
                double h0=0;
                // Each mode takes the reference depth from its block parameters; for angle beams
                // the depth becomes a path along the beam by dividing by cos(alpha) and
                // subtracting dKalibr.
                switch (scenario_mode){
                    case DGSCalculator.mode_SO2_for_normal_beam:
                        h0 = DGSCalc.params_so2.H0_refference;
                        selected_level = 0x00AA;
                        break;

                    case DGSCalculator.mode_V2_for_normal_beam:
                        h0 = DGSCalc.params_v2.H0_refference;
                        selected_level = 0x00AA;
                        break;

                    case DGSCalculator.mode_SO2_for_angle_beam:
                        h0 = DGSCalc.params_angle_so2.h0 / Math.cos(DGSCalc.params_angle_so2.alpha_rad_value) - DGSCalc.params_angle_so2.dKalibr;
                        selected_level = 0x00AA;
                        break;

                    case DGSCalculator.mode_V2_for_angle_beam:
                        h0 = DGSCalc.params_angle_v2.h0 / Math.cos(DGSCalc.params_angle_v2.alpha_rad_value) - DGSCalc.params_angle_v2.dKalibr;
                        selected_level = 0x00AA;
                        break;

                }
                h0=h0*10000;
                int pos;
                //рассчитываем начало строба
                pos=(int)(((h0/(par_us.cc+500)+par_us.t_pr*0.1)*2 - 25));
                // A shallow reference would give a negative start, which is clamped so the char
                // cast cannot wrap.
                if (pos<0)pos=0;
                par_us.strb[0].beg=(char)pos;

                pos=(int)(((h0/((par_us.cc>0x0226)?(par_us.cc-500):par_us.cc)+par_us.t_pr*0.1)*2 + 50));
                par_us.strb[0].len=(char)(pos-par_us.strb[0].beg);

                stage=5;
                state = ScenarioInterface.STATE_WAIT_PARAM;
                // vrch and ark are switched off for the measurement, and each sets its change_flag
                // bit only when its value actually changed; the fixed mask 0x10000e10 is added
                // every time.
                if (par_us.vrch.on_vrch != 0) {
                    par_us.vrch.on_vrch = 0;
                    dev_par.change_flag |= 0x4000;
                }
                if (dev_par.par_dop.ark.on_ark != 0) {
                    dev_par.par_dop.ark.on_ark = 0;
                    dev_par.change_flag |= 0x2000000;
                }
                dev_par.change_flag |= 0x10000e10;
                break;
        }

    }

    @Override
    public boolean AcceptSetParam(){
        // Returns false and leaves state untouched for stages with no parameter step; stage 7 ends
        // the scenario after the results have been applied.
        boolean done = true;
        switch (stage){
            case 5:
            case 6:
                state = ScenarioInterface.STATE_SETUP_CONDITION;
                break;
            case 7:
                state = ScenarioInterface.STATE_FINISHED;
                break;
            default:
                done = false;
                break;
        }
        return done;
    }

    @Override
    public String GetDecription() {
        String decr = super.GetDecription();
        DeviceParams.par_dop_t par_dop = dev_par.par_dop;
        switch (stage){
            case 5:
                // Chosen by dgs.mode; for the angle modes, a current-channel alpha above 670 or
                // 620 selects the alternate text.
                switch (dev_par.par_dop.dgs.mode) {
                    case DGSCalculator.mode_SO2_for_normal_beam:
                        decr = resources.getString(R.string.scen_auto_calibr_dgs_deskr0_st5);
                        break;
                    case DGSCalculator.mode_V2_for_normal_beam:
                        decr = resources.getString(R.string.scen_auto_calibr_dgs_deskr1_st5);
                        break;
                    case DGSCalculator.mode_SO2_for_angle_beam:
                        decr = (dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].alpha>670)?
                                resources.getString(R.string.scen_auto_calibr_dgs_deskr2_st5a):
                                resources.getString(R.string.scen_auto_calibr_dgs_deskr2_st5);
                        break;
                    case DGSCalculator.mode_V2_for_angle_beam:
                        decr = (dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].alpha>620)?
                                resources.getString(R.string.scen_auto_calibr_dgs_deskr3_st5a):
                                resources.getString(R.string.scen_auto_calibr_dgs_deskr3_st5);
                        break;
                }
                break;

            case 6:
                switch (dev_par.par_dop.dgs.mode) {
                    case DGSCalculator.mode_SO2_for_normal_beam:
                    case DGSCalculator.mode_V2_for_normal_beam:
                        decr = resources.getString(R.string.scen_auto_calibr_dgs_deskr0_st6);
                        break;
                    case DGSCalculator.mode_SO2_for_angle_beam:
                    case DGSCalculator.mode_V2_for_angle_beam:
                        decr = resources.getString(R.string.scen_auto_calibr_dgs_deskr1_st6);
                        break;
                }
                break;

            case 8:
                // Stage 8 is reached when no usable peak was collected.
                decr = resources.getString(R.string.scen_auto_calibr_dgs_deskr_st8);
                break;

        }
        return decr;
    }

    @Override
    public void AcceptDecription(){
        // Stage 6 clears the collected peak so the retry at the raised gain is measured from
        // scratch, while stage 5 keeps whatever has already been collected.
        switch (stage){
            case 5:
                state = ScenarioInterface.STATE_WAIT_USER_AND_CONDITION;
                break;
            case 6:
                strob_collected = false;
                state = ScenarioInterface.STATE_WAIT_USER_AND_CONDITION;
                break;
            case 8:
                state = ScenarioInterface.STATE_WAIT_USER;
                break;
        }
    }

    @Override
    public void ToggleOgibMode(boolean checked){
        super.ToggleOgibMode(checked);
        // Toggling this mode during measurement restarts the peak search, so peaks from before and
        // after the switch are not mixed.
        if (stage == 5 || stage == 6)
            strob_collected = false;
    }

    @Override
    public void ProcessConditions(EhogramData ehdt){
        // Only gate 0 is tracked. The copy keeps the whole StrobData of the highest reading, and
        // an equal amplitude does not replace it.
        if (stage == 5 || stage == 6){
            if (!strob_collected){
                curr_strob.Copy(ehdt.strobData[0]);
                strob_collected = true;
            } else  {
                if (ehdt.strobData[0].ampl>curr_strob.ampl)
                    curr_strob.Copy(ehdt.strobData[0]);
            }
        }
    }

    @Override
    public void AcceptUser(){
        // Looked up on each call, so the gain change applies to whichever channel is selected now.
        DeviceParams.par_us_t par_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
        switch (stage){
            case 5:
                // A peak of 255 or more, or no reading at all, goes straight to the failure
                // message of stage 8.
                if (strob_collected && curr_strob.ampl<255) {
                    if (curr_strob.ampl >= selected_level) {
                        dev_par.par_dop.dgs.reffer_Val = curr_strob.ampl;
                        dev_par.par_dop.dgs.reffer_Pow = par_us.kus;
                        dev_par.par_dop.dgs.dgs_calibrated = 1;

                        DGSCalc.SetValuesToParams();
                        DGSCalc.RecalculateDGSTable();
                        DGSCalc.ConvertToDGSPlots();
                        stage = 7;
                        state = ScenarioInterface.STATE_WAIT_PARAM;
                        dev_par.change_flag |= 0x10000000;
                    } else  {
                        // Raises gain by the dB needed to bring the peak up to selected_level,
                        // truncated to whole units; a peak at half of selected_level gives
                        // 20*log10(2) ≈ 6.02, so 6 is added to kus.
                        double kKvant = 20 * Math.log10((double)selected_level/curr_strob.ampl);
                        if (curr_strob.ampl == 0) kKvant = 6.0; // an empty gate gives an infinite step, so 6 dB is used instead
                        par_us.kus += (int)kKvant;

                        // The next stage measures again from scratch at the new gain and sets bit
                        // 0x10 of change_flag.
                        strob_collected = false;
                        stage = 6;
                        state = ScenarioInterface.STATE_WAIT_PARAM;
                        dev_par.change_flag |= 0x10;
                    }
                } else {
                    stage = 8;
                    state = ScenarioInterface.STATE_SETUP_CONDITION;
                }
                break;
            case 6:
                // Stage 6 accepts any peak from 1 to 254 without checking it against selected_level,
                // so at most one gain correction is made. An empty gate ends at stage 8.
                if (strob_collected && curr_strob.ampl<255 && curr_strob.ampl>0) {
                    dev_par.par_dop.dgs.reffer_Val =  curr_strob.ampl;
                    dev_par.par_dop.dgs.reffer_Pow = par_us.kus;
                    dev_par.par_dop.dgs.dgs_calibrated = 1;

                    DGSCalc.SetValuesToParams();
                    DGSCalc.RecalculateDGSTable();
                    DGSCalc.ConvertToDGSPlots();
                    stage = 7;
                    state = ScenarioInterface.STATE_WAIT_PARAM;
                    dev_par.change_flag |= 0x10000000;
                }  else {
                    stage = 8;
                    state = ScenarioInterface.STATE_SETUP_CONDITION;
                }
                break;

            // Any other stage, including 7 and 8, ends the scenario once the user confirms.
            default:
                state = ScenarioInterface.STATE_FINISHED;
                break;
        }
    }
}
