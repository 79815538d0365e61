/*
 * Runs whole sessions of MainActivity against NemoDevice objects that advertise, record each
 * request and answer from a temporary CSV of three readings. launch() writes that CSV and starts
 * the app with Bluetooth on. connect() lets the device advertise, picks it from the menu, then
 * runs four more seconds. Later steps read the device's request list through the command letter at
 * byte 2 of each request and drive the main looper until a given command has been sent. Other
 * steps feed raw chunks through notifyApp to test how frames are joined and dropped. Assertions
 * read the monitoring texts, the image tints and the black CO2 series of the graph.
 */
package com.lornenix.nemoview.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.Series;
import com.lornenix.nemoview.R;
import com.lornenix.nemoview.device.NemoDevice;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app with the device stand-in: scan, connection, exchange, pages and frames. */
@RunWith(RobolectricTestRunner.class)
public class NemoSessionTest {
    /**
     * A header row, then three readings in the columns C,c,T,H,O. The tests expect the history to
     * hold the first two rows (last CO2 800, average (600+800)/2 = 700), and the value request to
     * add the third (1500).
     */
    private static final String READINGS = "C,c,T,H,O\n600,100,20,45,10\n800,200,21,46,20\n1500,300,22,47,20\n";
    private Path csv;
    private NemoDevice device;
    private MainActivity activity;

    @Before
    public void launch() throws Exception {
        csv = Files.createTempFile("nemo", ".csv");
        Files.writeString(csv, READINGS);
        device = new NemoDevice("NEMo-1", "C0:FF:EE:00:00:01", csv);
        activity = NemoViewStart.launch();
    }

    private void connect() {
        NemoViewStart.run(4, device);
        NemoViewStart.pick(activity, "NEMo-1");
        NemoViewStart.run(4, device);
    }

    /** Runs the clock until the device has answered a request for the command. */
    private void runUntilAnswered(char command) {
        int from = device.requests.size();
        // Stops once a request with that command appears after index from, or after 60 one-second
        // steps; the final idle runs main-looper work still queued, such as handling the reply.
        for (int s = 0; s < 60 && commands(from).indexOf(command) < 0; s++) {
            NemoViewStart.run(1, device);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String commands(int from) {
        StringBuilder commands = new StringBuilder();
        for (byte[] request : device.requests.subList(from, device.requests.size())) {
            // Byte 2 of a request is its command letter, the same position CommJenneyTest checks;
            // config, types and history give "CTP".
            commands.append((char) request[2]);
        }
        return commands.toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int imageColour(int id) {
        return ((PorterDuffColorFilter) ((ImageView) activity.findViewById(id)).getColorFilter()).getColor();
    }

    private List<Double> co2Curve() {
        List<Double> points = new ArrayList<>();
        for (Series<?> series : ((GraphView) activity.findViewById(R.id.curves_view)).getSeries()) {
            // The CO2 curve is picked out by its black colour, and empty series are skipped before
            // their X range is read.
            if (series.getColor() == Color.BLACK && !series.isEmpty()) {
                series.getValues(series.getLowestValueX(), series.getHighestValueX())
                        .forEachRemaining(point -> points.add(point.getY()));
            }
        }
        return points;
    }

    private static byte[] valueFrame(float co2) {
        return valueFrame(co2, (byte) 0);
    }

    /** A GetValue reply as the device sends it, CO2 first, with the counter of its request. */
    private static byte[] valueFrame(float co2, byte counter) {
        // One record of five floats in CSV column order, stamped with the current time in seconds.
        return NemoDevice.frame('V', counter, NemoDevice.records(
                List.<float[]>of(new float[] {co2, 100, 20, 45, 10}), System.currentTimeMillis() / 1000));
    }

    private void feed(byte[]... chunks) {
        for (byte[] chunk : chunks) {
            device.notifyApp(chunk);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void scanListsNemoDevicesOnceEachAndIgnoresOthers() throws Exception {
        NemoDevice[] devices = {device, new NemoDevice("NEMo-2", "C0:FF:EE:00:00:02", csv),
                new NemoDevice("Thermo", "C0:FF:EE:00:00:03", csv)};
        // Nine two-second steps, in each of which one of the three devices advertises in turn, so
        // every device is seen three times. The menu must still hold one entry per NEMo name, here
        // the first two of three items, and nothing for "Thermo".
        for (int s = 0; s < 9; s++) {
            NemoViewStart.run(2, devices[s % 3]);
        }
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.themenu.size(); i++) {
            titles.add(activity.themenu.getItem(i).getTitle().toString());
        }
        assertEquals(3, titles.size());
        assertEquals(new HashSet<>(Arrays.asList("NEMo-1", "NEMo-2")), new HashSet<>(titles.subList(0, 2)));
    }

    @Test
    public void scanEndingBeforeAnyDeviceAndUnnamedDevicesLeaveTheScanGoing() {
        // A scan-mode broadcast and an advertisement from a device with no name come first; the
        // session must still find and connect to NEMo-1 afterwards.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
        NemoViewStart.run(3);
        activity.onLeScan(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C0:FF:EE:00:00:04"), -70, new byte[0]);
        connect();
        // The device's name and the -60 dBm that run() advertises with, followed by the connection
        // state.
        assertEquals("NEMo-1 (-60 dBm): Connected", activity.getTitle().toString());
    }

    @Test
    public void pickingTheDeviceConnects() {
        connect();
        assertEquals("NEMo-1 (-60 dBm): Connected", activity.getTitle().toString());
    }

    @Test
    public void exchangeReplaysTheHistoryIntoBothPages() {
        connect();
        runUntilAnswered('P');
        // After connecting, the app sends config, types and history in that order before the
        // history answer.
        assertEquals("CTP", commands(0));
        assertEquals("800", text(R.id.monit_LastCO2Value));
        assertEquals("700", text(R.id.monit_AvarageCO2Value));
        assertEquals(Arrays.asList(60.0, 80.0), co2Curve());
    }

    @Test
    public void getValueUpdatesValuesAveragesAndColours() {
        connect();
        runUntilAnswered('V');
        assertEquals("1500", text(R.id.monit_LastCO2Value));
        // Means over the three rows: (600+800+1500)/3 = 966.7 shows as 967. HCHO raw 20 and the
        // mean 16.67, times the 0.8123 factor from CommJenneyTest, give 16.2 and 13.5. The tints
        // follow VarValueTest's bands: 1500 is orange and 967 light green.
        assertEquals("967", text(R.id.monit_AvarageCO2Value));
        assertEquals(Color.argb(255, 255, 192, 0), imageColour(R.id.monit_lastCO2Image));
        assertEquals(Color.argb(255, 209, 232, 178), imageColour(R.id.monit_AvarageCO2Image));
        assertEquals("16.2", text(R.id.monit_LastHCHOValue));
        assertEquals("13.5", text(R.id.monit_AvarageHCHOValue));
        assertEquals("22.0", text(R.id.monit_TempValue));
        assertEquals(Color.argb(255, 141, 198, 67),
                ((ColorDrawable) activity.findViewById(R.id.monit_TempValue).getBackground()).getColor());
        assertTrue(text(R.id.monit_information).matches("Since: \\d+'  Last: \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void curvesFollowTheValuesAndTheYLimitShrinksAndGrows() {
        GraphView graph = activity.findViewById(R.id.curves_view);
        connect();
        runUntilAnswered('P');
        // The history points 60 and 80 (CO2 divided by ten) give a top of 90; after the point 150
        // the limit is 160.
        assertEquals(90, graph.getViewport().getMaxY(false), 0);
        runUntilAnswered('V');
        assertEquals(Arrays.asList(60.0, 80.0, 150.0), co2Curve());
        assertEquals(160, graph.getViewport().getMaxY(false), 0);
        assertTrue(graph.getViewport().getMinX(false) > 0);
    }

    @Test
    public void disconnectionReturnsToDisconnectedAndRestartsWithConfig() {
        connect();
        runUntilAnswered('V');
        int before = device.requests.size();
        // After the drop, the title keeps the device prefix, exactly one service connection has
        // been unbound, and running the clock again repeats config, types and history.
        device.disconnect();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NEMo-1 (-60 dBm): disconnected", activity.getTitle().toString());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        runUntilAnswered('P');
        assertEquals("CTP", commands(before));
    }

    @Test
    public void framesAreJoinedAndBrokenOnesDropped() throws Exception {
        connect();
        runUntilAnswered('P');
        feed(valueFrame(1234));
        assertEquals("1234", text(R.id.monit_LastCO2Value));

        byte[] badHeader = valueFrame(999);
        // Byte 6 lies in the header, so flipping one bit fails the header check; only the first
        // chunk of the bad frame is sent, and the following whole frame must still be read.
        badHeader[6] ^= 1;
        feed(Arrays.copyOf(badHeader, NemoDevice.CHUNK), valueFrame(1111));
        assertEquals("1111", text(R.id.monit_LastCO2Value));

        feed(Arrays.copyOf(valueFrame(999), NemoDevice.CHUNK));
        // Thread.sleep makes 2.1 s of wall time pass after a lone first chunk, not looper time;
        // the next frame is then expected to be read on its own and show 1222.
        Thread.sleep(2100);
        feed(valueFrame(1222));
        assertEquals("1222", text(R.id.monit_LastCO2Value));

        // A frame with a 240-byte body is fed in CHUNK pieces, then one chunk of zero bytes; the
        // next value frame must still decode afterwards.
        byte[] longFrame = NemoDevice.frame('V', (byte) 0, new byte[240]);
        for (int from = 0; from < 240; from += NemoDevice.CHUNK) {
            feed(Arrays.copyOfRange(longFrame, from, from + NemoDevice.CHUNK));
        }
        feed(new byte[NemoDevice.CHUNK], valueFrame(1333));
        assertEquals("1333", text(R.id.monit_LastCO2Value));

        // The second reply has its own counter, so its header differs from the first one's.
        byte[] first = valueFrame(1444);
        byte[] second = valueFrame(1555, (byte) 1);
        // Both replies arrive in one notification, and the value shown must come from the second,
        // so the app has to split them.
        byte[] twoFrames = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, twoFrames, first.length, second.length);
        feed(twoFrames);
        assertEquals("1555", text(R.id.monit_LastCO2Value));
    }
}
