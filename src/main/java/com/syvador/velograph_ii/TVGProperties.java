/*
 * Binds one screen's gain controls to the parameters of the selected tact and us in the parent's
 * dev_par: the amplitude, the TVG switch, a point selector, and the depth and kus of the selected
 * point. User edits either post a message to the parent's inputHandler or set bits in
 * dev_par.change_flag, and the add and remove buttons edit the vrch arrays in place. The Set*
 * methods copy model values back into the widgets. SetDeviceProperties runs them all with
 * is_changing set, so listeners that check the flag ignore those updates.
 */
package com.syvador.velograph_ii;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CustomEditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class TVGProperties {
	/**
	 * True while widgets are written from code; the switch and spinner listeners return at once
	 * while it is set.
	 */
	boolean is_changing = false;
	private CustomEditText Ampl_value;
	private Switch tvg_on;
	private LinearLayout tvg_tab;
	private ArrayAdapter<String> point_adapter;
	private Spinner TVGpoint_sel;
	private CustomEditText TVGdepth_value;
	private CustomEditText TVGkus_value;
	private VelographII_act a_parent;
	TVGProperties (VelographII_act parent) {
		a_parent = parent;
		Ampl_value = (CustomEditText)a_parent.findViewById(R.id.editAmplVal_tvg);
		Ampl_value.SetInputHandler(a_parent.inputHandler, DeviceParams.CHNG_KUS);
		
		TextView AmplitudeDeskr = (TextView)a_parent.findViewById(R.id.ampl_deskr4);
		// Tapping the label focuses the amplitude field and, only if it was not already focused,
		// posts CHNG_KUS with zero arguments; the depth and kus labels below do the same with
		// CHNG_VTIME and CHNG_VKUS.
		AmplitudeDeskr.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Ampl_value.isFocused() == false) {
					Ampl_value.requestFocus();
					a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage (DeviceParams.CHNG_KUS, 0, 0, 0));
				}
			}
		});
		
		tvg_on = (Switch)a_parent.findViewById(R.id.tvg_on);
		tvg_on.setOnCheckedChangeListener (new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (is_changing == true) {
					return;
				}
				// While IsInDGSOn is true the switch is forced back off under the is_changing
				// guard, so this listener does nothing on the nested call, and a toast explains
				// why.
				if (a_parent.dev_par.IsInDGSOn() == true) {
					is_changing = true;
					tvg_on.setChecked(false);
					is_changing = false;
					Toast.makeText(a_parent, a_parent.getResources().getString(R.string.s_tvg_set_impossible_dgs), Toast.LENGTH_LONG).show();
				}
				else {
					// arg1 is 1 and arg2 carries the new state, 1 for on and 0 for off; the point
					// tab is shown only while on.
					a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(
							DeviceParams.CHNG_VRON, 1, isChecked == true ? 1 : 0));
					tvg_tab.setVisibility(isChecked == true ? View.VISIBLE : View.GONE);
				}
			}
		});
		tvg_tab = (LinearLayout)a_parent.findViewById(R.id.tvg_main_tab);
		TVGpoint_sel = (Spinner)a_parent.findViewById(R.id.editTVGpointNum);
		point_adapter = new ArrayAdapter<String>(a_parent, R.layout.setting_name2);
		point_adapter.setDropDownViewResource(R.layout.setting_name);
		TVGpoint_sel.setAdapter(point_adapter);
		TVGpoint_sel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, 
					View itemSelected, int selectedItemPosition, long selectedId){
				
				if (is_changing == true) {
					return;
				}
				
				// Point edits are accepted only while connected.
				if (a_parent.currState != ConnectionService.STATE_CONNECTED) {
					return;
				}
				
				// The spinner position is the zero-based point index; the depth and kus fields are
				// refreshed for it and CHNG_NUMPV flags the change.
				a_parent.dev_par.par_dop.curr_pvrch = (byte) selectedItemPosition;
				SetTVGdepth();
				SetTVGkus();
				a_parent.dev_par.change_flag |= DeviceParams.CHNG_NUMPV;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent){			
			}
		});
		
		TVGpoint_sel.setSelection(a_parent.dev_par.par_dop.curr_pvrch);
		
		TVGdepth_value = (CustomEditText)a_parent.findViewById(R.id.editTVGdepthVal);
		TVGdepth_value.SetInputHandler(a_parent.inputHandler, DeviceParams.CHNG_VTIME);

		TextView TVGdepth_descr = (TextView)a_parent.findViewById(R.id.tvg_depth_deskr);
		TVGdepth_descr.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TVGdepth_value.isFocused() == false) {
					TVGdepth_value.requestFocus();
					a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage (DeviceParams.CHNG_VTIME, 0, 0, 0));
				}
			}
		});

		TVGkus_value = (CustomEditText)a_parent.findViewById(R.id.editTVGkusVal);
		TVGkus_value.SetInputHandler(a_parent.inputHandler, DeviceParams.CHNG_VKUS);

		TextView TVGkus_descr = (TextView)a_parent.findViewById(R.id.tvg_kus_deskr);
		TVGkus_descr.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (TVGkus_value.isFocused() == false) {
					TVGkus_value.requestFocus();
					a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage (DeviceParams.CHNG_VKUS, 0, 0, 0));
				}
			}
		});
		Button b_addPoint = (Button)a_parent.findViewById(R.id.b_add_point);
		b_addPoint.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (a_parent.currState != ConnectionService.STATE_CONNECTED) {
					return;
				}
				DeviceParams.par_vrch_t vrch = a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].vrch;
				if (vrch.num_p >= DeviceParams.NUM_PVRCH) {
					return;
				}
				// Shifts entries from the selected point onward up by one, walking downward so
				// nothing is overwritten before it is copied; the slot after the selected point is
				// then free for the new point.
				for (int i = vrch.num_p - 1; i >= a_parent.dev_par.par_dop.curr_pvrch; i--) {
					vrch.time[i + 1] = vrch.time[i];
					vrch.kus[i + 1] = vrch.kus[i];
				}
				// A new last point goes 3 past the selected time with the same kus; otherwise it
				// takes the midpoint of its neighbours. Example: times 10, 30, 50 with point 0
				// selected become 10, 20, 30, 50 with point 1 selected; with point 2 selected they
				// become 10, 30, 50, 53.
				if ((a_parent.dev_par.par_dop.curr_pvrch + 1) == vrch.num_p) {
					vrch.time[a_parent.dev_par.par_dop.curr_pvrch + 1] = (char)(vrch.time[a_parent.dev_par.par_dop.curr_pvrch] + 3);
					vrch.kus[a_parent.dev_par.par_dop.curr_pvrch + 1] = vrch.kus[a_parent.dev_par.par_dop.curr_pvrch];
				}
				else {
					vrch.time[a_parent.dev_par.par_dop.curr_pvrch + 1] = (char)((vrch.time[a_parent.dev_par.par_dop.curr_pvrch] + vrch.time[a_parent.dev_par.par_dop.curr_pvrch + 2]) / 2);
					vrch.kus[a_parent.dev_par.par_dop.curr_pvrch + 1] = (char)((vrch.kus[a_parent.dev_par.par_dop.curr_pvrch] + vrch.kus[a_parent.dev_par.par_dop.curr_pvrch + 2]) / 2);
				}
				vrch.num_p += 1;
				a_parent.dev_par.par_dop.curr_pvrch += 1;
				SetTVGnumberOfPoints();
				SetTVGpointNum();
				a_parent.CheckAndCorrectAllVRChTime(vrch);
				a_parent.dev_par.change_flag |= (DeviceParams.CHNG_NUMPV | DeviceParams.CHNG_VRCh);
			}
		});
		Button b_removePoint = (Button)a_parent.findViewById(R.id.b_remove_point);
		b_removePoint.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Point 0 is never removed here, and removal needs at least three points so that
				// two remain.
				if (a_parent.dev_par.par_dop.curr_pvrch == 0) {
					return;
				}
				if (a_parent.currState != ConnectionService.STATE_CONNECTED) {
					return;
				}
				DeviceParams.par_vrch_t vrch = a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].vrch;
				if (vrch.num_p <= 2) {
					return;
				}
				// Shifts later points down over the selected one; example: times 10, 20, 30, 50
				// with point 1 selected become 10, 30, 50 and point 0 becomes selected.
				for (int i = a_parent.dev_par.par_dop.curr_pvrch; i < vrch.num_p - 1; i++) {
					vrch.time[i] = vrch.time[i + 1];
					vrch.kus[i] = vrch.kus[i + 1];
				}
				vrch.num_p -= 1;
				SetTVGnumberOfPoints();
				if (a_parent.dev_par.par_dop.curr_pvrch > 0) {
					a_parent.dev_par.par_dop.curr_pvrch -= 1;
					SetTVGdepth();
					SetTVGkus();
					a_parent.dev_par.change_flag |= DeviceParams.CHNG_NUMPV;
				}
				SetTVGpointNum();
				a_parent.dev_par.change_flag |= DeviceParams.CHNG_VRCh;
			}
		});
	}
	public void SetTVGon() {
		boolean on_flag = true;
		// Only on_vrch equal to 1 counts as on; any other value shows the switch off and hides the
		// point tab.
		if (a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].vrch.on_vrch != 1) {
			on_flag = false;
		}
		tvg_on.setChecked(on_flag);
		tvg_tab.setVisibility(on_flag == true ? View.VISIBLE : View.GONE);
	}
	
	public void SetAmplitude() {
		Ampl_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].kus));
	}
	
	public void SetTVGnumberOfPoints() {
		point_adapter.clear();
		byte pNum = a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].vrch.num_p;
		for (int i = 0; i < pNum; i++){
			// Each label is the s_number text, a space and the one-based index, so three points
			// give entries ending in 1, 2 and 3.
			point_adapter.add(a_parent.getResources().getString(R.string.s_number)+ ' ' + (i +1));
		}
	}
	
	public void SetTVGpointNum() {
		TVGpoint_sel.setSelection(a_parent.dev_par.par_dop.curr_pvrch);
	}
	
	public void SetTVGdepth() {
		// A zero cos alpha leaves the depth blank. Example: cos alpha 1, time plus TIME_OFFSET of
		// 200, t_pr 0 and cc 3000 give 200 × 0.5 × 0.001 × 3000 = 300.0, shown with a dot as
		// decimal separator.
		if (a_parent.dev_par.curr_cos_alpha == 0) {
			TVGdepth_value.setText("");
		}
		else {
			DeviceParams.par_us_t us = a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us];
    		float depth = (a_parent.dev_par.curr_cos_alpha *
    				(((us.vrch.time[a_parent.dev_par.par_dop.curr_pvrch] + DeviceParams.par_vrch_t.TIME_OFFSET) * 0.5f) - us.t_pr * 0.01f) * 0.001f * us.cc);
			TVGdepth_value.setText(String.format(Locale.US, "%.1f", depth));
		}
	}
	
	public void SetTVGkus() {
		// For point 0 the kus field is left blank; other points show the selected point's stored
		// kus as a number.
		if (a_parent.dev_par.par_dop.curr_pvrch != 0) {
			TVGkus_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].vrch.kus[a_parent.dev_par.par_dop.curr_pvrch]));
		}
		else {
			TVGkus_value.setText("");
		}	
	}
	
	public void SetDeviceProperties() {
		// Points are listed before the selection is set, and depth and kus follow so they read the
		// selected index.
		is_changing = true;
		SetAmplitude();
		SetTVGon();
		SetTVGnumberOfPoints();
		SetTVGpointNum();
		SetTVGdepth();
		SetTVGkus();
		is_changing = false;
	}
}
