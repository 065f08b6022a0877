package com.syvador.velograph_ii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The DGS relation of the four probe classes and the table and curves DGSCalculator builds from it. */
public class DgsTest {
    private final DeviceParams dp = new DeviceParams();
    private final DGSPlotData[] plots = {new DGSPlotData(), new DGSPlotData(), new DGSPlotData()};
    private final DGSCalculator calc = new DGSCalculator(dp, plots);

    /** A calibrated DGS set: 12 mm, 5 MHz probe, 0.01 dB/mm, reference echo 128 at 20 dB, SE 3 mm2. */
    private DeviceParams.par_us_t calibrate(int mode, int alpha, int t_pr, int cc) {
        DeviceParams.par_dgs_t dgs = dp.par_dop.dgs;
        dgs.mode = (byte)mode; dgs.dgs_on = 1; dgs.dgs_calibrated = 1; dgs.probe_set_diam = 1;
        dgs.probe_diam = 120; dgs.probe_freq = 50; dgs.KMM = 100;
        dgs.reffer_Val = 128; dgs.reffer_Pow = 20; dgs.curr_SE = 30;
        DeviceParams.par_us_t us = dp.par_trk.takts[0].uss[0];
        us.alpha = (char)alpha; us.t_pr = (char)t_pr; us.cc = (char)cc; us.kus = 30;
        dp.par_dop.curr_begr = 0; dp.par_dop.curr_step_r = 1;
        assertTrue(calc.ApplySetings());
        calc.RecalculateDGSTable();
        calc.ConvertToDGSPlots();
        return us;
    }

    private double ak(double area, double depth) {
        calc.params.ApplyParFor(area);
        return calc.params.AK(depth);
    }

    @Test
    public void akFollowsTheDgsRelation() {
        calibrate(DGSCalculator.mode_SO2_for_normal_beam, 0, 0, 5920);
        // near field a^2/lambda = 36/1.184 = 30 mm
        assertTrue(ak(8, 100) > ak(2, 100));
        assertTrue(ak(5, 50) > ak(5, 100));
        assertTrue(ak(5, 100) > ak(5, 200));
        // far field: hole S at r against the back wall at 59 mm = 2*S*59/(lambda*r^2), less 2*KMM per mm
        double lambda = 5.92 / 5;
        double expected = calc.params.A0_refference + 20 * Math.log10(2 * 5 * 59 / (lambda * 500 * 500)) - 0.02 * (500 - 59);
        assertEquals(expected, ak(5, 500), 0.1);
        // angle probe on SO-2, past its near field
        calibrate(DGSCalculator.mode_SO2_for_angle_beam, 450, 500, 3240);
        assertTrue(ak(8, 60) > ak(2, 60));
        assertTrue(ak(5, 40) > ak(5, 80));
    }

    @Test
    public void flawAmplitudeMapsBackToItsArea() {
        DeviceParams.par_us_t us = calibrate(DGSCalculator.mode_V2_for_normal_beam, 0, 0, 5920);
        double time = 2 * 80 / 5.92;	// us, a flaw at 80 mm
        char ampl = (char)Math.round(255 * Math.pow(10, (ak(5, 80) + us.kus) / 20));
        double seen = Math.pow(10, -0.05 * us.kus) * ampl / 255.0;	// as VelographII_act reads a gate
        assertEquals(5, calc.AmplTable.CalcAreaForAmpl(seen, (float)time), 0.15);
        // out of the area range: the markers and the bounds that the readout then shows
        assertEquals(-5.0, calc.AmplTable.CalcAreaForAmpl(seen / 1000, (float)time), 0);
        assertEquals(calc.GetA1(), calc.AmplTable.GetMinArea((float)time), 0.01);
        assertEquals(-6.0, calc.AmplTable.CalcAreaForAmpl(seen * 1000, (float)time), 0);
        assertEquals(calc.GetA2(), calc.AmplTable.GetMaxArea((float)time), 0.01);
        assertEquals(-3.0, calc.AmplTable.CalcAreaForAmpl(seen, 500f), 0);
        assertEquals(-1.0, calc.AmplTable.GetMaxArea(500f), 0);
        assertEquals(-1.0, calc.AmplTable.GetMinArea(-1f), 0);
        // ApplyParFor answers false outside A1..A2 and still takes the area
        assertFalse(calc.params.ApplyParFor(calc.GetA2() * 2));
        assertTrue(calc.params.AK(80) > ak(calc.GetA2(), 80));
    }

    @Test
    public void curvesAreFiniteAndOrdered() {
        for (int[] probe : new int[][]{{DGSCalculator.mode_SO2_for_normal_beam, 0, 0, 5920},
                {DGSCalculator.mode_V2_for_angle_beam, 650, 500, 3240}}) {
            dp.par_dop.dgs.levelsMode = 0;
            calibrate(probe[0], probe[1], probe[2], probe[3]);
            assertTrue(plots[2].begin_offset < 256);
            for (int k = plots[0].begin_offset; k < 256; k++) {
                assertTrue(Float.isFinite(plots[0].DGS[k]));
                assertTrue(plots[0].DGS[k] > plots[1].DGS[k] && plots[1].DGS[k] > plots[2].DGS[k]);
                if (k > 200) assertTrue(plots[0].DGS[k] <= plots[0].DGS[k - 1]);
            }
            // levels mode: SE/2 and SE/4, each dropped once it is below A1
            dp.par_dop.dgs.levelsMode = 1;
            dp.par_dop.dgs.curr_SE = (char)(calc.GetA1() * 30);
            calc.ApplyNewParams(false);
            assertTrue(plots[1].begin_offset < 256 && plots[1].value == plots[0].value / 2);
            assertEquals(256, plots[2].begin_offset);
        }
    }

    @Test
    public void unsetProbeDataGivesFiniteLevels() {
        DGSParams p = new DGSParamsAngleV2();
        p.ApplyDeviceParams(dp);
        p.ApplyParFor(p.A1);
        for (int depth = 0; depth < 300; depth += 10)
            assertTrue(Double.isFinite(p.AK(depth)));
    }
}
