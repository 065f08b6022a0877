package com.syvador.velograph_ii;

/*
 * Angle probe calibrated on the 5 mm side-drilled hole of V-2 (20 mm deep, 7.7 mm from the other face).
 */
public class DGSParamsAngleV2 extends DGSParamsAngleSO2 {
	// alpha in 0.1 degree; past 62 degrees the probe stands on the face nearer the hole.
	@Override
	void SetBlock(int alpha) {
		h0 = (alpha > 620) ? 7.7 : 20;
		dKalibr = 2.5;
	}
}
