/*
 * Keeps the DAC settings panel of the parent activity in step with the shared `ark` parameter
 * block. The constructor looks up the views and wires their listeners, and the Set... methods copy
 * values from `ark` into the widgets. User actions either change `ark` directly and set CHNG_ARK
 * in change_flag, or are passed to the parent's inputHandler as EX_CHNG_ARK_* messages. The
 * is_changing flag makes the switch and spinner listeners ignore updates the code makes itself, as
 * SetDeviceProperties does around its full refresh. The point spinner and the add button act only
 * while the connection state is STATE_CONNECTED.
 */
package com.syvador.velograph_ii;

import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CustomEditText;
import android.widget.GateStateRadioButton;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class DACProperties {
	/**
	 * Activity that owns the views, dev_par and inputHandler that every method here uses.
	 */
	private VelographII_act a_parent;
	
	/**
	 * Both refer to the parent's parameter objects, so every write to ark below changes the
	 * parent's device parameters directly.
	 */
	final DeviceParams.par_dop_t par_dop;
	final DeviceParams.par_ark_t ark;
	
    private Switch dac_on;
    private LinearLayout dac_curve_tab;
    private LinearLayout dac_base_tab;
    private LinearLayout dac_extra_tab;
    private GateStateRadioButton curve_button[];
    private Spinner DACpoint_sel;
    private ArrayAdapter<String> point_adapter;
    private CustomEditText DACtime_value;
    private TextView dac_time_deskr;
    private CustomEditText DACvalue_value;
    private CustomEditText DAClevel_value;
    
    /**
     * Set while code changes widgets itself, so the switch and spinner listeners return at once
     * instead of treating the change as user input.
     */
    boolean is_changing = false;
    
	
	DACProperties(VelographII_act p){
		a_parent = p;
		par_dop = a_parent.dev_par.par_dop;
		ark = par_dop.ark;
		
		dac_on = (Switch)a_parent.findViewById(R.id.dac_on);
        dac_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
        	@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        		if(is_changing) return;
        		
	        	// While DGS is on, the switch is forced back off and the user gets a toast.
	        	// Raising is_changing around setChecked stops this listener from handling its own
	        	// change a second time.
	        	if(a_parent.dev_par.IsInDGSOn()) {
	        		is_changing = true;
	        		dac_on.setChecked(false);
	        		is_changing = false;
	        		Toast.makeText(a_parent, a_parent.getResources().getString(R.string.s_dac_set_impossible_dgs),
							Toast.LENGTH_LONG).show();
	        	} else
	        		// DAC on/off message
	        		a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_ARK_ON,
			        		1, isChecked ? 1 : 0));
			}
        });
        dac_curve_tab = (LinearLayout)a_parent.findViewById(R.id.dac_curve_tab);
        dac_base_tab = (LinearLayout)a_parent.findViewById(R.id.dac_base_tab);
        dac_extra_tab = (LinearLayout)a_parent.findViewById(R.id.dac_extra_tab);
        // The loops over the curve buttons below use the fixed bound 4, matching this array.
        curve_button = new GateStateRadioButton[4];
        curve_button[0] = (GateStateRadioButton)a_parent.findViewById(R.id.dac0);
        curve_button[1] = (GateStateRadioButton)a_parent.findViewById(R.id.dac1);
        curve_button[2] = (GateStateRadioButton)a_parent.findViewById(R.id.dac2);
        curve_button[3] = (GateStateRadioButton)a_parent.findViewById(R.id.dac3);
        
        curve_button[0].setChecked(true);
        
        curve_button[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProcessCurveNumSelection(v, 0);
			}
		});
        
        curve_button[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProcessCurveNumSelection(v, 1);
			}
		});
        
        curve_button[2].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProcessCurveNumSelection(v, 2);
			}
		});

        curve_button[3].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ProcessCurveNumSelection(v, 3);
			}
		});
        
        // Uses StrobColor entries 0 to 3 from OscProp, one colour per curve button.
        SetCurveColours();
        
        for(int i=0; i<4; i++)
        	curve_button[i].SetState(true);
        
        DACpoint_sel = (Spinner)a_parent.findViewById(R.id.editDACpointNum);
        point_adapter = new ArrayAdapter<String>(a_parent, R.layout.setting_name2);
        point_adapter.setDropDownViewResource(R.layout.setting_name);
        DACpoint_sel.setAdapter(point_adapter);
        DACpoint_sel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				if(is_changing) return;
				// only while connected
				if(a_parent.currState != ConnectionService.STATE_CONNECTED) return;
				
				// The spinner position is the zero-based index of the current point, so it is
				// stored as curr_p before the time and value fields are refreshed.
				ark.curr_p = (char)position;
				SetDACtime();
				SetDACvalue();
				// mark DAC settings as changed
				a_parent.dev_par.change_flag |= DeviceParams.CHNG_ARK;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
        });
        // The adapter is still empty here; it gets its entries only when SetDACnumberOfPoints
        // runs.
        DACpoint_sel.setSelection(ark.curr_p);
        
        DACtime_value = (CustomEditText)a_parent.findViewById(R.id.editDACtimeVal);
        DACtime_value.SetInputHandler(a_parent.inputHandler, DeviceParams.EX_CHNG_ARK_T);
        
        dac_time_deskr = (TextView)a_parent.findViewById(R.id.dac_time_deskr);
        dac_time_deskr.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v) {
        		// Tapping the label moves focus to its field and notifies the handler with zero
        		// arguments, but only if the field was not focused already.
        		if(!DACtime_value.isFocused()){
        			DACtime_value.requestFocus();
        			a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_ARK_T, 0, 0, 0));
        		}
			}
        });
        
        DACvalue_value = (CustomEditText)a_parent.findViewById(R.id.editDACvalueVal);
        DACvalue_value.SetInputHandler(a_parent.inputHandler, DeviceParams.EX_CHNG_ARK_VAL);
        TextView dac_value_deskr = (TextView)a_parent.findViewById(R.id.dac_value_deskr);
        dac_value_deskr.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v) {
        		if(!DACvalue_value.isFocused()){
        			DACvalue_value.requestFocus();
        			a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_ARK_VAL, 0, 0, 0));
        		}
			}
        });
        
        DAClevel_value = (CustomEditText)a_parent.findViewById(R.id.editDAClevelVal);
        DAClevel_value.SetInputHandler(a_parent.inputHandler, DeviceParams.EX_CHNG_ARK_LEV);
        
        Button p_button = (Button)a_parent.findViewById(R.id.d_add_point);
        p_button.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v) {
	        	if(a_parent.currState != ConnectionService.STATE_CONNECTED) return;
	        	// at most 128 points
	        	if(ark.num_p >= DeviceParams.NUM_PARK) return;
	        	
	        	// Moves points curr_p to num_p-1 up one slot, working from the end so that no
	        	// entry is overwritten before it is copied. The old point curr_p+1 ends up at
	        	// curr_p+2, which leaves slot curr_p+1 free for the new point.
	        	for(int i=ark.num_p-1; i>=ark.curr_p; i--){
	    			ark.time[i+1] = ark.time[i];
	    			ark.ark_val[i+1] = ark.ark_val[i];
	    			ark.ark_us[i+1] = ark.ark_us[i];
	        	}
	        	
	        	// When the current point is the last one, the new point is placed 20 time units
	        	// later with the same amplitude and gain.
	        	if(ark.curr_p+1 == ark.num_p){
	        		ark.time[ark.curr_p+1] = (char)(ark.time[ark.curr_p] + 20);
	        		ark.ark_val[ark.curr_p+1] = ark.ark_val[ark.curr_p];
	        		ark.ark_us[ark.curr_p+1] = ark.ark_us[ark.curr_p];
	        	}
	        	else{
	        		// new point between neighbours: averaged time and amplitude
	        		ark.time[ark.curr_p+1] = (char)((ark.time[ark.curr_p] + ark.time[ark.curr_p+2])/2);
	        		// Each point is turned into a linear amplitude ark_val/255 * 10^(-ark_us/20),
	        		// and the two are averaged. The gain is truncated to a char, and ark_val is
	        		// then scaled back up to make up for it. Example: (255, 0) and (255, 20) give
	        		// 1.0 and 0.1, so the average is 0.55. That gives ark_us = 5 and ark_val =
	        		// (char)(255*0.55*10^0.25) = 249.
	        		double uf1 = ark.ark_val[ark.curr_p] * Math.pow(10, ark.ark_us[ark.curr_p] * -0.05d) / 255.0d;
	        		double uf2 = ark.ark_val[ark.curr_p+2] * Math.pow(10, ark.ark_us[ark.curr_p+2] * -0.05d) / 255.0d;
	        		double avg_uf = 0.5d * (uf1 + uf2);
	        		ark.ark_us[ark.curr_p+1] = (char)(-20.0d * Math.log10(avg_uf));
	        		ark.ark_val[ark.curr_p+1] = (char)(255.0d * avg_uf * Math.pow(10, ark.ark_us[ark.curr_p+1] * 0.05d));
	        	}
	        	
	        	ark.num_p++;
	        	ark.curr_p++;
	    		// Cleared after every insertion or removal of a point.
	    		ark.ark_area_on = 0;
	    		
	    		SetDACnumberOfPoints();
	    		SetDACpointNum();
	    		// The parent checks and adjusts the point times after the insertion.
	    		a_parent.CheckAndCorrectAllDACTime(ark);
	    		a_parent.dev_par.change_flag |= DeviceParams.CHNG_ARK;
			}
        });
        Button m_button = (Button)a_parent.findViewById(R.id.d_remove_point);
        m_button.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v) {
	        	// Point 0 can never be removed. Removal also needs more than two points, so at
	        	// least two always remain.
	        	if(ark.curr_p == 0) return;
	        	if(a_parent.currState != ConnectionService.STATE_CONNECTED) return;
	        	
	        	if(ark.num_p > 2){
		    		// Moves the later points down one slot over the removed one; after that the
		    		// point before it becomes current.
		    		for(int i=ark.curr_p; i<ark.num_p-1; i++){
		    			ark.time[i] = ark.time[i+1];
		    			ark.ark_val[i] = ark.ark_val[i+1];
		    			ark.ark_us[i] = ark.ark_us[i+1];
		    		}
		    		ark.num_p--;
		    		SetDACnumberOfPoints();
		    		if(ark.curr_p > 0) {
		    			ark.curr_p--;
		    			SetDACtime();
		    			SetDACvalue();
		    		}
		    		SetDACpointNum();
		    		ark.ark_area_on = 0;
		    		a_parent.dev_par.change_flag |= DeviceParams.CHNG_ARK;
		    	}
			}
        });
	}
	
	void SetDACTab() {
		// Curve 0 shows the base tab, used for editing points, and any other curve shows the extra
		// tab. Both tabs are hidden unless on_ark is 1.
		dac_base_tab.setVisibility(ark.on_ark == 1 && ark.curr_lev == 0 ? View.VISIBLE : View.GONE);
		dac_extra_tab.setVisibility(ark.on_ark == 1 && ark.curr_lev != 0 ? View.VISIBLE : View.GONE);
	}
	void SetSelectionCurve() {
		for(int i=0; i<4; i++) {
        	if(i == ark.curr_lev)
        		curve_button[i].setChecked(true);
        	else
        		curve_button[i].setChecked(false);
        }
	}
	void SetCurrCurve() {
	   SetSelectionCurve();
	   SetDACTab();
	   // Curve 0 is edited point by point. The other curves have only a single level value, taken
	   // from levels[curr_lev-1].
	   if(ark.curr_lev == 0){
		   SetDACnumberOfPoints();
		   SetDACpointPar();
		   a_parent.SetDacEditing(true);
		   a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_ARK_T, 0, 0, 0));
	   }
	   else{
		   SetDAClevel();
		   a_parent.SetDacEditing(false);
		   a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_ARK_LEV, 0, 0, 0));
	   }
	}
	
	void SetNumCurves() {
	    // Forces at least one curve, so that the first button always stays visible.
	    if(ark.num_lev <= 0) ark.num_lev = 1;
	    
	    for(int i=0; i<ark.num_lev; i++)
	    	curve_button[i].setVisibility(View.VISIBLE);
	    for(int i=ark.num_lev; i<4; i++)
	    	curve_button[i].setVisibility(View.GONE);
	}
	
	/**
	 * Sets the curve count from 1 to 4 and marks a change only when the count is different.
	 * Returns false for items it does not recognise.
	 */
	private PopupMenu.OnMenuItemClickListener curvenumber_listener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
        	int id = item.getItemId();
        	if(id == R.id.curve_number_is_1) {
        		if(ark.num_lev != 1) {
        			ark.num_lev = 1;
        			SetNumCurves();
        			a_parent.dev_par.change_flag |= DeviceParams.CHNG_ARK;
        		}
        	}
        	else if(id == R.id.curve_number_is_2) {
        		if(ark.num_lev != 2) {
        			ark.num_lev = 2;
        			SetNumCurves();
        			a_parent.dev_par.change_flag |= DeviceParams.CHNG_ARK;
        		}
        	}
        	else if(id == R.id.curve_number_is_3) {
        		if(ark.num_lev != 3) {
        			ark.num_lev = 3;
        			SetNumCurves();
        			a_parent.dev_par.change_flag |= DeviceParams.CHNG_ARK;
        		}
        	}
        	else if(id == R.id.curve_number_is_4) {
        		if(ark.num_lev != 4) {
        			ark.num_lev = 4;
        			SetNumCurves();
        			a_parent.dev_par.change_flag |= DeviceParams.CHNG_ARK;
        		}
        	}
        	else
        		return false;
        	return true;
       }
    };
    
	void ProcessCurveNumSelection(View v, int curve_number){
		// Tapping the curve that is already selected opens the curve-count menu, anchored at the
		// first button, with item num_lev-1 checked. Tapping any other curve selects it.
		if(ark.curr_lev == curve_number){
	    	PopupMenu popupMenu = new PopupMenu(v.getContext(), curve_button[0]);
	    	popupMenu.setOnMenuItemClickListener(curvenumber_listener);
	    	popupMenu.inflate(R.menu.curve_number_menu);
	        
	    	popupMenu.getMenu().getItem(ark.num_lev-1).setChecked(true);
	    	
	    	popupMenu.show();
		}
		else {
			ark.curr_lev = (byte)curve_number;
			SetCurrCurve();
			a_parent.dev_par.change_flag |= DeviceParams.CHNG_ARK;
		}
	}
	
	public void SetDACon() {
		dac_on.setChecked(ark.on_ark == 1);
		
		dac_curve_tab.setVisibility(ark.on_ark == 1 ? View.VISIBLE : View.GONE);
		
		SetNumCurves();
		SetDACTab();
	}
	
	public void SetCurveColours() {
		for(int i=0; i<4; i++)
			curve_button[i].SetCurrentColor(a_parent.OscProp.StrobColor[i].getColor());
	}
	
	/**
	 * Does the same as SetNumCurves but does not clamp num_lev first.
	 */
	public void ApplyCurveNumber() {
		for(int i=0; i<ark.num_lev; i++)
	    	curve_button[i].setVisibility(View.VISIBLE);
	    for(int i=ark.num_lev; i<4; i++)
	    	curve_button[i].setVisibility(View.GONE);
	}
	
	public void SetDACpointPar() {
		SetDACpointNum();
		SetDACtime();
		SetDACvalue();
	}
	
	public void SetDACnumberOfPoints(){
		// Rebuilds the spinner entries as the numbered string followed by 1 to num_p.
		point_adapter.clear();
		for(int i=0; i<ark.num_p; i++)
			point_adapter.add(a_parent.getResources().getString(R.string.s_number) + " " + (i+1));
	}
	public void SetDACpointNum(){
		DACpoint_sel.setSelection(ark.curr_p);
	}
	
	public void SetDACtime(){
		DeviceParams.par_dop_t par_dop = a_parent.dev_par.par_dop;
		// Time is converted using the sound-speed field cc and the t_pr offset of the current tact
		// and channel.
		DeviceParams.par_us_t us = a_parent.dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us];
		
		// axis mode 1: show depth instead of time
		if(par_dop.axis_x_mode == 1)
			if(a_parent.dev_par.curr_cos_alpha == 0.0f)
				DACtime_value.setText("");
			else
				DACtime_value.setText(String.format(Locale.US, "%.1f", a_parent.dev_par.curr_cos_alpha * 0.1f *
					(ark.time[ark.curr_p] * 0.5f - 0.1f * us.t_pr) * 0.001f * us.cc));
		else
			DACtime_value.setText(String.format(Locale.US, "%.1f", (ark.time[ark.curr_p] * 0.5f - 0.1f * us.t_pr) * 0.1f * 0.001f * us.cc));
	}
	public void SetDACvalue() {
		char cval = ark.ark_val[ark.curr_p];
		// A zero amplitude is treated as 1 to avoid dividing by zero.
		if(cval == 0) cval = 1;
		double dval = 255.0d / cval;
        // The displayed value is 20*log10(255/ark_val) + ark_us - kus. Example: val 128, ark_us
        // 30, kus 20 gives 5.99 + 10, shown as 15.99.
        double us_par = ark.ark_us[ark.curr_p] - a_parent.dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us].kus;
        us_par = 20.0d * Math.log10(dval) + us_par;
        
		DACvalue_value.setText(String.format(Locale.US, "%.2f", us_par));
	}
	public void SetDAClevel(){
		// Curve 0 has no level entry, so nothing is written for it.
		if(ark.curr_lev > 0)
			DAClevel_value.setText(Integer.toString(ark.levels[ark.curr_lev-1]));
	}
	
    public void ApplyUnits() {
    	// The label follows the same axis_x_mode test that SetDACtime uses to choose between depth
    	// and time.
    	if(a_parent.dev_par.par_dop.axis_x_mode == 1)
    		dac_time_deskr.setText(a_parent.getResources().getString(R.string.s_depth));
    	else
    		dac_time_deskr.setText(a_parent.getResources().getString(R.string.s_dac_time));
	}
    
    public void SetDeviceProperties(){
    	// Does a full refresh with is_changing raised, so the switch and spinner changes made here
    	// do not act as user edits. This is the same branch as SetCurrCurve, plus the on/off state
    	// and the units.
    	is_changing = true;
    	
    	SetDACon();
    	SetSelectionCurve();
		if(ark.curr_lev == 0){
			SetDACnumberOfPoints();
			SetDACpointPar();
			a_parent.SetDacEditing(true);
			a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_ARK_T, 0, 0, 0));
		}
		else {
			SetDAClevel();
			a_parent.SetDacEditing(false);
			a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_ARK_LEV, 0, 0, 0));
		}
		
		ApplyUnits();
		
		is_changing = false;
    }
}
