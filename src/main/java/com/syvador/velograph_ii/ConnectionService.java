package com.syvador.velograph_ii;

/**
 * Base for device links: shared byte helpers, command codes, connection states and the
 * 0x7e-delimited framing used on the wire.
 */
public abstract class ConnectionService {
    public static final byte CMD_PUT = 3;
    public static final byte CMD_REQ = 4;

    public static final byte SUBM_CMD_PUT = -123;
    public static final byte SUBM_CMD_REQ = 5;

    /**
     * Reads a signed Java byte as 0..255, so -123 becomes 133. Without the mask a negative byte
     * would sign-extend to a large char.
     */
    public static char FromUnsigned(byte value) {
        return (char) (((int) value) & 0xFF);
    }

    /**
     * Keeps only the low 8 bits and returns them as a signed byte. For example, 133 and 389 both
     * give -123, and 255 gives -1.
     */
    public static byte ToUnsigned(int value) {
        value = value & 0xFF;

        if (value >= 0x80) {
            value-=256;
        }

        return (byte)value;
    }

    // Constants that indicate the current connection state
    public static final int STATE_NONE = 0;       // we're doing nothing
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
    public static final int STATE_CONNECTED = 3;  // now connected to a remote device
    public static final int STATE_FAULTY_DATA = 4;  // not connected, because of faulty data read

    // Return the current connection state.
    public abstract int getState();
    // Stop all threads
    public abstract void stop();
    // Write to the device-on-the-other-end
    // @param cmdId request command ID
    // @param out The bytes to write
    public abstract boolean PutDataToDevice(byte CmdId, byte[] out);
    // Get read data from MCU
    // @param value Read byte value
    public abstract void GetDataFromDevice(byte value);
    // Set the current connection state.
    protected abstract void setState(int newState);

        /**
         * Splits received bytes into frames bounded by PPP_FRAME and unescapes them, and builds
         * escaped frames for sending. One instance holds the receive state of one stream.
         */
        protected class HDLC_DataProcessor {
            // HDLC protocol constants
            final byte PPP_FRAME = 0x7e;					// PPP Framing
            final byte PPP_ESCAPE = 0x7d;					// Escaping
            final byte PPP_ESCAPE_BIT = 0x20;				// Escaping bit

            public final int MaxBufferLen = 2048;
            public final int max_in_buff_length = MaxBufferLen - 1;   // Largest read appended to in_buffer at once

            int in_buf_offset = 0;										// In buffer offset
            public byte[] in_buffer = new byte[MaxBufferLen];                   // In buffer

            int conv_in_length = 0;									    // Converted in buffer offset
            public byte[] conv_in_buffer = new byte[MaxBufferLen];              // Converted in buffer

            public byte[] out_buffer = new byte[MaxBufferLen];                  // Out buffer

            /**
             * Reserves src_rd_len bytes at the end of in_buffer and returns where the caller
             * should write them. If the reserve would reach MaxBufferLen, all buffered bytes are
             * dropped and the new data goes to index 0. For example, offset 2000 plus 100 gives
             * offset 100 and returns 0. src_rd_len must not exceed MaxBufferLen.
             */
            public int NotIncrementedOffset(int src_rd_len)
            {
                int old_off = in_buf_offset;
                in_buf_offset += src_rd_len;
                if (in_buf_offset >= MaxBufferLen)
                {   // If buffer overflow occured
                    in_buf_offset = src_rd_len;	// Add additional data to the buffer beginning
                    old_off = 0;               // Data offset = 0
                }

                return old_off;
            }

            /**
             * Extracts one frame into conv_in_buffer and sets conv_in_length. While fewer than two
             * flags are buffered it returns false and leaves in_buffer unchanged. True with
             * conv_in_length 0 means an empty frame was dropped, so callers should loop until
             * false and skip zero-length results.
             */
            boolean ProcessNextInData()
            {
                int data_start, data_end, src_start;

                // Find FRAME flag occurence in input buffer
                for (data_start = 0; data_start < in_buf_offset; data_start++)
                {
                    if (in_buffer[data_start] == PPP_FRAME)
                        break;	// Break if flag found!
                }

                if (data_start == in_buf_offset)
                    return false;			// If no flag found so exit...

                // Find start of next frame
                for (data_end = data_start + 1; data_end < in_buf_offset; data_end++)
                {
                    if (in_buffer[data_end] == PPP_FRAME)
                        break;
                }

                // If no FRAME symbols in the left buffer part
                if (data_end >= in_buf_offset)
                {
                    return false;	// If no second flag found so exit...
                }

                // If two FRAME symbols nearly located in the buffer - ignore 'em
                if (data_start + 1 == data_end)
                {
                    // Rewind index to last flag symbol
                    in_buf_offset = in_buf_offset - data_start - 1;

                    // The second flag stays at index 0 as the opening flag of the next frame. For
                    // example, offset 5 with flags at 1 and 2 leaves offset 3, starting at that
                    // flag.
                    if (in_buf_offset > 0)
                        System.arraycopy(in_buffer, data_end, in_buffer, 0, in_buf_offset);
                    else
                        in_buf_offset = 0;

                    conv_in_length = 0;
                    return true;	// If no other data
                }

                conv_in_length = 0;
                src_start = data_start + 1; // Skip FRAME flag

                // Copy data from in_buffer to conv_in_buffer removing escaping sequences
                while (src_start < data_end)
                {
                    if (in_buffer[src_start] == PPP_ESCAPE)
                    {
                        // The byte after PPP_ESCAPE is XORed with 0x20, so 0x7d 0x5e yields 0x7e.
                        // Output is never longer than the frame, so conv_in_buffer cannot
                        // overflow.
                        conv_in_buffer[conv_in_length++] = (byte)(in_buffer[src_start + 1] ^ PPP_ESCAPE_BIT);
                        src_start+=2;		// Skip two symbols
                    }
                    else
                    { // Copy simply byte
                        conv_in_buffer[conv_in_length++] = in_buffer[src_start++];
                    }
                }

                // The closing flag and any bytes before the opening flag are discarded. The next
                // frame is found only from its own opening flag.
                data_end++;  // Last FRAME flag symbol...

                // Rest data shift - skip FRAME flag and received data
                in_buf_offset -= data_end;
                System.arraycopy(in_buffer, data_end, in_buffer, 0, in_buf_offset);

                // Exit with success
                return true;
            }

            /**
             * Worst case output is 2n+2 bytes, so the input must stay at or under 1023 bytes to
             * fit out_buffer. The result is a new array of exact length, so the next call may
             * reuse out_buffer.
             */
            byte[] hdlc_out_processed(byte[] in_buf)
            {
                int pk_start, out_off;

                out_buffer[0] = PPP_FRAME;
                out_off = 1;

                for (pk_start = 0; pk_start < in_buf.length; pk_start++)
                {
                    if ((in_buf[pk_start] == PPP_FRAME) || (in_buf[pk_start] == PPP_ESCAPE))
                    {
                        out_buffer[out_off++] = PPP_ESCAPE;
                        out_buffer[out_off++] = (byte) (in_buf[pk_start] ^ PPP_ESCAPE_BIT);
                    }
                    else
                    {
                        out_buffer[out_off++] = in_buf[pk_start];
                    }
                }

                out_buffer[out_off++] = PPP_FRAME;

                byte[] out = new byte[out_off];
                System.arraycopy(out_buffer, 0, out, 0, out_off);

                return out;
            }

        /**
         * Copies receive state only. out_buffer is rewritten by every encode, so it is not copied.
         */
        void Copy(HDLC_DataProcessor src)
        {
            in_buf_offset = src.in_buf_offset;
            System.arraycopy(src.in_buffer, 0, in_buffer, 0, MaxBufferLen);

            conv_in_length = src.conv_in_length;
            System.arraycopy(src.conv_in_buffer, 0, conv_in_buffer, 0, MaxBufferLen);
        }
    }
}
