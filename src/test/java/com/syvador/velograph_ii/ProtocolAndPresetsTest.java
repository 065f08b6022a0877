/*
 * Exercises the screens the main activity starts for a result: presets, display preferences and
 * saving the protocol image, plus the location readout. The harness builds each screen from the
 * Intent the main activity gave. opened() checks the class and request code, keeps the request and
 * starts the screen over the paused main activity. returned() hands the finished screen's result
 * back against that request and resumes the main activity, so the two are called in that order.
 * PNG checks walk the chunks by hand and verify each CRC.
 */
package com.syvador.velograph_ii;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.CRC32;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Presets, display preferences, saving a protocol and GNSS, through the main screen and the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolAndPresetsTest {
    private MainScreenHarness h;
    private VelographII_act act;
    /**
     * The request of the screen opened last; returned() hands the result back against it.
     */
    private IntentForResult request;

    @After
    public void tearDown() {
        if (h != null)
            h.close();
    }

    /** The main screen with the stand-in up but no link: the settings as on a first start. */
    private void unconnected() throws Exception {
        // A new harness with no settings written, so open() leaves the app without a link.
        h = new MainScreenHarness("flaw");
        act = h.open();
    }

    private void connected() throws Exception {
        h = new MainScreenHarness("flaw");
        // start() writes the Wi-Fi settings and waits for a link, loaded parameters and a drawn
        // echo.
        act = h.start();
    }

    /** The screen the main activity started last, built from the Intent it gave, over the main activity. */
    private <T extends Activity> T opened(Class<T> c, int requestCode) {
        // Fails unless a screen for a result was started within 5 s with this class and request
        // code.
        request = h.started(c, requestCode);
        // over pauses the main activity, and stops it unless the new screen's window floats.
        return h.over(c, request.intent);
    }

    /** The screen's result, handed back to the main screen as the system would. */
    private Intent returned(Activity screen) {
        // The screen must have finished itself before its result is used.
        assertTrue(screen.isFinishing());
        Intent result = shadowOf(screen).getResultIntent();
        // If the main activity was stopped, it is restarted before the result arrives, then
        // resumed.
        h.back(request.intent, shadowOf(screen).getResultCode(), result);
        return result;
    }

    private static String row(ListView list, int pos) {
        // The adapter's rows are plain strings.
        return (String) list.getAdapter().getItem(pos);
    }

    private void click(ListView list, int pos) {
        // Runs pending work so the list's rows exist before the click; performItemClick must then
        // report the click as handled.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(list).performItemClick(pos));
    }

    /** Request 4 as the main screen starts it; two entries broadcast by it; a click returns the number. */
    @Test
    public void settingsListInLoadMode() throws Exception {
        unconnected();
        // false opens the list in load mode, with request 4, where the save fields are hidden.
        act.StartSettingsAction(false);
        SettingsListActivity list = opened(SettingsListActivity.class, 4);
        assertEquals(View.GONE, list.findViewById(R.id.save_layout).getVisibility());
        // Entries arrive by broadcast: index 0 becomes row "1.", and a non-empty probe name goes
        // on a second, indented line.
        act.SendBroadcastWithSetting(0, "Normal 5 MHz", "");
        act.SendBroadcastWithSetting(3, "Angle", "P121-2.5-65");
        act.SendBroadcastEnd();
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = list.findViewById(R.id.settings);
        assertEquals("1. Normal 5 MHz", row(rows, 0));
        assertEquals("4. Angle\n     P121-2.5-65", row(rows, 3));
        // Rows that were not broadcast still count, so the list has settings_count rows.
        assertEquals(SettingsListActivity.settings_count, rows.getCount());
        click(rows, 3);
        assertTrue(list.isFinishing());
        assertEquals(RESULT_OK, shadowOf(list).getResultCode());
        // The result carries the zero-based index 3, not the shown number 4.
        assertEquals(3, shadowOf(list).getResultIntent().getIntExtra("setting_number", -1));
    }

    /** Save stores the current parameters under a number and name (55); Load selects one (56), and it reloads. */
    @Test
    public void presetsSavedAndLoadedOnTheDevice() throws Exception {
        connected();
        h.choose(act.getString(R.string.setting));
        assertEquals(View.VISIBLE, h.view(R.id.setting_tab).getVisibility());

        // Save pressed while a periodic re-read is in flight: its reply leaves the list's request in place
        ReflectionHelpers.setField(act, "dev_params_rechk_cntr", 20);
        // curr_command 51 with the counter still at 20 means the re-read is in flight and the
        // counter has not moved.
        assertTrue(h.runUntil(() -> (byte) h.field("curr_command") == 51 && (int) h.field("dev_params_rechk_cntr") == 20, 5000));
        h.view(R.id.save_button).performClick();
        // Save opens the same list with request 5, which shows the save fields.
        SettingsListActivity save = opened(SettingsListActivity.class, 5);
        ListView rows = save.findViewById(R.id.settings);
        // The rows fill only after the device replies with its stored presets, so the test waits
        // for them.
        assertTrue(h.runUntil(() -> row(rows, 1).equals("2. Angle\n     P121-2.5-65"), 5000));
        assertEquals("1. Normal 5 MHz\n     P111-5", row(rows, 0));
        ((TextView) save.findViewById(R.id.SettingDescription)).setText("Weld 12 mm");
        // Row 4 stores the preset under number 5, named by the description typed above.
        click(rows, 4);
        returned(save);
        assertEquals("Weld 12 mm", h.text(R.id.current_setting_name));
        // stored and acknowledged, then the device's parameters (now under number 5) met by the periodic re-read
        assertTrue(h.runUntil(() -> act.dev_par.curr_mode != 55, 5000));
        assertTrue(h.runUntil(() -> act.dev_par.ParamsUnchanged(h.device.image()), 5000));

        h.view(R.id.load_button).performClick();
        SettingsListActivity load = opened(SettingsListActivity.class, 4);
        ListView stored = load.findViewById(R.id.settings);
        // The stored preset reads back as row "5.", with its probe on the second line.
        assertTrue(h.runUntil(() -> row(stored, 4).equals("5. Weld 12 mm\n     P111-5"), 5000));
        // Row 1 selects the preset named Angle, whose current channel is uss 1.
        click(stored, 1);
        returned(load);
        assertTrue(h.runUntil(() -> act.dev_par.par_loaded && act.dev_par.par_dop.curr_us == 1, 5000));
        assertEquals("Angle", h.text(R.id.current_setting_name));
        assertEquals("P121-2.5-65", h.text(R.id.current_setting_probe));
        ByteArrayOutputStream loaded = new ByteArrayOutputStream();
        act.dev_par.ToArrayStream(loaded);
        // After the load, the app's parameter serialisation matches the device image byte for
        // byte.
        assertArrayEquals(h.device.image(), loaded.toByteArray());
    }

    private static void touch(View v, float x, float y) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
        v.dispatchTouchEvent(e);
        // The event is recycled once dispatched, since nothing else keeps it.
        e.recycle();
    }


    /** The battery icon opens the preferences with the current display; colour, grid and readouts come back applied, the link up. */
    @Test
    public void displayPreferencesApplied() throws Exception {
        connected();
        assertEquals(View.VISIBLE, h.view(R.id.db_value).getVisibility());
        h.view(R.id.imageView_battery).performClick();
        PropertiesActivity props = opened(PropertiesActivity.class, 2);
        // The Y field shows 12, the current row count of the grid.
        assertEquals("12", ((TextView) props.findViewById(R.id.editText_Y)).getText().toString());

        props.findViewById(R.id.button_grid).performClick();
        AlertDialog picker = dialog();
        View hue = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue);
        View satVal = picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewSatBri);
        touch(hue, 1, hue.getMeasuredHeight() / 2f);	// hue 180
        touch(satVal, satVal.getMeasuredWidth(), 0);	// full saturation and value
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Hue 180 at full saturation and value is cyan, 0xFF00FFFF in ARGB.
        int cyan = 0xFF00FFFF;
        assertEquals(cyan, ((ColorDrawable) props.findViewById(R.id.button_grid).getBackground()).getColor());

        ((TextView) props.findViewById(R.id.editText_Y)).setText("5");
        int columns = act.OscProp.column_number;
        ((TextView) props.findViewById(R.id.editText_X)).setText("");	// cleared: the columns stay
        ((CheckBox) props.findViewById(R.id.checkBox_ShowGateAmplDb)).setChecked(false);
        ((TextView) props.findViewById(R.id.editText_AmplifStep)).setText("3");
        // Apply finishes the screen with the values, and the main screen applies them when the
        // result comes back.
        props.findViewById(R.id.button_pr_apply).performClick();
        returned(props);

        EhogramProperties plotted = ReflectionHelpers.getField(h.field("eho_plotter"), "OscProp");
        assertEquals(cyan, plotted.GridColor.getColor());
        // Rows take the typed 5, and columns keep their old count because X was cleared.
        assertEquals(5, plotted.row_number);
        assertEquals(columns, plotted.column_number);
        // The dB readout is hidden because ShowGateAmplDb was unchecked.
        assertEquals(View.GONE, h.view(R.id.db_value).getVisibility());
        // still connected and polling
        assertEquals(3, act.GetConnectionState());
        // polling is true after three more frame requests within 3 s, so the link stayed up
        // through the pause and stop.
        assertTrue(h.polling(3000));
        // a step that does not parse keeps the one set, so the volume key now steps the gain by 3 dB
        h.view(R.id.imageView_battery).performClick();
        props = opened(PropertiesActivity.class, 2);
        ((TextView) props.findViewById(R.id.editText_AmplifStep)).setText("abc");
        props.findViewById(R.id.button_pr_apply).performClick();
        returned(props);
        // The gain of the current tact and channel, taken before the key is pressed.
        int kus = act.dev_par.par_trk.takts[act.dev_par.par_dop.curr_tact].uss[act.dev_par.par_dop.curr_us].kus;
        act.onKeyDown(android.view.KeyEvent.KEYCODE_VOLUME_UP, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_VOLUME_UP));
        // "abc" did not parse, so the step stays at 3 and volume up adds 3 dB.
        assertEquals(kus + 3, act.dev_par.par_trk.takts[act.dev_par.par_dop.curr_tact].uss[act.dev_par.par_dop.curr_us].kus);
    }

    /** The status icon opens the same screen; a cancelled colour dialog and Cancel change nothing. */
    @Test
    public void cancelledPreferencesChangeNothing() throws Exception {
        unconnected();
        // The grid colour before the dialog, for comparing afterwards.
        int grid = act.OscProp.GridColor.getColor();
        h.view(R.id.StatusIcon).performClick();
        PropertiesActivity props = opened(PropertiesActivity.class, 2);
        props.findViewById(R.id.button_grid).performClick();
        AlertDialog picker = dialog();
        touch(picker.findViewById(yuku.ambilwarna.R.id.ambilwarna_viewHue), 1, 1);
        // The negative button discards the hue that was touched.
        picker.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(grid, ((ColorDrawable) props.findViewById(R.id.button_grid).getBackground()).getColor());
        ((TextView) props.findViewById(R.id.editText_Y)).setText("5");
        props.findViewById(R.id.button_pr_cancel).performClick();
        // Cancel finishes the screen with no result Intent, so returned gives null.
        assertNull(returned(props));
        // Y stays at 12 even though 5 was typed.
        assertEquals(12, act.OscProp.row_number);
    }

    /** The dialog just opened, laid out. */
    private static AlertDialog dialog() {
        // Runs pending work so the dialog is shown and laid out before its views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void newFolder(AlertDialog d, String name) {
        // Opens the new-folder entry; create_folder then tries to make the folder under the
        // directory the chooser shows.
        d.findViewById(R.id.directory_create).performClick();
        ((TextView) d.findViewById(R.id.editNewFolderName)).setText(name);
        d.findViewById(R.id.create_folder).performClick();
    }

    private static int chunk(byte[] png, String type) {
        // Starts at 12, past the 8-byte signature and the first chunk's 4-byte length, and tests
        // each offset for the 4-letter type; ISO-8859-1 maps each byte to one char, and -1 means
        // not found.
        for (int i = 12; i + 4 <= png.length; i++)
            if (new String(png, i, 4, java.nio.charset.StandardCharsets.ISO_8859_1).equals(type))
                return i;
        return -1;
    }

    /** The chunk's data, after checking its length and CRC. */
    private static ByteBuffer chunkData(byte[] png, String type) {
        int at = chunk(png, type);
        assertTrue(type, at > 0);
        // A chunk's length is the big-endian int just before its type, and ByteBuffer reads
        // big-endian by default.
        int len = ByteBuffer.wrap(png, at - 4, 4).getInt();
        CRC32 crc = new CRC32();
        // The CRC-32 covers type and data, 4 + len bytes, and is stored right after the data; the
        // cast keeps both sides as signed 32-bit values.
        crc.update(png, at, 4 + len);
        assertEquals((int) crc.getValue(), ByteBuffer.wrap(png, at + 4 + len, 4).getInt());
        // The data comes back little-endian so holds() can read doubles in that byte order.
        return ByteBuffer.wrap(png, at + 4, len).slice().order(ByteOrder.LITTLE_ENDIAN);
    }

    private static boolean holds(ByteBuffer data, double v) {
        // Tries every byte offset where 8 bytes still fit, and compares each double for exact
        // equality.
        for (int i = 0; i + 8 <= data.limit(); i++)
            if (data.getDouble(i) == v)
                return true;
        return false;
    }

    /**
     * GNSS from mode_selector shows the fix; then, frozen, Save opens the save screen (a new folder, the
     * object, the operator) and the protocol PNG lands there with its chunks and the fix.
     */
    @Test
    public void gnssFixShownAndProtocolSaved() throws Exception {
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        // The provider and the permission are set before the activity exists, so its location
        // request can succeed.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        connected();
        h.choose(act.getString(R.string.get_gnns_coord));
        assertEquals(View.VISIBLE, h.view(R.id.geolocation_text).getVisibility());
        Location bare = new Location(LocationManager.GPS_PROVIDER);	// a fix with no extras, then a finer one
        bare.setAccuracy(20);
        shadowOf(lm).simulateLocation(bare);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7522201);
        fix.setLongitude(37.6155601);
        fix.setAccuracy(4);
        Bundle extras = new Bundle();
        extras.putInt("satellites", 9);
        fix.setExtras(extras);
        shadowOf(lm).simulateLocation(fix);
        // Allows up to 15 s for the readout to switch to the WGS-84 form.
        assertTrue(h.runUntil(() -> h.text(R.id.geolocation_text).startsWith("WGS-84"), 15000));
        // Latitude and longitude are shown with eight decimals, formatted with the US locale.
        assertTrue(h.text(R.id.geolocation_text).contains(String.format(Locale.US, " %.8f", 55.7522201)));
        assertTrue(h.text(R.id.geolocation_text).contains(String.format(Locale.US, " %.8f", 37.6155601)));

        h.view(R.id.imageButtonFreeze).performClick();
        // Save is shown once the frame is frozen.
        assertEquals(View.VISIBLE, h.view(R.id.imageButtonSave).getVisibility());
        h.view(R.id.imageButtonSave).performClick();
        SaveResultActivity save = opened(SaveResultActivity.class, 6);
        // The folder chooser opens together with the save screen.
        AlertDialog folders = dialog();
        newFolder(folders, "Protocols");
        File dir = new File(Environment.getExternalStorageDirectory(), "Protocols");
        // The new folder is made under the external storage root.
        assertTrue(dir.isDirectory());
        folders.findViewById(R.id.selectfolder).performClick();
        // Selecting the folder shows its path on the save screen.
        assertEquals(dir.getAbsolutePath(), ((TextView) save.findViewById(R.id.curr_directory)).getText().toString());
        ((TextView) save.findViewById(R.id.editTestObject)).setText("Weld 7");
        ((TextView) save.findViewById(R.id.editDefectoscopist)).setText("Ivanov");
        save.findViewById(R.id.button_save_apply).performClick();
        returned(save);

        File[] files = dir.listFiles();
        assertEquals(1, files.length);
        String name = files[0].getName();
        // The name is the object, then the date as yyyy.MM.dd and the time as HH-mm, then .png.
        assertTrue(name, name.matches("Weld 7 \\d{4}\\.\\d\\d\\.\\d\\d \\d\\d-\\d\\d\\.png"));
        // The toast names the saved file.
        assertEquals(act.getString(R.string.p_successfully_saved) + " " + name, ShadowToast.getTextOfLatestToast());
        byte[] png = Files.readAllBytes(files[0].toPath());
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, java.util.Arrays.copyOf(png, 8));
        // 37 = the 8-byte signature, then IHDR's 4-byte length, 4-byte type, 13 data bytes and
        // 4-byte CRC, then the next chunk's 4-byte length.
        assertEquals("signature chunk after IHDR", 37, chunk(png, "cllk"));
        // For this chunk only the length and CRC are checked.
        chunkData(png, "cllk");
        ByteBuffer params = chunkData(png, "paRm");
        // The fix's coordinates are stored in paRm as little-endian doubles.
        assertTrue(holds(params, 55.7522201));
        assertTrue(holds(params, 37.6155601));

        // saved again within the minute: the second name adds the seconds, without colons
        h.view(R.id.imageButtonSave).performClick();
        SaveResultActivity again = opened(SaveResultActivity.class, 6);
        again.findViewById(R.id.button_save_apply).performClick();
        returned(again);
        // The second file is the one not named like the first.
        String[] names = dir.list((d, n) -> !n.equals(name));
        assertEquals(1, names.length);
        // A save in a new minute gets no seconds, while one in the same minute adds -ss so the
        // names differ.
        assertTrue(names[0], names[0].matches("Weld 7 \\d{4}\\.\\d\\d\\.\\d\\d \\d\\d-\\d\\d(-\\d\\d)?\\.png"));
    }

    /** A folder that cannot be made is not entered; a cancelled save screen writes nothing. */
    @Test
    public void folderThatCannotBeMadeAndCancelledSave() throws Exception {
        unconnected();
        File root = Environment.getExternalStorageDirectory();
        h.view(R.id.imageButtonFreeze).performClick();
        h.view(R.id.imageButtonSave).performClick();
        SaveResultActivity save = opened(SaveResultActivity.class, 6);
        AlertDialog folders = dialog();
        // The parent of this nested name does not exist, so nothing is made.
        newFolder(folders, "missing/Protocols");
        assertFalse(new File(root, "missing").exists());
        // The chooser stays at the storage root.
        assertEquals(act.getString(R.string.p_select_this) + " " + root.getAbsolutePath(),
                ((Button) folders.findViewById(R.id.selectfolder)).getText().toString());
        folders.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // Back gives RESULT_CANCELED, and that result leads to no PNG and no toast.
        save.onBackPressed();
        assertEquals(RESULT_CANCELED, shadowOf(save).getResultCode());
        returned(save);
        assertEquals(0, root.listFiles(f -> f.getName().endsWith(".png")).length);
        assertNull(ShadowToast.getTextOfLatestToast());

        // a saved folder outside the storage root: Up climbs to the top of the file system and stops there
        SaveResultProperties saved = h.field("save_result");
        // Points the saved path at the storage root's parent, outside the root.
        saved.absolute_save_path = root.getParent();
        h.view(R.id.imageButtonSave).performClick();
        save = opened(SaveResultActivity.class, 6);
        save.findViewById(R.id.button_directory).performClick();
        View up = dialog().findViewById(R.id.directory_up);
        // Limited to 50 clicks, so a button that never disables fails the test instead of looping.
        for (int i = 0; i < 50 && up.isEnabled(); i++)
            up.performClick();
        // Up is disabled at the top of the file system.
        assertFalse(up.isEnabled());
    }
}
