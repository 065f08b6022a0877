/*
 * Default ScenarioInterface implementation for subclasses to override; most hooks do nothing, and
 * the state changes in only a few calls. start binds the device parameters and returns to waiting
 * for a condition, end releases them and resets the stage, AcceptDecription returns to waiting,
 * and AcceptValueActivity moves to value input and cannot be overridden.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

public class AbstractScenario  implements ScenarioInterface{

    /**
     * Null until start and again after end, so subclass code that reads it must run between those
     * calls.
     */
    DeviceParams dev_par = null;
    public int state = ScenarioInterface.STATE_WAIT_CONDITION;
    /**
     * start leaves stage as it is; only end puts it back to 0.
     */
    public int stage = 0;

    boolean ogib_state = false;
    boolean val_collected = false;
    /**
     * Public, and neither start nor end touches it, so it keeps its value from one run to the
     * next.
     */
    public boolean reset_ogib = false;

    Resources resources;

    AbstractScenario(Resources resources){
        this.resources = resources;
    }

    @Override
    public int state(){
        return state;
    }

    @Override
    public void start(DeviceParams par){
        this.dev_par = par;
        state = ScenarioInterface.STATE_WAIT_CONDITION;
        ogib_state = false;
        val_collected = false;
    }

    @Override
    public boolean UserButtonVisible(){
        // The default shows the user button, and GetDecription returns an empty description.
        return true;
    }

    @Override
    public void AcceptUser(){
    }

    @Override
    public void end(boolean val_accepted){
        dev_par = null;
        state = ScenarioInterface.STATE_WAIT_CONDITION;
        stage = 0;
    }

    @Override
    public void FromPreferences(SharedPreferences settings){
    }

    @Override
    public SharedPreferences.Editor ToEditor(SharedPreferences.Editor editor){
        return editor;
    }

    @Override
    public String GetDecription(){
        return "";
    }

    @Override
    public void AcceptDecription(){
        state = ScenarioInterface.STATE_WAIT_CONDITION;
    }

    @Override
    public boolean AcceptSetParam(){
        return false;
    }

    @Override
    public void ToggleOgibMode(boolean ogib_mode){
        ogib_state = ogib_mode;
    }

    @Override
    public void ApplyValue(float val, boolean enabled){
    }

    @Override
    public void ResetMaxValue(){
        val_collected = false;
    }

    @Override
    public void CollectMaxValue(EhogramData ehogram_data){
    }

    @Override
    public void ProcessConditions(EhogramData ehogram_data){
    }

    @Override
    public ValueActivityProp GetValueActivityProp(){
        // The default turns off value, limits and checkbox and gives an empty title, so a subclass
        // that wants value input must override this.
        ValueActivityProp vap = new ValueActivityProp();
        vap.title = "";
        vap.MainInformation = null;
        vap.value_enabled = false;
        vap.limits_enabled = false;
        vap.checkbox_enabled = false;
        return vap;
    }

    @Override
    public final void AcceptValueActivity(){
        state = ScenarioInterface.STATE_INPUT_VALUE;
    }
}
