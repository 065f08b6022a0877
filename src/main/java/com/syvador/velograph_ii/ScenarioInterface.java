/*
 * Declares what a calibration scenario exposes to ScenarioProvider. Each scenario reports a state
 * code from the STATE_ constants, which the provider switches on for each echogram it is given. It
 * also offers callbacks for user button presses, parameter acknowledgements and value entry, plus
 * persistence through SharedPreferences. ValueActivityProp describes the input screen that the
 * provider opens when a scenario reaches STATE_SETUP_VALUE.
 */
package com.syvador.velograph_ii;

import android.content.Intent;
import android.content.SharedPreferences;

interface ScenarioInterface {
    /**
     * Settings for one value-entry screen, packed into Intent extras by toIntEnt.
     */
    class ValueActivityProp {
        String title;

        boolean value_enabled;
        String ValueUnits;
        float defaultValue;
        String ValueFormat = "%.1f";
        boolean is_signed = false;
        boolean limits_enabled;
        float minValue;
        float maxValue;

        boolean checkbox_enabled;
        String checkbox_descr;
        boolean default_checkbox;
        String MainInformation;
        /**
         * Optional extras are written only when their enabling flag is true, so a reader must
         * check value_enabled, limits_enabled and checkbox_enabled before reading the dependent
         * keys. The limits are written only when both value_enabled and limits_enabled are true.
         */
        public Intent toIntEnt(Intent intent){

            intent.putExtra("title",title);
            if(MainInformation != null)
                intent.putExtra("MainInformation",MainInformation);
            intent.putExtra("value_enabled",value_enabled);
            if(value_enabled) {

                intent.putExtra("ValueUnits", ValueUnits);
                intent.putExtra("defaultValue", defaultValue);
                intent.putExtra("ValueFormat", ValueFormat);
                intent.putExtra("is_signed", is_signed);

                intent.putExtra("limits_enabled", limits_enabled);
                if (limits_enabled) {
                    intent.putExtra("minValue", minValue);
                    intent.putExtra("maxValue", maxValue);
                }
            }
            intent.putExtra("checkbox_enabled",checkbox_enabled);
            if(checkbox_enabled){
                intent.putExtra("checkbox_descr",checkbox_descr);
                intent.putExtra("default_checkbox",default_checkbox);
            }
            return intent;
        }

    }
    /**
     * STATE_WAIT_PARAM waits for AcceptSetParam, and STATE_FINISHED makes the provider's next
     * ProcessConditions call end the scenario with success.
     */
    int STATE_SETUP_CONDITION = 0;
    int STATE_WAIT_CONDITION = 1;
    int STATE_WAIT_PARAM = 2;
    int STATE_SETUP_VALUE = 3;
    int STATE_INPUT_VALUE = 4;
    int STATE_WAIT_USER = 5;
    int STATE_WAIT_USER_AND_CONDITION = 6;
    int STATE_COLL_MAX = 7;
    int STATE_FINISHED = 8;
    String GetDecription();
    boolean UserButtonVisible();
    void AcceptUser();
    int state();
    void end(boolean success);
    boolean AcceptSetParam();
    void AcceptValueActivity();
    void CollectMaxValue(EhogramData ehogram_data);
    void ProcessConditions(EhogramData ehogram_data);
    ValueActivityProp GetValueActivityProp();
    void ApplyValue(float val, boolean chkbox);
    void ToggleOgibMode(boolean ogib_mode);
    void start(DeviceParams dp);
    void AcceptDecription();
    void FromPreferences(SharedPreferences sharPref);
    SharedPreferences.Editor ToEditor(SharedPreferences.Editor shared_editor);
    void ResetMaxValue();
}
