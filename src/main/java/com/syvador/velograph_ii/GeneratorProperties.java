/*
 * Binds the generator panel of the parent activity (amplitude field, two switches and two
 * spinners) to the device parameters held in the parent, in both directions. Switch and spinner
 * edits become messages posted to the parent's inputHandler, carrying a DeviceParams code, an arg1
 * of 1 and the new value in arg2. SetDeviceProperties copies the current device state back into
 * the widgets. While it does, the shared is_changing flag is raised so the switch listeners don't
 * echo those changes as messages. The spinners instead ignore the position that ImpulseToPos or
 * PowerVolToPos gives for the current device value.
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

public class GeneratorProperties {
	private CustomEditText Ampl_value;
	private VelographII_act a_parent; 
	/**
	 * True only inside SetDeviceProperties; while it is set, the switch listeners return without
	 * posting, so setChecked there sends no CHNG_NGEN or CHNG_NUS.
	 */
	private boolean is_changing=false;
	private Switch generator_numb;
	private Switch ehogram_selected;
	private ArrayAdapter<?> generator_impulseAdapter; 
	private Spinner generator_impulse;
	private ArrayAdapter<?> generator_voltageAdapter; 
	private Spinner generator_voltage;

	GeneratorProperties(VelographII_act parent) {
		a_parent=parent;

		Ampl_value = (CustomEditText)a_parent.findViewById(R.id.editAmplVal_g);
		Ampl_value.SetInputHandler(a_parent.inputHandler,DeviceParams.CHNG_KUS);
		((TextView)a_parent.findViewById(R.id.ampl_deskr_g)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Ampl_value.isFocused()){
					Ampl_value.requestFocus();
					// A tap on the label focuses the amplitude field and sends the same code, CHNG_KUS,
					// that the field was registered with.
					a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.CHNG_KUS, 0, 0, 0));
				}; 
			}
		});

		generator_numb = (Switch)a_parent.findViewById(R.id.generator_sel);
		generator_numb.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (is_changing){
					return;
				};
				// arg2 is 1 when the switch is checked and 0 when not; SetDeviceProperties checks
				// this switch when curr_gen is 1.
				a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(
						DeviceParams.CHNG_NGEN, 1, isChecked==true ? 1 : 0));
			}
		});

		ehogram_selected=(Switch)a_parent.findViewById(R.id.ehogram_sel);
		ehogram_selected.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (is_changing){
					return;
				};
				a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(
						DeviceParams.CHNG_NUS, 1, isChecked==true ? 1 : 0));
			}
		});
		
		generator_impulseAdapter = ArrayAdapter.createFromResource(a_parent, R.array.impulse_list, R.layout.setting_mode);
		generator_impulseAdapter.setDropDownViewResource(R.layout.setting_name);
		generator_impulse = (Spinner)a_parent.findViewById(R.id.impulse_spinner);
		generator_impulse.setAdapter(generator_impulseAdapter);
		generator_impulse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				// The position of the device's own value is the one SetDeviceProperties selected; the
				// spinner reports it after is_changing is cleared, and sending it would overwrite an
				// unlisted value.
				if (position == ImpulseToPos(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].gens[a_parent.dev_par.par_dop.curr_gen].len_imp)) return;
				// Positions 0 to 4 send 4+2*position, so position 3 sends 10; positions 5 to 9
				// send 16, 20, 22, 25 and 31. ImpulseToPos maps each of these back to the same
				// position, and any other position sends nothing.
				switch (position) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
					a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(
							DeviceParams.CHNG_LIMP, 1, 4+position*2));
					break; 
				case 5:
					a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(
							DeviceParams.CHNG_LIMP, 1, 16));
					break; 
				case 6:
					a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(
							DeviceParams.CHNG_LIMP, 1, 20));
					break; 
				case 7:
					a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(
							DeviceParams.CHNG_LIMP, 1, 22));
					break; 
				case 8:
					a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(
							DeviceParams.CHNG_LIMP, 1, 25));
					break; 
				case 9:
					a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(
							DeviceParams.CHNG_LIMP, 1, 31));
					break; 
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		    });

		generator_voltageAdapter = ArrayAdapter.createFromResource(a_parent, R.array.voltage_list, R.layout.setting_mode);
		generator_voltageAdapter.setDropDownViewResource(R.layout.setting_name);
		generator_voltage = (Spinner)a_parent.findViewById(R.id.voltage_spinner);
		generator_voltage.setAdapter(generator_voltageAdapter);
		generator_voltage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
				if (position == PowerVolToPos(a_parent.dev_par.par_trk.pow_vol)) return; // the device's own value, as above
				// Positions 0, 1 and 2 send 255, 60 and 3, which PowerVolToPos maps back to 0, 1
				// and 2.
				switch (position) {
				case 0:
					a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(
							DeviceParams.CHNG_PVAL, 1, 255));
					break; 
				case 1:
					a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(
							DeviceParams.CHNG_PVAL, 1, 60));
					break; 
				case 2:
					a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(
							DeviceParams.CHNG_PVAL, 1, 3));
					break; 
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		    });




}	

		/**
		 * Below 30 gives position 2, 30 to 196 gives 1, and 197 or more gives 0; for example, 100
		 * gives 1.
		 */
		public static int PowerVolToPos(int val){
			return (val<30 ? 2 : (val<197 ? 1 : 0));
		}
	
		/**
		 * Buckets any pulse length into spinner positions 0 to 9. The checks run from high to low,
		 * so each range starts where the next higher one ends; for example, 14 gives 5 and 23
		 * gives 7. Every value of 5 or less, negatives included, gives 0.
		 */
		public static int ImpulseToPos(int val){
			if (val<=5){
				return 0;
			};
			if (val>=28){
				return 9;
			};
			if (val>=24){
				return 8;
			};
			if (val>=21){
				return 7;
			};
			if (val>=18){
				return 6;
			};
			if (val>=13){
				return 5;
			};
			// Only 6 to 12 get here; integer division gives 1 to 4, so 7 gives 1 and 12 gives 4.
			return (val-4)/2;
		}
	
	
	/**
	 * Reads the current tact, generator and us indices from dev_par.par_dop and shows their
	 * values; is_changing is cleared only after every widget is set.
	 */
	public void SetDeviceProperties(){
			is_changing=true;
			SetAmplitude();
			// Index 1 checks the switch; any other index leaves it unchecked.
			generator_numb.setChecked(a_parent.dev_par.par_dop.curr_gen==1);
			ehogram_selected.setChecked(a_parent.dev_par.par_dop.curr_us==1);

			generator_impulse.setSelection(ImpulseToPos(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].gens[a_parent.dev_par.par_dop.curr_gen].len_imp));
			generator_voltage.setSelection(PowerVolToPos(a_parent.dev_par.par_trk.pow_vol));
			is_changing=false;
    }
	   

    /**
     * Shows kus of the current us entry of the current tact as decimal text; SetDeviceProperties
     * calls it as its first step.
     */
    public void SetAmplitude(){
		    Ampl_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].kus));
    }


}
