/*
 * Binds the gate and amplitude controls of the VelographII_act screen to the current gate's
 * parameters. The constructor looks up the views and wires them up: edits, label taps and switch
 * toggles each post a message with a DeviceParams code to the parent's inputHandler. The Set
 * methods do the reverse: they read the current tact, transducer and gate from dev_par and format
 * the values into the views. SetDeviceProperties refreshes them all, raising is_changing so the
 * switch updates it makes are not sent back as user input.
 */
package com.syvador.velograph_ii;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.CustomEditText;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

public class GatesProperties {

    private VelographII_act a_parent;
    private CustomEditText Ampl_value;
    private Switch strob_mode;
    private Switch vibro;
    private CustomEditText LevVal_value;
    private TextView level_deskr;
    private CustomEditText GateBeg_value;
    private TextView gate_beg_deskr;
    private CustomEditText GateLen_value;
    private TextView gate_len_deskr;
    /**
     * While true, the switch listeners return early; SetDeviceProperties sets it around its
     * setChecked calls.
     */
    boolean is_changing = false;

    /**
     * Every id must resolve in the parent's layout, because each view is cast and given a listener
     * at once.
     */
    GatesProperties(VelographII_act parent) {
        a_parent = parent;
        Ampl_value = (CustomEditText) a_parent.findViewById(R.id.editAmplVal_t);
        // The label click below sends the same code CHNG_KUS, so a tap on the label and an edit reach
        // the handler under one message code.
        Ampl_value.SetInputHandler(a_parent.inputHandler, DeviceParams.CHNG_KUS);
        TextView ampl_deskr3 = (TextView) a_parent.findViewById(R.id.ampl_deskr3);
        ampl_deskr3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Ampl_value.isFocused()) {
                    Ampl_value.requestFocus();
                    // A label tap only focuses the field and posts the field's code with zero
                    // args; it is skipped when the field already has focus, so repeated taps do
                    // not resend.
                    a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.CHNG_KUS, 0, 0, 0));
                }
            }
        });

        strob_mode = (Switch) a_parent.findViewById(R.id.gate_mode);
        strob_mode.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (is_changing) return;
                        // Switch messages carry arg1 1, which sets them apart from the label-tap
                        // messages that carry 0, and arg2 holds the new checked state.
                        a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_MSTRB, 1, isChecked ? 1 : 0));
                    }
                });
        vibro = (Switch) a_parent.findViewById(R.id.gate_vibro);
        vibro.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (is_changing) return;
                        a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_VIBR, 1, isChecked ? 1 : 0));
                    }
                });

        LevVal_value = (CustomEditText) a_parent.findViewById(R.id.editLevVal);
        LevVal_value.SetInputHandler(a_parent.inputHandler, DeviceParams.EX_CHNG_POR);
        level_deskr = (TextView) a_parent.findViewById(R.id.level_deskr);
        level_deskr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!LevVal_value.isFocused()) {
                    LevVal_value.requestFocus();
                    a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_POR, 0, 0, 0));
                }
            }
        });

        GateBeg_value = (CustomEditText) a_parent.findViewById(R.id.editGateBegVal);
        GateBeg_value.SetInputHandler(a_parent.inputHandler, DeviceParams.EX_CHNG_BSTRB);
        gate_beg_deskr = (TextView) a_parent.findViewById(R.id.gate_beg_deskr);
        gate_beg_deskr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GateBeg_value.isFocused()) {
                    GateBeg_value.requestFocus();
                    a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_BSTRB, 0, 0, 0));
                }
            }
        });

        GateLen_value = (CustomEditText) a_parent.findViewById(R.id.editGateLenVal);
        GateLen_value.SetInputHandler(a_parent.inputHandler, DeviceParams.EX_CHNG_LSTRB);
        gate_len_deskr = (TextView) a_parent.findViewById(R.id.gate_len_deskr);
        gate_len_deskr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!GateLen_value.isFocused()) {
                    GateLen_value.requestFocus();
                    a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_LSTRB, 0, 0, 0));
                }
            }
        });
    }

    /**
     * The amplitude comes from the kus of the transducer selected by curr_tact and curr_us, shown
     * as a plain integer.
     */
    public void SetAmplitude() {
        Ampl_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].kus));
    }

    public void SetStrobCol() {
        DeviceParams.par_dop_t par_dop = a_parent.dev_par.par_dop;
        // with the thickness gate (FLAG_STRB_THICK_ON in on_strb_link) gate 0 is used
        byte strb_n = ((a_parent.dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].on_strb_link & DeviceParams.FLAG_STRB_THICK_ON) != 0) ? 0 : par_dop.curr_strob;
        int strb_col = a_parent.OscProp.StrobColor[strb_n].getColor();
        level_deskr.setBackgroundColor(strb_col);
        gate_beg_deskr.setBackgroundColor(strb_col);
        gate_len_deskr.setBackgroundColor(strb_col);
    }

    /**
     * MAX_POR is shown as exactly "100". Any other level is divided by 2.55 and rounded to one
     * decimal: por 128 gives 50.196, shown as "50.2".
     */
    public void SetGatePor() {
        DeviceParams.par_dop_t par_dop = a_parent.dev_par.par_dop;
        DeviceParams.par_us_t par_us = a_parent.dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us];
        byte strb_n = ((par_us.on_strb_link & DeviceParams.FLAG_STRB_THICK_ON) != 0) ? 0 : par_dop.curr_strob;
        if (par_us.strb[strb_n].por == DeviceParams.MAX_POR) {
            LevVal_value.setText("100");
        } else {
            LevVal_value.setText(String.format(Locale.US, "%.1f", par_us.strb[strb_n].por / 2.55f));
        }
    }

    /**
     * The displayed begin depends on axis_x_mode; values outside 0..2 leave the field unchanged.
     * In modes 1 and 2 a zero cos or sin clears the field instead of showing 0.
     */
    public void SetGateBeg() {
        DeviceParams.par_dop_t par_dop = a_parent.dev_par.par_dop;
        DeviceParams.par_us_t par_us = a_parent.dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us];
        byte strb_n = ((par_us.on_strb_link & DeviceParams.FLAG_STRB_THICK_ON) != 0) ? 0 : par_dop.curr_strob;

        switch (par_dop.axis_x_mode) {
            case 0:
                // Example: beg 500, t_pr 100 gives (500 - 20) * 0.1 = "48.0".
                GateBeg_value.setText(String.format(Locale.US, "%.1f", (par_us.strb[strb_n].beg - (par_us.t_pr * 0.2f)) * 0.1f));
                break;
            case 1:
                // Example: cos_alpha 10, beg 500, t_pr 100, cc 3000 gives 1 * (250 - 10) * 0.001 *
                // 3000 = "720.0".
                if (a_parent.dev_par.curr_cos_alpha == 0)
                    GateBeg_value.setText("");
                else
                    GateBeg_value.setText(String.format(Locale.US, "%.1f", (a_parent.dev_par.curr_cos_alpha * 0.1f * ((par_us.strb[strb_n].beg * 0.5f) - (par_us.t_pr * 0.1f)) * 0.001f * par_us.cc)));
                break;
            case 2:
                // Same formula with the sine factor, minus x_offs * 0.1.
                if (a_parent.dev_par.curr_sin_alpha == 0)
                    GateBeg_value.setText("");
                else
                    GateBeg_value.setText(String.format(Locale.US, "%.1f", (a_parent.dev_par.curr_sin_alpha * 0.1f * ((par_us.strb[strb_n].beg * 0.5f) - (par_us.t_pr * 0.1f)) * 0.001f * par_us.cc - (par_us.x_offs * 0.1f))));
                break;
        }
    }

    /**
     * The length uses the same per-mode factors as the begin (0.05 = 0.1 * 0.5), but it subtracts
     * neither t_pr nor x_offs. Example for mode 1: cos_alpha 10, len 200, cc 3000 gives 0.5 * 200
     * * 0.001 * 3000 = "300.0".
     */
    public void SetGateEnd() {
        DeviceParams.par_dop_t par_dop = a_parent.dev_par.par_dop;
        DeviceParams.par_us_t par_us = a_parent.dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us];
        byte strb_n = ((par_us.on_strb_link & DeviceParams.FLAG_STRB_THICK_ON) != 0) ? 0 : par_dop.curr_strob;

        switch (par_dop.axis_x_mode) {
            case 0:
                // In mode 0, len 200 gives "20.0".
                GateLen_value.setText(String.format(Locale.US, "%.1f", par_us.strb[strb_n].len * 0.1f));
                break;
            case 1:
                if (a_parent.dev_par.curr_cos_alpha == 0)
                    GateLen_value.setText("");
                else
                    GateLen_value.setText(String.format(Locale.US, "%.1f", (a_parent.dev_par.curr_cos_alpha * 0.05f) * par_us.strb[strb_n].len * 0.001f * par_us.cc));
                break;
            case 2:
                if (a_parent.dev_par.curr_sin_alpha == 0)
                    GateLen_value.setText("");
                else
                    GateLen_value.setText(String.format(Locale.US, "%.1f", (a_parent.dev_par.curr_sin_alpha * 0.05f) * par_us.strb[strb_n].len * 0.001f * par_us.cc));
                break;
        }
    }

    /**
     * The unit labels must follow axis_x_mode: mode 0 uses s_mks, and every other mode uses s_mm.
     */
    public void ApplyUnits() {
        String Gunits;
        if (a_parent.dev_par.par_dop.axis_x_mode == 0) {
            Gunits = a_parent.getResources().getString(R.string.s_mks);
        } else {
            Gunits = a_parent.getResources().getString(R.string.s_mm);
        }
        gate_beg_deskr.setText(a_parent.getResources().getString(R.string.s_begin) + ", " + Gunits);
        gate_len_deskr.setText(a_parent.getResources().getString(R.string.s_len) + ", " + Gunits);
    }

    /**
     * Called whenever the whole panel must reflect dev_par; the gate index is picked the same way
     * as in the single-field setters.
     */
    public void SetDeviceProperties() {
        is_changing = true;
        SetAmplitude();
        DeviceParams.par_dop_t par_dop = a_parent.dev_par.par_dop;
        DeviceParams.par_us_t par_us = a_parent.dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us];
        byte strb_n = ((par_us.on_strb_link & DeviceParams.FLAG_STRB_THICK_ON) != 0) ? 0 : par_dop.curr_strob;
        // setChecked fires the listeners, which see is_changing already true and so post nothing.
        strob_mode.setChecked(par_us.strb[strb_n].down_up == 0x01);
        vibro.setChecked(par_us.strb[strb_n].vibro == 0x01);
        SetStrobCol();
        SetGatePor();
        SetGateBeg();
        SetGateEnd();
        ApplyUnits();
        // Cleared only after all setters run, so later user toggles are posted again.
        is_changing = false;
    }

}
