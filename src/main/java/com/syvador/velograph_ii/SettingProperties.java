/*
 * Binds the parent VelographII_act's amplitude field, current-setting labels and load/save
 * buttons, and refreshes them from the parent's dev_par. The constructor looks views up in the
 * parent, so the parent's layout must already be set. SetDeviceProperties refreshes the amplitude
 * and then the setting labels. is_changing is true only while it runs.
 */
package com.syvador.velograph_ii;

import android.view.View;
import android.widget.Button;
import android.widget.CustomEditText;
import android.widget.FrameLayout;
import android.widget.TextView;

public class SettingProperties {
	
	private VelographII_act a_parent;
	private CustomEditText Ampl_value;
	private TextView Setting_number;
	private TextView Setting_name;
	private TextView Probe_name;
	private FrameLayout Probe_frame;
	/**
	 * Set true only for the duration of SetDeviceProperties.
	 */
	boolean is_changing;
	
	SettingProperties(VelographII_act parent)
	{
		is_changing = false;
		a_parent = parent;
		Ampl_value = (CustomEditText)a_parent.findViewById(R.id.editAmplVal_s);
		// CHNG_KUS identifies amplitude input messages for the parent's input handler
		Ampl_value.SetInputHandler(a_parent.inputHandler, DeviceParams.CHNG_KUS);
		TextView t = (TextView)a_parent.findViewById(R.id.ampl_deskr_s);
		t.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only when the field is not already focused, tapping the label focuses it and
				// sends the same code CHNG_KUS with zero arguments.
				if (!Ampl_value.isFocused()) {
					Ampl_value.requestFocus();
					a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.CHNG_KUS, 0, 0, Integer.valueOf(0)));
				}
			}
		});
		Setting_number = (TextView)a_parent.findViewById(R.id.current_setting_num);
		// Shows number 1 until SetCurrSetting replaces it.
		Setting_number.setText(a_parent.getResources().getString(R.string.s_number) + " " + "1");
		Setting_name = (TextView)a_parent.findViewById(R.id.current_setting_name);
		Setting_name.setText("");
		Probe_name = (TextView)a_parent.findViewById(R.id.current_setting_probe);
		Probe_name.setText("");
		Probe_frame = (FrameLayout)a_parent.findViewById(R.id.current_setting_probe_frame);	
		
		Button button = (Button)a_parent.findViewById(R.id.load_button);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Ignored unless connected and freeze mode is off; load passes false and save
				// passes true.
				if (a_parent.currState != ConnectionService.STATE_CONNECTED) return;
				if (a_parent.dev_par.freeze_mode) return;
				a_parent.StartSettingsAction(false);
			}
		});
		
		button = (Button)a_parent.findViewById(R.id.save_button);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (a_parent.currState != ConnectionService.STATE_CONNECTED) return;
				if (a_parent.dev_par.freeze_mode) return;
				a_parent.StartSettingsAction(true);
			}
		});
	}
	
	public void SetAmplitude()
	{
		// Shows kus of entry curr_us in tact curr_tact of par_trk.
		Ampl_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].kus));
	}
	
	public void SetCurrSetting()
	{
		// curr_nparam is zero-based and shown plus one. With pending changes it is wrapped in
		// asterisks: index 2 shows as "*<label> 3*".
		if (a_parent.dev_par.any_change) 
			Setting_number.setText(
				"*" + a_parent.getResources().getString(R.string.s_number) + " " 
				+ Integer.toString(a_parent.dev_par.par_dop.curr_nparam+1) + "*");
		else
			Setting_number.setText(a_parent.getResources().getString(R.string.s_number) + " "
				+ Integer.toString(a_parent.dev_par.par_dop.curr_nparam+1));
		
		Setting_name.setText(a_parent.dev_par.setting_name);
		
		// An empty probe name hides the whole frame; the old probe text is left in place but not
		// visible.
		if (a_parent.dev_par.probe_name.isEmpty()) 
			Probe_frame.setVisibility(View.GONE);
		else {
			Probe_name.setText(a_parent.dev_par.probe_name); 
			Probe_frame.setVisibility(View.VISIBLE);
		}
	}
	
	public void SetDeviceProperties()
	{
		is_changing = true;
		SetAmplitude();
		SetCurrSetting();
		is_changing = false;
	}
}
