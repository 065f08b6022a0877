/*
 * Fills and wires the probe section of the screen from the parent activity's device parameters.
 * Four numeric fields get the parent's inputHandler and a message code. Their caption labels focus
 * the field and post that code, but only when it is not already focused. The probe name field
 * instead uses an editor-action listener. When editing finishes, that listener hides the keyboard,
 * stores the name, sets curr_mode, then moves focus to the amplitude field and posts CHNG_KUS.
 * SetDeviceProperties refreshes every field from the selected tact and us entry, and uses no guard
 * flag.
 */
package com.syvador.velograph_ii;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CustomEditText;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class ProbeProperties
{
   private VelographII_act a_parent;
   private CustomEditText Ampl_value;
   private EditText probe_name;
   private CustomEditText Tpr_value;
   private CustomEditText Alpha_value;
   private CustomEditText  Xoffset_value;
   
   ProbeProperties(VelographII_act a_parent){
      this.a_parent = a_parent;

      Ampl_value = (CustomEditText) this.a_parent.findViewById(R.id.editAmplVal_p);
      // Uses the same CHNG_KUS code as the object section's amplitude field.
      Ampl_value.SetInputHandler(this.a_parent.inputHandler, DeviceParams.CHNG_KUS);
      final TextView text1 = (TextView) this.a_parent.findViewById(R.id.ampl_deskr2);
      
      text1.setOnClickListener(new TextView.OnClickListener() {
         @Override
         public void onClick(View v) {
            if(!Ampl_value.isFocused()){
               Ampl_value.requestFocus();
               a_parent.inputHandler.sendMessage(
                   a_parent.inputHandler.obtainMessage(DeviceParams.CHNG_KUS, 0, 0, 0));
            }
         }
      });

      probe_name = (EditText) this.a_parent.findViewById(R.id.editProbe_Name);
      probe_name.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                 // Because && binds tighter than ||, this reads as (non-null event with Enter) or
                 // Done or Next. A null event therefore still passes when actionId is Done or
                 // Next.
                 if (event != null&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)||
                         (actionId == EditorInfo.IME_ACTION_DONE)||
                         (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    // Flag 0 asks for the soft keyboard to be hidden with no extra conditions.
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    // обновляем данные
                    a_parent.dev_par.probe_name = v.getText().toString();
                    // Records the probe-parameter request mode on the shared device parameters
                    // after the new name is stored.
                    a_parent.dev_par.curr_mode = DeviceParams.REQ_SET_PAR_PROBE;
                    // делаем следующее поле редактирования активным
                    Ampl_value.requestFocus();
                    // Posts the same message as tapping the amplitude label, so focus and handler
                    // state move to the amplitude field together.
                    a_parent.inputHandler.sendMessage(
                            a_parent.inputHandler.obtainMessage(DeviceParams.CHNG_KUS, 0, 0, 0));
                 }
                 // Returns true for every action, matching or not, so the editor treats each
                 // action as handled.
                 return true;
            }
      });
      
      Tpr_value = (CustomEditText) this.a_parent.findViewById(R.id.editTprVal);
      Tpr_value.SetInputHandler(this.a_parent.inputHandler, DeviceParams.EX_CHNG_T_PRISM);
      final TextView text2 = (TextView) this.a_parent.findViewById(R.id.T_prizm_deskr);
      
      text2.setOnClickListener(new TextView.OnClickListener() {
         @Override
         public void onClick(View v) {
            if(!Tpr_value.isFocused()){
               Tpr_value.requestFocus();
               a_parent.inputHandler.sendMessage(
                       a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_T_PRISM, 0, 0, 0));
            }
         }
      });
      
      Alpha_value = (CustomEditText) this.a_parent.findViewById(R.id.editAlphaVal);
      Alpha_value.SetInputHandler(this.a_parent.inputHandler, DeviceParams.EX_CHNG_ALPHA);
      final TextView text3 = (TextView) this.a_parent.findViewById(R.id.alpha);
      
      text3.setOnClickListener(new TextView.OnClickListener() {
         @Override
         public void onClick(View v) {
            if(!Alpha_value.isFocused()){
               Alpha_value.requestFocus();
               a_parent.inputHandler.sendMessage(
                       a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_ALPHA, 0, 0, 0));
            }
         }
      });
      
      Xoffset_value = (CustomEditText) this.a_parent.findViewById(R.id.editXoffsetVal);
      Xoffset_value.SetInputHandler(this.a_parent.inputHandler, DeviceParams.EX_CHNG_X_OFFSET);
      final TextView text4 = (TextView) this.a_parent.findViewById(R.id.x_offset);
      text4.setOnClickListener(new TextView.OnClickListener() {
         @Override
         public void onClick(View v) {
            if(!Xoffset_value.isFocused()){
               Xoffset_value.requestFocus();
               a_parent.inputHandler.sendMessage(
                       a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_X_OFFSET, 0, 0, 0));
            }
         }
      });
      
   }
   public void SetAmplitude(){
      // Integer value from the us entry picked by curr_us within the tact picked by curr_tact, the
      // same source the object section's amplitude field reads.
      Ampl_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].kus));
   }
   public void SetProbeName(){
      // Shows the string last stored on dev_par, including a name saved through the editor
      // listener above.
      probe_name.setText(a_parent.dev_par.probe_name);
   }
   public void SetTPrizm(){
      // Stored in hundredths: 1234 becomes "12.34". Locale.US fixes the dot as the decimal
      // separator.
      Tpr_value.setText(String.format(Locale.US,"%.2f", a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].t_pr * 0.01f));
   }
   public void SetAlpha(){
      // Stored in tenths: 455 becomes "45.5".
      Alpha_value.setText(String.format(Locale.US, "%.1f",a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].alpha * 0.1f));
   }

   public void SetXoffset(){
      // Stored in tenths, and negative values keep their sign: -30 becomes "-3.0".
      Xoffset_value.setText(String.format(Locale.US, "%.1f",a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].x_offs * 0.1f));
   }
   /**
    * Rewrites all five fields. The name field only reacts to editor actions, so these setText
    * calls need no guard like the object section's is_changing.
    */
   public void SetDeviceProperties(){
      SetAmplitude();
      SetProbeName();
      SetTPrizm();
      SetAlpha();
      SetXoffset();
   }
}
