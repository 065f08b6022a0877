/*
 * Calibrates B_level in par_dop.aws in the two stages listed in the comment below. When a gate
 * other than 0 is selected, start goes to stage 1: it selects gate 0, clears aws_calibrated and
 * waits in STATE_WAIT_PARAM for AcceptSetParam, which switches to stage 0. Stage 0 shows its
 * description, then takes the gate amplitude and writes B_level. The amplitude is either the
 * maximum collected while ogib mode is on, or a single frame's value after the user presses next.
 * The next AcceptSetParam finishes the scenario.
 */
package com.syvador.velograph_ii;

import android.content.res.Resources;

//стадии:
// 0 - калибровка по iiw
// 1 - задание условий
public class SemiAutoCalibrAWSScenario extends AbstractScenario
{
    StrobData strobData;
    SemiAutoCalibrAWSScenario(Resources resources)
    {
        super(resources);
        strobData = new StrobData();
    }
    @Override
    public void start(DeviceParams dp)
    {
        super.start(dp);
        if(dev_par.par_dop.curr_strob != 0){
            stage = 1;
            dev_par.par_dop.curr_strob = 0;
            dev_par.par_dop.aws.aws_calibrated = 0;
            state = ScenarioInterface.STATE_WAIT_PARAM;
            dev_par.change_flag |= 0x8000200;
        }
        else
        {
            state = ScenarioInterface.STATE_SETUP_CONDITION;
        }
    }

    @Override
    public String GetDecription()
    {
        String desc = super.GetDecription();
        if(stage == 0)
        {
            desc = resources.getString(R.string.scen_semi_auto_calibr_aws_iiw_deskr_st0);
        }

        return desc;
    }

    @Override
    public void AcceptDecription()
    {
        if(stage == 0)
        {
            // With ogib mode already on, collection of the maximum starts straight away; otherwise
            // the scenario waits for the user.
            if(ogib_state)
            {
                ResetMaxValue();
                state = ScenarioInterface.STATE_COLL_MAX;
            }
            else {
                state = ScenarioInterface.STATE_WAIT_USER;
            }
        }
    }

    @Override
    public void ToggleOgibMode(boolean state)
    {
        super.ToggleOgibMode(state);
        if(stage == 0) {
            // Switching ogib mode during stage 0 moves between waiting for the user and collecting
            // the maximum; other states are left alone.
            if (state && this.state == ScenarioInterface.STATE_WAIT_USER) {
                ResetMaxValue();
                this.state = ScenarioInterface.STATE_COLL_MAX;
            } else if (!state && this.state == ScenarioInterface.STATE_COLL_MAX) {
                this.state = ScenarioInterface.STATE_WAIT_USER;
            }
        }
    }

    void CalcAndSetBlevel(StrobData sd)
    {
        // An amplitude of 255 is skipped and the state is left unchanged, so the scenario keeps
        // waiting or collecting.
        if(sd.ampl == 255)
            return;
        // Converts the amplitude to decibels relative to 127.5 and adds the current kus. For
        // example, ampl 64 gives -20*log10(0.502) ≈ 6.0 dB; with kus 30, B_level is 36.0, stored
        // in tenths as 359 because the short cast truncates.
        double ms = sd.ampl/127.5;
        double B_level = -20*Math.log10(ms);
        B_level += dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].kus;
        DeviceParams.par_aws_t l_aws = dev_par.par_dop.aws;
        l_aws.B_level = (short)(B_level*10);
        l_aws.aws_calibrated = 1;
        state = ScenarioInterface.STATE_WAIT_PARAM;
        dev_par.change_flag |= 0x8000000;
    }

    @Override
    public void AcceptUser()
    {
        // In STATE_COLL_MAX, the press uses the largest amplitude collected. From other states it
        // moves to WAIT_CONDITION, where ProcessConditions uses the next frame's gate amplitude.
        if(state == ScenarioInterface.STATE_COLL_MAX)
        {
            if(stage == 0)
            {
                CalcAndSetBlevel(strobData);
            }
        }
        else
        {
            if(stage == 0){
                state = ScenarioInterface.STATE_WAIT_CONDITION;
            }
        }
    }

    @Override
    public void ProcessConditions(EhogramData ehogram_data)
    {
        if(stage == 0){
            CalcAndSetBlevel(ehogram_data.strobData[dev_par.par_dop.curr_strob]);
        }
    }

    @Override
    public void CollectMaxValue(EhogramData ehogram_data)
    {
        if(stage == 0)
        {
            // The first frame after val_collected is cleared is copied as it is; later frames
            // replace it only with a strictly larger ampl.
            if(!val_collected)
            {
                strobData.Copy(ehogram_data.strobData[dev_par.par_dop.curr_strob]);
                val_collected = true;
            }
            else{
                if(ehogram_data.strobData[dev_par.par_dop.curr_strob].ampl > strobData.ampl){
                    strobData.Copy(ehogram_data.strobData[dev_par.par_dop.curr_strob]);
                }
            }
        }
    }

    @Override
    public boolean AcceptSetParam()
    {
        boolean res = true;
        // Stage 0 finishes once its B_level is acknowledged, and stage 1 moves to stage 0. Any
        // other stage leaves the state as it is and returns false.
        switch(stage)
        {
            case 0:
                state = ScenarioInterface.STATE_FINISHED;
                break;
            case 1:
                stage = 0;
                state = ScenarioInterface.STATE_SETUP_CONDITION;
                break;
            default:
                res = false;
                break;
        }

        return res;
    }

}
