/*
 * Keeps one parameter object per beam mode, picks one from the device's DGS settings, and uses it
 * to fill the amplitude table and then the plot arrays. ApplySetings selects and loads the
 * parameters. The other Apply methods update single values and, when DGS is on and calibrated, run
 * RecalculateDGSTable and then ConvertToDGSPlots in that order, because the plots read the level
 * curves that the table step writes. Several methods return early while no mode is selected.
 */
package com.syvador.velograph_ii;

/*
 *В данном классе выполняется управление расчетами АРД диаграммы
 *В данном классе учтена связь между расчетом для призматических и нормальных датчиков
 *Расчеты выполняются в затух. дБ
 */

public class DGSCalculator 
{
	final static public  int mode_SO2_for_normal_beam=1,
							 mode_V2_for_normal_beam=2,
							 mode_SO2_for_angle_beam=3,
							 mode_V2_for_angle_beam=4;
	public boolean setted;
	final DeviceParams dev_par;
	final DeviceParams.par_dgs_t dgs;
	public DGSParamsNormal params_so2,
				    	   params_v2;
	public DGSParamsAngleSO2 params_angle_so2;
	public DGSParamsAngleV2 params_angle_v2;	
	public DGSParams params;//params эквивалентен или params_so2 или params_v2 или params_angle_so2 или params_angle_v2 или NULL
	DGSPlotData[] plots;
	public DGSAmplValuesTable AmplTable;
	DGSCalculator(DeviceParams dp, DGSPlotData[] dpl){
		dev_par = dp; dgs = dev_par.par_dop.dgs;
		setted = false;
		params_so2 = new DGSParamsNormal(); params_so2.mode = mode_SO2_for_normal_beam;params_so2.H0_refference=59;
		params_v2 = new DGSParamsNormal();params_v2.mode = mode_V2_for_normal_beam;params_v2.H0_refference=25;
		params_angle_so2 = new DGSParamsAngleSO2(); params_angle_so2.mode = mode_SO2_for_angle_beam;
		params_angle_v2 = new DGSParamsAngleV2(); params_angle_v2.mode = mode_V2_for_angle_beam;
		params = null;
		AmplTable = new DGSAmplValuesTable();
		plots = dpl;
	}
	public boolean ParamsInited(){//надо ли проверять AmplTable.DGS_setted??
		return !(params==null);
	}
	/**
	 * Copies the device's DGS settings into the selected params, scaling integer fields by fixed
	 * factors; params must be non-null here.
	 */
	void SetValuesToParams(){
		params.probe_Diam_set = dgs.probe_set_diam!=0;
		params.probe_S =  dgs.probe_S*0.1;
		params.probe_Diam = dgs.probe_diam*0.1;
		params.probe_Freq = dgs.probe_freq*0.1;
		params.KMM = dgs.KMM * 0.0001;
		params.A0_refference = AmplValue.GetPowFromValPow(dgs.reffer_Val, -dgs.reffer_Pow);
		params.ExtraDB = dgs.extra_db * 0.1;
		params.ApplyDeviceParams(dev_par);
	}
	/**
	 * An unknown mode clears params and returns false; a known mode loads its values even when
	 * uncalibrated, but then clears setted and returns false.
	 */
	public boolean ApplySetings(){		
		switch(dgs.mode){
			case mode_SO2_for_normal_beam:
				params = params_so2; 
				break;
			case mode_V2_for_normal_beam:
				params = params_v2; 
				break;
			case mode_SO2_for_angle_beam:
				params = params_angle_so2; 
				break;
			case mode_V2_for_angle_beam:
				params = params_angle_v2; 
				break;
			default:
				params = null;
				return false;
		}
		SetValuesToParams();
		
		if(dgs.dgs_calibrated!=1){
			setted = false; 			
			return false; 
		}
		return true;
	}
	public void ApplyNewParams(boolean update_param_from_device){
			if(params == null)return;		
			if((dgs.dgs_on==1) &&(dgs.dgs_calibrated ==1)){
				if(update_param_from_device)
					SetValuesToParams();				
				RecalculateDGSTable();
				ConvertToDGSPlots();
			}						
	}
	public void ApplySEVal(){
		if(params == null)return;
		// curr_SE scaled by 0.1 becomes the active area before the table is rebuilt.
		params.ApplyParFor(dgs.curr_SE * 0.1);
		if((dgs.dgs_on==1) &&(dgs.dgs_calibrated ==1)){			
			RecalculateDGSTable();
			ConvertToDGSPlots();
		}
	}
	
	public void ApplyKMMVal(){
		if(params == null)return;
		params.KMM = dgs.KMM *0.0001;
		params.RecalcKE();
		if((dgs.dgs_on==1) &&(dgs.dgs_calibrated ==1)){			
			RecalculateDGSTable();
			ConvertToDGSPlots();
		}
	}
	public void ApplyExtraDBVal(){
		if(params == null)return;
		params.ExtraDB = dgs.extra_db * 0.1;
		params.ApplyDeviceParams(dev_par);
		if((dgs.dgs_on==1) &&(dgs.dgs_calibrated ==1)){			
			RecalculateDGSTable();
			ConvertToDGSPlots();
		}
	}
	
	/**
	 * True only for the two angle-beam modes, and only once a mode is selected.
	 */
	public boolean ParDependOnTprizm(){
		if(params == null)return false;
		return  (dgs.mode==mode_SO2_for_angle_beam)|| 
				(dgs.mode==mode_V2_for_angle_beam);
	}
	
	public double GetA1(){
		return params.A1;
	}
	public double GetA2(){
		return params.A2;
	}
	public double GetAK(double depth_mm){
		return params.AK(depth_mm);
	}
	/**
	 * For each of AreaCountNum areas spaced evenly from A1 to A2, evaluates AK at the depth of
	 * every filled point, then marks every line sorted. It then builds level 0 for curr_SE and the
	 * lower levels.
	 */
	public void RecalculateDGSTable(){
		if((dgs.dgs_on ==1) &&
		   (dgs.dgs_calibrated ==1)){
			DeviceParams.par_dop_t dop_par = dev_par.par_dop;
			DeviceParams.par_us_t us_par = dev_par.par_trk.takts[dop_par.curr_tact].uss[dop_par.curr_us];			
			AmplTable.SetRange(dop_par.curr_begr, dop_par.curr_step_r, us_par.t_pr);
			final int num_res_points = DGSAmplValuesTable.AreaAmplValuesLine.AreaCountNum;
			// Example: A1=1 and A2=7 over 64 points give a step of 6/63, so resPoint 63 lands on
			// 7.
			double area=GetA1(),area_delta =( GetA2()-GetA1())/(num_res_points-1) ;
			// Subtracting the t_pr term, scaled as in SetRange, gives the time from which depths
			// are computed.
			double ms = AmplTable.min_ms_val - us_par.t_pr*0.02;
			// 0.001745329 is pi/1800, so alpha is read in tenths of a degree.
			double C_vm_ms = us_par.cc*(double)0.0005f*Math.cos(us_par.alpha*0.001745329);	
			for(int resPoint=0;resPoint<num_res_points;resPoint++){
				// ApplyParFor changes the state of params, so it is reapplied for each area and
				// reset to curr_SE afterwards.
				params.ApplyParFor(area);
				double odms = ms;
				for(int i=0;i<AmplTable.DistanceFilledNum;i++){
					AmplTable.table[i].val[resPoint].SetPow(params.AK(odms*C_vm_ms));
					AmplTable.table[i].val[resPoint].Area = area;
					odms += AmplTable.Point_ms;
				}
				area += area_delta;				
			}
			for(int i=0;i<AmplTable.DistanceFilledNum;i++)
				AmplTable.table[i].SortedValues= true;
			double SEval = 0.1 * dgs.curr_SE;
			params.ApplyParFor(SEval);
			double odms = ms;
			for(int i=0;i<AmplTable.DistanceFilledNum;i++){
				// Level curves are written starting at begin_osc_offset, so the leading points are
				// left untouched here.
				AmplTable.dgs_table[0].val[AmplTable.begin_osc_offset + i].SetPow(params.AK(odms*C_vm_ms));
				odms += AmplTable.Point_ms;
			}
			AmplTable.dgs_table[0].Area = SEval;
			AmplTable.dgs_table[0].enabled = true;
			AmplTable.levels_mode = dgs.levelsMode ==1;
			// Levels mode halves the area for each extra level and disables a level when
			// ApplyParFor returns false; otherwise each level scales level 0's amplitude by
			// 10^-0.3, about 0.501, per step and stores -1 as its area.
			if(AmplTable.levels_mode){
				double levelArea = SEval*0.5;
				for(int A_lev=1;A_lev<DGSAmplValuesTable.DGSAmplLevels.NUM_DGS_LEVELS;A_lev++){
					if(params.ApplyParFor(levelArea)){
						odms = ms;
						for(int i=0;i<AmplTable.DistanceFilledNum;i++){
							AmplTable.dgs_table[A_lev].val[AmplTable.begin_osc_offset + i].SetPow(params.AK(odms*C_vm_ms));
							odms += AmplTable.Point_ms;
						}
						AmplTable.dgs_table[A_lev].Area = levelArea;
						AmplTable.dgs_table[A_lev].enabled = true;
					}else AmplTable.dgs_table[A_lev].enabled = false;
					levelArea*=0.5;
				}
			}else{
				// каждый следующий уровень ниже основного ещё на 6 дБ
				double ampl_mult = Math.pow(10.0, -6 * 0.05);
				double ampl_dec = ampl_mult;
				for(int A_lev=1;A_lev<DGSAmplValuesTable.DGSAmplLevels.NUM_DGS_LEVELS;A_lev++){
					for(int i=0;i<AmplTable.DistanceFilledNum;i++){
						AmplTable.dgs_table[A_lev].val[AmplTable.begin_osc_offset + i].Set(AmplTable.dgs_table[0].val[AmplTable.begin_osc_offset + i].abs_value*ampl_dec);
						
					}
					AmplTable.dgs_table[A_lev].Area = -1;
					AmplTable.dgs_table[A_lev].enabled = true;
					ampl_dec *= ampl_mult;
				}	
				
			}
			// Restores the parameters for curr_SE, which the levels loop may have left at a
			// smaller area.
			params.ApplyParFor(SEval);
		}
	}
	/**
	 * Writes each enabled level into its plot: points before the offset are set to 256, and the
	 * rest to 255·10^((pow_value+kus)/20); for example, pow_value+kus=-6 gives about 128.
	 */
	public void ConvertToDGSPlots(){
		DeviceParams.par_dop_t dop_par = dev_par.par_dop;
		DeviceParams.par_us_t us_par = dev_par.par_trk.takts[dop_par.curr_tact].uss[dop_par.curr_us];
		double kus = us_par.kus;		
		// Clamping keeps the fill loops inside the 256 plot points, and it also writes the clamped
		// value back into the table.
		if(AmplTable.begin_osc_offset > 256)
			AmplTable.begin_osc_offset = 256;		
		for(int i=0;i<DGSAmplValuesTable.DGSAmplLevels.NUM_DGS_LEVELS;i++){
			if(AmplTable.dgs_table[i].enabled){
				plots[i].begin_offset = AmplTable.begin_osc_offset;
				for(int k=0;k<AmplTable.begin_osc_offset;k++)
					plots[i].DGS[k]=256;
				for(int k=AmplTable.begin_osc_offset;k<256;k++){
					plots[i].DGS[k]= (float) (Math.pow(10.0,(AmplTable.dgs_table[i].val[k].pow_value+kus)*0.05)*255);
				}
				// Area curves carry their area, while fixed-step levels carry their offset of -6
				// per level, for example -12 for level 2.
				if(AmplTable.levels_mode || (i==0)){
					plots[i].is_area_curve = true;
					plots[i].value = AmplTable.dgs_table[i].Area;					
				}
				else{
					plots[i].is_area_curve = false;
					plots[i].value = i*-6;
				}
			}else plots[i].begin_offset = 256;
				
			
		}
	}
}
