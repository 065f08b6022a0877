/*
 * Connects to one USB CDC device and exchanges HDLC-encoded frames with it. SearchForDevice picks
 * the first attached device that matches the vendor and product IDs and has a CDC data interface,
 * then asks for permission. When permission is granted, the broadcast receiver registered in the
 * constructor calls connect. connect claims the interface, finds the bulk endpoints and sets line
 * coding and control lines, recording each step in connecting_stage so that stop undoes exactly
 * the steps reached. A ConnectedThread then polls the IN endpoint into the base class's
 * hdlc_processor, while writes are encoded and sent on the caller's thread.
 */
package com.syvador.velograph_ii;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.widget.Toast;

import java.util.Iterator;

public class USBConnectionService extends ConnectionServiceHandlered
{

    /**
     * Both IDs must match, together with a CDC data interface, for SearchForDevice to accept a
     * device.
     */
    private static final int DeviceVID = 1155;//1155
    private static final int DevicePID = 22336;//22336

    /**
     * CDC class request codes sent through controlTransfer in setControlCommand.
     */
    private static final int CDC_SET_LINE_CODING = 0x20;
    private static final int CDC_SET_CONTROL_LINE_STATE = 0x22;

    /**
     * Laid out as the CDC line-coding structure: a four-byte little-endian data rate, then the
     * stop-bit, parity and data-bit fields.
     */
    private static final byte[] CDC_DEFAULT_LINE_CODING = {
            (byte) 0x00,
            (byte) 0xC2,
            (byte) 0x01,
            (byte) 0x00,// 115200 bit/s
            (byte) 0x00,// 1 stop bit
            (byte) 0x00,// no parity
            (byte) 0x08 // 8 data bits
    };

    private static final int CDC_CONTROL_LINE_ON = 0x03; // Activate RTS and DTR
    private static final int CDC_CONTROL_LINE_OFF = 0x00;
    /**
     * Class-type request to an interface, host to device, as the bmRequestType of every control
     * transfer here.
     */
    private static final int CDC_REQTYPE_HOST2DEVICE = 0x21;

    /**
     * Milliseconds: USB_WAIT_TIME bounds each polling read, and USB_TIMEOUT bounds writes and
     * control transfers.
     */
    protected static final int USB_WAIT_TIME = 100;
    protected static final int USB_TIMEOUT = 1000;


    private VelographII_act a_parent;

    protected UsbManager manager;
    protected UsbDevice device;
    protected UsbDeviceConnection connection;

    public static final String ACTION_USB_PERMISSION = "com.syvador.velograph_ii.action.GET_USB_PERMISSION";
    private PendingIntent permission_intent;
    BroadcastReceiver usbReceiver;

    /**
     * Last connect step reached: 0 device opened, 1 interface claimed, 2 endpoints scanned, 3 both
     * endpoints present, 4 line coding set, 5 control lines on.
     */
    protected int connecting_stage = 0;

    private UsbInterface mInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;

    private ConnectedThread mConnectedThread = null;


    public USBConnectionService(VelographII_act a_parent, Handler a_mHendler)
    {
        super(a_mHendler);
        this.a_parent = a_parent;
        this.manager = (UsbManager) a_parent.getSystemService(Context.USB_SERVICE);
        this.device = null;

        // Limited to this package and mutable, so the system can add EXTRA_PERMISSION_GRANTED when
        // it answers the permission request.
        this.permission_intent = PendingIntent.getBroadcast
                (this.a_parent, 0, new Intent(ACTION_USB_PERMISSION).setPackage(a_parent.getPackageName()),  PendingIntent.FLAG_MUTABLE);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        usbReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                String action = intent.getAction();
                if (ACTION_USB_PERMISSION.equals(action))
                {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    {
                        // Runs on the thread that delivers broadcasts to the receiver; a denial
                        // does nothing.
                        connect();
                    }
                }
            }
        };
        // The receiver stays registered until stopReceiver is called, independent of stop().
        this.a_parent.registerReceiver(usbReceiver, filter , Context.RECEIVER_NOT_EXPORTED);
    }

    // mState: 0 - none, 2 - connecting, 3 - connected
    @Override
    public boolean PutDataToDevice(byte SomeDataType, byte[] Data)
    {
        // The transfer runs on the caller's thread; false means not connected or not all bytes
        // were written.
        if(mState == STATE_CONNECTED)
        {
            return mConnectedThread.write(SomeDataType, Data);
        }
        return false;
    }
    @Override
    public void GetDataFromDevice(byte SomeDataType)
    {
        if(mState == STATE_CONNECTED)
        {
            // Only the request is sent; the reply is picked up by the ConnectedThread's polling.
            mConnectedThread.write_for_read(SomeDataType);
        }
    }


    /**
     * Returns the index of the first CDC data-class interface, or -1 if there is none; connect
     * uses the same index.
     */
    protected static int findCDCInterface(UsbDevice device)
    {
        for (int i = 0, n = device.getInterfaceCount(); i < n; i++)
        {
            if (device.getInterface(i).getInterfaceClass() ==  UsbConstants.USB_CLASS_CDC_DATA)
            {
                return i;
            }
        }
        return -1;
    }

    protected static boolean isCdcDevice(UsbDevice device)
    {
        return  ((findCDCInterface(device)) >=0);
    }

    public void SearchForDevice()
    {
        // The loop stops at the first matching device, and device stays null when none matches.
        Iterator<UsbDevice> deviceIterator = manager.getDeviceList().values().iterator();

        device = null;

        while (device == null && deviceIterator.hasNext())
        {
            UsbDevice testDevice = deviceIterator.next();

            if (testDevice.getVendorId() == DeviceVID && testDevice.getProductId() == DevicePID && isCdcDevice(testDevice))
            {
                device = testDevice;
            }
        }

        if(device != null)
        {
            // The answer arrives asynchronously through permission_intent to usbReceiver.
            manager.requestPermission(device, this.permission_intent);
        }
        else
        {
            Toast.makeText(a_parent ,a_parent.getResources().getString(R.string.unable_connect_usb_device) , Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Targets index 0 and returns the controlTransfer result, which is negative on failure; a null
     * data array sends no data stage.
     */
    private int setControlCommand(int request, int value, byte [] data)
    {
        int dataLength = 0;

        if (data != null)
        {
            dataLength = data.length;
        }

        return connection.controlTransfer(
                CDC_REQTYPE_HOST2DEVICE,
                request,
                value,
                0,
                data,
                dataLength,
                USB_TIMEOUT
        );
    }

    public void connect()
    {
        // Relies on device having been set by SearchForDevice before the permission broadcast
        // arrived.
        int iInterface = findCDCInterface(device);
        if (iInterface < 0)
        {
            return;
        }

        connection = manager.openDevice(device);
        if (connection == null)
        {
            return;
        }
        connecting_stage = 0;

        setState(STATE_CONNECTING);

        mInterface = device.getInterface(iInterface);

        // Passing true lets the system detach a kernel driver bound to the interface.
        if (!connection.claimInterface(mInterface, true))
        {
            stop();
            return;
        }
        connecting_stage = 1;

        // If several bulk endpoints share a direction, the last one found is used.
        for (int j = 0, cnt = mInterface.getEndpointCount(); j < cnt; j++)
        {
            UsbEndpoint ep = mInterface.getEndpoint(j);
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_IN)
            {
                inEndpoint = ep;
            }
            else if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == UsbConstants.USB_DIR_OUT)
            {
                outEndpoint = ep;
            }
        }
        connecting_stage = 2;


        if (outEndpoint == null || inEndpoint == null)
        {
            stop();
            return;
        }

        connecting_stage = 3;

        if (setControlCommand(CDC_SET_LINE_CODING, 0,CDC_DEFAULT_LINE_CODING) < 0)
        {
            stop();
            return;
        }

        connecting_stage = 4;

        if (setControlCommand(CDC_SET_CONTROL_LINE_STATE,CDC_CONTROL_LINE_ON, null) < 0)
        {
            stop();
            return;
        }

        connecting_stage = 5;

        // The thread is created before and started after the switch to STATE_CONNECTED, because
        // its loop runs only while mState is STATE_CONNECTED.
        mConnectedThread = new ConnectedThread();
        setState(STATE_CONNECTED);
        mConnectedThread.start();
    }

    @Override
    public void stop()
    {
        // undo the connection steps from the reached stage downwards
        switch (mState)
        {
            case STATE_CONNECTED:
            {
                connecting_stage = 5;
            }
            case STATE_CONNECTING:
                switch (connecting_stage)
                {
                    case 5:
                    {
                        if (mConnectedThread != null)
                        {
                            // Set before interrupting so the read loop also ends when the
                            // interrupt arrives during bulkTransfer rather than during sleep.
                            mState = STATE_NONE;
                            try
                            {
                                mConnectedThread.interrupt();
                                mConnectedThread.join();
                            }
                            catch (InterruptedException e)
                            {
                            }
                            mConnectedThread.cancel();
                            mConnectedThread = null;
                        }
                    }
                    case 4:
                    {
                        // Drops RTS and DTR before the interface is released.
                        setControlCommand(CDC_SET_CONTROL_LINE_STATE, CDC_CONTROL_LINE_OFF, null);
                    }
                    case 3:
                    case 2:
                    {
                        outEndpoint = null; //reset endpoints
                        inEndpoint = null;
                    }
                    case 1:
                    {
                        connection.releaseInterface(mInterface);
                        mInterface = null;
                    }
                    case 0:
                    {
                        connection.close();
                        connection = null;
                        setState(STATE_NONE);
                        break;
                    }
                    // A stage outside 0..5 only posts STATE_NONE and releases nothing.
                    default:
                        setState(STATE_NONE);

                }
                break;
            default:
                setState(STATE_NONE);
                break;

        }
    }

    /**
     * A second call does nothing, because the field is cleared after unregistering.
     */
    public void stopReceiver()
    {
        if(usbReceiver != null)
        {
            a_parent.unregisterReceiver(usbReceiver);
            usbReceiver = null;
        }
    }

    private class ConnectedThread extends BasicConnectedThread
    {
        public byte[] read_buffer;

        public ConnectedThread()
        {
            super();
            // Sized to the processor's maximum input, so one bulk read never exceeds what it
            // accepts.
            read_buffer = new byte[hdlc_processor.max_in_buff_length];
        }

        @Override
        public void run()
        {
            while (mState == STATE_CONNECTED)
            {
                try {
                    // The short timeout returns control regularly, so a change of mState is
                    // noticed within about USB_WAIT_TIME.
                    int readLength = connection.bulkTransfer(
                            inEndpoint,
                            read_buffer,
                            read_buffer.length,
                            USB_WAIT_TIME
                    );
                    if (readLength > 0)
                    {
                        if(readLength <= hdlc_processor.max_in_buff_length)
                        {
                            // Hands the received bytes to the processor at the offset it reports,
                            // then check_send_res_data acts on the accumulated input.
                            System.arraycopy(read_buffer,0,hdlc_processor.in_buffer, hdlc_processor.NotIncrementedOffset(readLength), readLength );
                        }
                        else
                        {
                            //keep only the last max_in_buff_length bytes
                            int fromIndex = readLength - hdlc_processor.max_in_buff_length;

                            System.arraycopy( read_buffer,fromIndex,hdlc_processor.in_buffer, hdlc_processor.NotIncrementedOffset(readLength),  hdlc_processor.max_in_buff_length );
                        }
                        check_send_res_data();
                    }
                    else
                    {
                        // A timeout or error returns zero or less; the brief sleep is also where
                        // an interrupt from stop ends the loop.
                        sleep(5);
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }

        public boolean write(byte SomeDataType, byte [] Data)
        {
            // The frame from the base class is HDLC-encoded before the single bulk write.
            byte[]  to_send_buf =  generate_write_cmd( SomeDataType, Data);
            to_send_buf = hdlc_processor.hdlc_out_processed(to_send_buf);

            int sended = connection.bulkTransfer(outEndpoint, to_send_buf, to_send_buf.length, USB_TIMEOUT);
            return sended == to_send_buf.length;
        }

        protected void write_for_read(byte SomeDataType)
        {
            generate_write_for_read_cmd(SomeDataType);
            // generate_write_for_read_cmd fills res_write_buffer, which is encoded and sent; the
            // transfer result is not checked.
            byte[]  to_send_buf =  hdlc_processor.hdlc_out_processed(res_write_buffer);
            connection.bulkTransfer(outEndpoint, to_send_buf, to_send_buf.length, USB_TIMEOUT);
        }

        @Override
        public void cancel() {
            read_buffer = null;
            super.cancel();
        }
    }
}
