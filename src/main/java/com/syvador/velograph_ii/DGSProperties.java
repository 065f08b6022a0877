/*
 * Binds the DGS panel widgets of the parent activity to the device parameter structure
 * a_parent.dev_par, in both directions. The constructor looks up each view, registers the edit
 * fields with the activity's inputHandler under a DeviceParams code, and attaches click and toggle
 * listeners that post messages to that handler. The Set and Show methods read the current values
 * back into the widgets, scaling stored integers by 0.1 or 0.0001 for display with Locale.US so
 * the decimal separator is always a dot. SetDeviceProperties raises is_changing around a full
 * refresh so that the switch listeners do not echo programmatic changes back as user messages.
 */
package com.syvador.velograph_ii;

import android.content.res.Resources;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CustomEditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

public class DGSProperties 
{
    private VelographII_act a_parent;
    private CustomEditText Ampl_value;          // поле с амплитудой (усилением)
    private Switch dgs_on;                       // коммутатор DGS
    private LinearLayout dgs_tab;                // layout с настроечными параметрами DGS
    private TextView TextViewOptions;               // строка с отображением опциональных параметров ДРЭ
    private CustomEditText plotSE_value;         // строка с отображением шага сетки
    private CustomEditText plotKMM_value;        // строка с отображением масштаба 
    private CustomEditText plotExtraDB_value;    // строка с отображением дополнительных dB
    /**
     * While true, both switch listeners return at once, so setChecked calls made during
     * SetDeviceProperties post no EX_CHNG messages; only SetDeviceProperties sets and clears it.
     */
    boolean is_changing = false;
    private Switch dgs_levels_mode;              // коммутатор режима вывода уровней
    Button LevelCalibrButton;    // кнопка опорного уровня

    
//******************************************************************************************
// задание параметров DGS
//******************************************************************************************
    DGSProperties(VelographII_act parent) 
    {
        a_parent = parent;
        Ampl_value = (CustomEditText) a_parent.findViewById(R.id.editAmplVal_dgs);
        // Ties the field to the activity's handler with CHNG_KUS, the same code the label click
        // below posts.
        Ampl_value.SetInputHandler(a_parent.inputHandler, DeviceParams.CHNG_KUS);
        TextView ampl_deskr = (TextView) a_parent.findViewById(R.id.ampl_deskr5);
        // Tapping the label focuses the field and posts the field's code with arg 0 and Integer 0;
        // if the field already has focus, the tap sends nothing.
        ampl_deskr.setOnClickListener(new View.OnClickListener() 
        {@Override
         public void onClick(View view) 
         {if (!Ampl_value.isFocused()) {Ampl_value.requestFocus(); a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.CHNG_KUS, 0, 0, Integer.valueOf(0)));}
        }});

        dgs_on  = (Switch) a_parent.findViewById(R.id.dgs_on);
        dgs_on.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() { 
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
        {if (is_changing) return;    
         // arg1 is fixed at 1 and arg2 carries the new switch state as 1 or 0.
         a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_DGS_ON, 1, isChecked ? 1 : 0));
         // dgs_tab is assigned only after this listener is registered; it is dereferenced only
         // when the switch later changes.
         dgs_tab.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        }});
        dgs_tab = (LinearLayout) a_parent.findViewById(R.id.dgs_main_tab);
        
        LevelCalibrButton = (Button) a_parent.findViewById(R.id.lev_calibrate_dgs);
        // The calibration action itself runs in the activity; this class only sets the button
        // caption, in ShowRefferLevel and SetInitProp.
        LevelCalibrButton.setOnClickListener(new View.OnClickListener() 
        {@Override
         public void onClick(View view) 
        {a_parent.StartDGSSetupAction();}
        });            
        // задание шага сетки
        plotSE_value = (CustomEditText) a_parent.findViewById(R.id.editDGSplotSEVal);
        plotSE_value.SetInputHandler(a_parent.inputHandler, DeviceParams.EX_CHNG_DGS_SE); 
        TextView plotSE_desc = (TextView) a_parent.findViewById(R.id.dgs_plotSE_deskr);
        plotSE_desc.setOnClickListener(new View.OnClickListener() 
        {@Override
        public void onClick(View view) 
        {if (!plotSE_value.isFocused()) {plotSE_value.requestFocus(); a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_DGS_SE, 0, 0, Integer.valueOf(0)));}
        }});     
    
        // задание масштаба 
        TextViewOptions = (TextView) a_parent.findViewById(R.id.dgs_options);
        plotKMM_value = (CustomEditText) a_parent.findViewById(R.id.editDGSplotKMMVal);
        plotKMM_value.SetInputHandler(a_parent.inputHandler, DeviceParams.EX_CHNG_DGS_KMM); 
        TextView plotKMM_desc = (TextView) a_parent.findViewById(R.id.dgs_plotKMM_deskr);
        plotKMM_desc.setOnClickListener(new View.OnClickListener() 
        {@Override
        public void onClick(View view) 
        {if (!plotKMM_value.isFocused()) {plotKMM_value.requestFocus(); a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_DGS_KMM, 0, 0, Integer.valueOf(0)));}
        }});        

        // задание режима уровней 
        dgs_levels_mode   = (Switch) a_parent.findViewById(R.id.dgs_levels_mode);
        dgs_levels_mode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {@Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
        {if (is_changing) return;    
        a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_DGS_LEVEL, 1, isChecked ? 1 : 0));
        }}); 
        
        // задание дополнительных dB 
        plotExtraDB_value = (CustomEditText) a_parent.findViewById(R.id.editDGSplotExtraDGSVal);
        plotExtraDB_value.SetInputHandler(a_parent.inputHandler, DeviceParams.EX_CHNG_DGS_EXTRA); 
        TextView plotExtraDB_desc = (TextView) a_parent.findViewById(R.id.dgs_plotExtraDB_deskr);
        plotExtraDB_desc.setOnClickListener(new View.OnClickListener() 
        {@Override
        public void onClick(View view) 
        {if (!plotExtraDB_value.isFocused()) {plotExtraDB_value.requestFocus(); a_parent.inputHandler.sendMessage(a_parent.inputHandler.obtainMessage(DeviceParams.EX_CHNG_DGS_EXTRA, 0, 0, Integer.valueOf(0)));}
        }});      

    }
    
    
    
    // вывод параметров ДРЭ  
    void ShowDGSotherProp() {
    	
    	DeviceParams.par_dgs_t dgs_par = a_parent.dev_par.par_dop.dgs;
    	// формирование строки с параметрами ДРЭ
    	Resources res = a_parent.getResources(); // for string resources
    	// probe_freq is stored in tenths, so 50 becomes "F = 5.0" followed by the unit string.
    	String s = "F = "+String.format(Locale.US, "%.1f", 0.1f*dgs_par.probe_freq) + " "+ res.getString(R.string.s_mhz)+ ", ";
    	// probe_set_diam equal to 1 shows the diameter; any other value shows the area S. For
    	// example, probe_S of 200 prints "20.0".
    	if(dgs_par.probe_set_diam != 1){
    	s += "S"+ res.getString(R.string.s_probe_sh_name) + " = "+String.format(Locale.US, "%.1f", 0.1f*dgs_par.probe_S)+" "+res.getString(R.string.s_mm2);}
    	else{
    	s += "D"+ res.getString(R.string.s_probe_sh_name) + " = "+String.format(Locale.US, "%.1f", 0.1f*dgs_par.probe_diam)+" "+res.getString(R.string.s_mm);}
    	TextViewOptions.setText(s);
    }   
    
    // отображение опорного уровня
    public void ShowRefferLevel() 
    {
    DeviceParams.par_dop_t dop_par = a_parent.dev_par.par_dop;
    DeviceParams.par_dgs_t dgs_par = dop_par.dgs; 
    // Any value other than 1 counts as not calibrated, and the button then shows only that notice.
    if (dgs_par.dgs_calibrated != 1) {LevelCalibrButton.setText(R.string.s_dgs_not_calibrated);}
    else	
        {
    	Resources res = a_parent.getResources(); // for string resources
    	String s = res.getString(R.string.s_dgs_calibr_level) + " "; 
    	// Modes 1 and 3 append one reference label and modes 2 and 4 another; any other mode
    	// appends nothing before the " = " part.
    	switch(dgs_par.mode) 
    	{
        case 1 :
        case 3 :
            s += res.getString(R.string.s_dgs_calibr_so2);
            break;
        case 2 :
        case 4 :
            s += res.getString(R.string.s_dgs_calibr_v2);
            break;
    	default:
    		break;}
    	// Negates the current channel gain kus and subtracts the GetPowFromValPow result, passing
    	// reffer_Pow with its sign flipped. If kus is 20 and the call returns 30, the caption
    	// shows "-50.0". The gain is taken at curr_tact and curr_us, so the level must be redrawn
    	// whenever those indices or the gain change.
    	double Level = -a_parent.dev_par.par_trk.takts[dop_par.curr_tact].uss[dop_par.curr_us].kus - AmplValue.GetPowFromValPow(dgs_par.reffer_Val, -dgs_par.reffer_Pow);
        s += " = " + String.format(Locale.US, "%.1f", Level) + " " +res.getString(R.string.s_dB);    
        LevelCalibrButton.setText(s);
        }
    }
    
    // задание начальных свойств DGS
    public void SetInitProp() 
    {
    // The button and options captions stay blank until ShowRefferLevel and ShowDGSotherProp are
    // called.
    SetDGSon();
    LevelCalibrButton.setText("");    
    TextViewOptions.setText("");
    }
    
    // задание вкл/выкл DGS
    public void SetDGSon() 
    {
    dgs_on.setChecked(a_parent.dev_par.par_dop.dgs.dgs_on == 1);
    // The settings tab is shown only when dgs_on equals exactly 1.
    dgs_tab.setVisibility(a_parent.dev_par.par_dop.dgs.dgs_on == 1 ? View.VISIBLE : View.GONE);
    }

    // задание амплитуды 
    public void SetAmplitude() 
    {
    // The gain is shown as a plain integer; redrawing the reference level right after keeps the
    // caption in step with the new kus.
    Ampl_value.setText(Integer.toString(a_parent.dev_par.par_trk.takts[a_parent.dev_par.par_dop.curr_tact].uss[a_parent.dev_par.par_dop.curr_us].kus));    
    ShowRefferLevel();
    }
    // выбор шага сетки 
    public void SetSE() 
    {
    // curr_SE is stored in tenths, so 25 displays as "2.5".
    plotSE_value.setText(String.format(Locale.US, "%.1f", 0.1f*a_parent.dev_par.par_dop.dgs.curr_SE));
    }    
    
    /*****************************************************************************************************************************
    * задание режима вывода уровней
    *****************************************************************************************************************************/
    void SetLevelMode() {
    // levelsMode equal to 1 turns the switch on; any other value turns it off.
    dgs_levels_mode.setChecked(a_parent.dev_par.par_dop.dgs.levelsMode == 1);
    	}    
    
    // задание масштаба 
    public void SetKMM() 
    {
    // KMM is stored in ten-thousandths, so 12345 displays as "1.2345".
    plotKMM_value.setText(String.format(Locale.US, "%.4f", 0.0001f*a_parent.dev_par.par_dop.dgs.KMM));
    }
    
    // задание дополнительных dB 
    public void SetExtraDB() 
    {
    // extra_db is stored in tenths, so -35 displays as "-3.5".
    plotExtraDB_value.setText(String.format(Locale.US, "%.1f", 0.1f*a_parent.dev_par.par_dop.dgs.extra_db));
    }    
    
    
    /*****************************************************************************************************************************
     * передача настроечных параметров устройства в элементы интерфейса
     *****************************************************************************************************************************/    
    public void SetDeviceProperties() 
    {
    // Must come before SetDGSon and SetLevelMode, whose setChecked calls would otherwise fire the
    // listeners and send the values straight back to the handler.
    is_changing = true; 
        SetAmplitude();
        SetDGSon();
        SetSE();
        ShowDGSotherProp(); 
        ShowRefferLevel(); 
        SetKMM();
        SetLevelMode();
        SetExtraDB(); 
    // Cleared only after every widget is updated, so user toggles made after this point post
    // messages again.
    is_changing = false;
    }

}
