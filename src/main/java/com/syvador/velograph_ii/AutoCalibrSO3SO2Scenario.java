/*
 * Runs a staged calibration of one channel's parameters, the channel picked by curr_tact and
 * curr_us. First, two strobes bracket reflections from the known distances len1 and len2 to derive
 * the velocity cc and the prism time t_pr. Then a single strobe, placed by the angel_over_70 flag,
 * times one reflection from which the angle alpha is computed. The field stage drives the order:
 * start sets it to -1, and later calls step it through 0 to 5, each setting state and OR-ing bits
 * into change_flag. ProcessConditions keeps the strongest capture, and AcceptUser either changes
 * kus and restarts capture or accepts the capture and computes results.
 */
package com.syvador.velograph_ii;

import android.content.SharedPreferences;
import android.content.res.Resources;

public class AutoCalibrSO3SO2Scenario extends AbstractScenario {
	
	// константы для настройки уровня стробов
	final int set_level = 226;
	/**
	 * Together with set_level, these bounds gate strobe 0: an amplitude equal to max_level is
	 * overload, one below min_level triggers a gain change aimed at set_level, and anything
	 * between is accepted.
	 */
	final int min_level = 201;
	final int max_level = 255;
	/**
	 * These bounds play the same role for strobe 1, but no overload check is ever made on it.
	 */
	final int set2_level = 32;
	final int min2_level = 28;
	final int max2_level = 36;
	/**
	 * len1 and len2 position the two strobes and are the known lengths in the cc and t_pr
	 * formulas; v_min and v_max bound the velocity window, and t_pr adds a margin of t_pr*20 to
	 * each strobe length.
	 */
	double len1 = 55.0;
	double len2 = 165.0;
	double v_min = 3150.0;
	double v_max = 6000.0;
	int t_pr = 10;
	
	/**
	 * Slot 1 is filled and read only in stage 1.
	 */
	StrobData[] strobData = new StrobData[2];	// собранные данные
	/**
	 * When false, the next ProcessConditions call overwrites strobData instead of comparing
	 * amplitudes; it is cleared whenever gain changes.
	 */
	boolean strobs_collected;
	/**
	 * Set when strobe 1 came back with time zero; from then on stage 1 ranks and checks captures
	 * by strobe 1. Only start clears it.
	 */
	boolean other_strob;
	
	/**
	 * Chosen by the user in stage 2; it picks the strobe bounds in stage 3 and the 15 or 44
	 * constant in the angle formula.
	 */
	boolean angel_over_70;	
	
	AutoCalibrSO3SO2Scenario(Resources resources) {
		super(resources);
		strobData[0] = new StrobData();
		strobData[1] = new StrobData();
	}

	@Override
	public void start(DeviceParams params) {
		super.start(params);
       	stage = -1;
       	// The channel is looked up the same way in start, AcceptDecription and AcceptUser.
       	DeviceParams.par_us_t par_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
       	DeviceParams.par_vrch_t par_vrch = par_us.vrch;
       	strobs_collected = false;
       	reset_ogib = true;
       	other_strob = false;
		par_us.num_strb = 2;
		dev_par.par_dop.curr_strob = 1;
		par_us.strb[0].down_up = 0;
		par_us.strb[0].vibro = 0;
       	par_us.strb[0].on_strb = 1;
       	// Strobe 1 takes strobe 0's flags before its own timing fields are set below.
       	par_us.strb[1].Copy(par_us.strb[0]);
       	// beg is the arrival time at v_max, and len spans to the arrival at v_min plus the margin.
       	// Example: 55*20000/6000 gives beg 183, and 1100000*(1/3150-1/6000)+200 gives len 365
       	// after truncation.
       	par_us.strb[0].beg = (char)(len1 * 20000.0 / v_max);
       	par_us.strb[0].len = (char)(len1 * 20000.0 * (1.0 / v_min - 1.0 / v_max) + t_pr * 20);
       	par_us.strb[0].por = 128;	// задаем предельное значение c учетом влияния приемного тракта
       	// The same formulas with len2 give beg 550 and len 697.
       	par_us.strb[1].beg = (char)(len2 * 20000.0 / v_max);
       	par_us.strb[1].len = (char)(len2 * 20000.0 * (1.0 / v_min - 1.0 / v_max) + t_pr * 20);
       	par_us.strb[1].por = 23;	// задаем предельное значение c учетом влияния приемного тракта
       	// Gain starts at zero, so an overload seen at zero in stage 1 ends the scenario.
       	par_us.kus = 0;
       	state = ScenarioInterface.STATE_WAIT_PARAM;
       	dev_par.change_flag |= 0xe10;
       	if (par_vrch.on_vrch != 0)
       	{
       		par_vrch.on_vrch = 0;
       		dev_par.change_flag |= 0x10000;	// отключаем ВРЧ
       	}
	}

	@Override
	public boolean AcceptSetParam() {
		// Only stage 3 advances stage here, to 4; a stage outside -1..5 returns false.
		boolean ret = true;
		switch (stage)
		{
		case -1:
			state = ScenarioInterface.STATE_WAIT_CONDITION;
			break;
		case 0: case 1: case 4:
			state = ScenarioInterface.STATE_SETUP_CONDITION;
			break;
		case 2:	// ввод параметра
			state = ScenarioInterface.STATE_SETUP_VALUE;
			break;
		case 3:	// собираем данные
			stage = 4;
			state = ScenarioInterface.STATE_WAIT_USER_AND_CONDITION;
			break;
		case 5:
			state = ScenarioInterface.STATE_FINISHED;
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	@Override
	public String GetDecription() {
		// Stages -1, 2 and 5 keep the base description.
		String ret = super.GetDecription();
		switch (stage)
		{
		case 0:
			ret = resources.getString(R.string.scen_auto_calibr_so3so2_deskr_st0);
			break;
		case 1:
			ret = resources.getString(R.string.scen_auto_calibr_so3so2_deskr_st1);
			break;
		case 3:
			if (angel_over_70)
				ret = resources.getString(R.string.scen_auto_calibr_so3so2_deskr_st3a);
			else
				ret = resources.getString(R.string.scen_auto_calibr_so3so2_deskr_st3);
			break;
		case 4:
			ret = resources.getString(R.string.scen_auto_calibr_so3so2_deskr_st4);
			break;
		}
		return ret;
	}

	@Override
	public void AcceptDecription() {
		// Stage 0 moves to 1 here; a repeat call in stage 1 leaves it there.
		switch (stage)
		{
		case 0:
		case 1:
			state = ScenarioInterface.STATE_WAIT_USER_AND_CONDITION;
			stage = 1;
			break;
		case 3:
		{
			DeviceParams.par_us_t par_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
       		strobs_collected = false;
       		reset_ogib = true;
       		// From here only strobe 0 is used, and its window is rebuilt from the cc and t_pr
       		// found in stage 1.
       		par_us.num_strb = 1;      		
       		double b1, b2;	// границы строба, мм
       		if (angel_over_70)
       		{
       			b1 = 15.0/Math.cos(0.8726646259971648) - 3.0;
       			b2 = 15.0/Math.cos(1.4835298641951802) - 3.0;
       		}
       		else
       		{
       			b1 = 41.0;
       			b2 = 44.0/Math.cos(1.239183768915974) - 3.0;
       		}
       		// beg works out to b1*20000/cc + t_pr*0.2, the same time scale as len plus the prism
       		// delay.
       		par_us.strb[0].beg = (char)((b1 * 10000.0 / par_us.cc + par_us.t_pr * 0.1)*2.0);
       		par_us.strb[0].len = (char)((b2 - b1) * 20000.0 / par_us.cc);
			par_us.kus = 10;
	       	state = ScenarioInterface.STATE_WAIT_PARAM;
	       	dev_par.change_flag |= 0xc10;
			break;
		}
		case 4:
			state = ScenarioInterface.STATE_WAIT_USER_AND_CONDITION;
			break;
		}		
	}

	@Override
	public void ProcessConditions(EhogramData ehogramData) {
 		// Keeps the highest-amplitude capture since the last reset; on a tie the earlier capture
 		// stays.
 		switch (stage)
 		{
	 	case -1:
	 		stage = 0;
	 		// The first call only leaves stage -1; no data is kept.
	 		dev_par.par_dop.curr_strob = 0;	        
	        state = ScenarioInterface.STATE_WAIT_PARAM;
	        dev_par.change_flag |= 0x600;	
	        break;
	 	case 1:
	 		if (!strobs_collected)
	 		{
	 			strobData[0].Copy(ehogramData.strobData[0]);
	 			strobData[1].Copy(ehogramData.strobData[1]);
	 			strobs_collected = true;
	 		}
	 		else
	 		{
	 			// Both strobes are always copied as a pair from one capture, so their times stay
	 			// matched for the cc formula.
	 			if (other_strob)
	 			{
	 				if (ehogramData.strobData[1].ampl > strobData[1].ampl)
	 				{
	 					strobData[0].Copy(ehogramData.strobData[0]);
	 					strobData[1].Copy(ehogramData.strobData[1]);
	 				}
	 			}
	 			else
	 			{
			 		if (ehogramData.strobData[0].ampl > strobData[0].ampl)
			 		{	// проверяем по первому стробу
			 			strobData[0].Copy(ehogramData.strobData[0]);
			 			strobData[1].Copy(ehogramData.strobData[1]);
			 		}
	 			}
	 		}
	 		break;
		case 4:
	 		if (!strobs_collected)
	 		{
	 			strobData[0].Copy(ehogramData.strobData[0]);
	 			strobs_collected = true;
	 		}
	 		else
	 		{
	 			if (ehogramData.strobData[0].ampl > strobData[0].ampl)
	 				strobData[0].Copy(ehogramData.strobData[0]);
	 		}
			break;
 		}
	}

	@Override
	public void AcceptUser() {
       	DeviceParams.par_us_t par_us = dev_par.par_trk.takts[dev_par.par_dop.curr_tact].uss[dev_par.par_dop.curr_us];
 		// Each branch either changes kus and clears the capture for a new round, or accepts the
 		// capture and advances stage.
 		switch (stage)
 		{
		case 1:
			if (other_strob)
			{	// обработка второго строба
		 		if (strobData[1].ampl < min2_level)
		 		{	// уровень второго строба пониженный, корректируем
		 			// This is the shortfall in dB against set2_level; gain rises by about that
		 			// much. For ampl 16: a = -6.02, so kus goes up by 6, with one more step if the
		 			// shortfall passes 10 dB.
		 			double a = 20.0 * Math.log10((double)strobData[1].ampl / set2_level);
		 			if (strobData[1].ampl == 0) a = -6.0; // log10(0) is -Infinity, so -6 dB is used instead
		 			int kus = (int)(par_us.kus - (a - 0.5));
		 			if (a < -10.0)
		 				kus--;
		 			if (kus < 0)
		 				kus = 0;
		 			par_us.kus = (char)kus;
					strobs_collected = false;
					reset_ogib = true;
					state = ScenarioInterface.STATE_WAIT_PARAM;
					dev_par.change_flag |= 0x10;
		 		}
		 		else
		 		{	// по времени двух отражений вычисляем скорость и время в призме
		 			char l1, l2;
		 			l1 = strobData[0].time;
		 			l2 = strobData[1].time;
		 			stage = 2;
		 			// Example: l1 = 220 and l2 = 620 give cc = -110*160000/-400 = 44000 and t_pr =
		 			// (620*55 - 220*165)*0.625/-110 = 12.5, stored as 12.
		 			par_us.cc = (char)((len1 - len2) * 16.0e4 / (l1 - l2));
		 			par_us.t_pr = (char)((l2 * len1 - l1 * len2) * 0.625 / (len1 - len2));
		 			state = ScenarioInterface.STATE_WAIT_PARAM;
					dev_par.change_flag |= 0x400000;
		 		}
			}
			else
			{
				// обработка только первого строба
	 			if (strobData[0].ampl == max_level)
	 			{	// усилитель перегружен
	 				// Overload lowers gain by 5 steps, floored at zero.
	 				int kus = par_us.kus;
	 				if (par_us.kus != 0)
	 				{
	 					kus-=5;
	 					if (kus < 0)
	 						kus = 0;
	 					par_us.kus = (char)kus;
	 					strobs_collected = false;
	 					reset_ogib = true;
	 					state = ScenarioInterface.STATE_WAIT_PARAM;
	 					dev_par.change_flag |= 0x10;
	 				}
	 				else
	 					state = ScenarioInterface.STATE_FINISHED;	// дальше уменьшать нельзя - ничего не выйдет
	 			}
	 			else
	 			{
	 				// The correction mirrors the one for the second strobe.
	 				if (strobData[0].ampl < min_level)
	 				{	// уровень строба пониженный, корректируем
	 					double a = 20.0 * Math.log10((double)strobData[0].ampl / set_level);
	 					if (strobData[0].ampl == 0) a = -6.0; // log10(0) is -Infinity, so -6 dB is used instead
	 					int kus = (int)(par_us.kus - (a - 0.5));	
	 					if (a < -10.0)
	 						kus--;
	 					if (kus < 0)
	 						kus = 0;
	 					par_us.kus = (char)kus;
						strobs_collected = false;
						reset_ogib = true;
						state = ScenarioInterface.STATE_WAIT_PARAM;
						dev_par.change_flag |= 0x10;
	 				}
	 				else
	 				{	// сигнал в пределах нормы - строб принят
	 					char l1, l2;
	 					l1 = strobData[0].time;
	 					l2 = strobData[1].time;
	 					// Time zero on strobe 1 means it caught nothing, so gain is corrected
	 					// against set2_level instead.
	 					if (l2 == 0)
	 					{	// второй строб без сигнала - корректируем усиление по нему
	 						other_strob = true;
	 						double a = 20.0 * Math.log10((double)strobData[1].ampl / set2_level);
	 						if (strobData[1].ampl == 0) a = -6.0; // log10(0) is -Infinity, so -6 dB is used instead
	 						int kus = (int)(par_us.kus - (a - 0.5));
	 						if (a < -10.0)
	 							kus--;
	 						if (kus < 0)
	 							kus = 0;
	 						par_us.kus = (char)kus;
	 						strobs_collected = false;
	 						reset_ogib = true;
	 						state = ScenarioInterface.STATE_WAIT_PARAM;
	 						dev_par.change_flag |= 0x10;
	 					}
	 					else
	 					{	// по времени двух отражений вычисляем скорость и время в призме
	 						stage = 2;
	 						// Same computation as in the other_strob branch.
	 						par_us.cc = (char)((len1 - len2) * 16.0e4 / (l1 - l2));
	 						par_us.t_pr = (char)((l2 * len1 - l1 * len2) * 0.625 / (len1 - len2));
	 						state = ScenarioInterface.STATE_WAIT_PARAM;
	 						dev_par.change_flag |= 0x400000;
	 					}
	 				}
	 			}
			}
			break;
		case 4:
	 		// Stage 4 repeats the stage 1 gain rules for strobe 0 alone.
	 		if (strobData[0].ampl == max_level)
	 		{	// усилитель перегружен
	 			int kus = par_us.kus;
	 			if (par_us.kus != 0)
	 			{
	 				kus-=5;
	 				if (kus < 0)
	 					kus = 0;
	 				par_us.kus = (char)kus;
					strobs_collected = false;
					reset_ogib = true;
	 				state = ScenarioInterface.STATE_WAIT_PARAM;
	 				dev_par.change_flag |= 0x10;
	 			}
	 			else
	 				state = ScenarioInterface.STATE_FINISHED;	// дальше уменьшать нельзя - ничего не выйдет
	 		}
	 		else
	 		{
	 			if (strobData[0].ampl < min_level)
	 			{	// уровень строба пониженный, корректируем
					double a = 20.0 * Math.log10((double)strobData[0].ampl / set_level);
					if (strobData[0].ampl == 0) a = -6.0; // log10(0) is -Infinity, so -6 dB is used instead
					int kus = (int)(par_us.kus - (a - 0.5));	
					if (a < -10.0)
						kus--;
					if (kus < 0)
						kus = 0;
					par_us.kus = (char)kus;
					strobs_collected = false;
					reset_ogib = true;
					state = ScenarioInterface.STATE_WAIT_PARAM;
					dev_par.change_flag |= 0x10;
	 			}
	 			else
	 			{	// сигнал в пределах нормы - вычисляем угол ввода
			 		stage = 5;
			 		// Example with t_pr = 12, cc = 44000 and time = 1000: a = (6.25 - 0.12)*44 =
			 		// 269.7, and acos(44/272.7) is about 80.7 degrees, so alpha is 807 in tenths
			 		// of a degree.
			 		double a = (strobData[0].time * 0.00625 - par_us.t_pr * 0.01) * par_us.cc * 0.001;
			 		par_us.alpha = (char)(Math.acos((angel_over_70 ? 15.0 : 44.0) / (a + 3.0)) * 180.0 / Math.PI * 10.0);
			 		// The factor is pi/1800 because alpha is in tenths of a degree; sine and
			 		// cosine are taken from the truncated value.
			 		a = (double)par_us.alpha * 1.745329e-3;
			 		dev_par.curr_cos_alpha = (float)Math.cos(a);
			 		dev_par.curr_sin_alpha = (float)Math.sin(a);
					state = ScenarioInterface.STATE_WAIT_PARAM;
					dev_par.change_flag |= 0x400000;
	 			}
	 		}
			break;
 		}
	}

	@Override
	public ScenarioInterface.ValueActivityProp GetValueActivityProp() {
		ScenarioInterface.ValueActivityProp ret = super.GetValueActivityProp();
		// Only stage 2 asks for input: the number field is off, and the checkbox, preset from
		// angel_over_70, is the sole answer.
		switch (stage)
		{
		case 2:
			ret.title = resources.getString(R.string.scen_auto_calibr_so3so2_title_st2);
			ret.value_enabled = false;			
			ret.checkbox_enabled = true;
			ret.checkbox_descr = resources.getString(R.string.scen_auto_calibr_so3so2_value_deskr_st2);
			ret.default_checkbox = angel_over_70;
			break;
		}
		return ret;
	}

	@Override
	public void ApplyValue(float value, boolean checkbox_value) {
		super.ApplyValue(value, checkbox_value);
		switch (stage)
		{
		case 2:
			// The value argument is not used here; only the checkbox counts.
			angel_over_70 = checkbox_value;
			stage = 3;
			state = ScenarioInterface.STATE_SETUP_CONDITION;
			break;
		}
	}

	@Override
	public SharedPreferences.Editor ToEditor(SharedPreferences.Editor ed)	// здесь сохранение специфичных переменных сценария
	{
		ed = super.ToEditor(ed);
		ed.putBoolean("AutoCalibrSO3SO2_angel_over_70", angel_over_70);
		return ed;
	}
	@Override
	public void FromPreferences(SharedPreferences sp)	// здесь загрузка специфичных переменных сценария
	{
		super.FromPreferences(sp);
		// Falls back to the current value when the key is absent.
		angel_over_70 = sp.getBoolean("AutoCalibrSO3SO2_angel_over_70", angel_over_70);
	}

	@Override
	public void ToggleOgibMode(boolean value) {
		super.ToggleOgibMode(value);
		// Switching mode discards the best capture, so ranking starts over.
		strobs_collected = false;	
	}	
	
}
