package com.syvador.velograph_ii;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.GateStateRadioButton;
import android.widget.ImageButton;
import android.widget.TextView;
import java.util.Locale;

/**
 * Activity that turns gate data from ehogram and dev_par into the on-screen text views and gate
 * buttons, and rebuilds the mode list from the par_version bits.
 */
public class VelographII_act extends Activity {
	
	ReportScenarioProcessor report_proc = null;

	/**
	 * Starting tab. Values 7 and 8 are moved back to 5 by RegenerateModeAdapter when the matching
	 * par_version bit is clear.
	 */
	private int selected_tab = 4;
	
	private TextView TextViewDb;
	private TextView TextViewAmpl;
	private TextView TextViewDbDAC;
	private TextView TextViewTime;
	private TextView TextViewTime2 = null;

	private TextView TextViewDepth;

	private TextView TextViewThick;
	private TextView TextViewX;
	private TextView TextViewY;

	private ImageButton ButtonFreeze;
    private ArrayAdapter<String> mode_adapter;    

	private GateStateRadioButton[] strob_button;
	
	private ScenarioProvider scenario;
	public EhogramEnvel ehogr_envelop;
	private EhogrammPlotter eho_plotter;
	private EhogramCircleCollector ehogram_collector;
	public DeviceParams dev_par = null;
	DGSCalculator DGSCalc;
	AWSProperties aws_prop;
	LocationProcessor location_proc;
	
	private IndicatorProperties IndProp; // настройка видимости и свойств элементов на экране
	
	private EhogramData ehogram;
	
	
	
	/**
	 * Rebuilds the mode list from scratch. dev_par, location_proc and report_proc must already be
	 * set. Entries up to DAC are always present. AWS is added only with par_version bit 2 and DGS
	 * only with bit 4; without them a selected tab 7 or 8 falls back to 5.
	 */
	public void RegenerateModeAdapter()
	{
    	Resources res = getResources();
    	
           mode_adapter.clear();
           mode_adapter.add(res.getString(R.string.generator));
           mode_adapter.add(res.getString(R.string.scaning));
           mode_adapter.add(res.getString(R.string.probe));
           mode_adapter.add(res.getString(R.string.object));
           mode_adapter.add(res.getString(R.string.gates));
           mode_adapter.add(res.getString(R.string.TVG));
           mode_adapter.add(res.getString(R.string.DAC));
           
           if ((dev_par.par_version & 2) != 0)
           {
        	      mode_adapter.add(res.getString(R.string.AWS));
           }
           else
           {
        	   if(selected_tab == 7)
        	   	  selected_tab = 5;
           }
           
           if ((dev_par.par_version & 4) != 0)
           {
       	      mode_adapter.add(res.getString(R.string.DGS));
           } else
           {
        	   if(selected_tab == 8)
     	   	   	   selected_tab = 5;
           }
           mode_adapter.add(res.getString(R.string.setting));
           
           mode_adapter.add(res.getString(R.string.version));
           
           if (location_proc.LocationIsEnabled()) 
        	   mode_adapter.add(res.getString(R.string.get_gnns_coord));
           
           mode_adapter.add(res.getString(R.string.other));           
        	  
           // The last entry switches between the start and end strings so it matches the current
           // scenario state.
           if(report_proc.ScenarioState() == false) 
        	   mode_adapter.add(res.getString(R.string.controlling_scen_start));
           else
        	   mode_adapter.add(res.getString(R.string.controlling_scen_end));        	   
	}
		
		/**
		 * Clamps the indices obtained from the device before any array lookup. Allowed ranges:
		 * curr_gen 0..1, curr_us 0..1, curr_strob 0..3, num_p 2..8, curr_pvrch below num_p. Each
		 * correction ORs its own bit into change_flag.
		 */
		private void ApplyObtainedProperties()
		{
			
		if (dev_par.par_dop.curr_gen >= 2) 
		{
			dev_par.par_dop.curr_gen = 1;            
			dev_par.change_flag |= 0x20000;
		} else if (dev_par.par_dop.curr_gen < 0)
		{
			dev_par.par_dop.curr_gen = 0;
			dev_par.change_flag |= 0x20000;
		}        
		    
		if (dev_par.par_dop.curr_us >= 2)  
		{
			dev_par.par_dop.curr_us = 1;
			dev_par.change_flag |= 0x4;
		} else if (dev_par.par_dop.curr_us < 0)
		{
			dev_par.par_dop.curr_us = 0;
			dev_par.change_flag |= 0x4;
		}
		
		if (dev_par.par_dop.curr_strob >= 4) 
		{
			dev_par.par_dop.curr_strob = 3;
			dev_par.change_flag |= 0x200;
		} else if (dev_par.par_dop.curr_strob < 0)
		{
			dev_par.par_dop.curr_strob = 0;
			dev_par.change_flag |= 0x200;
		}        
		
		// Must come after the curr_us clamp because it indexes uss with it. curr_tact is used
		// without a range check.
		DeviceParams.par_vrch_t cur_vrch = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us].vrch;
		
		if(cur_vrch.num_p > 8) 
		{   		
			cur_vrch.num_p = 8;
			dev_par.change_flag |= 0x10000;
		}	
		
		if(cur_vrch.num_p < 2) 
		{   		
			cur_vrch.num_p = 2;
			dev_par.change_flag |= 0x10000;
		}	
		
		// Runs after num_p is clamped. For example, num_p 3 with curr_pvrch 5 becomes 2.
		if (dev_par.par_dop.curr_pvrch >= cur_vrch.num_p)
		{
			dev_par.par_dop.curr_pvrch = (byte)(cur_vrch.num_p-1);
			dev_par.change_flag |= 0x2000;
		}
				    	
		// A true result means points were changed, so the same bit as the num_p corrections is
		// set.
		if(CheckAndCorrectAllVRChTime(cur_vrch) != false)  
		{
			dev_par.change_flag |= 0x10000; 
		}
		
		// These steps run after the clamps so they see valid indices.
		CalculateCurrStrobNum();			
		ApplyGateNumber();	
		CalculateCurrCosSin();
		
		// The stored envelope is dropped whenever properties are applied, and clean_max_val is set
		// alongside it.
		if (ehogr_envelop.enabled != false) {
			ehogr_envelop.Clear_arr();
			scenario.clean_max_val = true;
		}
		
		if ((dev_par.par_version & 4) != 0)    // если есть режим ДГС
		{ 
			if(DGSCalc.ApplySetings() != false)
			{
				DGSCalc.ApplyNewParams(true);
			}
		}
		
		if (dev_par.par_dop.thick.on_thick != 0) 
		{
		    TextViewDepth.setVisibility(View.VISIBLE);
		}
		else TextViewDepth.setVisibility(View.GONE);
		
		if (((dev_par.par_dop.ark.on_ark != 0) || (dev_par.par_dop.dgs.dgs_on != 0))
		    		&& (IndProp.ShowDACAmplDb))
		    {
		        TextViewDbDAC.setVisibility(View.VISIBLE);
		    }
		    else TextViewDbDAC.setVisibility(View.GONE);
				
				// RegenerateModeAdapter may move selected_tab. The comparison tells SetSelectedTab
				// whether it changed.
				int prev_sel_tab = selected_tab;
				RegenerateModeAdapter();
				SetSelectedTab(selected_tab, (prev_sel_tab != selected_tab)?true:false);		
			   	    
			   	        ehogram_collector.Reset();
		
		}	
	
		
		/*********************************************************
		* Function:  CalculateCurrCosSin
		* Description: рассчитывает косинус/синус угла ввода УЗ колебаний
		**********************************************************/         
		private void CalculateCurrCosSin()
		{
			DeviceParams.par_us_t cur_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
			
			// alpha is in tenths of a degree, so 900 caps it at 90.0 degrees. Negative values are
			// not clamped.
			if (cur_us.alpha > 900) cur_us.alpha = 900;
			
			// For example, alpha 450 gives 45 degrees, so cos and sin are both about 0.707.
			double curr_alpha_rad = (cur_us.alpha)*0.001745329; // 0.001745329 = PI/1800
			dev_par.curr_cos_alpha = (float) Math.cos(curr_alpha_rad);   
			dev_par.curr_sin_alpha = (float) Math.sin(curr_alpha_rad);
		}
		
		
		/*********************************************************
		* Function:  SetFreezeColor16
		* Description: раскрашивает кнопку FREEZE в зависимости от connect_mode
		**********************************************************/
		private void SetFreezeColor16(boolean connect_mode)
		{
			android.graphics.drawable.Drawable freeze_button_drawable = ButtonFreeze.getBackground(); // получаем Drawable фонового ресурса кнопки
			
		    if (connect_mode) 
		        {
		        	// MULTIPLY with white leaves the background unchanged; the blue value tints
		        	// it. The filter is set on the Drawable object returned by getBackground.
		        	freeze_button_drawable.setColorFilter(0xFF3EA4EB, PorterDuff.Mode.MULTIPLY);
		            // setBackground needs API level 16. SetFreezeColor does the same through
		            // setBackgroundDrawable.
		            ButtonFreeze.setBackground(freeze_button_drawable);
		        }
		        else
		        {
		            freeze_button_drawable.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.MULTIPLY);
		            ButtonFreeze.setBackground(freeze_button_drawable);
		        }			
		}
		
		
		/*********************************************************
		* Function:  SetFreezeColor
		* Description: раскрашивает кнопку FREEZE в зависимости от connect_mode
		**********************************************************/
		private void SetFreezeColor(boolean connect_mode)
		{
		    android.graphics.drawable.Drawable freeze_button_drawable = ButtonFreeze.getBackground(); // получаем Drawable фонового ресурса кнопки
		    int c_val;
		
		    if (connect_mode) 
		    {
		        c_val = 0xFF3EA4EB;
		        freeze_button_drawable.setColorFilter(c_val, PorterDuff.Mode.MULTIPLY);
		        ButtonFreeze.setBackgroundDrawable(freeze_button_drawable);
        	} 
		    else 
		    {
		        c_val = 0xFFFFFFFF;
		        freeze_button_drawable.setColorFilter(c_val, PorterDuff.Mode.MULTIPLY);
		        ButtonFreeze.setBackgroundDrawable(freeze_button_drawable);
		    }
		}
		
		

		/*********************************************************
		* Function:  SetObtainedStrobValues
		* Description: выводит амплитуду в стробе, время прихода сигнала, координаты, ДГС/ДАК и дБ
		**********************************************************/
		private void SetObtainedStrobValues()
		{
			float T; 
			float X, Y;
			float db_val;
			double A_dgs, T_s;
			String dgs_s;

		    // The par_dop indices are used unchecked here. ApplyObtainedProperties keeps curr_us
		    // and curr_strob in range.
		    DeviceParams.par_dop_t cur_dop = dev_par.par_dop;
		    
		    // получаем амплитуду строба
		    char ampl = ehogram.strobData[cur_dop.curr_strob].ampl;
		    
		    // и выводим амплитуду
		    if (IndProp.ShowGateAmpl)
		    {
		    	// 255 is full scale. Other values are scaled to percent, e.g. 128 gives 50.2%.
		    	if (ampl == 255)
		    	{
		    		TextViewAmpl.setText("100%");
		    	}
		    	else TextViewAmpl.setText((String.format(Locale.US,"%.1f", ampl/2.55f)+"%"));
		    }
		    
		    
		    // получаем параметры канала с которым работаем
		    DeviceParams.par_us_t cur_us = dev_par.par_trk.takts[cur_dop.curr_tact].uss[cur_dop.curr_us];
		    DeviceParams.par_strb_t cur_strb = cur_us.strb[cur_dop.curr_strob];
		    
		    
		    // расчитываем ДГС (если есть) и выводим результат на экран
		    if (((dev_par.par_version & 4) != 0) && (cur_dop.dgs.dgs_on == 1) && (IndProp.ShowDACAmplDb))
		    {
		    	
		    	if (cur_dop.dgs.dgs_calibrated == 1) // если ДГС настроен
		    	{
		    		// Strips the gain: ampl/255 times 10^(-kus/20). For example, kus 20 and ampl
		    		// 255 gives 0.1.
		    		A_dgs = Math.pow(10, cur_us.kus*(-0.05))*ehogram.strobData[cur_dop.curr_strob].ampl/255.0;
		    		T = ehogram.strobData[cur_dop.curr_strob].time*0.0125f;   // переводим время в микросекунды
		    		T_s = DGSCalc.AmplTable.CalcAreaForAmpl(A_dgs, T);
		    		
		    		// Negative results from CalcAreaForAmpl each map to their own message. Any
		    		// other non-positive value is shown as unknown.
		    		if(T_s == -1)
		    		{
		    			dgs_s = getResources().getString(R.string.s_area_DGS_unknown);
		    			TextViewDbDAC.setText(dgs_s);	    					    			
		    		} 
		    		else if((T_s == -2) || (T_s == -3))
		    		{	    									 
		    			dgs_s = getResources().getString(R.string.s_area_DGS_out);
		    			TextViewDbDAC.setText(dgs_s);	    					    			
		    		}
		    		else if(T_s == -5)
		    		{
		    			dgs_s = getResources().getString(R.string.s_area_DGS_is)+" < "+String.format(Locale.US," %.1f ", DGSCalc.AmplTable.GetMinArea(T))+" "+ eho_plotter.s_mm2;
		    			TextViewDbDAC.setText(dgs_s);	    					    									
		    		}
		    		else if (T_s == -6)
		    		{
		    			dgs_s = getResources().getString(R.string.s_area_DGS_is)+" > "+String.format(Locale.US," %.1f ", DGSCalc.AmplTable.GetMaxArea(T))+" "+ eho_plotter.s_mm2;
		    			TextViewDbDAC.setText(dgs_s);	    					    			
		    		}
		    		else if(T_s > 0)
		    		{
		    			// A saturated amplitude means the real area may be larger, so it is shown
		    			// as a lower bound.
		    			if (ehogram.strobData[cur_dop.curr_strob].ampl >=255)
		    			{
		    				dgs_s = getResources().getString(R.string.s_area_DGS_is)+" > "+String.format(Locale.US," %.1f ", T_s)+" "+ eho_plotter.s_mm2;
		    			} else
		    			{
		    				dgs_s = getResources().getString(R.string.s_area_DGS_is)+" = "+String.format(Locale.US," %.1f ", T_s)+" "+ eho_plotter.s_mm2;
		    			}
		    			TextViewDbDAC.setText(dgs_s);	    					    			
		    			
		    		}
		    		else
		    		{
		    			dgs_s = getResources().getString(R.string.s_area_DGS_unknown);
		    			TextViewDbDAC.setText(dgs_s);	    					    			
		    		}
		    		
		    	} else
		    	{		    		
		    		TextViewDbDAC.setText("");
		    	}	    	    	
		    }

		    
 		    // получаем и выводим время прихода сигнала
		    
		    boolean sig_print_flag = false;
		    
		    // Time and coordinates are shown only while the amplitude exceeds the gate threshold.
		    // With on_strb_link bit 0x02, gate 0's threshold is used instead.
		    if (cur_strb.por < ampl)
		    {
		    	sig_print_flag = true;
		    }
		    
		    if((cur_us.on_strb_link & 0x02) != 0)
		    {
		    	sig_print_flag = false;
		    	if(cur_us.strb[0].por < ampl) sig_print_flag = true; 	
		    }
		    
		    if (sig_print_flag == true) 
		    {
			    T = ehogram.strobData[cur_dop.curr_strob].time;
			    // Converts counts to microseconds (0.0125 per count) and subtracts t_pr*0.02. For
			    // example, time 800 and t_pr 50 gives 10 - 1 = 9.
			    T = T*0.0125f - cur_us.t_pr*(0.02f); 		    
		    		    
		        // выводим время
		    	if(IndProp.ShowTimeAndBeam != false)
		    	{
		    		TextView timeViewPtr;
		    		if(IndProp.OtherTimeAndBeam != false) 
		    		{
		    			timeViewPtr = TextViewTime2;
		    		}
		    		else timeViewPtr = TextViewTime;
		    		
		    		if(cur_dop.axis_x_mode == 0)
		    		{
		    			if(T >= 0) timeViewPtr.setText(String.format(Locale.US,"t = %.1f ", T)+ eho_plotter.s_mks);
		    			else timeViewPtr.setText("t = ____ " + eho_plotter.s_mks);   // если время отрицательное, выводим прочерки
		    		} else
		    		{
		    			// Beam path is half the round trip times cc. For example, T 10 and cc 3240
		    			// gives 16.2.
		    			if(T >= 0) timeViewPtr.setText((getResources().getString(R.string.s_beam_is)+String.format(Locale.US," %.1f ", (T*0.5f*0.001f*cur_us.cc)))+ eho_plotter.s_mm);
		    			else timeViewPtr.setText(getResources().getString(R.string.s_beam_is)+"____ " + eho_plotter.s_mm);   // если время отрицательное, выводим прочерки
		    		}
		    	}
		        
		        // выводим координату Y
		        Y = T*0.5f*0.001f*cur_us.cc;
		        
		        if (IndProp.ShowYcoord)
		        {
		            // Depth is path times cos(alpha). X below is path times sin(alpha) minus
		            // x_offs/10.
		            if (Y >= 0) TextViewY.setText(String.format(Locale.US,"Y = %.1f ", (Y*dev_par.curr_cos_alpha))+ eho_plotter.s_mm);
		            else TextViewY.setText("Y = ____ " + eho_plotter.s_mm);
		        }
		        
		
		        if(cur_dop.thick.on_thick == 1) 
		        {		
		            if (Y >= 0.0f) // если путь по лучу неотрицательный
		            {
		            	float depth = Y*dev_par.curr_cos_alpha; // считаем толщину с учетом угла ввода
		            	// thick_val is in tenths, so 200 gives 20.0.
		            	db_val = ((float)cur_dop.thick.thick_val)*0.1f;
		            
		                // приводим глубину к толщине объекта с учетом отражений от стенок
		                depth = (depth - ((int)(depth/(db_val*2))*2*db_val));
		
		                // Folds the depth into one wall thickness, as if reflecting between the
		                // walls. With thickness 20: 55 becomes 15, and 30 becomes 40 - 30 = 10.
		                if (depth > db_val) depth = 2*db_val - depth;
		           
		            TextViewDepth.setText(getResources().getString(R.string.s_depth_is)+String.format(Locale.US," %.1f ", depth)+ eho_plotter.s_mm);
		            }
		            else TextViewDepth.setText(getResources().getString(R.string.s_depth_is)+"____ " + eho_plotter.s_mm);
		        }
		
		        if (IndProp.ShowXcoord)
		        {
		            X = Y*dev_par.curr_sin_alpha - cur_us.x_offs*(0.1f);
		            if (X >= 0) TextViewX.setText(String.format(Locale.US,"X = %.1f ", X)+ eho_plotter.s_mm);
		            else TextViewX.setText("X = ____ " + eho_plotter.s_mm);
		        }
		        
		
		        // рассчитываем уровень ДАК для времени строба и выводим амплитуду в дБ относительно него
		        if ((cur_dop.ark.on_ark == 1) && (IndProp.ShowDACAmplDb))
		        {
		            // Ten times the microsecond value, to compare with cur_ark.time on that scale.
		            // For example, time 800 gives 100.
		            T = ehogram.strobData[cur_dop.curr_strob].time*10*0.0125f;
		            
		            double dac_level;
		            
		            DeviceParams.par_ark_t cur_ark = dev_par.par_dop.ark;
		
		            int ark_index = 0, porog;
		            boolean found = false;
		
		            // Finds the first DAC point later than T. This assumes cur_ark.time is
		            // ascending; the interpolation divides by the gap between neighbouring times.
		            while ((ark_index < cur_ark.num_p) && !found)
		            {
		                if (cur_ark.time[ark_index] > T) // ищем время большее чем время положения строба
		                {
		                    found = true;
		                }
		                else ark_index++;
		            }
		
		            if (ark_index == 0) // если строб расположен левее всех точек ДАК
		            {
		            // коэффициент передачи ступенчатый
		                porog = (cur_ark.ark_val[0]); // берем уровень самой левой точки
		    
		                // ark_val is rescaled by the gain difference in dB, 10^((kus -
		                // ark_us)/20). For example, 6 dB more gain roughly doubles it.
		                dac_level = porog*Math.pow(10, (cur_us.kus- cur_ark.ark_us[0])*(0.05));
		                
		            }
		            else if (ark_index != cur_ark.num_p)
		            {
		            // коэффициент передачи зависит от t, берем ближайшими две точки и через них проводим прямую (линейная зависимость от t)
		
		                dac_level = ((double)cur_ark.ark_val[ark_index - 1])*Math.pow(10, (cur_us.kus- cur_ark.ark_us[ark_index-1])*0.05);
		                dac_level += (((double)cur_ark.ark_val[ark_index])*Math.pow(10, (cur_us.kus- cur_ark.ark_us[ark_index])*0.05) - dac_level)*(T - cur_ark.time[ark_index - 1])/(cur_ark.time[ark_index] - cur_ark.time[ark_index - 1]);                
		            }
		            else
		            {
		            
		            // если строб правее крайней точки ДАК то коэффициент передачи ступенчатый
		                porog = (cur_ark.ark_val[cur_ark.num_p - 1]);
		                    dac_level = porog*Math.pow(10, (cur_us.kus - cur_ark.ark_us[cur_ark.num_p - 1])*0.05);
		                
		            }
		            
		            // Keeps the division below finite.
		            if (dac_level == 0) dac_level = 1; 
		            
		            String comp_str;
		            
		            // A saturated amplitude may be higher than measured, hence ">".
		            if (ampl == 255) comp_str = " > ";
		            else comp_str = " = ";
		            
		            double ampl_ratio = ((double)ampl)/dac_level;
		
		            // An amplitude of 0 would give log10(0), so it is treated as 1.
		            if(ampl_ratio == 0){
		                ampl_ratio = 1/dac_level;           
		            }
		            
		            double db_dac = 20 * Math.log10(ampl_ratio);
		
		            if (db_dac >= 0)
		            {
		                // At 10 dB and above only whole dB are shown. The int cast truncates
		                // toward zero, so -12.7 shows as -12.
		                if (db_dac >= 10.0)
		                    dgs_s = comp_str+String.format(Locale.US,"+%d ", (int)db_dac);
		                else dgs_s = comp_str+String.format(Locale.US,"+%.1f ", db_dac);
		                TextViewDbDAC.setText(getResources().getString(R.string.s_db_DAC_is)+dgs_s + eho_plotter.s_dB);
		            }
		            else{
		                if (db_dac <= -10.0)
		                    dgs_s = comp_str+String.format(Locale.US,"%d ", (int)db_dac);
		                else dgs_s = comp_str+String.format(Locale.US,"%.1f ", db_dac);
		            
		                TextViewDbDAC.setText(getResources().getString(R.string.s_db_DAC_is)+dgs_s + eho_plotter.s_dB);
		            }
		        } 
		    }
		    else
		    {
		    // если амплитуда в стробе не выше порога
		    	if(IndProp.ShowTimeAndBeam)
		    	{
		    		TextView timeViewPtr;
		    		if(IndProp.OtherTimeAndBeam != false) 
		    		{
		    			timeViewPtr = TextViewTime2;
		    		}
		    		else timeViewPtr = TextViewTime;

		    		
		    		if(dev_par.par_dop.axis_x_mode == 0)
		    		{
		    			timeViewPtr.setText("t = ____ " + eho_plotter.s_mks);
		    		} else
		    		{
		    			timeViewPtr.setText(getResources().getString(R.string.s_beam_is)+"____ " + eho_plotter.s_mm);
		    		}
		    	}
		
		        if (IndProp.ShowYcoord) TextViewY.setText("Y = ____ " + eho_plotter.s_mm);
		        
		        if (IndProp.ShowXcoord) TextViewX.setText("X = ____ " + eho_plotter.s_mm);
		        
		        if(cur_dop.thick.on_thick == 1) TextViewDepth.setText(getResources().getString(R.string.s_depth_is)+"____ " + eho_plotter.s_mm);
		        
		        if((cur_dop.ark.on_ark == 1)   && (IndProp.ShowDACAmplDb)) 
		        {
		        	TextViewDbDAC.setText(getResources().getString(R.string.s_db_DAC_is)+" = ____ " + eho_plotter.s_dB);
		        }   
		    }
		    
		    // With bit 0x02, thickness comes from ThickCalculator. Otherwise the difference
		    // between gates 0 and 1 is shown, and only when both exceed their thresholds.
		    if(IndProp.ShowDeltaTimeCoord) 
		    {
				if((cur_us.on_strb_link & 0x02) != 0)
			    {
			    	FloatResult res = new FloatResult();
			    	
			    	ThickCalculator.CalculateThick(dev_par, ehogram, res);
			    	
			    	if(res.result)
			    	{
			    		TextViewThick.setText(getResources().getString(R.string.s_thick_is)+String.format(Locale.US," %.1f ", res.value)+ eho_plotter.s_mm);
			    	} else
			        {
			    		TextViewThick.setText(getResources().getString(R.string.s_thick_is)+ " ____ " + eho_plotter.s_mm);
			        }
			    } else
			    {
 			    	boolean dbl_det_flag = false;
			    	
			    	if (cur_us.num_strb >= 2)  
			    	{
			    		if((cur_us.strb[0].por < ehogram.strobData[0].ampl)
			    				&&(cur_us.strb[1].por < ehogram.strobData[1].ampl))  dbl_det_flag = true;
			    	}		    			
			    	
			    	if(dbl_det_flag)
			    	{
			    		// For example, times 800 and 1600 give 10. An axis_x_mode other than 0..2
			    		// leaves TextViewThick as it was.
			    		T = Math.abs(ehogram.strobData[0].time - ehogram.strobData[1].time)*0.0125f;
			    		switch(dev_par.par_dop.axis_x_mode)
			    		{
			    		case 0:
			    			TextViewThick.setText(getResources().getString(R.string.s_delta)+String.format(Locale.US,"t = %.1f ", T)+ eho_plotter.s_mks);
			    			break;
			    		case 1:
			    			Y = T*0.5f*dev_par.curr_cos_alpha*0.001f*cur_us.cc; // считаем толщину с учетом угла ввода
    						TextViewThick.setText(getResources().getString(R.string.s_delta)+String.format(Locale.US,"Y = %.1f ", Y)+ eho_plotter.s_mm);
			    			break;
			    		case 2:
    						X = T*0.5f*dev_par.curr_sin_alpha*0.001f*cur_us.cc;
			    			TextViewThick.setText(getResources().getString(R.string.s_delta)+String.format(Locale.US,"X = %.1f ", X)+ eho_plotter.s_mm);
			    			break;
			    		}
			    		
			    	}			    	
			    	
		    		if(dbl_det_flag == false) 
		    		{				    	
			    		switch(dev_par.par_dop.axis_x_mode)
			    		{
			    		case 0:
			    			TextViewThick.setText(getResources().getString(R.string.s_delta)+"t = ____ " + eho_plotter.s_mks);
			    			break;
			    		case 1:
			    			TextViewThick.setText(getResources().getString(R.string.s_delta)+"Y = ____ " + eho_plotter.s_mm);
			    			break;
			    		case 2:
			    			TextViewThick.setText(getResources().getString(R.string.s_delta)+"X = ____ " + eho_plotter.s_mm);
			    			break;
			    		}
		    		}
			    }
		    }
		    
		    if((cur_us.on_strb_link & 0x02) == 0)
		    {
		        // Assumes at least four entries in strb, strobData and strob_button. With down_up
		        // 0 a button is lit above the threshold, otherwise below it.
		        for (int i = 0; i < 4; i++)
		        {
		            if (cur_us.strb[i].down_up == 0) strob_button[i].SetState(cur_us.strb[i].por < ehogram.strobData[i].ampl);
		            else strob_button[i].SetState(cur_us.strb[i].por > ehogram.strobData[i].ampl);
		        }
		    } else
		    {
		    	char por = cur_us.strb[0].por;
		    	for (int i = 0; i < 4; i++)
		        {
		            if (cur_us.strb[i].down_up == 0) strob_button[i].SetState(por < ehogram.strobData[i].ampl);
		            else strob_button[i].SetState(por > ehogram.strobData[i].ampl);
		        }		    	
		    }
		
		    if (IndProp.ShowGateAmplDb)
		    {
		    	// Zero amplitude has no dB value, so the field is cleared.
		    	if (ampl == 0)
		        {
		        	TextViewDb.setText("");
		        	
		        } else		        
		        {
		        	char power;
		        	power = cur_strb.por;
		        	if((cur_us.on_strb_link & 0x02) != 0) power = cur_us.strb[0].por;
		        	
		        	// Avoids dividing by a zero threshold.
		        	if (power == 0) power = 1;
		        	
		        	double db_gate = 20.0*(Math.log10(((double)ampl)/(double)(power)));
	
		        	if (db_gate >= 0)
		        	{
		        		if (db_gate >= 10.0)
		        			dgs_s = String.format(Locale.US,"+%d ", (int)db_gate);
		        		else dgs_s = String.format(Locale.US,"+%.1f ", db_gate);
		        		
		        		TextViewDb.setText(dgs_s+ eho_plotter.s_dB);
		        	}
		        	else
		        	{
		        		if (db_gate <= -10.0)
		        			dgs_s = String.format(Locale.US,"%d ", (int)db_gate);
		        		else dgs_s = String.format(Locale.US,"%.1f ", db_gate);
		        		
		        		TextViewDb.setText(dgs_s+ eho_plotter.s_dB);
		        	}
		        }
		    }
		    
	        if( ((dev_par.par_version & 2) != 0) && (selected_tab == 7))
	        {   	        		        	
	        	// AWS values are computed only when bit 2 is set and tab 7 is selected.
	        	aws_prop.CalcAWSvalues(ampl, (cur_strb.por < ampl)?true:false, ehogram.strobData[cur_dop.curr_strob].time);
	        	
	        }  
	    	
		}	
		
}
