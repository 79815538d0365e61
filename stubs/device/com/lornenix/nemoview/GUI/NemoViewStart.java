/*
 * The start: runs NEMoView on Robolectric (the Android host here) with the NEMo device stand-in
 * fed from the CSV file named by the nemo.csv setting. It does the host's part (Bluetooth on, the
 * real RFduinoService's binder for bindService), picks the device in the options menu as a user
 * would, lets the clock run through the exchange and a few polls, then prints the screen and
 * saves a PNG of each page under target/.
 *   mvn test -Dtest=NemoViewStart -Dnemo.csv=stubs/nemo-sample.csv
 */
package com.lornenix.nemoview.GUI;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;
import com.lornenix.nemoview.R;
import com.lornenix.nemoview.RFDuino.RFduinoService;
import com.lornenix.nemoview.device.NemoDevice;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Iterator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NemoViewStart {

    @Test
    public void start() throws Exception {
        // Robolectric reports every broadcast on stderr; that would bury what the screen shows.
        System.setErr(new PrintStream(OutputStream.nullOutputStream()));
        NemoDevice device = new NemoDevice("NEMo-Sample", "C0:FF:EE:00:00:01",
                Paths.get(System.getProperty("nemo.csv")));
        MainActivity activity = launch();
        run(6, device);
        pick(activity, "NEMo-Sample");
        run(75, device);

        Menu menu = activity.themenu;
        System.out.println("Title: " + activity.getTitle());
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        for (Field field : R.id.class.getFields()) {
            if (field.getName().startsWith("monit_")) {
                View view = activity.findViewById(field.getInt(null));
                String text = view instanceof TextView ? "\"" + ((TextView) view).getText() + "\"" : "";
                Integer colour = null;
                if (view instanceof ImageView && ((ImageView) view).getColorFilter() != null) {
                    colour = ((PorterDuffColorFilter) ((ImageView) view).getColorFilter()).getColor();
                } else if (view.getBackground() instanceof ColorDrawable) {
                    colour = ((ColorDrawable) view.getBackground()).getColor();
                }
                System.out.println(field.getName() + ": " + text
                        + (colour == null ? "" : String.format(" colour #%08X", colour)));
            }
        }
        GraphView graph = activity.findViewById(R.id.curves_view);
        System.out.println("Curves: X " + graph.getViewport().getMinX(false) + ".." + graph.getViewport().getMaxX(false)
                + ", Y " + graph.getViewport().getMinY(false) + ".." + graph.getViewport().getMaxY(false));
        for (Series<?> series : graph.getSeries()) {
            StringBuilder points = new StringBuilder(String.format("Curve #%08X:", series.getColor()));
            Iterator<? extends DataPointInterface> values =
                    series.getValues(series.getLowestValueX(), series.getHighestValueX());
            while (values.hasNext()) {
                DataPointInterface point = values.next();
                points.append(String.format(" (%.0f, %.1f)", point.getX(), point.getY()));
            }
            System.out.println(points);
        }
        save(activity.findViewById(R.id.monit_information), "target/monitoring.png");
        save(graph, "target/curves.png");
    }

    /**
     * The host's part: the real RFduinoService's binder answers bindService (and, as on Android,
     * unbinding does not report the service as lost), then MainActivity starts and Bluetooth is
     * turned on, with its broadcast.
     */
    public static MainActivity launch() {
        Application application = RuntimeEnvironment.getApplication();
        RFduinoService service = Robolectric.setupService(RFduinoService.class);
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, RFduinoService.class), service.onBind(null));
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        application.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        return activity;
    }

    /** Devices advertising and the clock running, one second a step. */
    public static void run(int seconds, NemoDevice... devices) {
        for (int s = 0; s < seconds; s++) {
            for (NemoDevice device : devices) {
                device.advertise(-60);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }

    /** The user picks an entry of the options menu. */
    public static void pick(MainActivity activity, String title) {
        for (int i = 0; i < activity.themenu.size(); i++) {
            if (activity.themenu.getItem(i).getTitle().toString().equals(title)) {
                activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, activity.themenu.getItem(i));
            }
        }
    }

    /** Draws the pager page that holds the view. */
    private static void save(View view, String file) throws Exception {
        while (((View) view.getParent()).getId() != R.id.pager) {
            view = (View) view.getParent();
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + file);
    }
}
