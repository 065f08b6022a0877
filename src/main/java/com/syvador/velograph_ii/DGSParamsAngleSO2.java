package com.syvador.velograph_ii;

/*
 * Angle probe calibrated on the side-drilled hole of SO-2 (6 mm at 44 mm, 15 mm from the other face).
 */
public class DGSParamsAngleSO2 extends DGSParams {
	// Hole depth under the probe (mm), beam angle (rad), hole radius (mm).
	public double h0, alpha_rad_value, dKalibr;
	double cos_alpha = 1;

	// alpha in 0.1 degree; past 67 degrees the probe stands on the face nearer the hole.
	void SetBlock(int alpha) {
		h0 = (alpha > 670) ? 15 : 44;
		dKalibr = 3;
	}
	@Override
	void SetReference(DeviceParams.par_us_t us, double cc) {
		SetBlock(us.alpha);
		alpha_rad_value = us.alpha * Math.PI / 1800;
		cos_alpha = Math.max(Math.cos(alpha_rad_value), 0.01);
		// Prism path at 2.73 mm/us (PMMA), counted in the object's wavelengths.
		r_prizm = us.t_pr * 0.01 * 2.73 * 2730 / cc;
		r_ref = h0 / cos_alpha - dKalibr;
		// A hole of radius R at r echoes sqrt(R/r) of a plane at r.
		double r = Math.max(r_ref + r_prizm, dKalibr);
		ref_db = 20 * Math.log10(BackWall(r) * Math.sqrt(dKalibr / r));
	}
	@Override
	double Path(double depth_mm) {
		return depth_mm / cos_alpha;
	}
}
