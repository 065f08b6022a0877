package com.syvador.velograph_ii;

import android.app.Activity;
import android.widget.Toast;

public class VelographII_act extends Activity
{
	public int currState = 0;
	
	DGSCalculator DGSCalc;

    public DeviceParams dev_par = null;
    
	ProbeProperties probe_prop;
	ObjectProperties object_prop;
	ScaningProperties scan_prop;
	GeneratorProperties gen_prop;
	public EhogramEnvel ehogr_envelop;
	DACProperties dac_prop;
	AWSProperties aws_prop;
	DGSProperties dgs_prop;
	GatesProperties gate_prop;
	TVGProperties tvg_prop;
	SettingProperties set_prop;
	
	VelographII_act myAct;
	
	private ScenarioProvider scenario;
	
	/**
	 * Tab 4, the gate panel, is selected at start.
	 */
	private int selected_tab = 4;
	
	private int currSetterParam = 0;
	private boolean currSetterActive = false;
	
	private float curr_increment = 0.f;
	
	boolean first_click = false;
	
	// Accumulates the step from the setter control and applies its integer part to the selected parameter
	private void ProcessTimer(int value)
	{
		// Only acts in state 3 with an active setter and a nonzero parameter id.
		if (currState != 3)
			return;
		
		if (!currSetterActive)
			return;
		if (currSetterParam == 0)
			return;
		
		// The first tick after a click moves exactly one unit, whatever the deflection.
		if (first_click)
		{
			if (value >= 0)
				curr_increment = 1;
			else
				curr_increment = -1;
		}
		else
		{
			int val = Math.abs(value);
			// Step grows exponentially with the control deflection: |value| 10 gives (e^1.4 - 1) *
			// 0.1 ≈ 0.31 per tick, while |value| 50 gives (e^7 - 1) * 0.1 ≈ 110.
			double pow_val = (Math.exp(val*14.0/100.0)-1)*0.1;
			if (value >= 0)
				curr_increment += (float)(pow_val);
			else
				curr_increment -= (float)(pow_val);
		}
		
		// Nothing is applied until at least one whole unit has accumulated in either direction.
		if (curr_increment > -1 && curr_increment < 1)
			return;
		
		// The cast truncates toward zero, so a negative accumulator yields a negative step.
		int increment = (int)curr_increment;
		
		DeviceParams.par_dop_t par_dop = dev_par.par_dop;
		DeviceParams.par_us_t par_us = dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us];
		
		int new_val = 0;
		switch (currSetterParam)
		{
			// КУ
			case 16:
				new_val = par_us.kus + increment;
				if (curr_increment > 0) //прибавляем
				{
					// Gain range is 0..84.
					if (new_val > 84)
						new_val = 84;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 0)
						new_val = 0;
				}
				if (new_val != par_us.kus)
				{
					// The envelope is cleared only when gain goes down; on an increase it is kept.
					if (ehogr_envelop.enabled && (par_us.kus > (char)new_val))
					{
						ehogr_envelop.clean_on_recive = true;
						ehogr_envelop.Clear_arr();
					}
					if (ehogr_envelop.enabled)
					{
						scenario.clean_max_val = true;
					}
					par_us.kus = (char)new_val;
					//Если строб зависит от ку то пересчиваем его
					if ((par_us.on_strb_link & 1) != 0)
					{
						double por;
						for (int j=0; j<4; j++)
						{
							int strb_kus = par_us.kus - par_us.strb_link[j].link_kus;
							// Linked gate thresholds follow gain in dB from their anchor: link_por
							// 100 with kus 6 above link_kus gives 100 * 10^(6/20) ≈ 199. The
							// result is clamped to 0..255.
							por = par_us.strb_link[j].link_por*Math.pow(10.0,(double)strb_kus/20.0);
							if (por > 255.0)
								par_us.strb[j].por = 255;
							else if (por < 0.0)
								par_us.strb[j].por = 0;
							else
								par_us.strb[j].por = (char)por;
						}
						dev_par.change_flag |= 0x1000;
					}
					// Version bit 4 enables DGS handling. Plots are redrawn only when DGS is on
					// and calibrated.
					if ((dev_par.par_version & 4) != 0)
					{
						DeviceParams.par_dgs_t dgs_par = dev_par.par_dop.dgs;
						if (dgs_par.dgs_on == 1 && dgs_par.dgs_calibrated == 1)
						{
							DGSCalc.ConvertToDGSPlots();
						}	
					}
					
					// Only the panel on the selected tab refreshes its amplitude display.
					switch (selected_tab)
					{
					case 0: gen_prop.SetAmplitude(); 
						break;
					case 1: scan_prop.SetAmplitude();
						break;
					case 2: probe_prop.SetAmplitude(); 
						break;
					case 3: object_prop.SetAmplitude();
						break;
					case 4: gate_prop.SetAmplitude();
							if ((par_us.on_strb_link & 1) != 0)
								gate_prop.SetGatePor();
						break;
					case 5: tvg_prop.SetAmplitude();
						break;
					case 6: dac_prop.SetDACvalue();
						break;
					case 7:  aws_prop.SetAmplitude();
						break;
					case 8:  dgs_prop.SetAmplitude();
					case 9:  set_prop.SetAmplitude();
						break;
					default:
						break;
					}
					// The setter id doubles as a change bit: for gain it is 16, so bit 16 marks
					// the gain as changed. Ids above 0x400 carry their bit in the high part, and
					// each case sets that bit instead (e.g. 0x400001 sets 0x400000).
					dev_par.change_flag |= currSetterParam;
				}
				break;
			// Развертка
			// Begr
			case 32:
				new_val = par_dop.curr_begr + increment;
				if (curr_increment > 0) //прибавляем
				{
					// The sweep end is begr + (step_r+1)*128 and must stay within 10500; with
					// step_r 3 the width is 512, so begr may reach 9988.
					int max_begr = 10500 - (par_dop.curr_step_r+1)*128;
					if (new_val > max_begr)
						new_val = max_begr;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 0)
						new_val = 0;
				}
				if (new_val != par_dop.curr_begr)
				{
					par_dop.curr_begr = (char)new_val;
					// The new start is mirrored into the current US channel, and the end is
					// recomputed from it.
					par_us.beg_r = par_dop.curr_begr;
					par_dop.curr_endr = (char)(par_dop.curr_begr +
                            (par_dop.curr_step_r+1)*128);
					scan_prop.SetRazvertka();
					if (ehogr_envelop.enabled)
					{
						ehogr_envelop.clean_on_recive = true;
						ehogr_envelop.Clear_arr();
						scenario.clean_max_val = true;
					}
					
					dev_par.change_flag |= currSetterParam;
					if ((dev_par.par_version & 4) != 0)
					{
						DeviceParams.par_dgs_t dgs_par = dev_par.par_dop.dgs;
						if (dgs_par.dgs_on == 1 && dgs_par.dgs_calibrated == 1)
							DGSCalc.ApplyNewParams(false);
					}	
				}
				break;
			// ШАГ
			case 64:
				// Step only changes when rej_osc is 1; otherwise the accumulated units are still
				// consumed.
				if (par_dop.rej_osc == 1)
				{
					new_val = par_dop.curr_step_r + increment;
					if (curr_increment > 0) //прибавляем
					{
						if (new_val > 100)
							new_val = 100;
						// Largest step that keeps the end within 10500: begr 1000 gives 9500/128 -
						// 1 = 73, end 1000 + 74*128 = 10472.
						int max_razv = (10500 - par_dop.curr_begr)/128 - 1;
						if (new_val > max_razv)
							new_val = max_razv;
					}
					if (curr_increment < 0) //отнимаем
					{
						if (new_val < 0)
							new_val = 0;
					}
					if (new_val !=par_dop.curr_step_r)
					{
						par_dop.curr_step_r = (byte)new_val;
						par_us.stp_r = par_dop.curr_step_r; 
						par_dop.curr_endr = (char)(par_dop.curr_begr +
	                            (par_dop.curr_step_r+1)*128);
						scan_prop.SetRazvertka();
						
						if (ehogr_envelop.enabled)
						{
							ehogr_envelop.clean_on_recive = true;
							ehogr_envelop.Clear_arr();
							scenario.clean_max_val = true;
						}
						dev_par.change_flag |= currSetterParam;
						if ((dev_par.par_version & 4) != 0)
						{
							DeviceParams.par_dgs_t dgs_par = dev_par.par_dop.dgs;
							if (dgs_par.dgs_on == 1 && dgs_par.dgs_calibrated == 1)
								DGSCalc.ApplyNewParams(false);
						}	
					}
				}
				break;
		// СТРОБИРОВАНИЕ
			case 1025:
				byte curr_strob;
				// With link bit 2 set, gate 0 is always edited, whatever gate is selected.
				if ((par_us.on_strb_link & 2) != 0)
					curr_strob = 0;
				else
					curr_strob = par_dop.curr_strob;
				new_val = par_us.strb[curr_strob].beg +  increment;
				if (curr_increment > 0) //прибавляем
				{
					// Gate start plus length must stay within 10500.
					int max_beg = 10500 -  par_us.strb[curr_strob].len;
					if (new_val > max_beg)
						new_val = max_beg;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 0)
						new_val = 0;
				}
				if (new_val != par_us.strb[curr_strob].beg)
				{
					par_us.strb[curr_strob].beg = (char)new_val;
					gate_prop.SetGateBeg();
					if (ehogr_envelop.enabled)
					{
						scenario.clean_max_val = true;
					}
					dev_par.change_flag |= 0x400;
				}
				break;
			case 1026:
				if ((par_us.on_strb_link & 2) != 0)
					curr_strob = 0;
				else
					curr_strob = par_dop.curr_strob;
				new_val = par_us.strb[curr_strob].len + increment;
				if (curr_increment > 0) //прибавляем
				{
					int max_len = 10500 - par_us.strb[curr_strob].beg;
					if (new_val > max_len)
						new_val = max_len;
				}
				if (curr_increment < 0) //отнимаем
				{
					// Gate length never drops below 1.
					if (new_val < 1)
						new_val = 1;
				}
				if (new_val != par_us.strb[curr_strob].len)
				{
					par_us.strb[curr_strob].len = (char)new_val;
					gate_prop.SetGateEnd();
					if (ehogr_envelop.enabled)
					{
						scenario.clean_max_val = true;
					}
					dev_par.change_flag |= 0x400;
				}
				break;
			case 1027:
				if ((par_us.on_strb_link & 2) != 0)
					curr_strob = 0;
				else
					curr_strob = par_dop.curr_strob;
				new_val = par_us.strb[curr_strob].por + increment;
				if (curr_increment > 0) //прибавляем
				{
					if (new_val > 255)
						new_val = 255;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 0)
						new_val = 0;
				}
				if (new_val != par_us.strb[curr_strob].por)
				{
					par_us.strb[curr_strob].por = (char)new_val;
					//Если существует связь при изменении порога , то она разрывается
					if ((par_us.on_strb_link & 1) != 0)
					{
						// A manual threshold change re-anchors the link at the current gain and
						// threshold, so later gain changes scale from here.
						par_us.strb_link[curr_strob].link_kus = par_us.kus;
						par_us.strb_link[curr_strob].link_por = par_us.strb[curr_strob].por;
						dev_par.change_flag |= 0x1000;
					}
					gate_prop.SetGatePor();
					dev_par.change_flag |= 0x400;
				}
				break;
			// VRCH
			case 32769:
				int prev_val = par_us.vrch.time[par_dop.curr_pvrch];
				new_val = prev_val +  (int)increment;
				// Range checking for TVG time is left to checkNewVrchValue.
				new_val = checkNewVrchValue(new_val);
				if (new_val != prev_val)
				{
					par_us.vrch.time[par_dop.curr_pvrch] = (char)new_val;
					tvg_prop.SetTVGdepth();
					dev_par.change_flag |= 0x8000;
				}
				break;
			// VRCH KUS
			case 32770:
				// Point 0 has no editable gain.
				if (par_dop.curr_pvrch == 0)
					break;
				new_val = par_us.vrch.kus[par_dop.curr_pvrch] + increment;
				if (curr_increment > 0) //прибавляем
				{
					if (new_val > 84)
						new_val = 84;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 0)
						new_val = 0;
				}
				if (new_val != par_us.vrch.kus[par_dop.curr_pvrch])
				{
					par_us.vrch.kus[par_dop.curr_pvrch] = (char)(new_val);
					tvg_prop.SetTVGkus();
					dev_par.change_flag |= 0x8000;
				}
				break;
			// Т призмы
			case 4194305:
				new_val = par_us.t_pr + increment;
				if (curr_increment > 0) //прибавляем
				{
					if (new_val > 8000)
						new_val = 8000;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 0)
						new_val = 0;
				}
				if (new_val != par_us.t_pr)
				{
					par_us.t_pr = (char)new_val;

					probe_prop.SetTPrizm();
					dev_par.change_flag |= 0x400000;
					// Changing prism delay switches off the DAC area and drops AWS calibration,
					// each with its own change bit.
					if (dev_par.par_dop.ark.ark_area_on != 0)
					{
						dev_par.par_dop.ark.ark_area_on = 0; 	
						dev_par.change_flag |= 0x2000000;
					}
					if ((dev_par.par_version & 2) != 0)
					{
						if (dev_par.par_dop.aws.aws_calibrated != 0)
						{
							dev_par.par_dop.aws.aws_calibrated = 0;	
							dev_par.change_flag |= 0x8000000;
						}
					}
					if ((dev_par.par_version & 4) != 0)
					{
						DGSCalc.ApplyNewParams(DGSCalc.ParDependOnTprizm());
					}
				}
				break;
			// СКОРОСТЬ ЗВУКА
			case 4194306:
				new_val = par_us.cc + increment;
				if (curr_increment > 0) //прибавляем
				{
					if (new_val > 12000)
						new_val = 12000;
				}
				if (curr_increment < 0) //отнимаем
				{
					// Sound speed is kept within 1..12000.
					if (new_val < 1)
						new_val = 1;
				}
				if (new_val != par_us.cc)
				{
					par_us.cc = (char) new_val;
					object_prop.SetCsound();
					dev_par.change_flag |= 0x400000;
					if (dev_par.par_dop.ark.ark_area_on != 0)
					{
						dev_par.par_dop.ark.ark_area_on = 0; 
						dev_par.change_flag |= 0x2000000;
					}
					if ((dev_par.par_version & 2) != 0)
					{
						if (dev_par.par_dop.aws.aws_calibrated != 0)
						{
							dev_par.par_dop.aws.aws_calibrated = 0;
							dev_par.change_flag |= 0x8000000;
						}
					}
					if ((dev_par.par_version & 4) != 0)
					{
						//Изменилась скорость звука - нужно пересчитать геометрию
						DGSCalc.ApplyNewParams(true);
					}
				}
				break;
			// A (угол призмы)
			case 4194307:
				new_val = par_us.alpha + increment;
				if (curr_increment > 0) //прибавляем
				{
					// Prism angle is kept within 0..900.
					if (new_val > 900)
						new_val = 900;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 0)
						new_val = 0;
				}
				if (new_val != par_us.alpha)
				{
					par_us.alpha = (char)new_val;
					probe_prop.SetAlpha();
					CalculateCurrCosSin();
					dev_par.change_flag |= 0x400000;
				}
				// This check sits outside the change test, so it runs on every applied step, even
				// when the value was clamped to the same alpha.
				if ((dev_par.par_version & 2) != 0)
				{
					if (dev_par.par_dop.aws.aws_calibrated != 0)
					{
						dev_par.par_dop.aws.aws_calibrated = 0;	
						dev_par.change_flag |= 0x8000000;
					}
				}
				if ((dev_par.par_version & 4) != 0)
				{
					DeviceParams.par_dgs_t dgs_par = dev_par.par_dop.dgs;
					//Проверки на сброс угла призмы
					if (dgs_par.dgs_calibrated == 1)
					{
						// A zero prism angle drops DGS calibration in modes 3 and 4; a nonzero one
						// drops it in modes 1 and 2. The user is told by a toast.
						if (par_us.alpha == 0)
						{
							if (dgs_par.mode == 3 ||
								dgs_par.mode == 4)
							{
								dev_par.par_dop.dgs.dgs_calibrated = 0;
								dev_par.change_flag |= 0x10000000;
								Toast toast = Toast.makeText(myAct, 
										getResources()
										.getString(R.string.s_dgs_calibration_lost), Toast.LENGTH_LONG);
								toast.show();
							}
						}
						else
						{
							if (dgs_par.mode == 1 ||
								dgs_par.mode == 2)
							{
								dev_par.par_dop.dgs.dgs_calibrated = 0;
								dev_par.change_flag |= 0x10000000;
								Toast toast = Toast.makeText(myAct, 
										getResources()
										.getString(R.string.s_dgs_calibration_lost), Toast.LENGTH_LONG);
								toast.show();
							}
						}
					}
					DGSCalc.ApplyNewParams(true);
				}
				break;
			// X OFFSET
			case 4194308:
				new_val = par_us.x_offs + increment;
				if (curr_increment > 0) //прибавляем
				{
					if (new_val > 500)
						new_val = 500;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 0)
						new_val = 0;
				}
				if (new_val != par_us.x_offs)
				{
					 par_us.x_offs = (char)new_val;
					 probe_prop.SetXoffset();
					dev_par.change_flag |=  0x400000;
				}
				break;
			// DAC TIME
			case 33554434:
				DeviceParams.par_ark_t ark_par = par_dop.ark;
				prev_val = ark_par.time[ark_par.curr_p] ;
				new_val = prev_val + increment;
				new_val = checkNewDACValue(new_val);
				if (new_val != prev_val)
				{
					ark_par.time[ark_par.curr_p] = (char)new_val;
					dac_prop.SetDACtime();
					ark_par.ark_area_on = 0; 
					dev_par.change_flag |= 0x2000000;
					
				}
				break;
			// DAC VAL
			case 33554435:
				ark_par = par_dop.ark;
				new_val = ark_par.ark_val[ark_par.curr_p] + increment;
				if (curr_increment > 0) //прибавляем
				{
					if (new_val > 255)
						new_val = 255;
				}
				if (curr_increment < 0) //отнимаем
				{
					if (new_val < 0)
						new_val = 0;
				}
				if (new_val != ark_par.ark_val[ark_par.curr_p])
				{
					ark_par.ark_val[ark_par.curr_p] = (char)new_val;
					dac_prop.SetDACvalue();
					ark_par.ark_area_on = 0; 
					dev_par.change_flag |= 0x2000000;
					
				}
				break;
			// DAC LEVEL
			case 33554436:
				ark_par = par_dop.ark;
				//Нулевой уровень здесь не меняется
				if (ark_par.curr_lev > 0)
				{
					// Level n is stored at index n-1; level 0 is fixed. Range -40..40, stored as a
					// byte.
					new_val = ark_par.levels[ark_par.curr_lev-1] + increment;
					if (curr_increment > 0) //прибавляем
					{
						if (new_val > 40)
							new_val = 40;
					}
					if (curr_increment < 0) //отнимаем
					{
						if (new_val < -40)
							new_val = -40;
					}
					if (new_val != ark_par.levels[ark_par.curr_lev-1])
					{
						ark_par.levels[ark_par.curr_lev-1] = (byte)new_val;
						dac_prop.SetDAClevel();
						dev_par.change_flag |= 0x2000000;
					}
				}
				break;
			// THICK
			case 67108866:
				DeviceParams.par_thick_t thick_struct = dev_par.par_dop.thick;
				new_val = thick_struct.thick_val + increment;
				if (curr_increment > 0) //прибавляем
				{
					if (new_val > 10000)
						new_val = 10000;
				}
				if (curr_increment < 0) //отнимаем
				{
					// Thickness is kept within 20..10000.
					if (new_val < 20)
						new_val = 20;
				}
				if (new_val != thick_struct.thick_val)
				{
					thick_struct.thick_val = (char)new_val;
					object_prop.SetThick();
					dev_par.change_flag |= 0x4000000;
					
				}
				break;
			case 268435458:
				if (DGSCalc.ParamsInited())
					{
					DeviceParams.par_dgs_t dgs_par = dev_par.par_dop.dgs;
					int cur_val = dgs_par.curr_SE;
					new_val = cur_val + increment;
					if (curr_increment > 0) //прибавляем
					{
						// SE is kept in tenths, above A1*10 (strictly) and at most A2*10.
						int max_val = (int)(DGSCalc.GetA2()*10);
						if (new_val > max_val)
							new_val = max_val;
					}
					else
					{
						// Here the accumulator is at most -1, since it passed the whole-unit
						// check.
						int min_val = (int)(DGSCalc.GetA1()*10);
						if (new_val <= min_val)
							new_val = min_val + 1;
					}
					if (new_val != cur_val)
					{
						dgs_par.curr_SE = (char)new_val;
						DGSCalc.ApplySEVal();
						dgs_prop.SetSE();
						dev_par.change_flag |= 0x10000000;
					}
				}
				break;
			case 268435460:
				if (DGSCalc.ParamsInited())
				{
					DeviceParams.par_dgs_t dgs_par = dev_par.par_dop.dgs;
					new_val = dgs_par.KMM + increment;
					if (curr_increment > 0) //прибавляем
					{
						if (new_val > 10000)
							new_val = 10000;
					}
					else
					{
						if (new_val < 0)
							new_val = 0;
					}
					if (new_val != dgs_par.KMM)
					{
						dgs_par.KMM = (char)new_val;
						DGSCalc.ApplyKMMVal();
						dgs_prop.SetKMM();
						dev_par.change_flag |= 0x10000000;
					}
				
			}
			break;
			
			case 268435461:
				if (DGSCalc.ParamsInited())
				{
					DeviceParams.par_dgs_t dgs_par = dev_par.par_dop.dgs;
					new_val = dgs_par.extra_db + increment;
					if (curr_increment > 0) //прибавляем
					{
						if (new_val > 200)
							new_val = 200;
					}
					else
					{
						if (new_val < 0)
							new_val = 0;
					}
					if (new_val != dgs_par.extra_db)
					{
						dgs_par.extra_db = (char)new_val;
						DGSCalc.ApplyExtraDBVal();
						dgs_prop.SetExtraDB();
						dev_par.change_flag |= 0x10000000;	
					}
				}	
			break;
		}
		// Keep the fractional remainder with its sign, so slow deflections still add up to a whole
		// step over several ticks; 2.7 applies 2 and leaves 0.7.
		curr_increment -= increment;	
		first_click = false;
	}

 	/**
 	 * For both US channels of the current tact, counts the gates switched on before the first
 	 * switched-off one. The count is at least 1 even when gate 0 is off.
 	 */
 	void CalculateCurrStrobNum()
	{
		for (int j=0; j<2; j++)
		{
			int ctr = 0;
			for (ctr=0; ctr<4; ctr++)
			{
				if (dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[j].strb[ctr].on_strb == 0)
					break;
			}
			if (ctr == 0)
				ctr = 1;
			dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[j].num_strb = (byte)ctr;
		}
	}
}
