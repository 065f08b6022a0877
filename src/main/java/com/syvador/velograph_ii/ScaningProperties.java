/*
 * Binds the scan-setting widgets (amplitude field, oscillogram switch, units spinner and sweep
 * begin/end fields) to the parent activity's device parameters. User edits are not written here:
 * each field and its label post a change code to the parent's inputHandler, and the switch posts
 * CHNG_REJ_OSC. The other direction runs through SetDeviceProperties, which fills the widgets from
 * par_dop and the current tact/transducer entry while is_changing keeps the switch listener quiet.
 * The spinner is the exception: its listener writes axis_x_mode and the change flag directly, then
 * redraws the sweep fields.
 */
package com.syvador.velograph_ii;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.CustomEditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

public class ScaningProperties
{
    private VelographII_act a_parent;
    private boolean is_changing = false;
    /**
     * Taken once in the constructor from dev_par.par_dop, while the spinner listener reads
     * a_parent.dev_par.par_dop each time.
     */
    DeviceParams.par_dop_t par_dop = null;
    private CustomEditText Ampl_value;
    private Switch oscillogram_mode;
    private Spinner Units_sel;
    private CustomEditText RazvBeg_value;
    private CustomEditText RazvEnd_value;
    private ArrayAdapter<String> Units_adapter;
    private TextView razv_beg_deskr;
    private TextView razv_end_deskr;
    ScaningProperties(VelographII_act parrent)
    {
        a_parent = parrent;
        par_dop = a_parent.dev_par.par_dop;
        Ampl_value = (CustomEditText) a_parent.findViewById(R.id.editAmplVal_a);
        // Code CHNG_KUS is also posted when the label is tapped. Keep the field code and the label code
        // equal, as with CHNG_BEGR and CHNG_ENDR below.
        Ampl_value.SetInputHandler(a_parent.inputHandler, DeviceParams.CHNG_KUS);
        TextView t_value = (TextView) a_parent.findViewById(R.id.ampl_deskr);
        t_value.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Only a tap that moves focus to the field posts the message; tapping the label
                // while the field is already focused does nothing.
                if(!Ampl_value.isFocused())
                {
                    Ampl_value.requestFocus();
                    a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.CHNG_KUS,0,0,0));
                }
            }
        });
        oscillogram_mode = (Switch) a_parent.findViewById(R.id.amplifier_osc);
        oscillogram_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Raised by SetDeviceProperties so that its own setChecked call does not post a
                // change back.
                if(is_changing)
                    return;
                // arg2 is 0 when checked and 1 when not, the inverse of SetDeviceProperties, which
                // checks the switch when rej_osc is 0.
                a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.CHNG_REJ_OSC,1,isChecked ? 0:1));
            }
        });


        Units_sel = (Spinner) a_parent.findViewById(R.id.dial_units);
        // Entry order fixes the mapping to axis_x_mode: position 0 is microseconds, 1 the Y
        // millimetre entry and 2 the X millimetre entry, matching the cases in SetRazvertka.
        Units_adapter = new ArrayAdapter<String>(a_parent, R.layout.setting_name2);
        Units_adapter.add(a_parent.getResources().getString(R.string.s_mks));
        Units_adapter.add("Y " + a_parent.getResources().getString(R.string.s_mm));
        Units_adapter.add("X " + a_parent.getResources().getString(R.string.s_mm));
        Units_adapter.setDropDownViewResource(R.layout.setting_name);
        Units_sel.setAdapter(Units_adapter);
        Units_sel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Also runs for selections made by SetUnits, and each time it sets change flag
                // CHNG_AXIS_DIAL.
                a_parent.dev_par.par_dop.axis_x_mode = (byte) position;
                a_parent.dev_par.change_flag |= DeviceParams.CHNG_AXIS_DIAL;
                SetRazvertka();
                ApplyUnits();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        RazvBeg_value = (CustomEditText) a_parent.findViewById(R.id.editRazvBegVal);
        RazvBeg_value.SetInputHandler(a_parent.inputHandler, DeviceParams.CHNG_BEGR);
        razv_beg_deskr = (TextView) a_parent.findViewById(R.id.razv_beg_deskr);
        razv_beg_deskr.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(!RazvBeg_value.isFocused())
                {
                    RazvBeg_value.requestFocus();
                    a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.CHNG_BEGR,0,0,0));
                }
            }
        });
        RazvEnd_value = (CustomEditText) a_parent.findViewById(R.id.editRazvEndVal);
        RazvEnd_value.SetInputHandler(a_parent.inputHandler, DeviceParams.CHNG_ENDR);
        razv_end_deskr = (TextView) a_parent.findViewById(R.id.razv_end_deskr);
        razv_end_deskr.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                if(!RazvEnd_value.isFocused())
                {
                    RazvEnd_value.requestFocus();
                    a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.CHNG_ENDR,0,0,0));
                }
            }
        });

    }

    public void SetAmplitude(){
        // Reads kus from the tact and transducer entry selected by curr_tact and curr_us.
        Ampl_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].kus));
    }
    public void SetUnits(){
        // axis_x_mode is used directly as the spinner position, the same index the listener stores
        // back.
        Units_sel.setSelection(par_dop.axis_x_mode);
    }
    public void ApplyUnits(){
        String measure;
        // Mode 0 is labelled in microseconds; modes 1 and 2 are both labelled in millimetres.
        if(par_dop.axis_x_mode == 0)
            measure = a_parent.getResources().getString(R.string.s_mks);
        else
            measure = a_parent.getResources().getString(R.string.s_mm);
        razv_beg_deskr.setText(a_parent.getResources().getString(R.string.s_begin) + ", " + measure);
        razv_end_deskr.setText(a_parent.getResources().getString(R.string.s_end) + ", " + measure);
    }
    public void SetRazvertka()
    {
        // Leaves both fields as they are until par_loaded is set.
        if(!a_parent.dev_par.par_loaded)
            return;
        DeviceParams.par_us_t par_us = a_parent.dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us];
        switch(par_dop.axis_x_mode)
        {
            case 0:
                // Subtracts t_pr*0.2 from curr_begr and scales by 0.1: curr_begr 500 with t_pr 100
                // gives (500 - 20) * 0.1 = 48.0. Locale.US keeps a dot as the decimal separator.
                RazvBeg_value.setText(String.format(Locale.US,"%.1f",(par_dop.curr_begr-par_us.t_pr*0.2f)*0.1f));
                // The end field is filled only when rej_osc is 1; otherwise it is blanked, here
                // and in the other two modes.
                if(par_dop.rej_osc == 1)
                    RazvEnd_value.setText(String.format(Locale.US,"%.1f",(par_dop.curr_endr-par_us.t_pr*0.2f)*0.1f));
                else
                    RazvEnd_value.setText("");
                break;
            case 1:
                // With curr_cos_alpha 0, both fields are blanked rather than computed.
                if(a_parent.dev_par.curr_cos_alpha == 0){
                    RazvBeg_value.setText("");
                    RazvEnd_value.setText("");
                }
                else {
                    // Half of curr_begr less 0.1*t_pr, times cc, cos alpha and the 1e-3 and 0.1
                    // factors: cos 1, curr_begr 1000, t_pr 0 and cc 3000 give 0.1 * 500 * 1e-3 *
                    // 3000 = 150.0.
                    RazvBeg_value.setText(String.format(Locale.US,"%.1f",0.1f*a_parent.dev_par.curr_cos_alpha * (0.5f * par_dop.curr_begr - 0.1f * par_us.t_pr) * 1e-3f * par_us.cc));
                    if (par_dop.rej_osc == 1)
                        RazvEnd_value.setText(String.format(Locale.US,"%.1f",0.1f * a_parent.dev_par.curr_cos_alpha * (0.5f * par_dop.curr_endr - 0.1f * par_us.t_pr) * 1e-3f * par_us.cc));
                    else
                        RazvEnd_value.setText("");
                }
                break;
            case 2:
                if(a_parent.dev_par.curr_sin_alpha == 0){
                    RazvBeg_value.setText("");
                    RazvEnd_value.setText("");
                }
                else {
                    // Same as mode 1 with the sine, then subtracts 0.1*x_offs: sine 0.5, curr_begr
                    // 1000, t_pr 0, cc 3000 and x_offs 100 give 75 - 10 = 65.0.
                    RazvBeg_value.setText(String.format(Locale.US,"%.1f",0.1f*a_parent.dev_par.curr_sin_alpha*(0.5f*par_dop.curr_begr - 0.1f*par_us.t_pr)*1e-3f*par_us.cc - 0.1f*par_us.x_offs));
                    if(par_dop.rej_osc == 1)
                        RazvEnd_value.setText(String.format(Locale.US,"%.1f",0.1f*a_parent.dev_par.curr_sin_alpha*(0.5f*par_dop.curr_endr - 0.1f*par_us.t_pr)*1e-3f*par_us.cc - 0.1f*par_us.x_offs));
                    else
                        RazvEnd_value.setText("");
                }
                break;
        }

    }

    /**
     * Refreshes every widget from the current parameters; is_changing is raised around the whole
     * sequence, but it is checked only by the switch listener.
     */
    public void SetDeviceProperties()
    {
        is_changing = true;
        oscillogram_mode.setChecked(par_dop.rej_osc == 0);
        SetAmplitude();
        SetUnits();
        SetRazvertka();
        ApplyUnits();
        is_changing = false;
    }
}
