/*
 * Drives the main screen's connect button through DeviceListActivity under Robolectric and checks
 * the choice the list hands back for a paired Bluetooth device, a USB device and a Wi-Fi scan
 * entry, plus the permission request and empty-list cases. openDeviceList builds a fresh
 * MainScreenHarness, grants permissions, presses connect and builds the list from the captured
 * request Intent. chosen reads what the list finishes with, and connectsAndLoads replays it into
 * the main screen and waits for the parameters. The fields h, act and request are shared by these
 * helpers, so openDeviceList must run first, and tearDown closes the harness after each test.
 */
package com.syvador.velograph_ii;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The main screen's connect button, the device list and the link it chooses, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * Harness of the current test; it stays null until a test creates one, which is why tearDown
     * checks it.
     */
    private MainScreenHarness h;
    private VelographII_act act;
    /**
     * The for-result start captured when connect is pressed; connectsAndLoads answers the main
     * screen under its request code.
     */
    private IntentForResult request;

    @After
    public void tearDown() {
        // Closes the harness only if the test got far enough to create it; a test that fails
        // earlier leaves h null.
        if (h != null)
            h.close();
    }

    /** First start (connect mode Bluetooth, no address), permissions granted, connect pressed. */
    private DeviceListActivity openDeviceList() throws Exception {
        h = new MainScreenHarness("flaw");
        // Hands the harness's device to TransportTest through its static field before the main
        // screen is opened.
        TransportTest.device = h.device;
        // All four permissions are granted up front, so pressing connect goes to the device list;
        // connectAsksForTheBluetoothConnectPermission shows what happens when BLUETOOTH_CONNECT is
        // missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        act = h.open();
        h.view(R.id.connect_button).performClick();
        // Takes the DeviceListActivity start with request code 1 and builds the list from its
        // Intent, so the list sees exactly the extras the main screen sent.
        request = h.started(DeviceListActivity.class, 1);
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, request.intent).setup().get();
        // On this first start every test expects the Wi-Fi connect button to be hidden.
        assertEquals(View.GONE, list.findViewById(R.id.button_wifi_connect).getVisibility());
        return list;
    }

    /** Without the Bluetooth connect permission, connect asks for it and opens no list. */
    @Test
    public void connectAsksForTheBluetoothConnectPermission() throws Exception {
        h = new MainScreenHarness("flaw");
        // Only fine location and BLUETOOTH are granted here, so BLUETOOTH_CONNECT is the one
        // missing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH);
        act = h.open();
        h.view(R.id.connect_button).performClick();
        // The next for-result start carries request code 789 rather than the list's 1, and entry 2
        // of the last permission request must be BLUETOOTH_CONNECT.
        assertEquals(789, shadowOf(act).peekNextStartedActivityForResult().requestCode);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, shadowOf(act).getLastRequestedPermission().requestedPermissions[2]);
    }

    /** What the list hands back as it closes. */
    private Intent chosen(DeviceListActivity list) {
        // The list must be finishing with RESULT_OK before its result Intent is read; Back gives
        // RESULT_CANCELED instead, as noPairedDeviceListsNothing checks.
        assertTrue(list.isFinishing());
        assertEquals(RESULT_OK, shadowOf(list).getResultCode());
        return shadowOf(list).getResultIntent();
    }

    /** The result handed back to the main screen; then the stand-in's parameters load. */
    private void connectsAndLoads(Intent result) throws Exception {
        // Replays the list's answer into the main screen under the original request code, as the
        // framework would on return.
        act.onActivityResult(request.requestCode, RESULT_OK, result);
        // Polls for up to 10000 ms until the connection state is 3, par_loaded is set and
        // h.ehogramDrawn() holds, all three at once.
        assertTrue(h.runUntil(() -> act.GetConnectionState() == 3 && act.dev_par.par_loaded && h.ehogramDrawn(), 10000));
        ByteArrayOutputStream loaded = new ByteArrayOutputStream();
        act.dev_par.ToArrayStream(loaded);
        // The parameters serialised by ToArrayStream must equal the device's image byte for byte,
        // so the whole parameter set crossed the link.
        assertArrayEquals(h.device.image(), loaded.toByteArray());
    }

    @Test
    @Config(shadows = TransportTest.RfcommToStandIn.class)
    public void bluetoothPairedDeviceConnects() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // One bonded device with a fixed address and name, so the paired list has exactly one row.
        BluetoothDevice paired = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(paired).setName("Velograph II 0037");
        shadowOf(adapter).setBondedDevices(Set.of(paired));
        DeviceListActivity list = openDeviceList();
        assertEquals(View.VISIBLE, list.findViewById(R.id.title_paired_devices).getVisibility());
        ListView rows = list.findViewById(R.id.paired_devices);
        // The row shows the device name, while the result below carries the address.
        assertEquals("Velograph II 0037", rows.getAdapter().getItem(0));
        shadowOf(rows).performItemClick(0);
        Intent result = chosen(list);
        assertEquals(DeviceListActivity.EXTRA_CONNECT_MODE_BT, result.getIntExtra(DeviceListActivity.EXTRA_CONNECT_MODE, -1));
        assertEquals("00:11:22:AA:BB:CC", result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
        connectsAndLoads(result);
    }

    @Test
    public void noPairedDeviceListsNothing() throws Exception {
        // An empty bonded set must hide the paired title and leave the list empty, while the
        // Bluetooth scan button stays visible.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of());
        DeviceListActivity list = openDeviceList();
        assertEquals(View.GONE, list.findViewById(R.id.title_paired_devices).getVisibility());
        assertEquals(0, ((ListView) list.findViewById(R.id.paired_devices)).getCount());
        assertEquals(View.VISIBLE, list.findViewById(R.id.button_scan_bt).getVisibility());
        // scan without the scan permission asks for it and starts no discovery
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        list.findViewById(R.id.button_scan_bt).performClick();
        // Discovery must not be running, and the permission request that followed must include
        // BLUETOOTH_SCAN among its entries.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertTrue(java.util.Arrays.asList(shadowOf(list).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.BLUETOOTH_SCAN));
        // without the USB host feature there is no USB button
        assertEquals(View.GONE, list.findViewById(R.id.button_usb_connect).getVisibility());
        // Back closes the list with RESULT_CANCELED and no device chosen.
        list.onBackPressed();
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
    }

    @Test
    @Config(shadows = {TransportTest.UsbHostPermission.class, TransportTest.UsbBulkToStandIn.class})
    public void usbButtonConnectsTheCdcDevice() throws Exception {
        // Declaring the USB host feature is what lets the USB button appear, since
        // noPairedDeviceListsNothing finds it hidden without it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        // The USB device is attached before the list opens, so the list and the later connection
        // find it.
        TransportTest.plugInCdcDevice();
        DeviceListActivity list = openDeviceList();
        list.findViewById(R.id.button_usb_connect).performClick();
        Intent result = chosen(list);
        // The USB result is checked for its mode only; no address is asserted before it goes to
        // the main screen.
        assertEquals(DeviceListActivity.EXTRA_CONNECT_MODE_USB, result.getIntExtra(DeviceListActivity.EXTRA_CONNECT_MODE, -1));
        connectsAndLoads(result);
    }

    @Test
    public void wifiScanListsVelographsAndGivesTheirAddress() throws Exception {
        WifiManager wifi = RuntimeEnvironment.getApplication().getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        // Three scan results, of which the list is expected to show only the second.
        shadowOf(wifi).setScanResults(List.of(scan("Office", "10:20:30:40:50:60"), scan("velograph_37", "02:80:e1:00:00:25"),
                scan("Velograph_5", "02:80:e1:00:00:05")));
        DeviceListActivity list = openDeviceList();
        list.findViewById(R.id.button_scan_wifi).performClick();
        // Runs the main looper's pending work so the scan outcome is in the rows before they are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        ListView rows = list.findViewById(R.id.wifi_devices);
        // Neither the unrelated SSID nor the one spelled with a capital first letter may appear,
        // leaving one row.
        assertEquals(1, rows.getCount());
        assertEquals("velograph_37", rows.getAdapter().getItem(0));
        shadowOf(rows).performItemClick(0);
        // the result only: the main screen would now join that network and send to the address
        Intent result = chosen(list);
        assertEquals(DeviceListActivity.EXTRA_CONNECT_MODE_WIFI_DIRECT, result.getIntExtra(DeviceListActivity.EXTRA_CONNECT_MODE, -1));
        // The Wi-Fi result carries an IP address under EXTRA_DEVICE_IP rather than the scanned
        // BSSID.
        assertEquals("192.168.33.137", result.getStringExtra(DeviceListActivity.EXTRA_DEVICE_IP));
    }

    private static ScanResult scan(String ssid, String bssid) {
        // Only SSID and BSSID are set; every other field keeps the default of a new ScanResult.
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.BSSID = bssid;
        return r;
    }
}
