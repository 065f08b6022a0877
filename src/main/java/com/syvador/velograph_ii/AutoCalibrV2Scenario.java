/*
 * Runs a calibration of the current channel through a stage counter that the base scenario's
 * callbacks move forward. Each step writes settings into dev_par, sets change_flag bits and a
 * state, then waits for AcceptSetParam, ProcessConditions or a user acceptance to go on. Stage 1
 * tunes kus until the first signal sits in its amplitude window, then fits cc and t_pr from peak
 * times in two strobes. Stage 2 asks whether the angle exceeds 65 degrees, and stage 4 tunes kus
 * on one strobe and derives alpha. The angle choice is saved in SharedPreferences.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

public class AutoCalibrV2Scenario extends AbstractScenario {
	/**
	 * Amplitude window for strobe 0: below min_level the gain is raised toward set_level, and a
	 * reading equal to max_level counts as saturated.
	 */
	final int set_level = 226; //226
	final int min_level = 201; //201
	final int max_level = 255; //255
	/**
	 * Target and lower bound for strobe 1, used once other_strob is set.
	 */
	final int set2_level = 35; //35
	final int min2_level = 31; //31
	final int max2_level = 39; //39
	
	/**
	 * len1 and len2 are the two lengths whose peak times fit cc and t_pr; v_min and v_max bound
	 * the speed range the first strobe windows cover, and t_pr pads each window by t_pr*20.
	 */
	double len1, len2, v_min, v_max;
	int t_pr;
	
	/**
	 * Set by the checkbox in stage 2; picks the reference depth, 7.6795 or 20, and the window
	 * angles for stages 3 and 4.
	 */
	boolean angel_over_65;
	
	/**
	 * Set when strobe 1 shows time 0 in stage 1; from then on the peak is tracked and checked in
	 * strobe 1 instead of strobe 0.
	 */
	boolean other_strob;
	
	/**
	 * Peak readings kept across frames; both slots are copied together so their times come from
	 * the same frame.
	 */
	StrobData strobData[];
	
	/**
	 * False makes the next ProcessConditions overwrite the peaks; cleared after each gain change
	 * so that earlier readings are dropped.
	 */
	boolean strobs_collected;
	
	AutoCalibrV2Scenario(Resources resources) {
		super(resources);
		len1 = 50;
		len2 = 125;
		v_min = 3055;
		v_max = 3455;
		t_pr = 10; //10
		strobData = new StrobData[2];
		strobData[0] = new StrobData();
		strobData[1] = new StrobData();
	}

	/**
	 * Sets two strobes to cover arrivals from len1 and len2 at any speed between v_min and v_max.
	 * For strobe 0, beg = 50*20000/3455 = 289 and len = 50*20000*(1/3055 - 1/3455) + 200 = 237;
	 * strobe 1 gets 723 and 294. Gain starts at 0, and an active vrch is switched off.
	 */
	@Override
	public void start(DeviceParams old_dev_par) {
		super.start(old_dev_par);
		stage = -1;
		DeviceParams.par_us_t us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
		DeviceParams.par_vrch_t vrch = us.vrch;
		strobs_collected = false;
		reset_ogib = true;
		other_strob = false;
		us.num_strb = 2;
		dev_par.par_dop.curr_strob = 1;
		us.strb[0].down_up = 0;
		us.strb[0].vibro = 0;
		us.strb[0].on_strb = 1;
		// Copied before beg, len and por are set, so both strobes share the first three settings
		// and differ only in window and threshold.
		us.strb[1].Copy(us.strb[0]);
		us.strb[0].beg = (char)(int)(len1*20000/v_max);
		us.strb[0].len = (char)(int)(len1*20000*(1/v_min - 1/v_max) + t_pr*20);
		us.strb[0].por = (char)128;
		us.strb[1].beg = (char)(int)(len2*20000/v_max);
		us.strb[1].len = (char)(int)(len2*20000*(1/v_min - 1/v_max) + t_pr*20);
		us.strb[1].por = (char)26;
		us.kus = 0;
		state = ScenarioInterface.STATE_WAIT_PARAM;
		dev_par.change_flag |= 0xe10;
		if(vrch.on_vrch != 0) {
			vrch.on_vrch = 0;
			dev_par.change_flag |= 0x10000;
		}
	}

	/**
	 * Called once the device has taken the pending parameters; maps the stage to the next state,
	 * and stage 3 moves on to 4 here. Returns false for a stage it does not handle.
	 */
	@Override
	public boolean AcceptSetParam() {
		boolean done = true;
		switch(stage) {
			case -1:
				state = ScenarioInterface.STATE_WAIT_CONDITION;
				break;
			case 0:
			case 1:
			case 4:
				state = ScenarioInterface.STATE_SETUP_CONDITION;
				break;
			case 2:
				state = ScenarioInterface.STATE_SETUP_VALUE;
				break;
			case 3:
				stage = 4;
				state = ScenarioInterface.STATE_WAIT_USER_AND_CONDITION;
				break;
			case 5:
				state = ScenarioInterface.STATE_FINISHED;
				break;
			default:
				done = false;
		}
		return done;
	}

	/**
	 * Stages 0, 1, 2 and 4 have their own text, with 2 and 4 depending on angel_over_65; any other
	 * stage keeps the base text.
	 */
	@Override
	public String GetDecription() {
		String s = super.GetDecription();
		switch(stage) {
			case 0:
				s = resources.getString(R.string.scen_auto_calibr_v2_deskr_st0);
				break;
			case 1:
				s = resources.getString(R.string.scen_auto_calibr_v2_deskr_st1);
				break;
			case 2:
				if(angel_over_65)
					s = resources.getString(R.string.scen_auto_calibr_v2_deskr_st2a);
				else
					s = resources.getString(R.string.scen_auto_calibr_v2_deskr_st2);
				break;
			case 4:
				if(angel_over_65)
					s = resources.getString(R.string.scen_auto_calibr_v2_deskr_st4a);
				else
					s = resources.getString(R.string.scen_auto_calibr_v2_deskr_st4);
				break;
		}
		return s;
	}

	/**
	 * In stage 2 this ends with a single strobe placed where the signal from the reference depth
	 * should return, using the cc and t_pr found in stage 1.
	 */
	@Override
	public void AcceptDecription() {
		switch(stage) {
			case 0:
			case 1:
				stage = 1;
				state = ScenarioInterface.STATE_WAIT_USER_AND_CONDITION;
				break;
			case 2:
				DeviceParams.par_us_t us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
				stage = 3;
				strobs_collected = false;
				reset_ogib = true;
				us.num_strb = 1;
				double LuOnMax, LuOnMin, LuOffNaklMax;
				if(angel_over_65) {
					// Угол > 65 градусов
					LuOnMin = 7.6795;
					LuOnMax = LuOnMin / Math.cos(Math.PI/3) - 2.5;
					LuOffNaklMax = LuOnMin / Math.cos(Math.PI/2.25) - 2.5;
				}
				else {
					// Угол < 65 градусов
					LuOnMin = 20;
					// Below 65 degrees, LuOnMax = 20/cos 30° - 2.5 = 20.59 and LuOffNaklMax =
					// 20/cos 72° - 2.5 = 62.22. With cc 20000 and t_pr 12 this gives beg =
					// (20.59*0.5 + 1.2)*2 = 22 and len = 41.
					LuOnMax = LuOnMin / Math.cos(Math.PI/6) - 2.5;
					LuOffNaklMax = LuOnMin / Math.cos(Math.PI/2.5) - 2.5;
				}
				us.strb[0].beg = (char)(int)(((LuOnMax*10000/us.cc + us.t_pr*0.1)*2));
				us.strb[0].len = (char)(int)((LuOffNaklMax - LuOnMax)*20000/us.cc);
				us.kus = 0x19;
				state = ScenarioInterface.STATE_WAIT_PARAM; 
				dev_par.change_flag |= 0xc10;
				break;
			case 4:
				state = ScenarioInterface.STATE_WAIT_USER_AND_CONDITION;
				break;
		}
	}

	/**
	 * Keeps the highest amplitude seen since strobs_collected was last cleared; in stage -1 it
	 * only moves on to stage 0.
	 */
	@Override
	public void ProcessConditions(EhogramData ehogramData) {
		switch(stage) {
			case -1:
				stage = 0;
				dev_par.par_dop.curr_strob = 0;
				state = ScenarioInterface.STATE_WAIT_PARAM;
				dev_par.change_flag |= 0x600;
				break;
			case 1:
				if(!strobs_collected) {
					strobData[0].Copy(ehogramData.strobData[0]);
					strobData[1].Copy(ehogramData.strobData[1]);
					strobs_collected = true;
				}
				else {
					// The comparison uses the strobe being tuned, but both strobes are copied so
					// the pair stays consistent for the time fit.
					if (other_strob) {
						if(ehogramData.strobData[1].ampl > strobData[1].ampl) {
							strobData[0].Copy(ehogramData.strobData[0]);
							strobData[1].Copy(ehogramData.strobData[1]);
						}
					}
					else {
						if(ehogramData.strobData[0].ampl > strobData[0].ampl) {
							strobData[0].Copy(ehogramData.strobData[0]);
							strobData[1].Copy(ehogramData.strobData[1]);
						}
					}
				}
				break;
			case 4:
				// проверка
				if(!strobs_collected) {
					strobData[0].Copy(ehogramData.strobData[0]);
					strobs_collected = true;
				}
				else {
					if(ehogramData.strobData[0].ampl > strobData[0].ampl)
						strobData[0].Copy(ehogramData.strobData[0]);
				}
				break;
		}
	}

	/**
	 * Acts on the peak collected so far: it adjusts kus and waits for fresh data, or, when
	 * amplitudes are in range, moves to the next stage.
	 */
	@Override
	public void AcceptUser() {
		DeviceParams.par_us_t us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
		
		switch(stage) {
			case 1:
				if(other_strob) {
					if(strobData[1].ampl < min2_level) {
						// Gain step in dB from the shortfall: amplitude 20 gives S =
						// 20*log10(20/35) = -4.86, so kus 10 becomes (int)(10 + 5.36) = 15. Below
						// -10 dB one unit is taken off, and the result is clamped at 0.
						double S = 20*Math.log10((double)strobData[1].ampl/set2_level);
						if(strobData[1].ampl == 0) S = -6.0; // log10(0) is -Infinity, so -6 dB is used instead
						int kus1 = (int)(us.kus - (S - 0.5)); // 0,5 дБ запас
						if(S < -10) {
							kus1--;
						}
						if(kus1 < 0)
							kus1 = 0;
						us.kus = (char)kus1;
						strobs_collected = false;
						reset_ogib = true;
						state = ScenarioInterface.STATE_WAIT_PARAM;
						dev_par.change_flag |= 0x10;
					}
					else {
						char time = strobData[0].time;
						char time1 = strobData[1].time;
						stage = 2;
						// Straight-line fit of time against length through the two peaks: with
						// time 420 and time1 1020, cc = -75*160000/-600 = 20000 and t_pr =
						// (1020*50 - 420*125)*0.625/-75 = 12.
						us.cc = (char)(int)((len1 - len2)*160000.0/(time - time1));
						us.t_pr = (char)(int)((time1*len1-
							time*len2)*0.625/
					  	  (len1 - len2));
						state = ScenarioInterface.STATE_WAIT_PARAM;
			  			dev_par.change_flag |= 0x400000;
					}
					break;
				}
				// Strobe 0 is checked in order: saturation, then low amplitude, then whether
				// strobe 1 caught any signal.
				if(strobData[0].ampl == max_level) {
					// сигнал в насыщении: уменьшаем усиление
					if(us.kus != 0) {
						// A saturated reading gives no dB measure, so kus drops by a fixed 5; at
						// kus 0 the scenario finishes instead.
						int kus1 = us.kus - 5;
						if(kus1 < 0)
							kus1 = 0;
						us.kus = (char)kus1;
						strobs_collected = false;
						reset_ogib = true;
						state = ScenarioInterface.STATE_WAIT_PARAM;
						dev_par.change_flag |= 0x10;
					}
					else
						state = ScenarioInterface.STATE_FINISHED;
				}
				else
				if(strobData[0].ampl < min_level) {
					double S = 20*Math.log10((double)strobData[0].ampl/set_level);
					if(strobData[0].ampl == 0) S = -6.0; // log10(0) is -Infinity, so -6 dB is used instead
					int kus1 = (int)(us.kus - (S - 0.5)); // 0,5 дБ запас
					if(S < -10) {
						kus1--;
					}
					if(kus1 < 0)
						kus1 = 0;
					us.kus = (char)kus1;
					strobs_collected = false;
					reset_ogib = true;
					state = ScenarioInterface.STATE_WAIT_PARAM;
					dev_par.change_flag |= 0x10;
				}
				else
				if(strobData[1].time == 0) {
					other_strob = true;
					double S = 20*Math.log10((double)strobData[1].ampl/set2_level); // 35
					if(strobData[1].ampl == 0) S = -6.0; // log10(0) is -Infinity, so -6 dB is used instead
					int kus1 = (int)(us.kus - (S - 0.5 /* 0,5 дБ запас */));
					if(S < -10) { // - 10 дБ
						kus1--;
					}
					if(kus1 < 0)
						kus1 = 0;
					us.kus = (char)kus1;
					strobs_collected = false;
					reset_ogib = true;
					state = ScenarioInterface.STATE_WAIT_PARAM;
					dev_par.change_flag |= 0x10;
				}
				else {
					char time = strobData[0].time;
					char time1 = strobData[1].time;
	  				stage = 2;
	  				us.cc = (char)(int)((len1 - len2)*160000.0/(time - time1));
					us.t_pr = (char)(int)((time1*len1-
						time*len2)*0.625/
				  	  (len1 - len2));
					state = ScenarioInterface.STATE_WAIT_PARAM;
		  			dev_par.change_flag |= 0x400000;
				}
				break;
			case 4:
				// Stage 4 tunes gain on the single strobe the same way, then reads the angle from
				// the peak time.
				if(strobData[0].ampl == max_level) {
					// сигнал в насыщении: уменьшаем усиление
					if(us.kus != 0) {
						int kus1 = us.kus - 5;
						if(kus1 < 0)
							kus1 = 0;
						us.kus = (char)kus1;
						strobs_collected = false;
						reset_ogib = true;
						state = ScenarioInterface.STATE_WAIT_PARAM;
						dev_par.change_flag |= 0x10;
					}
					else
						state = ScenarioInterface.STATE_FINISHED;
				}
				else
				if(strobData[0].ampl < min_level) {
					double S = 20*Math.log10((double)strobData[0].ampl/set_level);
					if(strobData[0].ampl == 0) S = -6.0; // log10(0) is -Infinity, so -6 dB is used instead
					int kus1 = (int)(us.kus - (S - 0.5 /* 0,5 дБ запас */));
					if(S < -10) { // - 10 дБ
						kus1--;
					}
					if(kus1 < 0)
						kus1 = 0;
					us.kus = (char)kus1;
					strobs_collected = false;
					reset_ogib = true;
					state = ScenarioInterface.STATE_WAIT_PARAM;
					dev_par.change_flag |= 0x10;
				}
				else {
					stage = 5;
					// угол ввода по времени прихода отражённого сигнала
					double path = (strobData[0].time*0.00625 - us.t_pr*0.01)*us.cc*0.001;
					double depth = angel_over_65 ? 7.6795 : 20.0;
					us.alpha = (char)(int)(Math.acos(depth/(path + 2.5))*180.0/Math.PI*10.0);
					// 0.001745329 is pi/1800, which turns tenths of a degree into radians.
					double alpha_r = us.alpha * 0.001745329;
					dev_par.curr_cos_alpha = (float)Math.cos(alpha_r);
					dev_par.curr_sin_alpha = (float)Math.sin(alpha_r);
					state = ScenarioInterface.STATE_WAIT_PARAM;
					dev_par.change_flag |= 0x400000;
				}
				break;
		}
	}

	/**
	 * Only stage 2 shows the value screen, as a checkbox preset to the last angle choice, with the
	 * value field disabled.
	 */
	@Override
	public ScenarioInterface.ValueActivityProp GetValueActivityProp() {
		ScenarioInterface.ValueActivityProp valueActivityProp = super.GetValueActivityProp();
		switch(stage) {
			case 2:
				valueActivityProp.title = resources.getString(R.string.scen_semi_auto_calibr_v2_title_st1);
				valueActivityProp.value_enabled = false;
				valueActivityProp.checkbox_enabled = true;
				valueActivityProp.checkbox_descr = resources.getString(R.string.scen_auto_calibr_v2_value_deskr_st1);
				valueActivityProp.default_checkbox = angel_over_65;
				break;
		}
		return valueActivityProp;
	}

	@Override
	public void ApplyValue(float value, boolean checked) {
		// In stage 2 the checkbox becomes angel_over_65, which AcceptDecription uses to place the
		// stage 3 strobe.
		super.ApplyValue(value, checked);
		switch(stage)	{
			case 2:
				angel_over_65 = checked;
				state = ScenarioInterface.STATE_SETUP_CONDITION;
				break;
		}
	}

	// Запись настроек.
	@Override
	public SharedPreferences.Editor ToEditor(SharedPreferences.Editor ed) {
		SharedPreferences.Editor editor = super.ToEditor(ed);
		editor.putBoolean("AutoCalibrV2_angel_over_65", angel_over_65);
		return editor;
	}

	// Чтение настроек
	@Override
	public void FromPreferences(SharedPreferences sharedPref) {
		super.FromPreferences(sharedPref);
		// Keeps the current value when the key is absent.
		angel_over_65 = sharedPref.getBoolean("AutoCalibrV2_angel_over_65", angel_over_65);
	}

	@Override
	public void ToggleOgibMode(boolean ogibOn) {
		// Changing the envelope mode drops the collected peaks, so the next frame starts a fresh
		// maximum.
		super.ToggleOgibMode(ogibOn);
		strobs_collected = false;
	}
}
