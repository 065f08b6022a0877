/*
 * Binds the amplitude panel of the parent activity to its device parameters, showing the current
 * gain and the A, B, C and D readouts in dB. The constructor looks up the views, wires the gain
 * field and its label to the parent's input handler, and wires the calibrate button to the
 * calibration scenario. SetDeviceProperties refreshes the panel from stored state, while
 * CalcAWSvalues recomputes A, C and D from a fresh amplitude reading; any value that can't be
 * computed is shown as underscores.
 */
package com.syvador.velograph_ii;

import android.view.View;
import android.widget.Button;
import android.widget.CustomEditText;
import android.widget.TextView;

import java.util.Locale;

public class AWSProperties {

    private VelographII_act a_parent;
    private CustomEditText Ampl_value;
    private TextView
            TextViewBval, TextViewAval, TextViewCval, TextViewDval;
    String db_str;

    AWSProperties(VelographII_act a_parent) {
        this.a_parent = a_parent;
        Ampl_value = (CustomEditText) a_parent.findViewById(R.id.editAmplVal_w);
        // Message code CHNG_KUS here and in the label's click handler must match for the tap to reach
        // the same input handling.
        Ampl_value.SetInputHandler(a_parent.inputHandler, DeviceParams.CHNG_KUS);
        TextView ampl_deskr = (TextView) this.a_parent.findViewById(R.id.ampl_deskr_w);
        ampl_deskr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only when the field is not already focused, so a repeat tap does not post a
                // second CHNG_KUS message.
                if (!Ampl_value.isFocused()) {
                    Ampl_value.requestFocus();
                    a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.CHNG_KUS, 0, 0, 0));
                }
            }
        });
        TextViewBval = (TextView) this.a_parent.findViewById(R.id.aws_b_value);
        TextViewAval = (TextView) this.a_parent.findViewById(R.id.aws_a_value);
        TextViewCval = (TextView) this.a_parent.findViewById(R.id.aws_c_value);
        TextViewDval = (TextView) this.a_parent.findViewById(R.id.aws_d_value);
        db_str = a_parent.getResources().getString(R.string.s_dB);
        Button calibrate_aws_button = (Button) a_parent.findViewById(R.id.calibrate_aws_button);
        calibrate_aws_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the flag makes SetDeviceProperties and CalcAWSvalues show B and D as
                // blanks until calibration sets it to 1 again; B is blanked here at once.
                a_parent.dev_par.par_dop.aws.aws_calibrated = 0;
                TextViewBval.setText("B = " + "_____" + " " + db_str);
                a_parent.StartCalibrAWSScenario();
            }
        });
    }

    public void SetAmplitude() {
        // Gain is read from the tact and US channel currently selected in par_dop, so call this
        // again after those indices change.
        Ampl_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].kus));
    }

    public void SetDeviceProperties() {
        SetAmplitude();
        DeviceParams.par_aws_t aws = a_parent.dev_par.par_dop.aws;
        if (aws.aws_calibrated == 1) {
            // B_level is kept in tenths of a dB, so 125 shows as "B = 12.5".
            TextViewBval.setText("B = " + String.format(Locale.US, "%.1f", aws.B_level * 0.1f) + " " + db_str);
        } else {
            SetInitProp();
        }
    }

    public void SetInitProp() {
        TextViewBval.setText("B = " + "_____" + " " + db_str);
        TextViewAval.setText("A = " + "_____" + " " + db_str);
        TextViewCval.setText("C = " + "_____" + " " + db_str);
        TextViewDval.setText("D = " + "_____" + " " + db_str);
    }

    void CalcAWSvalues(int av, boolean set_ampl, char step) {
        DeviceParams.par_aws_t aws = a_parent.dev_par.par_dop.aws;

        // A reading at either end of the byte range, 0 or 255, gives no A value, and C and D
        // depend on it, so all three are blanked.
        if ((av == 255) || (av == 0)) {
            TextViewAval.setText("A = " + "_____" + " " + db_str);
            TextViewCval.setText("C = " + "_____" + " " + db_str);
            TextViewDval.setText("D = " + "_____" + " " + db_str);

        } else {
            double A;
            DeviceParams.par_us_t us = a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us];
            // A is the gain that would bring the reading to 127.5: kus 40 and av 64 give 40 -
            // 20·log10(0.502) ≈ 46.0.
            A = us.kus - 20 * Math.log10(av / 127.5);
            TextViewAval.setText("A = " + String.format(Locale.US, "%.1f", A) + " " + db_str);

            if (!set_ampl) {
                TextViewCval.setText("C = " + "_____" + " " + db_str);
                TextViewDval.setText("D = " + "_____" + " " + db_str);

            } else {
                // Example: step 8000, t_pr 0 and cc 5900 give (100 · 0.0005 · 5900 - 25.4) · 0.079
                // ≈ 21.30, so C = 21.0.
                float fc = ((step * 0.0125f - us.t_pr * 0.02f) * 0.5f * 0.001f * us.cc - 25.4f) * 0.079f;
                // round half away from zero
                int ci = (int) (fc >= 0.0 ? fc + 0.5f : fc - 0.5f);

                // ci is a whole number, so ".0" keeps C in the same one-decimal form as A and D.
                TextViewCval.setText("C = " + Integer.toString(ci) + ".0" + " " + db_str);
                if (aws.aws_calibrated == 1){
                    // D = A - B - C; without calibration B is unknown, so D stays blank.
                    double d = A - aws.B_level * 0.1f - ci;
                    TextViewDval.setText("D = " + String.format(Locale.US, "%.1f", d) + " " + db_str);
                } else TextViewDval.setText("D = " + "_____" + " " + db_str);
            }
        }
    }
}
