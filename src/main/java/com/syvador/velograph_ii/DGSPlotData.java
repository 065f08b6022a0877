package com.syvador.velograph_ii;

/**
 * One DGS curve in screen counts over the 256 samples; begin_offset 256 means nothing to draw.
 */
public class DGSPlotData {
	public int begin_offset = 256;
	public float[] DGS = new float[256];
	public boolean is_area_curve;
	public double value;
}
