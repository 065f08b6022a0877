/*
 * Computes a thickness from echo strobe times into result, clearing result.result when no usable
 * value is found. Without a signal on the second strobe it scales the first strobe's time less the
 * t_pr delay. Otherwise it takes the intervals between successive strobes, picks the one that best
 * agrees with the others, and scales that.
 */
package com.syvador.velograph_ii;

import java.util.Arrays;

public class ThickCalculator {
	static void CalculateThick (DeviceParams dev_par, EhogramData ehogramData, FloatResult result) {
		final int maxEh = 228;
		DeviceParams.par_dop_t par_dop = dev_par.par_dop;
		DeviceParams.par_us_t us = dev_par.par_trk.takts[par_dop.curr_tact].uss[par_dop.curr_us];
		StrobData[] strobData = ehogramData.strobData;
		DeviceParams.par_strb_t strb = us.strb[0];
		int por = strb.por;
		if (strobData[1].ampl <= por) { // Сигнал есть только на первом стробе
			// Example: time 8000 and t_pr 0 give s = 100, and with cc 3000 and cos alpha 1 the
			// value is 100 × 0.5 × 0.001 × 3000 = 150.
			float s = ((strobData[0].time * 0.0125f) - (us.t_pr * 0.02f));
			
			if (s <= 0) {
				result.result = false;
			}
			else {
				result.result = true;
		    	result.value = s * 0.5f * 0.001f * us.cc * dev_par.curr_cos_alpha;
			}
			return;
		}
		int[] dowe = new int[3];
		int N = 0;
		if (strobData[0].ampl > por) {
			int maxTime = (int) (strobData[0].time - us.t_pr * 1.6f);
			// When maxTime is negative or curr_us equals curr_gen, every interval up to the first
			// strobe at or below por is taken; otherwise intervals longer than maxTime plus 228
			// are dropped.
			if (maxTime < 0 || dev_par.par_dop.curr_us == dev_par.par_dop.curr_gen) {
				
				for (int i = 0; (i < 3) && (strobData[i + 1].ampl > por); i++) {
					dowe[i] = strobData[i + 1].time - strobData[i].time;
					N++;
				}
			}
			else { // отбор интервалов не длиннее maxTime
				N = 0;
				maxTime += maxEh;
				for (int i = 1; i < 4; i++) {
					if (strobData[i].ampl <= por) {
						break;
					}
					int d = strobData[i].time - strobData[i - 1].time;
					if (d <= maxTime) {
						dowe[N] = d;
						N += 1;
					}
				}
			}
		}
		if (N > 0) {
			int d;
			if (N == 1) {
				d = dowe[0];
			}
			else {
				// Sorting puts close intervals side by side; dowe2 holds the gaps between
				// neighbours, and the smallest gap and the next smallest decide which interval is
				// used.
				Arrays.sort(dowe, 0, N);
				int[] dowe2 = new int[N - 1];
				for (int i = 1; i < N; i++) {
					dowe2[i - 1] = dowe[i] - dowe[i - 1];
				}
				int minIndex = 0, minValue = dowe2[0];
				for (int i = 1; i < dowe2.length; i++) {
					if (minValue > dowe2[i]) {
						minIndex = i;
						minValue = dowe2[i];
					}
				}
				int i2from;
				if (minIndex == 0) {
					if (N < 3) {
						i2from = 0;
					}
					else {
						minValue = dowe2[1];
						i2from = 1;
						for (int i = 2; i < dowe2.length; i++) {
							if (minValue > dowe2[i]) {
								i2from = i;
								minValue = dowe2[i];
							}
						}
					}
				}
				else {
					i2from = 0;
					minValue = dowe2[0];
					for (int i = 1; i < dowe2.length; i++) {
						if (i == minIndex) {
							continue;
						}
						if (minValue > dowe2[i]) {
							i2from = i;
							minValue = dowe2[i];
						}
					}
				}
				// Example: intervals 398, 400, 402 give gaps 2 and 2, the second gap follows the
				// first, so the middle value 400 is used. With two intervals, a gap of 20 or more
				// gives no result.
				if (dowe2[i2from] > 7) {
					i2from = minIndex;
				}
				if (i2from == minIndex + 1) {
					d = dowe[i2from];
				}
				else if (i2from + 1 == minIndex) {
					d = dowe[minIndex];
				}
				else if (dowe2[minIndex] >= 20) {
					result.result = false;
					return;
				}
				else {
					d = dowe[minIndex];
				}
			}
			result.result = true;
	    	result.value = d * 0.0125f * 0.5f * 0.001f * us.cc * dev_par.curr_cos_alpha;
		}
		else {
			result.result = false;
		}
	}
}
