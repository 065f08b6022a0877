/*
 * Runs the app's UDP, Bluetooth and USB connection services against a VelographStandIn and checks
 * the same request and reply sequence over each link. Robolectric shadows join the platform's
 * Bluetooth socket and USB bulk transfers to the device held in the static field, so each test
 * sets that field before its service opens the link. The services report through a main-looper
 * Handler whose messages are copied into got. await pumps that looper and searches got until a
 * message with the expected what, arg1 and arg2 turns up. A further Bluetooth test uses a shadow
 * that refuses or blocks the connect to check failure and stop.
 */
package com.syvador.velograph_ii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

import standin.VelographStandIn;

/** Each transport, through the app's own service, against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransportTest {
    /**
     * Static because Robolectric creates the shadow instances, and this is the only way they can
     * reach the device. UsbBulkToStandIn reads it in a field initializer, so it must be set before
     * the USB connection exists.
     */
    static VelographStandIn device;
    private final List<Message> got = new ArrayList<>();
    /**
     * Each message is copied because the looper recycles the original once the callback returns.
     * add returns true, so the message counts as handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> got.add(Message.obtain(msg)));

    @Test
    public void wifi() throws Exception {
        device = new VelographStandIn("so3");
        device.startUdp(VelographStandIn.DEFAULT_PORT);
        UDPConnectionService udp = new UDPConnectionService(handler);
        udp.SetIPaddr("127.0.0.1");
        // The finally block stops the service and closes the device even when exchange fails, so
        // the UDP port is released.
        try {
            udp.start();
            exchange(udp);
        } finally {
            udp.stop();
            device.close();
        }
    }

    @Test
    @Config(shadows = RfcommToStandIn.class)
    public void bluetooth() throws Exception {
        device = new VelographStandIn("flaw");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothConnectionService bt = new BluetoothConnectionService(handler);
        // connect goes through the RfcommToStandIn shadow, which starts the thread that serves the
        // device over the socket's streams.
        bt.connect("00:11:22:AA:BB:CC");
        exchange(bt);
        bt.stop();
    }

    /** A connect that fails goes back to state 0; stop() ends one that still blocks at once. */
    @Test
    @Config(shadows = SilentRfcomm.class)
    public void bluetoothConnectThatFailsOrHangs() throws Exception {
        BluetoothConnectionService bt = new BluetoothConnectionService(handler);
        SilentRfcomm.refuse = true;
        bt.connect("00:11:22:AA:BB:CC");
        // The refused socket was closed before the service connects, so the connect fails and a
        // what 1 message with arg1 0 must follow.
        await(1, 0, -1);
        SilentRfcomm.refuse = false;
        bt.connect("00:11:22:AA:BB:CC");
        // With a blocking connect, the service must report arg1 2 and stay waiting.
        await(1, 2, -1);
        // stop runs on its own thread with a 5-second join. A stop that hangs on the blocked
        // connect then fails the test instead of hanging it.
        Thread stop = new Thread(bt::stop);
        stop.start();
        stop.join(5000);
        assertFalse(stop.isAlive());
        assertEquals(0, bt.getState());
    }

    /** A remote device that never answers: its socket's connect blocks, or fails at once when refused. */
    @Implements(BluetoothDevice.class)
    public static class SilentRfcomm extends ShadowBluetoothDevice {
        /**
         * Static because Robolectric creates the shadow; the test sets it before each connect.
         */
        static boolean refuse;

        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            if (refuse)
                socket.close();
            else
                shadowOf(socket).blockConnect();
            return socket;
        }
    }

    @Test
    @Config(shadows = {UsbHostPermission.class, UsbBulkToStandIn.class})
    public void usb() throws Exception {
        device = new VelographStandIn("plate10");
        // The device must be registered with the USB manager before SearchForDevice looks for it.
        plugInCdcDevice();
        USBConnectionService usb = new USBConnectionService(Robolectric.buildActivity(VelographII_act.class).get(), handler);
        usb.SearchForDevice();
        exchange(usb);
        usb.stop();
    }

    // Connected, then 48, 49, 51 and 44 bring the stand-in's data, and a 50 change is acknowledged and applied.
    private void exchange(ConnectionService link) throws Exception {
        // The link is up once a what 1 message with arg1 3 arrives. Each reply below comes as what
        // 3 with arg1 5, and arg2 picks the reply: 48 for the device id, whose payload must be the
        // bytes 37 and 0.
        await(1, 3, -1);
        link.GetDataFromDevice(DeviceParams.REQ_GET_DEVICE_ID);
        assertArrayEquals(new byte[] {37, 0}, (byte[]) await(3, 5, 48).obj);
        DeviceParams par = new DeviceParams();
        link.GetDataFromDevice(DeviceParams.REQ_GET_PAR_NAMES);
        // The names are parsed into par, and the first setting name must equal the one
        // VelographStandIn reports.
        par.ApplySettingNames((byte[]) await(3, 5, 49).obj);
        assertEquals("Normal 5 MHz", par.setting_name);
        link.GetDataFromDevice(DeviceParams.REQ_GET_PAR);
        byte[] image = (byte[]) await(3, 5, 51).obj;
        // The parameter image must match the device's own byte for byte.
        assertArrayEquals(device.image(), image);
        link.GetDataFromDevice(DeviceParams.REQ_GET_OSC);
        assertArrayEquals(device.echoFrame(), (byte[]) await(3, 5, 44).obj);

        // Round trip: the image is parsed and two fields are changed. The change flags are set so
        // that GetChangeRequest includes the gain and probe fields.
        par.FromArray(image);
        par.par_trk.takts[0].uss[0].kus = 50;
        par.par_trk.takts[0].uss[0].cc = 3250;
        par.sent_change_flag = DeviceParams.CHNG_KUS | DeviceParams.CHNG_PROBE;
        link.PutDataToDevice(DeviceParams.REQ_PUT_PAR, par.GetChangeRequest());
        // The device acknowledges the change with what 3, arg1 -123 and arg2 50.
        await(3, -123, 50);
        ByteArrayOutputStream changed = new ByteArrayOutputStream();
        par.ToArrayStream(changed);
        // The device's image must then equal par serialized in full, so exactly these changes were
        // applied and nothing else moved.
        assertArrayEquals(changed.toByteArray(), device.image());
    }

    private Message await(int what, int arg1, int arg2) throws InterruptedException {
        // 500 rounds with a 10 ms sleep give roughly a 5-second limit, plus the time spent idling.
        for (int i = 0; i < 500; i++) {
            // idle runs the handler messages that the service threads have posted to the main
            // looper.
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : got)
                if (m.what == what && m.arg1 == arg1 && m.arg2 == arg2) {
                    // The matched message is removed so that a later await for the same triple
                    // waits for a new one. The return that follows ends the iteration at once.
                    got.remove(m);
                    return m;
                }
            Thread.sleep(10);
        }
        // The failure reports how many unmatched messages remained.
        fail("no message " + what + "/" + arg1 + "/" + arg2 + " in " + got.size());
        return null;
    }

    /** The RFCOMM link of the host: the socket's streams joined to the stand-in's stream side. */
    @Implements(BluetoothDevice.class)
    public static class RfcommToStandIn extends ShadowBluetoothDevice {
        @Implementation
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = super.createRfcommSocketToServiceRecord(uuid);
            // The pipe holds 4096 bytes; app writes block when it is full until the serving thread
            // reads.
            PipedInputStream fromApp = new PipedInputStream(4096);
            shadowOf(socket).setOutputStream(new PipedOutputStream(fromApp) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    super.write(b, off, len);
                    flush();   // wakes the reader at once, as bytes on a radio link would
                }
            });
            Thread link = new Thread(() -> {
                try {
                    // serve reads the app's bytes from the pipe and writes its replies into the
                    // socket's input feeder, where the service reads them. An IOException ends the
                    // thread.
                    device.serve(fromApp, shadowOf(socket).getInputStreamFeeder());
                } catch (IOException e) {
                    // socket closed
                }
            });
            // As a daemon, a thread still blocked in serve cannot keep the JVM alive after the
            // test.
            link.setDaemon(true);
            link.start();
            return socket;
        }
    }

    /** The stand-in's USB side as the host's USB shadow sees it: a CDC data interface with two bulk endpoints. */
    static void plugInCdcDevice() {
        UsbInterface cdcData = new UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        // Endpoint 0x81 has the direction bit set, so it is bulk IN; 0x01 is bulk OUT. Both use
        // 64-byte packets.
        cdcData.setEndpoints(new Parcelable[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0, 50);
        configuration.setInterfaces(new Parcelable[] {cdcData});
        UsbDevice cdc = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 2, 0, 0, "", "Velograph II", "1.0",
                new UsbConfiguration[] {configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        // It is added without permission, so the service must request it, and UsbHostPermission
        // answers that request.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class)).addOrUpdateUsbDevice(cdc, false);
    }

    /** The host's permission dialog, answered yes: the PendingIntent goes back filled in. */
    @Implements(UsbManager.class)
    public static class UsbHostPermission extends ShadowUsbManager {
        @Implementation
        protected void requestPermission(UsbDevice usbDevice, PendingIntent pi) throws PendingIntent.CanceledException {
            // The PendingIntent is sent immediately with the device and a granted flag, as if the
            // user had accepted.
            pi.send(RuntimeEnvironment.getApplication(), 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, usbDevice)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        }
    }

    /**
     * Bulk transfers: OUT holds the host's bytes; IN hands them to the stand-in, waiting up to the
     * timeout, and takes its replies. The stand-in answers on the host's reader thread, as on the
     * other links, not inside the host's write.
     */
    @Implements(UsbDeviceConnection.class)
    public static class UsbBulkToStandIn extends ShadowUsbDeviceConnection {
        /**
         * Each connection shadow gets its own Link and reads the static device when it is
         * constructed.
         */
        private final VelographStandIn.Link link = device.new Link();
        /**
         * A blocking queue, because OUT and IN transfers may come from different threads, and IN
         * waits on it with a timeout.
         */
        private final LinkedBlockingQueue<byte[]> fromHost = new LinkedBlockingQueue<>();
        /**
         * Holds reply bytes the host has not yet read; only IN transfers touch it.
         */
        private final ArrayDeque<Byte> toHost = new ArrayDeque<>();

        @Implementation
        protected int bulkTransfer(UsbEndpoint ep, byte[] buf, int len, int timeout) {
            if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
                // Only the first len bytes are kept, copied, because the caller may reuse its
                // buffer.
                fromHost.add(Arrays.copyOf(buf, len));
                return len;
            }
            try {
                // The loop waits up to the timeout only when no reply bytes are pending; otherwise
                // it drains without waiting. Each chunk goes through link.feed, and its reply
                // bytes are queued for the host.
                for (byte[] out = toHost.isEmpty() ? fromHost.poll(timeout, TimeUnit.MILLISECONDS) : fromHost.poll(); out != null; out = fromHost.poll())
                    for (byte b : link.feed(out, 0, out.length))
                        toHost.add(b);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();   // the reader's own sleep then ends it
            }
            // At most len bytes are copied; any rest stays queued for the next IN transfer.
            int n = 0;
            while (n < len && !toHost.isEmpty())
                buf[n++] = toHost.poll();
            // With nothing to deliver it returns -1, the negative result bulkTransfer gives on
            // timeout.
            return n > 0 ? n : -1;
        }
    }
}
