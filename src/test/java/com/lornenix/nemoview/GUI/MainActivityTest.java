/*
 * Checks MainActivity on Robolectric with the default Bluetooth adapter: first the state right
 * after launch, then how adapter state broadcasts start and stop LE scanning. Each test gets a
 * fresh activity, built through setup() in the field initializer. The stateChanged helper sends
 * the state broadcast and then advances the main looper, so work queued on a timer gets to run
 * before the assertions.
 */
package com.lornenix.nemoview.GUI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.Window;

import com.lornenix.nemoview.R;

import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    @Test
    public void startsWithBothPagesWhileBluetoothIsOff() {
        // Runs pending main-looper tasks, so the title and the pager reflect the launch state.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("NEMoView disconnected", activity.getTitle().toString());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getAdapter().getCount());
        assertNotNull(activity.findViewById(R.id.monit_information));
        assertNotNull(activity.findViewById(R.id.curves_view));
    }

    @Test
    public void menuEnablesBluetoothAndStateBroadcastsMoveTheState() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Selecting the Bluetooth menu item must enable the adapter, which the next line checks.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, activity.themenu.findItem(R.id.activeBluetoooth));
        assertTrue(adapter.isEnabled());

        // On: disconnected, so the periodic tick scans.
        stateChanged(BluetoothAdapter.STATE_ON);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().contains(activity));

        // Off: no more scans, though the adapter still answers enabled.
        adapter.stopLeScan(activity);
        stateChanged(BluetoothAdapter.STATE_OFF);
        assertFalse(shadowOf(adapter).getLeScanCallbacks().contains(activity));
    }

    private static void stateChanged(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
        // Four seconds of looper time let delayed work queued after the broadcast run, such as the
        // tick that starts a scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }
}
