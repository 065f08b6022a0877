/*
 * Carries commands to a device over UDP and passes its replies back to the UI Handler. A worker
 * thread opens a DatagramSocket, resolves ip_addres, reports STATE_CONNECTED, starts a receive
 * thread and then waits on its own monitor. PutDataToDevice and GetDataFromDevice store one
 * command in the worker and notify it. Each wake-up sends one frame to port 2000: command byte,
 * data type, a 16-bit little-endian count, the payload and an FCS16. The receive thread checks the
 * FCS of each datagram and forwards read responses and acknowledgements as MESSAGE_READ. stop sets
 * STATE_NONE and notifies; the worker then closes the socket and joins the receive thread.
 */
package com.syvador.velograph_ii;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class UDPConnectionService extends ConnectionService
{
    /**
     * Must be set through SetIPaddr before start(), because the worker resolves it with
     * InetAddress.getByName when it runs.
     */
    private String ip_addres;
    /**
     * Target for state-change, toast and read messages posted from the caller thread, the worker
     * and the receive thread alike.
     */
    private final Handler mHandler;

    public UDPConnectionService(Handler a_mHendler)
    {
        mHandler = a_mHendler;

    }

    private SetupSendThread mSetupSendThread = null;

    // 0 - none, 2 - connecting, 3 - connected
    private int mState = STATE_NONE;

    /**
     * Posts the new state as arg1 of MESSAGE_STATE_CHANGE, so the Handler's thread learns of
     * changes made by the worker, such as the switch to STATE_CONNECTED after the address
     * resolves.
     */
    @Override
    protected void setState(int state)
    {
        mState = state;

        // 1 - state change message
        mHandler.obtainMessage(VelographII_act.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    @Override
    public synchronized int getState()
    {
        return mState;
    }
    public String GetIPaddr()
    {
        return ip_addres;
    }
    public void SetIPaddr(String a_ip_addres)
    {
        ip_addres = a_ip_addres;
    }
    /**
     * Returns true whenever a worker object exists, even one that has already ended. It only wakes
     * and joins a worker that is alive and has reached its wait loop (is_locked); a worker still
     * opening its socket holds its own monitor, so GetLockedState waits until it gets there.
     */
    protected boolean stop_setupsendthread()
    {
        if (mSetupSendThread != null)
        {
            if(mSetupSendThread.isAlive())
            {
                if (mSetupSendThread.GetLockedState())
                {
                    mState = STATE_NONE;
                    synchronized (mSetupSendThread)
                    {
                        mSetupSendThread.notify();
                    }
                    try
                    {
                        mSetupSendThread.join();
                        Log.d("Wifi__", "thread join ok");
                    }
                    catch (InterruptedException e)
                    {
                        // 6 - toast message
                        Message toast_msg = mHandler.obtainMessage(VelographII_act.MESSAGE_TOAST);
                        Bundle tost_content = new Bundle();
                        tost_content.putString(VelographII_act.TOAST, "Interrupt on stopping thread");
                        toast_msg.setData(tost_content);
                        mHandler.sendMessage(toast_msg);
                    }

                }
            }
            return true;
        }
        return false;
    }
    /**
     * Stops any earlier worker first, then always replaces the reference with a fresh worker that
     * builds a new socket.
     */
    public void start()
    {
        stop_setupsendthread();

        mSetupSendThread = new SetupSendThread();
        mSetupSendThread.start();
    }

    @Override
    public void stop()
    {
            // Posts STATE_NONE and drops the reference only when a worker object existed; with no
            // worker, nothing is posted.
            if(stop_setupsendthread())
            {
                setState(STATE_NONE);

                mSetupSendThread = null;
            }
    }

    /**
     * The synchronized notify can only proceed while the worker sits in wait(), so a caller blocks
     * while an earlier send is running. True means the command was handed over, not that the
     * datagram was sent.
     */
    @Override
    public boolean PutDataToDevice(byte DataType, byte[] Data)
    {
        if(mState == STATE_CONNECTED)
        {
            mSetupSendThread.SetWrite(DataType, Data) ;
            synchronized (mSetupSendThread)
            {
                mSetupSendThread.notify();
            }
            return true;
        }
        return false;
    }
    /**
     * Sends only the request; the answer arrives later, through the receive thread, as a
     * MESSAGE_READ.
     */
    @Override
    public void GetDataFromDevice(byte DataType)
    {
        if(mState == STATE_CONNECTED)
        {
            mSetupSendThread.SetWriteForRead(DataType) ;
            synchronized (mSetupSendThread)
            {
                mSetupSendThread.notify();
            }
        }
    }

    /**
     * Owns the socket and performs every send, so all network output happens off the caller's
     * thread.
     */
    private class SetupSendThread extends Thread
    {
        DatagramSocket socket;
        InetAddress address;

        /**
         * Destination port for every datagram this worker sends.
         */
        int port = 2000;

        byte []data;
        byte com_type;

        /**
         * Six-byte read-request frame, reused for every read request: CMD_REQ, type, a zero count
         * in two bytes, then the two bytes left for addfcs16.
         */
        protected ByteBuffer res_write_buf;
        protected byte [] res_write_buffer;

        protected boolean is_locked = false;
        synchronized public boolean GetLockedState()
        {
            return is_locked;
        }

        /**
         * Chooses, on the next wake-up, between sending a read request and sending the stored data
         * frame.
         */
        boolean write_for_read = false;
        public void SetWrite(byte SomeDataType, byte[] Data)
        {
            write_for_read = false;
            com_type = SomeDataType;
            data = Data;
        }
        /**
         * Leaves data untouched; only the type travels in a read request.
         */
        public void SetWriteForRead(byte SomeDataType)
        {
            write_for_read = true;
            com_type = SomeDataType;
        }
        /**
         * Synchronized over the whole body so wait() and the callers' notify() share this monitor,
         * which is released only while waiting.
         */
        @Override
        synchronized public void run()
        {
            res_write_buf = ByteBuffer.allocate(6);
            res_write_buf.order(ByteOrder.LITTLE_ENDIAN);
            res_write_buffer = res_write_buf.array();

            try
            {
                // The no-argument socket binds to any free local port; replies sent back to that
                // port are read by ReseiveThread on the same socket.
                socket = new DatagramSocket();
                Log.d("Wifi__","Socket OK");

            }
            catch (SocketException e)
            {
                Message toast_msg = mHandler.obtainMessage(VelographII_act.MESSAGE_TOAST);
                Bundle tost_content = new Bundle();
                tost_content.putString(VelographII_act.TOAST, "Socket create error");
                toast_msg.setData(tost_content);
                mHandler.sendMessage(toast_msg);
                Log.e("Wifi__",String.valueOf(e));
                return;
            }
            try
            {
                // On failure the socket is closed and the worker ends without ever reporting
                // STATE_CONNECTED.
                address = InetAddress.getByName(ip_addres);
                Log.d("Wifi__","upd ip " + address);
            }
            catch (UnknownHostException e)
            {
                Message toast_msg = mHandler.obtainMessage(VelographII_act.MESSAGE_TOAST);
                Bundle tost_content = new Bundle();
                tost_content.putString(VelographII_act.TOAST, "Unknown Host");
                toast_msg.setData(tost_content);
                mHandler.sendMessage(toast_msg);
                socket.close();
                socket = null;
                return;
            }

            setState(STATE_CONNECTED);
            // Set while this thread still holds its monitor, so GetLockedState can first return it
            // only after the loop below enters wait().
            is_locked = true;

            ReseiveThread Rthr = new ReseiveThread(socket);

            Rthr.start();
            Log.d("Wifi__","---------- upd ip rec thread start ----------");
            try
            {
                // Each notify produces one pass: either one datagram is sent, or, once mState is
                // STATE_NONE, cleanup runs and the loop ends.
                while (mState != STATE_NONE)
                {
                    wait();
                    switch (mState)
                    {
                        case STATE_NONE:
                        {

                            Log.d("Wifi__","upd case NONE ");
                            // Closing the socket makes the receive thread's blocked receive()
                            // throw; its isClosed check then ends it, so the join below returns.
                            socket.close();
                            Rthr.join();
                            socket = null;
                            break;
                        }
                        case STATE_CONNECTED:
                        case STATE_CONNECTING:
                        {

                            Log.d("Wifi__","upd ip socket connected ");
                            if(write_for_read)
                            {
                                // Network access is allowed on this thread only for the send; the
                                // finally block restores the previous policy even when send
                                // throws.
                                StrictMode.ThreadPolicy old_policy = StrictMode.getThreadPolicy();
                                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitNetwork().build());
                                try
                                {
                                    // The buffer is reused, so writing starts again at 0. Because
                                    // array() backs it, the puts land directly in
                                    // res_write_buffer.
                                    res_write_buf.position(0);

                                    // read request
                                    res_write_buf.put(CMD_REQ);
                                    res_write_buf.put(com_type);
                                    // putChar writes 16 bits in the buffer's little-endian order.
                                    // For type 5 the frame is CMD_REQ, 5, 0, 0 followed by two FCS
                                    // bytes.
                                    res_write_buf.putChar('\0');//count
                                    FCS16Calculator.addfcs16(res_write_buffer, 0, 4);
                                    Log.d("Wifi__", "res write buf contents " + Arrays.toString(res_write_buf.array()));

                                    DatagramPacket Dpacket = new DatagramPacket(res_write_buffer, res_write_buffer.length,  address , port);
                                    Log.d("Wifi__", "Packet contents " + Arrays.toString(Dpacket.getData()));

                                    socket.send(Dpacket);

                                    Log.d("Wifi__", "msg sent ");

                                }
                                catch (IOException e)
                                {
                                    Message toast_msg = mHandler.obtainMessage(VelographII_act.MESSAGE_TOAST);
                                    Bundle tost_content = new Bundle();
                                    Log.e("Wifi__", "Error while sending msg " + e.getLocalizedMessage());
                                    tost_content.putString(VelographII_act.TOAST, "Exception on write " + e.getLocalizedMessage());
                                    toast_msg.setData(tost_content);
                                    mHandler.sendMessage(toast_msg);

                                    e.printStackTrace();
                                }finally
                                {
                                    StrictMode.setThreadPolicy(old_policy);
                                }
                            }
                            else
                            {
                                try
                                {
                                    ByteBuffer send_buffer;
                                    byte [] snd_buf;
                                    // Four header bytes, the payload and two FCS bytes. For a
                                    // 3-byte payload the frame is 9 bytes: the count is stored as
                                    // 3,0, the data goes to 4..6, and the FCS of bytes 0..6 goes
                                    // to 7..8.
                                    send_buffer = ByteBuffer.allocate(6 + data.length);
                                    send_buffer.order(ByteOrder.LITTLE_ENDIAN);
                                    // write request
                                    send_buffer.put(CMD_PUT);
                                    send_buffer.put(com_type);
                                    // The cast keeps only the low 16 bits of the length, so the
                                    // count field covers payloads up to 65535 bytes.
                                    send_buffer.putChar((char)data.length);//count
                                    snd_buf = send_buffer.array();
                                    // The payload is copied straight into the backing array at
                                    // offset 4, after the header written through the buffer.
                                    System.arraycopy(data, 0, snd_buf, 4, data.length);
                                    FCS16Calculator.addfcs16(snd_buf,0,(data.length + 4));

                                    DatagramPacket Dpacket = new DatagramPacket(snd_buf, snd_buf.length,  address , port);

                                    socket.send(Dpacket);


                                    send_buffer.clear();
                                }
                                catch (IOException e)
                                {
                                    Message toast_msg = mHandler.obtainMessage(VelographII_act.MESSAGE_TOAST);
                                    Bundle tost_content = new Bundle();
                                    tost_content.putString(VelographII_act.TOAST, "Exception on write " + e.getLocalizedMessage());
                                    toast_msg.setData(tost_content);
                                    mHandler.sendMessage(toast_msg);
                                    Log.e("Wifi__", "Error when !write_for_read " + e.getLocalizedMessage());

                                }

                            }

                            break;
                        }
                        default:
                            break;
                    }

                }
        }catch (InterruptedException e)
        {
            Message toast_msg = mHandler.obtainMessage(VelographII_act.MESSAGE_TOAST);
            Bundle tost_content = new Bundle();
            tost_content.putString(VelographII_act.TOAST, "Exception on write " + e.getLocalizedMessage());
            toast_msg.setData(tost_content);
            mHandler.sendMessage(toast_msg);

            socket.close();
        }

            // Cleared after the loop so GetLockedState no longer reports a worker waiting for
            // commands.
            is_locked = false;

        }
    }

    /**
     * Reads datagrams until the shared socket is closed by the worker and turns valid frames into
     * Handler messages.
     */
    private class ReseiveThread extends Thread
    {
        /**
         * One buffer serves every datagram; a datagram longer than BUFFER_LENGTH is truncated to
         * it by receive().
         */
        byte buffer[] = new byte[BUFFER_LENGTH];
        public static final int BUFFER_LENGTH = 1024;
        DatagramSocket socket;
        DatagramPacket res_packet;

        ReseiveThread(DatagramSocket a_socket)
        {
            socket = a_socket;
        }
        @Override
        public void run(){

            for (;;)
            {
                if(socket == null || socket.isClosed())
                {
                    break;//just exit from thread
                }

                // A new packet each pass resets the receivable length to the full buffer, since
                // receive() shrinks it to the size of the last datagram.
                res_packet = new DatagramPacket(buffer, BUFFER_LENGTH);
                try
                {
                    socket.receive(res_packet);

                    Log.d("Wifi__","upd ip socket rec ___________ ");

                }
                catch (IOException e)
                {
                    // the packet buffer is processed below in any case
                }
                finally
                {

                    int len = res_packet.getLength();
                    // Four bytes is the smallest frame checked here: command, type and the two FCS
                    // bytes.
                    if (len >= 4)
                    {
						byte[] data = res_packet.getData();

						// The last two bytes are the FCS over everything before them.
						if (FCS16Calculator.checkfcs16(data, 0, (len - 2))) //check if CRC is OK
						{
							byte rec_command = data[0];
							byte rec_param = data[1];

							switch (rec_command)
							{
								case SUBM_CMD_REQ: // read response
								{
									// The payload length comes from the datagram size, not the
									// count field: len 10 gives 4 payload bytes, copied from
									// offsets 4..7.
									if (len < 6)
									{
										break;
									}
									len = len - 6;
									byte[] dataBuf = new byte[len];

									System.arraycopy(data, 4, dataBuf, 0, len);

                                    // arg1 carries the command, arg2 the data type and obj the
                                    // copied payload; the copy is needed because buffer is
                                    // overwritten by the next receive.
                                    Message readMsg = mHandler.obtainMessage(VelographII_act.MESSAGE_READ, rec_command, rec_param, dataBuf);
                                    mHandler.sendMessage(readMsg);
                                    break;
                                }
                                // Java bytes are signed, so SUBM_CMD_PUT (-123) is the byte 0x85. An
                                // acknowledge carries no payload.
                                case SUBM_CMD_PUT: // acknowledge
                                {
                                    Message writeMsg = mHandler.obtainMessage(VelographII_act.MESSAGE_READ, rec_command, rec_param);
                                    mHandler.sendMessage(writeMsg);
                                    break;
                                }
                                default:
                                    break;
                            }

                        }
                    }
                }
            }
        }


    }
}
