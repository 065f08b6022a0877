/*
 * HOST STAND-IN, not part of the app: starts the app as a device would, with Robolectric as its
 * host. It starts the device stand-in (VelographStandIn) on UDP 127.0.0.1:2000, leaves the app's
 * own settings as an earlier use would have (Wi-Fi, device_ip 127.0.0.1), launches the
 * manifest's launcher activity, keeps the main looper running in real time while the app
 * connects and polls, then writes the screen to target/main_screen.png and prints the connection
 * status and the readouts. It does the host's part and no more.
 *
 * Start: mvn -B -q test -Dtest=AppLauncher -Dlaunch.seconds=20
 * (on x86-64 add -Drobolectric.graphicsMode=NATIVE for drawn pixels: Robolectric's native graphics
 * has no Linux Arm build, and its default graphics draw no pixels)
 * (optional -Dlaunch.object=so3, a test object as VelographStandIn takes it; default flaw)
 */
package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.syvador.velograph_ii.MainScreenHarness;
import com.syvador.velograph_ii.R;
import com.syvador.velograph_ii.VelographII_act;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class AppLauncher {
	@Test
	public void launch() throws Exception {
		VelographStandIn device = new VelographStandIn(System.getProperty("launch.object", "flaw"));
		device.startUdp(VelographStandIn.DEFAULT_PORT);
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("Velograph II", Context.MODE_PRIVATE).edit()
				.putInt("connect_mode", 2).putString("device_ip", "127.0.0.1").commit();

		Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> launcher = Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class);
		Activity act = Robolectric.buildActivity(launcher, start).setup().get();
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launch.seconds", 20);
		while (System.currentTimeMillis() < end)
			MainScreenHarness.step(device);

		View root = act.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		File png = new File("target/main_screen.png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		System.out.println("Screen: " + png.getAbsolutePath() + " (" + screen.getWidth() + "x" + screen.getHeight() + ")");
		int state = ((VelographII_act)act).currState;
		String[] states = {"stopped", "", "no connection", "connected", "no answer"};
		System.out.println("Connection: " + (state >= 0 && state < states.length ? states[state] : "") + " (state " + state + ")");
		int[] readouts = {R.id.ampl_value, R.id.db_value, R.id.time_value, R.id.time_value2, R.id.y_value, R.id.x_value,
				R.id.depth_value, R.id.thick_value, R.id.db_DAC_value, R.id.textView_test};
		for (int id : readouts) {
			TextView t = act.findViewById(id);
			if (t.getVisibility() == View.VISIBLE && t.getText().length() > 0)
				System.out.println(act.getResources().getResourceEntryName(id) + ": " + t.getText());
		}
		device.close();
	}
}
