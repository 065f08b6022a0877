/*
 * Binds the object section of the screen to the parent activity's device parameters. The
 * constructor looks up each widget. It hands the two editable numeric fields the parent's
 * inputHandler with a message code. It makes each caption label focus its field and post that same
 * code. The Set* methods copy values for the currently selected tact and us entries into the
 * widgets. SetDeviceProperties refreshes them all at once. SetTextViewDepth must be called before
 * SetThick runs, because SetThick dereferences that view without a null check.
 */
package com.syvador.velograph_ii;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.CustomEditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

public class ObjectProperties
{
   private VelographII_act a_parent;
   /**
    * Reference taken once in the constructor, so it keeps pointing at the par_dop object the
    * parent held at that time.
    */
   final DeviceParams.par_dop_t par_dop;
   /**
    * Shown and hidden together with thick_layout by SetThick.
    */
   private TextView TextViewDepth = null;
   private CustomEditText Ampl_value;
   private CustomEditText Csound_value;
   private Switch thick_calc_switch;
   private LinearLayout thick_layout;
   private CustomEditText Thick_value;
   /**
    * True only while SetDeviceProperties runs, so the switch listener can tell programmatic
    * setChecked calls from user taps.
    */
   private boolean is_changing = false;

   public void SetTextViewDepth(TextView depth)
   {
     TextViewDepth = depth;

   }
   
   ObjectProperties(VelographII_act a_parent){
      this.a_parent = a_parent;
      par_dop = this.a_parent.dev_par.par_dop;
      Ampl_value = (CustomEditText) this.a_parent.findViewById(R.id.editAmplVal_o);
      Ampl_value.SetInputHandler(this.a_parent.inputHandler, DeviceParams.CHNG_KUS);

      Csound_value = (CustomEditText) this.a_parent.findViewById(R.id.editCsoundVal);
      Csound_value.SetInputHandler(this.a_parent.inputHandler, DeviceParams.EX_CHNG_C_SOUND);

      final TextView text_c_sound = (TextView) this.a_parent.findViewById(R.id.C_sound);
      text_c_sound.setOnClickListener(new TextView.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Posting only when the field is not already focused keeps repeated taps from sending
            // duplicate messages.
            if(!Csound_value.isFocused()){
               Csound_value.requestFocus();
               a_parent.inputHandler.sendMessage(
                         a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_C_SOUND, 0, 0, 0));
            }
         }
      });

      final TextView text_ampl = (TextView) this.a_parent.findViewById(R.id.ampl_deskr_o);
      text_ampl.setOnClickListener(new TextView.OnClickListener() {
         @Override
         public void onClick(View v) {
            if(!Ampl_value.isFocused()){
               Ampl_value.requestFocus();
               a_parent.inputHandler.sendMessage(
                         a_parent.inputHandler.obtainMessage(DeviceParams.CHNG_KUS, 0, 0, 0));
            }
         }
      });
      thick_calc_switch = (Switch) this.a_parent.findViewById(R.id.s_depth_on_off);
      thick_calc_switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // ignore changes made programmatically in SetDeviceProperties
            if(is_changing) return;
            // Stored as 1 or 0 because SetThick tests for exactly 1.
            par_dop.thick.on_thick = (byte) (isChecked ? 1 : 0);
            // Applies the new state to the layout straight away, before the change flag is raised.
            SetThick();
            // ORs in the thick bit so other pending change bits already in change_flag are kept.
            a_parent.dev_par.change_flag |= DeviceParams.CHNG_THICK;
         }
      });
      
      thick_layout = (LinearLayout) this.a_parent.findViewById(R.id.thick_layout);
      Thick_value = (CustomEditText) this.a_parent.findViewById(R.id.editObjThickVal);
      Thick_value.SetInputHandler(this.a_parent.inputHandler, DeviceParams.EX_CHNG_THICK_VAL);
      final TextView text_thick_deskr = (TextView) this.a_parent.findViewById(R.id.object_thick_deskr);
      text_thick_deskr.setOnClickListener(new TextView.OnClickListener() {
         @Override
         public void onClick(View v) {
            if(!Thick_value.isFocused()){
               Thick_value.requestFocus();
               a_parent.inputHandler.sendMessage(
                       a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_THICK_VAL, 0, 0, 0));
            }
         }
      });
   }
   public void SetAmplitude(){

      // Shows the integer from the us entry selected by curr_us, inside the tact selected by
      // curr_tact.
      Ampl_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].kus));
   }
   public void SetCsound(){
      Csound_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].cc));
   }
   
   public void SetThick(){
      if(par_dop.thick.on_thick == 1)
      {
         thick_layout.setVisibility(View.VISIBLE);
         // Stored in tenths: 125 becomes "12.5". Locale.US keeps the decimal point a dot whatever
         // the device locale.
         Thick_value.setText(String.format(Locale.US,"%.1f", par_dop.thick.thick_val * 0.1f));
         TextViewDepth.setVisibility(View.VISIBLE);
      }
      else {
         thick_layout.setVisibility(View.GONE);
         TextViewDepth.setVisibility(View.GONE);
      }
   }
   public void SetDeviceProperties(){
      // Set before setChecked so the listener returns early instead of marking a change that came
      // from the stored data.
      is_changing = true;
      SetAmplitude();
      thick_calc_switch.setChecked(par_dop.thick.on_thick == 1);
      SetCsound();
      SetThick();
      // Cleared after every refresh so later user toggles reach the listener again.
      is_changing = false;
   }
}
