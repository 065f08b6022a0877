/*
 * Runs one calibration scenario at a time for the main activity and owns its on-screen controls:
 * next, stop, an info text and a button that hides that text. StartScenario shows the controls,
 * turns off the ogib state and one gate link bit, and calls start. From then on, ProcessConditions
 * advances the scenario by its state for each echogram it is given, and the value screen's result
 * comes back through ProcessValueSet or ProcessValueCancel. EndScenario, reached by stop, cancel
 * or STATE_FINISHED, calls end on the scenario, hides the controls and reports the result to the
 * activity.
 */
package com.syvador.velograph_ii;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

public class ScenarioProvider
{
    private VelographII_act a_parent;
    /**
     * Set to true from outside to make the next STATE_COLL_MAX step reset the collected maximum
     * and clear ehogr_envelop instead of collecting.
     */
    public boolean clean_max_val = false;
    private boolean text_hidden = false;
    private TextView textview_info;
    private Button button_next;
    private Button button_stop;
    private ImageButton button_toggle_textview;
    AbstractScenario current_scenario = null;
    ScenarioProvider(VelographII_act parrent)
    {
        a_parent = parrent;
        button_next = (Button) a_parent.findViewById(R.id.button_scen_next);
        button_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the two waiting-for-user states and STATE_COLL_MAX accept the button; in
                // any other state a press is ignored.
                if(current_scenario == null)
                    return;
                int state = current_scenario.state();
                if(state == ScenarioInterface.STATE_WAIT_USER || state == ScenarioInterface.STATE_WAIT_USER_AND_CONDITION
                        || state == ScenarioInterface.STATE_COLL_MAX)
                    current_scenario.AcceptUser();
            }
        });
        button_stop = (Button) a_parent.findViewById(R.id.button_scen_stop);
        button_stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(current_scenario == null)
                    return;
                // Ends at once with result false, instead of waiting for the next
                // ProcessConditions call as STATE_FINISHED otherwise does.
                current_scenario.state = ScenarioInterface.STATE_FINISHED;
                EndScenario(false);
            }
        });

        textview_info = (TextView) a_parent.findViewById(R.id.text_scen_info);
        textview_info.setText("");

        button_toggle_textview = (ImageButton) a_parent.findViewById(R.id.button_toggle_scen_info);
        button_toggle_textview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(current_scenario == null)
                    return;
                text_hidden = !text_hidden;
                textview_info.setVisibility(text_hidden ? View.GONE : View.VISIBLE);
                SetButtonInfoToggleImage();
            }
        });
    }

    void SetButtonInfoToggleImage()
    {
        button_toggle_textview.setImageResource(text_hidden ? R.drawable.show_text : R.drawable.hide_text);
    }

    public void SetInfoVisibility(boolean state)
    {
        // The flag is stored even with no running scenario, so the choice is applied when
        // StartScenario next shows the text.
        text_hidden = state;
        SetButtonInfoToggleImage();
        if(current_scenario == null)
            return;
        textview_info.setVisibility(text_hidden?View.GONE:View.VISIBLE);
    }
    public boolean GetInfoVisibility()
    {
        return text_hidden;
    }

    /**
     * Clears bit 2 of on_strb_link for the current transducer. Only if that bit was set does it
     * refresh the gate widgets and OR 0x1000 into change_flag.
     */
    public void SetTickStrobOff()
    {
        DeviceParams.par_us_t par_us = a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us];
        if((par_us.on_strb_link & 2) != 0) {
            par_us.on_strb_link &= ~2;
            a_parent.ApplyGateNumber();
            if (a_parent.dev_par.par_loaded)
                a_parent.gate_prop.SetDeviceProperties();
            a_parent.dev_par.change_flag |= 0x1000;
        }
    }


    public void StartScenario(AbstractScenario scen)
    {
        // Ignored when the connection state is STATE_NONE.
        if(a_parent.GetConnectionState() == ConnectionService.STATE_NONE)
            return;

        current_scenario = scen;
        button_next.setVisibility(View.VISIBLE);
        button_toggle_textview.setVisibility(View.VISIBLE);
        button_stop.setVisibility(View.VISIBLE);
        if(!text_hidden)
            textview_info.setVisibility(View.VISIBLE);
        textview_info.setText("");

        // The ogib state and clean_max_val are reset before start, so a previous run's settings do
        // not carry over.
        a_parent.SetOgibState(false);
        clean_max_val = false;
        //turn off tick strob
        SetTickStrobOff();
        current_scenario.start(a_parent.dev_par);

        // A scenario that begins in STATE_SETUP_VALUE gets its value screen at once rather than on
        // the next ProcessConditions call.
        if(current_scenario.state() == ScenarioInterface.STATE_SETUP_VALUE)
            StartValueActivity();
    }
    public void EndScenario(boolean result)
    {
        if(current_scenario != null)
            current_scenario.end(result);
        current_scenario = null;
        button_next.setVisibility(View.GONE);
        button_toggle_textview.setVisibility(View.GONE);
        button_stop.setVisibility(View.GONE);
        textview_info.setVisibility(View.GONE);
        // Called for both success and failure, and also when no scenario was running.
        a_parent.ProcessCalibrScenarioEnd(result);
    }

    public void StartValueActivity()
    {
        Intent val_act_int = new Intent(a_parent, ScenarioValueActivity.class);
        val_act_int = current_scenario.GetValueActivityProp().toIntEnt(val_act_int);
        // Launched with request code 7; AcceptValueActivity is called right after, without waiting
        // for the result.
        a_parent.startActivityForResult(val_act_int,7);
        current_scenario.AcceptValueActivity();
    }

    public void ProcessValueCancel()
    {
        EndScenario(false);
    }

    public void ProcessValueSet(Bundle extras)
    {
        if(current_scenario == null)
            return;
        // Values are applied only in STATE_INPUT_VALUE; a result arriving in any other state, or
        // with no scenario, is dropped. Missing extras default to 0 and false.
        if(current_scenario.state() == ScenarioInterface.STATE_INPUT_VALUE)
        {
            float vl = extras.getFloat("value",0);
            boolean chb = extras.getBoolean("checkbox",false);
            current_scenario.ApplyValue(vl, chb);
        }
    }


    /**
     * Advances the scenario by one step for the echogram dt. SETUP_CONDITION shows the description
     * and calls AcceptDecription. The condition-waiting states and STATE_COLL_MAX pass dt to the
     * scenario, while WAIT_PARAM, INPUT_VALUE and WAIT_USER do nothing here.
     */
    public void ProcessConditions(EhogramData dt){
        if(current_scenario == null)
            return;
        int state = current_scenario.state();
        switch (state) {
            case ScenarioInterface.STATE_SETUP_CONDITION:
                textview_info.setText(current_scenario.GetDecription());
                button_next.setVisibility(current_scenario.UserButtonVisible() ? View.VISIBLE : View.GONE);
                current_scenario.AcceptDecription();
                break;
            case ScenarioInterface.STATE_WAIT_CONDITION:
                current_scenario.ProcessConditions(dt);
                break;
            case ScenarioInterface.STATE_WAIT_PARAM:
                break;
            case ScenarioInterface.STATE_SETUP_VALUE:
                StartValueActivity();
                break;
            case ScenarioInterface.STATE_INPUT_VALUE:
                break;
            case ScenarioInterface.STATE_WAIT_USER:
                break;
            case ScenarioInterface.STATE_WAIT_USER_AND_CONDITION:
                current_scenario.ProcessConditions(dt);
                break;
            case ScenarioInterface.STATE_COLL_MAX:
                if(clean_max_val) {
                    current_scenario.ResetMaxValue();
                    a_parent.ehogr_envelop.Clear_arr();
                    clean_max_val = false;
                }
                else
                    current_scenario.CollectMaxValue(dt);
                break;
            case ScenarioInterface.STATE_FINISHED:
                EndScenario(true);
                break;
            default:
                break;
        }
        // EndScenario in the FINISHED case sets current_scenario to null, so it is checked again
        // before reset_ogib is read.
        if(current_scenario == null)
            return;
        if(current_scenario.reset_ogib)
        {
            // A reset_ogib request from the scenario is passed to ehogr_envelop as clean_on_recive
            // and then cleared, so it is passed on once.
            a_parent.ehogr_envelop.clean_on_recive = true;
            current_scenario.reset_ogib = false;
        }



    }
    /**
     * Returns true only when a scenario in STATE_WAIT_PARAM takes the change through
     * AcceptSetParam.
     */
    public boolean AcceptSettingChange()
    {
        if(current_scenario == null)
            return false;
        boolean is_consumed = false;
        if(current_scenario.state() == ScenarioInterface.STATE_WAIT_PARAM)
        {
            is_consumed = current_scenario.AcceptSetParam();
        }
        return is_consumed;
    }

    public void OgibStateToggled(boolean state)
    {
        if(current_scenario == null)
            return;
        current_scenario.ToggleOgibMode(state);
    }

}
