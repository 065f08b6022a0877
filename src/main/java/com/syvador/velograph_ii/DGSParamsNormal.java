package com.syvador.velograph_ii;

/*
 * Normal probe calibrated on the back wall of the block.
 */
public class DGSParamsNormal extends DGSParams {
	// Back-wall depth of the block, mm (59 on SO-2, 25 on V-2).
	public double H0_refference;

	@Override
	void SetReference(DeviceParams.par_us_t us, double cc) {
		r_prizm = 0;
		r_ref = H0_refference;
		ref_db = 20 * Math.log10(BackWall(r_ref));
	}
	@Override
	double Path(double depth_mm) {
		return depth_mm;
	}
}
