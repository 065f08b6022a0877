/*
 * Holds the user's choice of which readouts to show, plus the amplifier button step, with defaults
 * set by the field initializers. The same eight keys go out and come back through a Bundle
 * (ToBundle, FromBundle) and through SharedPreferences (ToEditor, FromPreferences).
 * ApplyVisibility applies the flags to the given TextViews and decides on which of two views the
 * time-and-beam readout goes, recording that choice in OtherTimeAndBeam.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class IndicatorProperties {
							public boolean ShowGateAmpl=true;
							public boolean ShowGateAmplDb=true;
							public boolean ShowTimeAndBeam=true;
							public boolean ShowYcoord=true;
							public boolean ShowXcoord=true;
							public boolean ShowDeltaTimeCoord=false;
							/**
							 * Not saved or restored; ApplyVisibility sets it, and it is true only
							 * when the time readout was moved to can_time2.
							 */
							public boolean OtherTimeAndBeam=false;
							public boolean ShowDACAmplDb=true;
							public int ButtonAmplifStep=6;

 /**
  * Returns the same bundle it was given, so a caller can write it in one expression.
  */
 public Bundle ToBundle(Bundle b){
  b.putBoolean("ShowGateAmpl", ShowGateAmpl);
  b.putBoolean("ShowGateAmplDb", ShowGateAmplDb);
  b.putBoolean("ShowTimeAndBeam", ShowTimeAndBeam);
  b.putBoolean("ShowYcoord", ShowYcoord);
  b.putBoolean("ShowXcoord", ShowXcoord);
  b.putBoolean("ShowDeltaTimeCoord", ShowDeltaTimeCoord);
  b.putBoolean("ShowDACAmplDb", ShowDACAmplDb);
  b.putInt("ButtonAmplifStep", ButtonAmplifStep);
  return b;
 }

 /**
  * getBoolean and getInt return false and 0 for missing keys, so a bundle not filled by ToBundle
  * turns these flags off and sets the step to 0, unlike FromPreferences.
  */
 public void FromBundle(Bundle b){
  ShowGateAmpl=b.getBoolean("ShowGateAmpl");
  ShowGateAmplDb=b.getBoolean("ShowGateAmplDb"); 
  ShowTimeAndBeam=b.getBoolean("ShowTimeAndBeam");
  ShowYcoord=b.getBoolean("ShowYcoord");
  ShowXcoord=b.getBoolean("ShowXcoord");
  ShowDeltaTimeCoord=b.getBoolean("ShowDeltaTimeCoord");
  ShowDACAmplDb=b.getBoolean("ShowDACAmplDb");
  ButtonAmplifStep=b.getInt("ButtonAmplifStep");
 }

 /**
  * Only puts the values; committing the editor is left to the caller.
  */
 public SharedPreferences.Editor ToEditor(SharedPreferences.Editor edit){
  edit.putBoolean("ShowGateAmpl", ShowGateAmpl);
  edit.putBoolean("ShowGateAmplDb", ShowGateAmplDb);
  edit.putBoolean("ShowTimeAndBeam", ShowTimeAndBeam);
  edit.putBoolean("ShowYcoord", ShowYcoord);
  edit.putBoolean("ShowXcoord", ShowXcoord);
  edit.putBoolean("ShowDeltaTimeCoord", ShowDeltaTimeCoord);
  edit.putBoolean("ShowDACAmplDb", ShowDACAmplDb);
  edit.putInt("ButtonAmplifStep", ButtonAmplifStep);
  return edit;
 }

 /**
  * Each current field value is the default, so a missing key leaves that field as it was.
  */
 public void FromPreferences(SharedPreferences sp){
  ShowGateAmpl=sp.getBoolean("ShowGateAmpl", ShowGateAmpl);
  ShowGateAmplDb=sp.getBoolean("ShowGateAmplDb", ShowGateAmplDb); 
  ShowTimeAndBeam=sp.getBoolean("ShowTimeAndBeam", ShowTimeAndBeam);
  ShowYcoord=sp.getBoolean("ShowYcoord", ShowYcoord);
  ShowXcoord=sp.getBoolean("ShowXcoord", ShowXcoord);
  ShowDeltaTimeCoord=sp.getBoolean("ShowDeltaTimeCoord", ShowDeltaTimeCoord);
  ShowDACAmplDb=sp.getBoolean("ShowDACAmplDb", ShowDACAmplDb);
  ButtonAmplifStep=sp.getInt("ButtonAmplifStep", ButtonAmplifStep); 
 }

 /**
  * summ adds up the widths of the first-line readouts that are shown, and ApplyVisibility compares
  * it with LEDcharSize to place the time readout. getWidth is 0 for a view not laid out yet.
  */
 public void ApplyVisibility(
   TextView can_ampl1,
   TextView can_ampl2,
   TextView can_time1,
   TextView can_time2,
   TextView can_ycoord,
   TextView can_xcoord,
   TextView can_deltatime,
   TextView can_dacampl2,
   boolean ComplexShown,
   int LEDcharSize,
   boolean TimeShown){
  can_ampl1.setVisibility(ShowGateAmpl ? View.VISIBLE : View.GONE);
  int summ=(ShowGateAmpl ? can_ampl1.getWidth() : 0);
  can_ampl2.setVisibility(ShowGateAmplDb ? View.VISIBLE : View.GONE);
  summ=summ+(ShowGateAmplDb ? can_ampl2.getWidth() : 0);
  can_ycoord.setVisibility(ShowYcoord ? View.VISIBLE : View.GONE);
  summ=summ+(ShowYcoord ? can_ycoord.getWidth() : 0);
  can_xcoord.setVisibility(ShowXcoord ? View.VISIBLE : View.GONE);
  summ=summ+(ShowXcoord ? can_xcoord.getWidth() : 0);
  can_deltatime.setVisibility(ShowDeltaTimeCoord ? View.VISIBLE : View.GONE);
  // The delta-time width counts only when TimeShown is also true, though its visibility depends on
  // ShowDeltaTimeCoord alone.
  summ=summ+( ShowDeltaTimeCoord && TimeShown ? can_deltatime.getWidth() : 0);
  // The DAC readout needs complex mode as well and is not added to summ.
  can_dacampl2.setVisibility(ShowDACAmplDb && ComplexShown ? View.VISIBLE : View.GONE);
  if (can_time2!=null){
   if (ShowTimeAndBeam){
    // time and beam go to the second line when the first one is too wide
    if ((summ+can_time1.getWidth())<LEDcharSize){
     can_time1.setVisibility(View.VISIBLE);
     can_time2.setVisibility(View.GONE);
     OtherTimeAndBeam=false;
    } else {
     can_time1.setVisibility(View.GONE);
     can_time2.setVisibility(View.VISIBLE);
     OtherTimeAndBeam=true;
    };
   } else {
    can_time1.setVisibility(View.GONE);
    can_time2.setVisibility(View.GONE);	 
    OtherTimeAndBeam=false; 
   };
  } else {
   // With no second view, the readout stays on the first line whatever its width.
   can_time1.setVisibility(ShowTimeAndBeam ? View.VISIBLE : View.GONE);
   OtherTimeAndBeam=false;
  }; 
 }
}
