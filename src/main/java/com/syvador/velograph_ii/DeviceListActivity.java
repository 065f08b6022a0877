/*
 * Shows a dialog-style picker where the user chooses how to reach the device, and hands the choice
 * back in the result Intent, with EXTRA_CONNECT_MODE saying which mode was picked. onCreate sets
 * up three sources. The USB button returns at once. The Bluetooth list is filled first from bonded
 * devices and then by a BroadcastReceiver during discovery. The Wi-Fi list is filled from scan
 * results whose SSID starts with a fixed prefix. The text shown in each row is the key into
 * AddressHT (name to MAC) or WiFiHT (SSID to ScanResult), which is how the click listeners turn a
 * tapped row back into a device. The result stays RESULT_CANCELED until a row or the USB button is
 * picked.
 */
package com.syvador.velograph_ii;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.MacAddress;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Bundle;
import android.os.PatternMatcher;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * This Activity appears as a dialog. It lists any paired devices and
 * devices detected in the area after discovery. When a device is chosen
 * by the user, the MAC address of the device is sent back to the parent
 * Activity in the result Intent.
 */
public class DeviceListActivity extends Activity {
    // Return Intent extra
    public static String EXTRA_DEVICE_ADDRESS = "device_address";
    public static String EXTRA_DEVICE_NAME = "device_name";
    public static String EXTRA_DEVICE_IP = "device_ip";
    public static String EXTRA_DEVICE_STATIC_IP = "device_static_ip";
    /**
     * Key for the int connection mode in the result; its values are the EXTRA_CONNECT_MODE_*
     * constants below.
     */
    public static String EXTRA_CONNECT_MODE = "device_connect_mode";
    public static final int EXTRA_CONNECT_MODE_BT = 0;
    public static final int EXTRA_CONNECT_MODE_USB = 1;
    public static final int EXTRA_CONNECT_MODE_WIFI = 2;
    public static final int EXTRA_CONNECT_MODE_WIFI_DIRECT = 3;
    /**
     * Request code for a parent activity that starts this one for a result.
     */
    public static final int REQUEST_CONNECT_DEVICE = 1;
    static final int PERMISSIONS_REQUEST_COARSE_LOCATION = 10;
    /**
     * Request code for the Bluetooth permission prompt shown from onCreate.
     */
    private static final int BLUETOOTH_SC_PERMISSION_REQUEST_CODE = 457;

    // Member fields
    private BluetoothAdapter mBtAdapter = null;
    /**
     * Names of bonded devices; each entry is also a key in AddressHT.
     */
    private ArrayAdapter<String> mPairedDevicesArrayAdapter;
    /**
     * Devices found by discovery, shown by name, or by MAC when the name is null.
     */
    private ArrayAdapter<String> mNewDevicesArrayAdapter;
    /**
     * Maps the text shown in either Bluetooth list to the device MAC, so the click listener can
     * turn a tapped row back into an address. The keys are display strings, so a name seen twice
     * maps to the address that was put last.
     */
    private Hashtable<String, String> AddressHT = null;
    /**
     * Stays null when there is no Bluetooth adapter; onDestroy unregisters it only when it is set.
     */
    private BroadcastReceiver mReceiver = null;
    /**
     * Set by the first unbonded discovery result, so the new-devices title is made visible only
     * once.
     */
    private boolean title_new_devices_visible = false;
    private WifiManager wifiManager = null;
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 123;
    private static final int WIFI_PERMISSION_REQUEST_CODE = 124;
    private static final int BLUETOOTH_PERMISSION_REQUEST_CODE = 456;
    private static final int LOCATION_AND_BLUETOOTH_PERMISSION_REQUEST_CODE = 789;
    /**
     * Matching SSIDs; each entry is a key in WiFiHT.
     */
    private ArrayAdapter<String> mWifFiDeviceArrayAdapter;
    /**
     * Maps an SSID to its ScanResult, so the Wi-Fi click listener can pass the BSSID on to
     * ConnectToWiFiNetwork.
     */
    private Hashtable<String, ScanResult> WiFiHT = null;
    DeviceListActivity myAct = this; // create a reference to the activity for the callback

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView. This one enables the title-bar
        // spinner that is toggled during discovery.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Request permission to access Bluetooth
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
            // From API 31 the scan permission is a runtime permission, so it is requested together
            // with BLUETOOTH; below that only BLUETOOTH is asked for. The prompt is asynchronous,
            // so onCreate goes on building the UI without waiting for the answer.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S){ // Android API 31 or geater
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_SCAN}, BLUETOOTH_SC_PERMISSION_REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.BLUETOOTH}, BLUETOOTH_SC_PERMISSION_REQUEST_CODE);
            }
        }

        setContentView(R.layout.device_list);
        setTitle(R.string.select_device);

        // Set result CANCELED in case the user backs out
        setResult(Activity.RESULT_CANCELED);

        // USB is offered only when the hardware supports USB host mode; otherwise the button is
        // hidden. Picking it returns RESULT_OK with the mode and no address.
        Button button_usb_connect_button = findViewById(R.id.button_usb_connect);
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST)) {
            button_usb_connect_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_CONNECT_MODE, EXTRA_CONNECT_MODE_USB);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
            });
        }
        else {
            button_usb_connect_button.setVisibility(View.GONE);
        }

        // Later code checks wifiManager for null to decide whether the Wi-Fi scan controls are
        // shown.
        wifiManager = (WifiManager) getSystemService(this.WIFI_SERVICE);
        ((Button) findViewById(R.id.button_wifi_connect)).setVisibility(View.GONE);

        // Initialize the button to perform device discovery
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without a Bluetooth adapter, the scan button and both Bluetooth lists are hidden and no
        // receiver is registered, so mReceiver stays null.
        if (mBtAdapter != null) {
            ((Button) findViewById(R.id.button_scan_bt)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Ask the user to enable Bluetooth
                    if (!mBtAdapter.isEnabled()) {
                        // ACTION_REQUEST_ENABLE only opens the system prompt. The code does not
                        // wait for the answer and goes straight on to the permission check and
                        // discovery.
                        Intent BTEnable = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        startActivity(BTEnable);
                    }

                    // When coarse location is missing, the user gets a toast, discovery is not
                    // started and the button stays visible.
                    if (!CheckAndSetBTPermission()) return;
                    doDiscovery();
                    // Hidden once discovery is requested; nothing in this class shows it again.
                    v.setVisibility(View.GONE);
                    setProgressBarIndeterminateVisibility(true);
                }
            });
            // Initialize array adapters. One for already paired devices and
            // one for newly discovered devices
            mPairedDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
            mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
            AddressHT = new Hashtable<String, String>(100);

            // Find and set up the ListView for paired devices
            ListView pairedListView = findViewById(R.id.paired_devices);
            pairedListView.setAdapter(mPairedDevicesArrayAdapter);
            // Both Bluetooth lists share one listener, because every row's text in either list is
            // a key in AddressHT.
            pairedListView.setOnItemClickListener(mBTDeviceClickListener);

            // Find and set up the ListView for newly discovered devices
            ListView newDevicesListView = findViewById(R.id.new_devices);
            newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
            newDevicesListView.setOnItemClickListener(mBTDeviceClickListener);

            // Register for broadcasts when a device is discovered
            mReceiver = new BroadcastReceiver() {
                // Registered for both ACTION_FOUND and ACTION_DISCOVERY_FINISHED. It adds unbonded
                // devices to the new-devices list, and on finish it restores the title and stops
                // the spinner.
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    // When discovery finds a device
                    if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        // Get the BluetoothDevice object from the Intent
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        // The device extra may be absent; such a broadcast is ignored.
                        if (device == null) return;
                        // If it's already paired, skip it, because it's been listed already
                        if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                            if (title_new_devices_visible == false) {
                                title_new_devices_visible = true;
                                findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
                            }
                            String device_name = device.getName();
                            String device_address = device.getAddress();
                            // display the device name if availiable
                            if (device_name != null) {
                                // add the name and the MAC address of the object to the arrayAdapter
                                if (mNewDevicesArrayAdapter.getPosition(device_name) < 0) {
                                    mNewDevicesArrayAdapter.add(device_name);
                                    AddressHT.put(device_name, device_address);
                                }
                            }
                            // otherwise display its MAC address
                            else {
                                // With neither a name nor a MAC there is nothing to show or use as
                                // a key, so the device is skipped.
                                if (device_address == null) return;
                                // Here the MAC is both the display text and the key, so AddressHT
                                // maps it to itself.
                                if (mNewDevicesArrayAdapter.getPosition(device_address) < 0) {
                                    mNewDevicesArrayAdapter.add(device_address);
                                    AddressHT.put(device_address, device_address);
                                }
                            }
                        }
                        // When discovery is finished, change the Activity title
                    } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        setTitle(R.string.select_device);
                        setProgressBarIndeterminateVisibility(false);
                    }
                }
            };
            // One receiver is registered under two filters; the single unregisterReceiver in
            // onDestroy removes both registrations.
            IntentFilter foundIntent = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            registerReceiver(mReceiver, foundIntent);
            IntentFilter finishIntent = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            registerReceiver(mReceiver, finishIntent);

            // Get a set of currently paired devices
            Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
            // If there are paired devices, add each one to the ArrayAdapter
            if (pairedDevices.size() > 0) {
                // Bonded devices fill the paired list once, at creation. A device with a null or
                // empty name is skipped, because the name is the only key AddressHT can be looked
                // up by.
                findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getName() != null && !device.getName().isEmpty()) {
                        mPairedDevicesArrayAdapter.add(device.getName());
                        AddressHT.put(device.getName(), device.getAddress());
                    }
                }
            }

        }
        else {
            ((Button) findViewById(R.id.button_scan_bt)).setVisibility(View.GONE);
            ((ListView) findViewById(R.id.paired_devices)).setVisibility(View.GONE);
            ((ListView) findViewById(R.id.new_devices)).setVisibility(View.GONE);
        }

        // Initialize the WiFi button to search for devices
        if (wifiManager != null) {
            ((Button) findViewById(R.id.button_scan_wifi)).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    // Wi-Fi scan results need fine location. If it is missing, only the prompt is
                    // shown, and the scan continues in onRequestPermissionsResult under
                    // LOCATION_PERMISSION_REQUEST_CODE.
                    if (ContextCompat.checkSelfPermission(DeviceListActivity.this,
                            android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        ActivityCompat.requestPermissions(DeviceListActivity.this,
                                new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                LOCATION_PERMISSION_REQUEST_CODE);
                    } else {

                        // With Wi-Fi off, the settings screen opens and the method returns before
                        // the button is hidden, so the user can tap scan again after turning Wi-Fi
                        // on.
                        if (!wifiManager.isWifiEnabled()) {
                            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                            startActivity(intent);
                            Toast.makeText(myAct, getResources().getString(R.string.enable_wifi_in_dev), Toast.LENGTH_LONG).show();
                            return;
                        }
                        ProcessWiFiSearch();
                    }
                    // Reached after a scan or after a permission request, so the button is hidden
                    // in both cases.
                    v.setVisibility(View.GONE);
                }
            });
            // The adapter and WiFiHT exist only when wifiManager is non-null; ProcessWiFiSearch
            // uses both.
            mWifFiDeviceArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
            WiFiHT = new Hashtable<String, ScanResult>(100);

            // Find and set up the ListView for WiFi devices
            ListView wifiDevicesListView = findViewById(R.id.wifi_devices);
            wifiDevicesListView.setAdapter(mWifFiDeviceArrayAdapter);
            wifiDevicesListView.setOnItemClickListener(mWiFiDeviceClickListener);
        }
        else {
            ((Button) findViewById(R.id.button_scan_wifi)).setVisibility(View.GONE);

            ((ListView) findViewById(R.id.wifi_devices)).setVisibility(View.GONE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only LOCATION_PERMISSION_REQUEST_CODE is acted on. It repeats the Wi-Fi-enabled check
        // from the scan button, so a granted prompt goes straight to a scan. A denied or empty
        // result does nothing.
        switch (requestCode) {
            case LOCATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted, start Wi-Fi scan
                    if (!wifiManager.isWifiEnabled()) {
                        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                        startActivity(intent);
                        Toast.makeText(myAct, getResources().getString(R.string.enable_wifi_in_dev), Toast.LENGTH_LONG).show();
                    }
                    else {
                        ProcessWiFiSearch();
                    }
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
      super.onDestroy();

      // Make sure we're not doing discovery anymore
        if (mReceiver != null)  this.unregisterReceiver(mReceiver);
        // Discovery runs adapter-wide, so it is cancelled here or it would go on after the
        // activity is gone.
        if (mBtAdapter != null)
            mBtAdapter.cancelDiscovery();
        if (AddressHT != null) AddressHT.clear();
        if (WiFiHT != null) WiFiHT.clear();
    }

    /**
     * Returns false and shows a toast when coarse location is not granted. It never requests the
     * permission itself.
     */
    private boolean CheckAndSetBTPermission() {
        // Check that the location permission needed for scanning has been granted
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.set_location_permission_scan_device), Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Start device discover with the BluetoothAdapter
     */
    private void doDiscovery() {

        // The title reads scanning even when this call only ends up requesting permissions; the
        // receiver resets it on ACTION_DISCOVERY_FINISHED.
        setTitle(R.string.scanning);
        // Discovery needs the location and Bluetooth permissions, and the scan permission from API 31
        if (ContextCompat.checkSelfPermission(myAct, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(myAct, android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED &&
                (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S ||
                        ContextCompat.checkSelfPermission(myAct, android.Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)) {
            // If we're already discovering, stop it
            if (mBtAdapter.isDiscovering()) {
                // Cancelling first makes the next call start a fresh discovery rather than leave
                // an earlier run going.
                mBtAdapter.cancelDiscovery();
            }

            // Request discover from BluetoothAdapter
            mBtAdapter.startDiscovery();
        } else { // Request necessary permission
            // When any permission is missing, discovery is not started in this call. The prompt
            // asks for every permission at once, adding BLUETOOTH_CONNECT and BLUETOOTH_SCAN from
            // API 31.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) { // Android API 31 or geater
                ActivityCompat.requestPermissions(myAct,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.BLUETOOTH,
                                android.Manifest.permission.BLUETOOTH_CONNECT,
                                android.Manifest.permission.BLUETOOTH_SCAN},
                        LOCATION_AND_BLUETOOTH_PERMISSION_REQUEST_CODE);
            } else {
                ActivityCompat.requestPermissions(myAct,
                        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                                android.Manifest.permission.BLUETOOTH},
                        LOCATION_AND_BLUETOOTH_PERMISSION_REQUEST_CODE);
            }

        }
    }

    /**
     * The on-click listener for all devices in the ListViews
     */
    private AdapterView.OnItemClickListener mBTDeviceClickListener = new AdapterView.OnItemClickListener() {
        // Uses the tapped row's text as the key into AddressHT and returns the MAC together with
        // that text as the name. For a nameless device the text is the MAC itself, so name and
        // address are equal.
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            TextView tv = ((TextView) v);
            if (tv == null) return;

            // Cancel discover because it's costly and we're about to connect
            mBtAdapter.cancelDiscovery();

            // Get the device name shown in the View and look up its MAC address
            String device_name = ((TextView) v).getText().toString();
            // Null when the text is not a key, in which case the Intent carries a null address.
            String address = AddressHT.get(device_name);
            // Create the result Intent and include the MAC address
            Intent intent = new Intent();
            intent.putExtra(EXTRA_CONNECT_MODE, EXTRA_CONNECT_MODE_BT);
            intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
            intent.putExtra(EXTRA_DEVICE_NAME, device_name);

            // Set result and finish this Activity
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    };

    /**
     * Re-checks fine location before scanning; if it is missing, it asks again and returns without
     * scanning.
     */
    private void ProcessWiFiSearch() {
        // Permission is granted, perform Wi-Fi scanning
        int PermissionLocation = ContextCompat
                .checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION);

        if (PermissionLocation != PackageManager.PERMISSION_GRANTED) {
            // request permission from the user
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        }
        else {
            // startScan only triggers a scan. getScanResults returns the list the system holds at
            // that moment, so the entries come from the most recent completed scan.
            wifiManager.startScan();
            List<ScanResult> scanResults = wifiManager.getScanResults();
            for (int i = 0; i < scanResults.size(); i++) {
                ScanResult scanResult = scanResults.get(i);
                String SSID = scanResult.SSID;
                // Only SSIDs with this prefix are listed. Each is added to the adapter and keyed
                // in WiFiHT, and a repeated SSID overwrites its earlier ScanResult.
                if (SSID.startsWith("velograph")) {
                    mWifFiDeviceArrayAdapter.add(SSID);
                    WiFiHT.put(SSID, scanResult);
                }
            }
        }
    }

    /**
     * Runs the system ping binary with four echo requests and blocks until it exits. It logs the
     * collected output when the exit code is 0, and the exit code otherwise. Failure to start and
     * interruption are logged, not thrown.
     */
    private void ping (String ip_addr) {

        String pingCommand = "ping";
        String numPackets = "-c"; // Unix/Linux
        int numPacketsCount = 4;

        // Create a ProcessBuilder to execute the ping command
        ProcessBuilder processBuilder = new ProcessBuilder(pingCommand, numPackets, String.valueOf(numPacketsCount), ip_addr);

        try {
            // Start the ping process
            Process process = processBuilder.start();

            // Read the output of the ping command
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // Standard output is read to the end before waitFor, so the child process cannot stall
            // on a full output pipe.
            StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line).append("\n");
            }

            // Wait for the ping process to complete
            int exitCode = process.waitFor();

            if (exitCode == 0) {
                // Ping was successful
                Log.d("Wifi__", "Ping Result:\n" + output.toString());
            } else {
                // Ping failed
                Log.d("Wifi__", "Ping failed with exit code: " + exitCode);
            }
        } catch (IOException | InterruptedException e) {
            Log.d("Wifi__", "Error: " + e.getMessage());
        }
    }
    /**
     * The on-click listener for all devices in the ListViews
     */
    private AdapterView.OnItemClickListener mWiFiDeviceClickListener = new AdapterView.OnItemClickListener() {
        // The tapped SSID is the key into WiFiHT for the ScanResult. is_static_IP is a one-element
        // array so that ConnectToWiFiNetwork can write a flag back; the result carries whatever
        // value it holds.
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            TextView tv = ((TextView) v);
            if (tv == null) return;

            // Get the device SSID
            String device_ssid = ((TextView) v).getText().toString();
            boolean[] is_static_IP = new boolean[]{false};
            // Create the result Intent and include the IP address
            Intent intent = new Intent();

            // ConnectToWiFiNetwork returns true as soon as the network request is filed, before
            // any onAvailable callback. The IP is therefore derived from the SSID and the activity
            // finishes straight away. A failure while building the request gives RESULT_CANCELED.
            if (ConnectToWiFiNetwork(WiFiHT.get(device_ssid), is_static_IP)) {
                String device_ip = GetDeviceIPfromSSID(device_ssid);
                Log.d("Wifi__", "Click listener, Device IP from SSID " + device_ip);
                intent.putExtra(EXTRA_CONNECT_MODE, EXTRA_CONNECT_MODE_WIFI_DIRECT);
                intent.putExtra(EXTRA_DEVICE_IP, device_ip);
                intent.putExtra(EXTRA_DEVICE_STATIC_IP, is_static_IP[0]);
                Log.d("Wifi__", "Static IP? " + String.valueOf(is_static_IP[0]));
                // Set result and finish this Activity
                setResult(Activity.RESULT_OK, intent);
            }
            else {
                setResult(Activity.RESULT_CANCELED, intent);
            }
            finish();
        }
    };

    /**
     * Builds a WifiNetworkSpecifier that matches the SSID as a prefix and the BSSID under a mask
     * keeping only its first three bytes, so any access point sharing that vendor part of the MAC
     * can match. Any exception while building or filing the request, such as a malformed BSSID
     * rejected by MacAddress.fromString, makes it return false; otherwise it returns true.
     */
    private boolean ConnectToWiFiNetwork(ScanResult scanResult, boolean[] is_static_IP) {
        try {
            // Configure the Wi-Fi network to connect to
            WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                    .setSsidPattern(new PatternMatcher(scanResult.SSID, PatternMatcher.PATTERN_PREFIX))
                    .setBssidPattern(MacAddress.fromString(scanResult.BSSID), MacAddress.fromString("ff:ff:ff:00:00:00"))
                    .setWpa2Passphrase("YOUR_WIFI_PASSPHRASE")
                    .build();

            // Create a network request
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(specifier)
                    .build();

            // The request drops the INTERNET capability, so a network without internet access can
            // still satisfy it.
            ConnectivityManager connectivityManager  = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            // Request the network and register a callback to receive status updates
            connectivityManager.requestNetwork(request, new ConnectivityManager.NetworkCallback() {


                @Override
                public void onAvailable(@NonNull Network network) {
                    // Binding routes every socket of this process over the new network; the
                    // reachability check and ping below depend on that.
                    connectivityManager.bindProcessToNetwork(network);
                    // isReachable blocks for up to 5 s, and ping until its four replies, inside
                    // the callback. On success, the code after this only logs the link addresses,
                    // DNS servers and default gateway.
                    if (isInternetAvailable("192.168.33.177")) {
                        ping("192.168.33.177");
                        Log.d("Wifi__", "Connected to Wi-Fi network using WifiNetworkSpecifier");
                        // Get the LinkProperties of the connected network
                        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                        if (linkProperties != null) {
                            // Log or use the initial LinkProperties
                            Log.d("Wifi__", "Initial LinkProperties: " + linkProperties);

                            for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                                InetAddress address = linkAddress.getAddress();
                                String ipAddress = address.getHostAddress();
                                Log.d("Wifi__", "IP Address: " + ipAddress);
                            }

                            List<InetAddress> dnsServers = linkProperties.getDnsServers();
                            for (InetAddress dnsAddress : dnsServers) {
                                String dnsIpAddress = dnsAddress.getHostAddress();
                                // Log or use the DNS server IP address as needed
                                Log.d("Wifi__", "DNS Server: " + dnsIpAddress);
                            }

                            List<RouteInfo> routes = linkProperties.getRoutes();
                            for (RouteInfo route : routes) {
                                // Only the first default route's gateway is logged; the break ends
                                // the loop there.
                                if (route.isDefaultRoute()) {
                                    InetAddress gateway = route.getGateway();
                                    if (gateway != null) {
                                        String gatewayAddress = gateway.getHostAddress();
                                        // Log or use the gateway address as needed
                                        Log.d("Wifi__", "Gateway: " + gatewayAddress);
                                    }
                                    break;
                                }
                            }
                        }
                    } else Log.d("Wifi__", "---------------- FAIL :( ----------------");
                }

                @Override
                public void onCapabilitiesChanged(@NonNull Network network, @NonNull NetworkCapabilities networkCapabilities) {
                    // Each capability change logs the current LinkProperties, and pings the fixed
                    // address again when the network is reported as not metered.
                    Log.d("Wifi__", "Capabilities changed: " + networkCapabilities);
                    // Get the updated LinkProperties and IP address
                    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    LinkProperties updatedLinkProperties = connectivityManager.getLinkProperties(network);
                    Log.d("Wifi__", "Updated LinkProperties: " + updatedLinkProperties);
                    if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) {
                        ping("192.168.33.177");
                    }
                }
            });
        }
        catch (Exception exception) {
            return false;
        }
        return true;
    }

    /**
     * getByName does no DNS lookup for a numeric literal. isReachable waits up to 5000 ms and
     * returns false on timeout, and an IOException is logged and also gives false.
     */
    private static boolean isInternetAvailable(String ipAddress) {
        try {
            InetAddress address = InetAddress.getByName(ipAddress);
            Log.d("Wifi__", "Checking internet connectivity");
            return address.isReachable(5000);  // Timeout in milliseconds
        } catch (IOException e) {
            Log.e("Wifi__", "Error checking internet connectivity", e);
        }
        return false;
    }

    /**
     * Takes the text after the last underscore as a number and puts it, mod 100 and two-digit
     * padded, after a fixed prefix ending in 1. For example, id 7 gives a last octet of 107, id
     * 123 gives 123, and id 250 gives 150. With no underscore the whole SSID is parsed; a
     * non-numeric tail throws NumberFormatException.
     */
    public static String GetDeviceIPfromSSID(String ssid_IN){
        // The device number is the part of the SSID after the last '_'
        String last_str = ssid_IN.substring(ssid_IN.lastIndexOf("_") + 1);
        int dev_id = Integer.valueOf(last_str);
        return String.format(Locale.US, "192.168.33.1%02d", dev_id % 100);
    }
}
