package com.syvador.velograph_ii;

/**
 * An amplitude both in dB ("pow", 0 dB = full screen 255 at zero gain) and linear ("abs").
 */
public class AmplValue {
	public double abs_value;
	public double pow_value;

	AmplValue() {
		abs_value = 0;
		pow_value = 0;
	}

	AmplValue(double abs) {
		Set(abs);
	}

	public void SetPow(double pow) {
		pow_value = pow;
		abs_value = Math.pow(10.0, pow * 0.05);
	}

	public void Set(double abs) {
		abs_value = abs;
		pow_value = 20 * Math.log10(abs);
	}

	// Level in dB of amplitude val (0..255) seen at gain -pow.
	public static double GetPowFromValPow(double val, double pow) {
		return 20 * Math.log10(val / 255) + pow;
	}

	public static double GetAbsFromValPow(double val, double pow) {
		return (val / 255) * Math.pow(10.0, pow * 0.05);
	}
}
