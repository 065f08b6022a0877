package com.syvador.velograph_ii;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Arrays;

/**
 * Base of the byte-stream links (Bluetooth, USB): state reported to the activity's handler, and
 * the packets of UDPConnectionService carried in HDLC frames.
 */
public abstract class ConnectionServiceHandlered extends ConnectionService {

    protected final Handler mHandler;

    // 0 - none, 2 - connecting, 3 - connected; polled by the reader threads
    protected volatile int mState = STATE_NONE;

    public ConnectionServiceHandlered(Handler handler) {
        mHandler = handler;
    }

    @Override
    public int getState() {
        return mState;
    }

    /**
     * The new state goes to the handler as arg1 of message 1.
     */
    @Override
    protected void setState(int state) {
        mState = state;

        // 1 - state change message
        mHandler.obtainMessage(VelographII_act.MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Called from the reader thread. It only reports; the handler stops the connection on the UI
     * thread, because stop() joins the reader.
     */
    protected void connectionLost() {
        Message msg = mHandler.obtainMessage(VelographII_act.MESSAGE_TOAST);
        Bundle bundle = new Bundle();
        bundle.putString(VelographII_act.TOAST, "Device connection was lost");
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Receive state and packet building of one connection. Subclasses read the stream into
     * hdlc_processor.in_buffer and call check_send_res_data().
     */
    protected class BasicConnectedThread extends Thread {
        protected HDLC_DataProcessor hdlc_processor = new HDLC_DataProcessor();
        // Read request: 4, cmd, count 0, FCS16
        protected byte[] res_write_buffer = new byte[6];

        protected void generate_write_for_read_cmd(byte cmd) {
            res_write_buffer[0] = CMD_REQ;
            res_write_buffer[1] = cmd;
            res_write_buffer[2] = 0;
            res_write_buffer[3] = 0;
            FCS16Calculator.addfcs16(res_write_buffer, 0, 4);
        }

        /**
         * Write request: 3, cmd, little-endian count, data, FCS16 over everything before it.
         */
        protected byte[] generate_write_cmd(byte cmd, byte[] data) {
            byte[] snd_buf = new byte[6 + data.length];
            snd_buf[0] = CMD_PUT;
            snd_buf[1] = cmd;
            snd_buf[2] = (byte) data.length;
            snd_buf[3] = (byte) (data.length >> 8);
            System.arraycopy(data, 0, snd_buf, 4, data.length);
            FCS16Calculator.addfcs16(snd_buf, 0, data.length + 4);
            return snd_buf;
        }

        /**
         * Sends each complete frame with a good FCS16 to the handler as message 3: a read reply (5)
         * with the payload between the 4-byte header and the FCS, an acknowledge (0x85) without.
         * Frames shorter than 4 bytes and other commands are dropped.
         */
        protected void check_send_res_data() {
            while (hdlc_processor.ProcessNextInData()) {
                int len = hdlc_processor.conv_in_length;
                byte[] data = hdlc_processor.conv_in_buffer;
                if (len < 4 || !FCS16Calculator.checkfcs16(data, 0, len - 2))
                    continue;
                switch (data[0]) {
                    case SUBM_CMD_REQ: // read response
                        if (len >= 6)
                            mHandler.obtainMessage(VelographII_act.MESSAGE_READ, data[0], data[1], Arrays.copyOfRange(data, 4, len - 2)).sendToTarget();
                        break;
                    case SUBM_CMD_PUT: // acknowledge
                        mHandler.obtainMessage(VelographII_act.MESSAGE_READ, data[0], data[1]).sendToTarget();
                        break;
                    default:
                        break;
                }
            }
        }

        // The subclasses close their own stream; the base holds nothing to release.
        public void cancel() {
        }
    }
}
