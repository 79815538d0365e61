/*
 * Exercises the CommJenney wrapper directly: the builders of request frames, the header and CRC
 * checks, and the parser that fills queues of VarValue measures. Each test starts from
 * CommJenney.init(), after MainActivity's class is initialised, so the counters and the types
 * start fresh. Frames come from NemoDevice.frame and NemoDevice.records and are padded to the
 * 255-byte buffer. Value replies decode only after a 'C' frame giving the number of types and a
 * 'T' frame giving the type letters, which configure() sends.
 */
package com.lornenix.nemoview.NativeWrappers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lornenix.nemoview.GUI.MainActivity;
import com.lornenix.nemoview.VarValue;
import com.lornenix.nemoview.device.NemoDevice;

import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommJenneyTest {

    @Before
    public void load() throws Exception {
        // MainActivity's own static block loads the library.
        Class.forName(MainActivity.class.getName());
        CommJenney.init();
    }

    private static byte[] values(long time, float... values) {
        return NemoDevice.records(List.<float[]>of(values), time);
    }

    /** The app's 255-byte receive buffer holding one frame. */
    private static byte[] buffer(byte[] frame) {
        // Zeros follow the frame, so the parser has to take the frame's length from its header
        // rather than from the array.
        return Arrays.copyOf(frame, 255);
    }

    private static void configure(String types) {
        // The 'C' body is one byte, the number of types; the 'T' body is the letters themselves,
        // so "CO" gives 2, then 'C' and 'O'.
        assertTrue(CommJenney.ComParser_ParsMessage(buffer(NemoDevice.frame('C', (byte) 1, new byte[] {(byte) types.length()}))));
        assertTrue(CommJenney.ComParser_ParsMessage(buffer(NemoDevice.frame('T', (byte) 2, types.getBytes()))));
    }

    @Test
    public void requestsAreValidFramesWithRisingCounters() {
        byte[][] requests = {CommJenney.ComBuilder_Config(), CommJenney.ComBuilder_VarType(),
                CommJenney.ComBuilder_GetPreviousValues(), CommJenney.ComBuilder_GetValue(), CommJenney.ComBuilder_GetStatus()};
        String commands = "CTPVS";
        // Each builder call raises the shared counter by one, so the five requests carry 1 to 5,
        // and header offset plus message size must equal each built length.
        for (int i = 0; i < requests.length; i++) {
            byte[] request = buffer(requests[i]);
            assertTrue(CommJenney.ComTools_CheckHeader(request));
            assertTrue(CommJenney.ComTools_CheckCrc(request));
            assertEquals(commands.charAt(i), request[2]);
            assertEquals(i + 1, CommJenney.ComParser_counter(request));
            assertEquals(requests[i].length,
                    CommJenney.ComTools_GetHeaderOffsetSize(request) + CommJenney.ComTools_GetMsgSize(request));
        }
        assertEquals(5, CommJenney.ComBuilder_counter());
        // init() resets the counter, so the next request is numbered 1 again.
        CommJenney.init();
        CommJenney.ComBuilder_GetValue();
        assertEquals(1, CommJenney.ComBuilder_counter());
    }

    @Test
    public void repliesAreParsedIntoMeasuresInTypeOrder() {
        configure("CO");
        assertTrue(CommJenney.ComParser_ParsMessage(buffer(NemoDevice.frame('V', (byte) 3, values(1700000000, 450f, 12.5f)))));
        // Measures come out one per call in type order: 'C' gets 450 and 'O' gets 12.5, both
        // stamped with the record time; a third call gives null once the queue is empty.
        VarValue co2 = CommJenney.ComParser_GetMesure();
        VarValue hcho = CommJenney.ComParser_GetMesure();
        assertNull(CommJenney.ComParser_GetMesure());
        assertEquals('C', co2.getType());
        assertEquals(450, co2.getRawValue(), 0);
        assertEquals(1700000000L, co2.getCDate());
        assertEquals('O', hcho.getType());
        assertEquals(12.5, hcho.getRawValue(), 0);

        // Two records of two values each are flattened into four history measures in record order.
        byte[] history = NemoDevice.records(List.of(new float[] {1, 2}, new float[] {3, 4}), 1000);
        assertTrue(CommJenney.ComParser_ParsMessage(buffer(NemoDevice.frame('P', (byte) 4, history))));
        double[] expected = {1, 2, 3, 4};
        for (double value : expected) {
            assertEquals(value, CommJenney.ComParser_GetPreviousMesures().getRawValue(), 0);
        }
        assertNull(CommJenney.ComParser_GetPreviousMesures());
    }

    @Test
    public void corruptedFramesAreRefused() {
        configure("C");
        byte[] frame = NemoDevice.frame('V', (byte) 3, values(1700000000, 450f));
        byte[] badHeader = frame.clone();
        // Flipping a bit of byte 6 fails the header check; flipping the last byte leaves the
        // header valid but fails the CRC.
        badHeader[6] ^= 1;
        assertFalse(CommJenney.ComTools_CheckHeader(badHeader));
        assertFalse(CommJenney.ComParser_ParsMessage(buffer(badHeader)));
        byte[] badCrc = frame.clone();
        badCrc[frame.length - 1] ^= 1;
        assertTrue(CommJenney.ComTools_CheckHeader(badCrc));
        assertFalse(CommJenney.ComTools_CheckCrc(buffer(badCrc)));
        assertFalse(CommJenney.ComParser_ParsMessage(buffer(badCrc)));
        // 'X' is not a known command, so even a frame built normally fails the header check.
        byte[] unknownCommand = NemoDevice.frame('X', (byte) 3, new byte[0]);
        assertFalse(CommJenney.ComTools_CheckHeader(unknownCommand));
        // A frame cut short of its header's length.
        assertFalse(CommJenney.ComTools_CheckCrc(Arrays.copyOf(frame, frame.length - 1)));
        // None of the refused frames queued a measure.
        assertNull(CommJenney.ComParser_GetMesure());
    }

    @Test
    public void valuesNeedTheTypesFirst() {
        // Without configure() a value reply is refused and nothing is queued.
        assertFalse(CommJenney.ComParser_ParsMessage(buffer(NemoDevice.frame('V', (byte) 1, values(1700000000, 450f)))));
        assertNull(CommJenney.ComParser_GetMesure());
    }

    @Test
    public void formaldehydeIsConvertedToPpb() {
        // Raw 10 of type 'O' becomes 8.123, a factor of 0.8123; any other type gives -1.
        assertEquals(8.123, CommJenney.HCHO_setValue(1700000000L, 10, 'O'), 1e-9);
        assertEquals(-1, CommJenney.HCHO_setValue(1700000000L, 10, 'C'), 0);
    }
}
