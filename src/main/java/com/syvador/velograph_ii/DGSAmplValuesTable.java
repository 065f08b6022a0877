/*
 * Holds a grid of lookup lines, one per distance point, each mapping an amplitude to an area
 * value, plus a few per-distance amplitude curves called levels. SetRange fixes the time origin,
 * the point spacing and how many distance points are filled. CalcPointForTime turns a time into a
 * point index and a fractional part, which CalcAreaForAmpl, GetMaxArea and GetMinArea use to
 * interpolate between two neighbouring lines. Negative return values signal out-of-range cases in
 * place of areas, and SetRange must run before the lines are filled so that the origin and the
 * filled count match the data.
 */
package com.syvador.velograph_ii;

public class DGSAmplValuesTable {

	public final static int LEFT_POINT_COUNT = 64;
	public final static int RIGHT_POINT_COUNT = 128;
	/**
	 * Pairs an amplitude, held by the base class, with the area it maps to.
	 */
	public class AreaToAmplValues extends AmplValue{

		public double Area;
		AreaToAmplValues(){
			super();
			Area=0;
		}
		AreaToAmplValues(double absv,double area){
			super(absv);
			Area=area;
		}
	};
	/**
	 * One distance point's amplitude-to-area curve of AreaCountNum entries; SortedValues says
	 * whether binary search may be used over the entries.
	 */
	public class AreaAmplValuesLine{
		public final static int AreaCountNum= 64;
		
		AreaAmplValuesLine(){
			for(int i=0;i<AreaCountNum;i++)
				val[i]=new AreaToAmplValues();
			SortedValues = true;
		}
		public AreaToAmplValues[] val =new AreaToAmplValues[AreaCountNum];
		public boolean SortedValues;
		/**
		 * Returns -5 below the first entry, -6 above the last when sorted, and otherwise
		 * interpolates linearly. Example: entries with amplitude 2 and area 10, and amplitude 4
		 * and area 20, give 10+(3-2)*(20-10)/(4-2)=15 for A=3.
		 */
		public double GetAreaForAmpl(double A){
			if(A<=val[0].abs_value){
				if(A<val[0].abs_value)return -5.0;
				else return val[0].Area;				
			}
			if(SortedValues){
				if(A>=val[AreaCountNum-1].abs_value){
					if(A>val[AreaCountNum-1].abs_value)return -6.0;
					else return val[AreaCountNum-1].Area;
				}
				// The binary search keeps val[l_pos] below A and val[r_pos] above it until the two
				// indices are adjacent.
				int l_pos =0,r_pos = AreaCountNum-1;
				while( (r_pos-l_pos)>1 ){
					int m_pos = (r_pos-l_pos)/2+l_pos;
					if(val[m_pos].abs_value==A)
						return val[m_pos].Area;
					if(A<val[m_pos].abs_value)
						r_pos = m_pos;
					else l_pos = m_pos;
				}
				if(val[r_pos].abs_value == A)
					return val[r_pos].Area;
				return val[l_pos].Area + (A-val[l_pos].abs_value)
						*(val[r_pos].Area - val[l_pos].Area)
							/(val[r_pos].abs_value-val[l_pos].abs_value);
			}
			// Unsorted case: scans pairs from the end, takes each pair in either order, and
			// interpolates in the first pair whose span holds A; if none does, it returns the last
			// area. Equal neighbours never match because the upper bound is strict, so the divisor
			// is never zero.
			for(int i = AreaCountNum - 2; i >=0 ; i--)
				if(val[i].abs_value<=val[i+1].abs_value){
					if(val[i].abs_value <=A && A < val[i+1].abs_value ){
						return val[i].Area+(A-val[i].abs_value)*
								   (val[i+1].Area-val[i].Area)/
										(val[i+1].abs_value - val[i].abs_value);
						
					}
				}else{
					if(val[i+1].abs_value <=A && A < val[i].abs_value ){
						return val[i+1].Area+(A-val[i+1].abs_value)*
								   (val[i].Area-val[i+1].Area)/
										(val[i].abs_value - val[i+1].abs_value);
					}					
				}			
			return val[AreaCountNum-1].Area;
		}
		public double GetAreaForAmpl( int val_begin, int pow_begin){
			return GetAreaForAmpl(AmplValue.GetAbsFromValPow(val_begin, pow_begin));
		}
	};
	/**
	 * Result of locating a time: where it falls relative to the filled points and, for IN_AREA,
	 * the lower point index and the fraction toward the next point.
	 */
	public class SubPointValue{
		public static final int NOT_SETTED=0,IN_AREA=1,BEFORE_AREA=2,AFTER_AREA=3; 
		public int searched_pos;
		public int first_point;
		public float koef_next;
		SubPointValue(){
			searched_pos = NOT_SETTED;
			first_point = 0;
			koef_next = 0;
		}
		SubPointValue(int s_p){
			searched_pos = s_p;
			first_point = 0;
			koef_next = 0;
		}
		SubPointValue(int s_p, int f_p, float k_n){
			searched_pos = s_p;
			first_point = f_p;
			koef_next = k_n;
		}
	};
	/**
	 * Capacity of both the lookup grid and each level curve; SetRange yields at most 448 filled
	 * points, which stays below this.
	 */
	int DistanceCountNum = 450;
	/**
	 * Per-distance amplitude curves, one per level, each with the area it was computed for and an
	 * enabled flag.
	 */
	public class DGSAmplLevels{
		public static final int NUM_DGS_LEVELS = 3;
		public AmplValue[] val=new AmplValue[DistanceCountNum];
		public double Area;
		boolean enabled;
		DGSAmplLevels(){
			for(int i=0;i<DistanceCountNum;i++)
				val[i]=new AmplValue();
		}		
	}
	public int begin_osc_offset;
	public int begin_osc_point;
	public int DistanceFilledNum; 
	public AreaAmplValuesLine[] table;
	public DGSAmplLevels[] dgs_table;
	float min_ms_val,
		  Point_ms,
		  koef_ms_to_Point;
	public boolean levels_mode;
	public boolean DGS_setted;
	public int GetDistanceCountNum() {
		return DistanceCountNum;
	}	
	DGSAmplValuesTable(){
		min_ms_val = 0; Point_ms = 0.1f; koef_ms_to_Point =  10; 
		levels_mode = false;
		DGS_setted = false;
		DistanceFilledNum = 0;
		table=new AreaAmplValuesLine[DistanceCountNum];
        for(int i=0;i<DistanceCountNum;i++)
        	table[i]=new AreaAmplValuesLine();
		dgs_table=new DGSAmplLevels[DGSAmplLevels.NUM_DGS_LEVELS];
		for(int i=0;i<DGSAmplLevels.NUM_DGS_LEVELS;i++)
			dgs_table[i]=new DGSAmplLevels();
	}
	/**
	 * Scales the three settings by 0.1, 0.02 and 0.05. Example: begr=10, t_pr=0 and step_r=1 give
	 * R=1.0 and a spacing of 0.1, so the start is positive, begin_osc_point=10, min_ms_val=1.0 and
	 * DistanceFilledNum=394.
	 */
	public void SetRange(int begr, int step_r, int t_pr){
		float R = begr*0.1f, TPR = t_pr*0.02f,
			  OSC_TWINDOWN = (step_r+1)*0.05f ;
		float f_min_ms_val =R - TPR;// (ms)
		Point_ms = OSC_TWINDOWN;
		koef_ms_to_Point = 1.0f / OSC_TWINDOWN;
		// A non-positive start leaves begin_osc_offset empty points, rounded up by adding just
		// under 1 before truncation; an offset over 256 leaves nothing filled.
		if(f_min_ms_val<=0){
			begin_osc_offset = (int) (-f_min_ms_val*koef_ms_to_Point+0.9999999f);
			begin_osc_point = 0;
			min_ms_val = f_min_ms_val+TPR+begin_osc_offset*OSC_TWINDOWN;
			if(begin_osc_offset>256)
				DistanceFilledNum = 0;
			else DistanceFilledNum = 385 - begin_osc_offset;			
		}else{
			begin_osc_offset = 0;
			// A positive start is capped at LEFT_POINT_COUNT.
			begin_osc_point = (int)(f_min_ms_val*koef_ms_to_Point);			
			if(begin_osc_point<LEFT_POINT_COUNT)	
				;
			else begin_osc_point = LEFT_POINT_COUNT;
			min_ms_val = R;
			DistanceFilledNum = begin_osc_point + 384;
		}		
	}
	/*
	 * Позиция точки для заданного времени или признак выхода за пределы таблицы
	 */
	public SubPointValue CalcPointForTime(float time){
		SubPointValue spv;
		// A time at or after the origin maps to a fractional point v; v exactly equal to
		// DistanceFilledNum still counts as inside, with a fraction of 0.
		if(time>=min_ms_val){
			float v = (time - min_ms_val)*koef_ms_to_Point;
			int point = (int)v;
			if(point>=DistanceFilledNum)
				if(v>DistanceFilledNum){
					spv = new SubPointValue(SubPointValue.AFTER_AREA);
				}else spv = new SubPointValue(SubPointValue.IN_AREA, point, v - point);
			else spv = new SubPointValue(SubPointValue.IN_AREA, point, v - point);
		}else{
			spv = new SubPointValue(SubPointValue.BEFORE_AREA);
		}
			
		return spv;		
	}
	/**
	 * Returns -2 before the filled range and -3 after it; inside, it interpolates the two lines'
	 * areas by the fraction, and a negative error from either line is returned in place of the
	 * interpolation.
	 */
	public double CalcAreaForAmpl(double Aabs, float time){
		SubPointValue spv = CalcPointForTime(time);
		double Aval;
		switch(spv.searched_pos){			
			case SubPointValue.AFTER_AREA:
				Aval = -3;
				break;
			case SubPointValue.BEFORE_AREA:	
				Aval = -2;
				break;
			case SubPointValue.IN_AREA:		
					if(spv.koef_next>0){
						Aval = table[spv.first_point].GetAreaForAmpl(Aabs);
						double next = table[spv.first_point+1].GetAreaForAmpl(Aabs);
						if(!(Aval<0)){
							if(next<0)Aval = next;
							else Aval += (next - Aval)*spv.koef_next;
						}
					}
					else Aval = table[spv.first_point].GetAreaForAmpl(Aabs);
				break;
			default:
				Aval = -1;
		}
		return Aval;
	}
	/**
	 * Interpolates the area of the last entry of the two neighbouring lines; returns -1 when the
	 * time is outside the range.
	 */
	public double GetMaxArea(float time){
		SubPointValue spv = CalcPointForTime(time);
		if(spv.searched_pos!=SubPointValue.IN_AREA)
			return -1;
		if(spv.koef_next<=0)
			return table[spv.first_point].val[DGSAmplValuesTable.AreaAmplValuesLine.AreaCountNum-1].Area;
		else return table[spv.first_point].val[DGSAmplValuesTable.AreaAmplValuesLine.AreaCountNum-1].Area 
				+ spv.koef_next*(table[spv.first_point+1].val[DGSAmplValuesTable.AreaAmplValuesLine.AreaCountNum-1].Area 
						- table[spv.first_point].val[DGSAmplValuesTable.AreaAmplValuesLine.AreaCountNum-1].Area);
		
	}
/**
 * Same as GetMaxArea but uses each line's first entry.
 */
public double GetMinArea(float time){
		SubPointValue spv = CalcPointForTime(time);
		if(spv.searched_pos!=SubPointValue.IN_AREA)
			return -1;
		if(spv.koef_next<=0)
			return table[spv.first_point].val[0].Area;
		else return table[spv.first_point].val[0].Area 
				+ spv.koef_next*(table[spv.first_point+1].val[0].Area 
				- table[spv.first_point].val[0].Area);
		
	}
}
