package com.syvador.velograph_ii;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * This class does all the work for setting up and managing Bluetooth
 * connections with other devices. It has a thread for connecting with
 * a device, and a thread for performing data transmissions when connected.
 */
public class BluetoothConnectionService extends ConnectionServiceHandlered {

    /**
     * Standard Serial Port Profile UUID for RFCOMM.
     */
    private static final UUID MY_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");

    private ConnectThread mConnectThread = null;
    private ConnectedThread mConnectedThread = null;
    private final BluetoothAdapter mAdapter;

    private String device_name;
    /**
     * Guards StopOldThreads against reentry.
     */
    private boolean is_stopping;
    /**
        Constructor. Prepares a new Bluetooth session.
     */
    public BluetoothConnectionService(Handler handler) {
        super(handler);
        is_stopping = false;
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    /**
        Start the ConnectThread to initiate a connection to a remote device.
        @param device_address - The Bluetooth MAC address of the remote device.
     */
    public void connect(String device_address) {
        // The previous connection is torn down first, so only one pair of threads exists.
        StopOldThreads();

        // Get the BluetoothDevice object
        if (mAdapter == null) {
            // No Bluetooth adapter on this device.
            setState(STATE_NONE);
            return;
        }
        // An invalid address string makes getRemoteDevice throw IllegalArgumentException, which is
        // not caught here.
        BluetoothDevice device = mAdapter.getRemoteDevice(device_address);
        if (device != null) {
            device_name = device.getName();

            // Start the thread to connect with the given device
            mConnectThread = new ConnectThread(device);

            // State 2 while connecting; ConnectThread sets 3 on success.
            setState(STATE_CONNECTING);

            mConnectThread.start();
        } else {
            device_name = "";
            setState(STATE_NONE);
        }
    }

    public void stop() {
        StopOldThreads();
        setState(STATE_NONE);
    }
    public String GetDeviceName()
    {
        return device_name;
    }
    protected void StopOldThreads()
    {
        if (is_stopping == true) return;
        is_stopping = true;
        ConnectThread connecting = mConnectThread; // the thread clears mConnectThread itself when its connect fails
        if ((connecting != null) && !connecting.isInterrupted())  // stop old threads
        {
            // Closing the socket first ends a connect that is still blocking, so the join returns.
            connecting.cancel();
            try {
                connecting.join();
            }
            catch (InterruptedException e) {}
        }


        if (mConnectedThread!=null) {
            // Must precede the join because the read loop polls mState. It also stops the close
            // from being reported as a lost connection.
            mState = STATE_NONE;
            try {
                mConnectedThread.join();
            }
            catch (InterruptedException e) {}
            mConnectedThread.cancel();
            mConnectedThread = null;
        }


        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
        if (is_stopping == true)
        {
            is_stopping = false;
        }
    }

    @Override
    public boolean PutDataToDevice(byte cmd, byte[] buf) {
        // Sends only in state 3, which is set after mConnectedThread exists.
        if (mState != STATE_CONNECTED) {
            return false;
        }
        // True whenever connected; a failed write is only reported through a handler message.
        return mConnectedThread.write(cmd, buf);
    }

    @Override
    public void GetDataFromDevice(byte cmd) {
        if (mState != STATE_CONNECTED) {
            return;
        }
        mConnectedThread.write_for_read(cmd);
    }

    // input
    private class ConnectedThread extends ConnectionServiceHandlered.BasicConnectedThread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket) {
            super();
            mmSocket = socket;
            // If the streams cannot be obtained they stay null and only a message is sent.
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the BluetoothSocket input and output streams
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Message msg = mHandler.obtainMessage(VelographII_act.MESSAGE_TOAST);
                Bundle bundle = new Bundle();
                bundle.putString(VelographII_act.TOAST, "temp sockets not created");
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            int av_bytes;
            // Keep listening to the InputStream while connected
            while (mState == STATE_CONNECTED) {
                try {
                    // Polling available() keeps read from blocking, so a change of mState is seen
                    // within about 5 ms.
                    av_bytes = mmInStream.available();
                    if (av_bytes > 0)
                    {
                        // A backlog of 2048 or more keeps only the newest 2047 bytes; 3000
                        // available skips 953.
                        if (av_bytes >= 2048)
                        {
                            mmInStream.skip(av_bytes-2047);    // пропуск всегда по сырому потоку
                            mmInStream.read(hdlc_processor.in_buffer,hdlc_processor.NotIncrementedOffset(2047),2047);    //а запись по преобразованному
                        }
                        else
                            {
                                mmInStream.read(hdlc_processor.in_buffer,hdlc_processor.NotIncrementedOffset(av_bytes),av_bytes);    //запись по преобразованному потоку
                            }
                        check_send_res_data();

                    }
                    else
                    {
                        this.sleep(5);
                    }
                } catch (IOException e) {
                    // After a deliberate stop mState is 0, so no lost-connection report.
                    if (mState!=STATE_NONE) connectionLost();   // пока не перешли в режим прекращения то сообщать
                    break;
                }
                catch (InterruptedException e)
                {
                    // An interrupt ends the loop silently.
                    break;
                }
            }
        }

        // Метод get(byte cmd) уже на уровне выше создал команду, которая на транспортном уровне кладется в res_write_buffer
        public boolean write(byte cmd, byte[] buf) {
                try {
                    byte[] bfr = generate_write_cmd(cmd,buf);
                    mmOutStream.write(hdlc_processor.hdlc_out_processed(bfr));
            }
            catch (IOException e) {
                Message msg = mHandler.obtainMessage(VelographII_act.MESSAGE_TOAST);
                Bundle bundle = new Bundle();
                bundle.putString(VelographII_act.TOAST, "Exception on write " + e.getLocalizedMessage());
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
            return true;
        }

        protected void write_for_read(byte cmd)
        {
            try {
                    generate_write_for_read_cmd(cmd);
                    mmOutStream.write(hdlc_processor.hdlc_out_processed(res_write_buffer));
            }
            catch (IOException e) {
                Message msg = mHandler.obtainMessage(VelographII_act.MESSAGE_TOAST);
                Bundle bundle = new Bundle();
                bundle.putString(VelographII_act.TOAST, "Exception on read_wr " + e.getLocalizedMessage());
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        }

        public void cancel() {
            try {
                mmSocket.close();
            } catch (IOException e) {
                Message msg = mHandler.obtainMessage(VelographII_act.MESSAGE_TOAST);
                Bundle bundle = new Bundle();
                bundle.putString(VelographII_act.TOAST, "close() of connect socket failed");
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
            super.cancel();
        }
    }

    private class ConnectThread extends Thread {
        private BluetoothDevice cur_device;
        BluetoothSocket curSocket;

        public ConnectThread(BluetoothDevice device) {
            this.cur_device = device;
            this.curSocket = null;
        }

        /**
         * Discovery still running slows the connect, so it is cancelled first.
         */
        public void run() {
            // Cancel discovery before connecting
            mAdapter.cancelDiscovery();

            BluetoothSocket socket = null;
            try {
                socket = cur_device.createRfcommSocketToServiceRecord(MY_UUID);
                this.curSocket = socket;
            } catch (IOException e) {
                Message msg = mHandler.obtainMessage(VelographII_act.MESSAGE_TOAST);
                Bundle bundle = new Bundle();
                bundle.putString(VelographII_act.TOAST, "Socket create() failed");
                msg.setData(bundle);
                mHandler.sendMessage(msg);
                // Clearing mConnectThread makes StopOldThreads skip this finished thread, and the state goes
                // back to 0.
                nullSockAndThread();
                return;
            }
            try {
                // Connect the device through the socket. This will block
                // until it succeeds or throws an exception
                socket.connect();
            } catch (IOException connectException) {
                // Unable to connect; report and return.
                Message msg = mHandler.obtainMessage(VelographII_act.MESSAGE_TOAST);
                Bundle bundle = new Bundle();
                bundle.putString(VelographII_act.TOAST, "Error during connect");
                msg.setData(bundle);
                mHandler.sendMessage(msg);
                nullSockAndThread();
                return;
            }
            // Do work to manage the connection (in a separate thread)
            mConnectedThread = new ConnectedThread(curSocket);
            setState(STATE_CONNECTED);
            mConnectedThread.start();

        }

        private void nullSockAndThread()
        {
            this.curSocket = null;
            mConnectThread = null;
            setState(STATE_NONE);
        }

        /**
            Cancel an in-progress connection.
         */
        public void cancel() {
            // Nothing to close if the socket was never created or is already closed.
            if (curSocket==null) return;
            try {
                curSocket.close();
            } catch (IOException e) {
                Message msg = mHandler.obtainMessage(VelographII_act.MESSAGE_TOAST);
                Bundle bundle = new Bundle();
                bundle.putString(VelographII_act.TOAST, "close() of connect socket failed");
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
            this.curSocket = null;
        }
    }
}
