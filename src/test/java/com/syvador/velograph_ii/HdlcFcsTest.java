/*
 * Checks the reader's receive path and the command builders against byte sequences worked by hand.
 * frame() builds a device reply with its FCS16 appended and HDLC framing applied. read() copies
 * those bytes into the processor's input buffer and calls check_send_res_data. Each complete frame
 * with a good FCS then arrives as a Message on the main-looper handler, which keeps a copy in got.
 */
package com.syvador.velograph_ii;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** FCS16 and HDLC framing of the stream links, through the reader's own check_send_res_data. */
@RunWith(RobolectricTestRunner.class)
public class HdlcFcsTest {
    /**
     * Holds copies of the delivered messages, because the looper recycles a Message once its
     * handler returns.
     */
    private final List<Message> got = new ArrayList<>();
    private ConnectionServiceHandlered.BasicConnectedThread reader;

    @Before
    public void setUp() {
        Handler handler = new Handler(Looper.getMainLooper(), msg -> got.add(Message.obtain(msg)));
        // An inner BasicConnectedThread needs an outer BluetoothConnectionService, and that
        // service's handler is the one that collects the frames.
        reader = new BluetoothConnectionService(handler).new BasicConnectedThread();
    }

    // A device reply: header, data and FCS16, framed as the device sends it.
    private byte[] frame(int... body) {
        // The two bytes after the body take the FCS, low byte first, the order the check value
        // assertion reads it in.
        byte[] p = new byte[body.length + 2];
        for (int i = 0; i < body.length; i++) p[i] = (byte) body[i];
        FCS16Calculator.addfcs16(p, 0, body.length);
        return reader.hdlc_processor.hdlc_out_processed(p);
    }

    // What a reader thread does with each read: append, then pass on complete frames.
    private void read(byte[] b, int from, int to) {
        ConnectionService.HDLC_DataProcessor h = reader.hdlc_processor;
        // The chunk goes into in_buffer at the offset NotIncrementedOffset gives for its length,
        // and the frame check then runs on it.
        System.arraycopy(b, from, h.in_buffer, h.NotIncrementedOffset(to - from), to - from);
        reader.check_send_res_data();
        // Delivers the messages the check posted, so got is complete before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void requestsAndReplyWithFlagAndEscapeBytes() {
        byte[] check = "123456789??".getBytes();
        FCS16Calculator.addfcs16(check, 0, 9);
        assertEquals(0x906E, (check[9] & 0xFF) | (check[10] & 0xFF) << 8);   // CRC-16/X-25 check value

        reader.generate_write_for_read_cmd((byte) 48);
        // Read command 48 is header byte 4, the command, a zero 16-bit length, then its FCS.
        assertArrayEquals(new byte[] {4, 48, 0, 0, (byte) 0x9c, 8}, reader.res_write_buffer);
        // Write command 56 with two data bytes is header 3, the command, length 2 low byte first,
        // the data, then the FCS.
        assertArrayEquals(new byte[] {3, 56, 2, 0, 3, 0, 0x1d, 0x66}, reader.generate_write_cmd((byte) 56, new byte[] {3, 0}));

        byte[] wire = frame(5, 51, 3, 0, 0x7E, 0x01, 0x7D);
        // 0x7E and 0x7D inside the frame each go out as 0x7D followed by the byte with bit 5
        // flipped: 0x7E becomes 0x7D 0x5E, and 0x7D becomes 0x7D 0x5D.
        assertArrayEquals(new byte[] {0x7E, 5, 51, 3, 0, 0x7D, 0x5E, 1, 0x7D, 0x5D},
                Arrays.copyOf(wire, 10));
        read(wire, 0, wire.length);
        assertEquals(1, got.size());
        assertEquals(3, got.get(0).what);
        assertEquals(5, got.get(0).arg1);
        assertEquals(51, got.get(0).arg2);
        assertArrayEquals(new byte[] {0x7E, 0x01, 0x7D}, (byte[]) got.get(0).obj);
    }

    @Test
    public void frameSplitAcrossReadsAfterAnEscapeIsDeliveredOnce() {
        byte[] wire = frame(5, 44, 2, 0, 0x7D, 0x10);
        // Index 5 holds the first escape byte: the wire starts with the flag and four header
        // bytes, then 0x7D 0x5D for the data byte 0x7D.
        int cut = 6;   // just after the escape byte 0x7D
        assertEquals(0x7D, wire[cut - 1]);
        read(wire, 0, cut);
        assertEquals(0, got.size());
        read(wire, cut, wire.length);
        assertEquals(1, got.size());
        assertArrayEquals(new byte[] {0x7D, 0x10}, (byte[]) got.get(0).obj);
    }

    @Test
    public void badFcsFrameIsDroppedAndTheNextFrameIsRead() {
        byte[] bad = frame(5, 51, 1, 0, 9);
        // Index 5 is the data byte 9, after the flag and four header bytes, and one flipped bit
        // makes its FCS fail.
        bad[5] ^= 1;   // the data byte
        byte[] ack = frame(0x85, 50, 0, 0);
        byte[] both = Arrays.copyOf(bad, bad.length + ack.length);
        System.arraycopy(ack, 0, both, bad.length, ack.length);
        read(both, 0, both.length);
        assertEquals(1, got.size());
        // The ack's first header byte 0x85 comes back as a signed byte, -123.
        assertEquals(-123, got.get(0).arg1);
        assertEquals(50, got.get(0).arg2);
    }
}
