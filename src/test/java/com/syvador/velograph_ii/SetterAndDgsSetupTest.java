/*
 * Checks two parts of the screen code under Robolectric. First, a VerticalSeekBar driven by
 * synthetic touches must report start, progress and stop to its listener, and it must end where
 * the listener puts it. Second, DGSSetupActivity, started with an intent built from probe
 * parameters, must show those parameters and return the pressed block as its result.
 */
package com.syvador.velograph_ii;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VerticalSeekBar;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The vertical setter bar's drag and release, and the choice of the DGS calibration block. */
@RunWith(RobolectricTestRunner.class)
public class SetterAndDgsSetupTest {

    @Test
    public void dragUpAndReleaseReachTheListener() {
        VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication());
        bar.setMax(100);
        bar.setProgress(50);
        List<String> calls = new ArrayList<>();
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStartTrackingTouch(SeekBar b) { calls.add("start"); }
            public void onProgressChanged(SeekBar b, int progress, boolean fromUser) { calls.add("" + progress); }
            // the main screen's listener springs the bar back to the centre
            public void onStopTrackingTouch(SeekBar b) { calls.add("stop"); b.setProgress(50); }
        });
        // The bar needs a real layout of 40 by 400 pixels so that touch coordinates map to
        // progress. The touch goes down at y=200, halfway down, and moves to y=60 near the top.
        bar.layout(0, 0, 40, 400);
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 200, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20, 60, 0));
        // The drag result is read before ACTION_UP, because the listener's onStopTrackingTouch
        // resets the bar to 50.
        int dragged = bar.getProgress();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20, 60, 0));
        assertTrue(dragged > 75);
        assertEquals("start", calls.get(0));
        // The dragged value must also have reached the listener through onProgressChanged, not
        // only the bar's own state.
        assertTrue(calls.contains("" + dragged));
        assertEquals("stop", calls.get(calls.size() - 1));
        // The reset made inside onStopTrackingTouch must still stand once the release has been
        // handled.
        assertEquals(50, bar.getProgress());
    }

    @Test
    public void dgsSetupReturnsTheChosenBlock() {
        DeviceParams.par_us_t us = new DeviceParams().par_trk.takts[0].uss[0];
        // The assertions below expect alpha 650 to be shown as 65.0 and t_pr 520 as 5.20, so these
        // two are scaled down by 10 and 100, while cc 3240 appears as is.
        us.alpha = 650; us.t_pr = 520; us.cc = 3240;
        // Each block gets a fresh activity, because the click finishes it; block 1 is tried first,
        // then block 0.
        for (int block : new int[]{1, 0}) {
            // as VelographII_act.StartDGSSetupAction builds it for an angle probe
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), DGSSetupActivity.class);
            intent.putExtra("dgs_normal_beam", false);
            intent.putExtra("dgs_descr1", DGSSetupActivity.GetDGSParamsString(RuntimeEnvironment.getApplication().getResources(), us));
            Activity act = Robolectric.buildActivity(DGSSetupActivity.class, intent).setup().get();
            String shown = ((TextView)act.findViewById(R.id.textDescript1)).getText().toString();
            assertTrue(shown, shown.contains("65.0") && shown.contains("5.20") && shown.contains("3240"));
            // A nonzero block presses the SO2 button and zero presses V2; the result extra must
            // equal the loop value.
            act.findViewById(block != 0 ? R.id.button_dgs_setup_SO2 : R.id.button_dgs_setup_V2).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
            // The default of -1 keeps a missing extra from passing as block 0.
            assertEquals(block, shadowOf(act).getResultIntent().getIntExtra(DGSSetupActivity.ACTION_DGS_SETUP_VALUE, -1));
            assertTrue(act.isFinishing());
        }
    }
}
