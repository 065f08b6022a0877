package com.syvador.velograph_ii;

/*
 * DGS (AVG) relation of one probe class and its calibration block.
 * AK gives the echo of a flat-bottom hole in dB on AmplValue's "pow" scale, anchored to the
 * reference echo A0_refference. Echo levels below are pressure ratios to the transmitted wave:
 * a probe of area Sa and wavelength L sees a hole of area S at the path r (mm) with
 * (S/Sa)*4*sin^2(Sa/(L*(sqrt(r^2+Sa/pi)+r))), the phase kept at pi/2 at most, which is
 * Sa*S/(L*r)^2 in the far field and flat in the near field; a back wall gives min(1, Sa/(2*L*r)).
 */
public abstract class DGSParams {
	public int mode;
	public boolean probe_Diam_set;
	// mm2, mm, MHz, dB/mm one way, dB, dB
	public double probe_S, probe_Diam, probe_Freq, KMM, A0_refference, ExtraDB;
	// Flaw areas (mm2) that the table covers.
	public double A1, A2;
	double area;		// flaw area for AK, mm2
	double lambda;		// wavelength in the object, mm
	double probe_area;	// mm2
	double r_prizm;		// prism path in object wavelengths, added to the path for the near field, mm
	double r_ref;		// object path to the reference reflector, mm
	double ref_db;		// echo level of the reference reflector, dB
	double ke, k_const;

	public void ApplyDeviceParams(DeviceParams dp) {
		DeviceParams.par_us_t us = dp.par_trk.takts[dp.par_dop.curr_tact].uss[dp.par_dop.curr_us];
		// Probe data may still be unset here: the floors keep every term finite.
		double cc = Math.max(us.cc, 100);
		lambda = cc / (1000.0 * Math.max(probe_Freq, 0.1));
		probe_area = Math.max(probe_Diam_set ? Math.PI * probe_Diam * probe_Diam * 0.25 : probe_S, 0.1);
		// Hole diameters from 0.04 of the probe's up to the probe's own.
		A1 = 0.0016 * probe_area;
		A2 = probe_area;
		SetReference(us, cc);
		RecalcKE();
	}
	// Sets r_prizm, r_ref and ref_db for the class's block.
	abstract void SetReference(DeviceParams.par_us_t us, double cc);
	// Object path along the beam to a depth, mm.
	abstract double Path(double depth_mm);

	public void RecalcKE() {
		ke = 2 * KMM;
		k_const = A0_refference - ExtraDB - ref_db + ke * r_ref;
	}
	public boolean ApplyParFor(double area_mm2) {
		area = area_mm2;
		return (area_mm2 >= A1) && (area_mm2 <= A2);
	}
	public double AK(double depth_mm) {
		double r = Path(Math.max(depth_mm, 0));
		double rt = r + r_prizm;
		double phase = Math.min(probe_area / (lambda * (Math.sqrt(rt * rt + probe_area / Math.PI) + rt)), Math.PI * 0.5);
		double s = Math.sin(phase);
		return k_const + 20 * Math.log10(4 * s * s * Math.max(area, 1e-6) / probe_area) - ke * r;
	}
	double BackWall(double r) {
		return Math.min(1, probe_area / (2 * lambda * r));
	}
}
