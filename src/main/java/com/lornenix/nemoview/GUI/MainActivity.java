/*
 * Hosts a two-page pager of monitoring and curve fragments and connects to a Bluetooth LE sensor
 * advertising the RFduino service UUID. Scan results whose names start with "NEMo" become
 * options-menu entries. Picking one, or the 5 s auto-pick in the polling handler, binds
 * RFduinoService and connects. Connection progress is an ordered integer that moves only through
 * upgradeState and downgradeState. Incoming byte chunks are rebuilt into frames starting with 0xFA
 * and parsed by CommJenney. A request chain then runs config, variable types, previous values and
 * logging, and each decoded VarValue goes to both fragments.
 */
package com.lornenix.nemoview.GUI;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lornenix.nemoview.NativeWrappers.CommJenney;
import com.lornenix.nemoview.R;
import com.lornenix.nemoview.RFDuino.BluetoothHelper;
import com.lornenix.nemoview.RFDuino.RFduinoService;
import com.lornenix.nemoview.VarValue;

import java.util.UUID;

/**
 * Implementing LeScanCallback makes this activity the receiver of startLeScan results in onLeScan.
 * The listener interfaces give the fragments a callback into the activity.
 */
public class MainActivity extends AppCompatActivity implements BluetoothAdapter.LeScanCallback ,MonitoringFragment.OnFragmentInteractionListener, CurvesFragment.OnFragmentInteractionListener, SettingsFragment.OnFragmentInteractionListener {




    private final static String TAG = MainActivity.class.getSimpleName();

    /*
     * State
     */
    private static final int STATE_BLUETOOTH_OFF = 1;
    /**
     * The numeric order of these states matters: upgradeState and downgradeState compare values,
     * so a new state must fit into the sequence off < disconnected < connecting < connected.
     */
    private static final int STATE_DISCONNECTED = 2;
    private static final int STATE_CONNECTING = 3;
    private static final int STATE_CONNECTED = 4;

    /**
     * Starts at 0, below every named state. The first updateUi in onCreate therefore sets the
     * title "NEMoView disconnected".
     */
    private int state;

    /**
     * Set when this activity starts an LE scan and cleared once a device is chosen. It is also
     * cleared by scanModeReceiver when the adapter stops scanning.
     */
    private boolean scanStarted;
    /**
     * Mirrors the adapter's scan mode through scanModeReceiver. updateState clears it whenever the
     * state drops to disconnected or lower.
     */
    private boolean scanning;

    /**
     * Null on hardware without Bluetooth, which is why most uses check it first.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Holds the most recent scan result. onServiceConnected connects to its address.
     */
    private BluetoothDevice bluetoothDevice;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected. send() does nothing while it
     * is null.
     */
    private RFduinoService rfduinoService;

    /**
     * The {@link PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;

    /**
     * The pager adapter assigns these when it creates each page. They stay null until then, hence
     * the null checks before use.
     */
    MonitoringFragment monitoring;
    CurvesFragment curves;
    SettingsFragment settings;

    //Data
    final int MAX_DATA = 255;
    /**
     * Reassembly buffer for one frame, filled from its leading 0xFA byte onward. Frames longer
     * than MAX_DATA are dropped.
     */
    byte[] currentData = new byte[MAX_DATA];
    /**
     * Number of valid bytes in currentData.
     */
    int currentSize = 0;
    /**
     * Full length of the frame being built, header included. It is 0 while the header has not yet
     * been read.
     */
    int currentObjectif = 0;
    /**
     * Set when a frame's first byte is stored. A partial frame older than 2000 ms is thrown away
     * on the next chunk.
     */
    long currentdataTime;
    /**
     * Counter of the last config, var-type or previous-values request. An answer advances the
     * chain only when the parser reports the same counter.
     */
    private byte currentCommandID;


    //flag for parsing answers
    private boolean logging = false;
    /**
     * Position in the request chain, using the status values below. downgradeState resets it to
     * statusNone, so a new connection starts again from config.
     */
    private int status_cmd = 0;
    private static final int statusNone = 0;
    private static final int statusConfig = 1;
    private static final int statusSuitConfig = 2;
    private static final int statusPreviousVars = 3;
    private static final int statusLogging = 4;

    /**
     * True only after the chain has reached logging, meaning config and history have been
     * received.
     */
    public Boolean getGotData(){
        return status_cmd == statusLogging;
    }





    /*
     * BLE
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // Attaching the adapter makes the pager call getItem, which fills the monitoring and
        // curves fields.
        mViewPager.setAdapter(mSectionsPagerAdapter);


        // getDefaultAdapter gives null when the device has no Bluetooth. Every later Bluetooth
        // step is skipped in that case.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // At this point state is still 0, so the title reads "NEMoView disconnected".
        updateUi();

        /*
         * Jenney Parser init
         */
        CommJenney.init();

    }

    protected void onStart() {
        super.onStart();

        // These receivers are unregistered in onStop, so they are live only between onStart and
        // onStop.
        registerReceiver(scanModeReceiver, new IntentFilter(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED));
        registerReceiver(bluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        registerReceiver(rfduinoReceiver, RFduinoService.getIntentFilter());

        if (bluetoothAdapter != null) {
            // Uses updateState directly because the starting state may need to move in either
            // direction from the previous one.
            updateState(bluetoothAdapter.isEnabled() ?  STATE_DISCONNECTED : STATE_BLUETOOTH_OFF);
        }
    }
    @Override
    protected void onResume() {
        super.onResume();

        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.isEnabled()) {
                scanStarted = true;
                Log.d(TAG,"startLeScan1");
                // Stale device entries are dropped before the new scan re-adds whatever still
                // advertises.
                cleanMenuMain();
                // The scan is filtered to devices advertising the RFduino service UUID.
                bluetoothAdapter.startLeScan(new UUID[]{RFduinoService.UUID_SERVICE}, this);
            }
        }

        // Starts the polling loop with a first tick after 3 s. handleMessage then reposts itself
        // every 2 s.
        handler.sendMessageDelayed(handler.obtainMessage(0), 3*1000);

        if (monitoring != null) {
            monitoring.startTimer();
        }
    }

    protected void onPause() {
        super.onPause();

        // Because handleMessage reposts unconditionally, removing pending message 0 is what stops
        // the loop.
        handler.removeMessages(0);
        if (monitoring != null) {
            monitoring.stopTimer();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();


        if (monitoring != null) {
            monitoring.stopTimer();
        }
        if (bluetoothAdapter != null) {
            Log.d(TAG,"stopLeScan1");
            // Stops any scan still running for this callback before the receivers go away.
            bluetoothAdapter.stopLeScan(this);
        }
        unregisterReceiver(scanModeReceiver);
        unregisterReceiver(bluetoothStateReceiver);
        unregisterReceiver(rfduinoReceiver);
        // The service is bound only after a device is found, so unbinding is attempted once the
        // service has connected, in any state; failures are ignored.
        if (rfduinoService != null) {
            try {
                unbindService(rfduinoServiceConnection);

            } catch (Exception e) {
            }

        }
        // Lowers the state only from connecting or connected. It also resets status_cmd, so the
        // next session restarts the request chain.
        downgradeState(STATE_DISCONNECTED);
    }

    /**
     * Returns false unless the state is connected and a service is bound. Otherwise it returns the
     * service's own send result.
     */
    public boolean send(byte[] data) {
        boolean success = false;

        if (state == STATE_CONNECTED && rfduinoService != null) {
            success = rfduinoService.send(data);
        }


        return success;
    }



    public void onFragmentInteraction(Uri uri){

        Toast.makeText(this, "Wheeee!", Toast.LENGTH_SHORT).show();
    }

    String bluetoothText=null;

    /**
     * Before a device is chosen, titles look like "NEMoView Scanning...". Once bluetoothText is
     * set, they become "<device text>: Connected".
     */
    public void setTitle(String txt) {
        Log.i(TAG,"setTitle :" + txt);
        if (bluetoothText == null) {
            super.setTitle("NEMoView " + txt);
        } else {
            super.setTitle(bluetoothText + ": " + txt);
        }
    }
    /*
     * State
     */
    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The default of 0 matches neither branch, so the turning-on and turning-off
            // transitions change nothing.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

            Log.d(TAG,"bluetoothStateReceiver " + state);

            if (state == BluetoothAdapter.STATE_ON) {

                upgradeState(STATE_DISCONNECTED);
            } else if (state == BluetoothAdapter.STATE_OFF) {

                downgradeState(STATE_BLUETOOTH_OFF);
            }
        }
    };

    /**
     * Only moves forward. For example, a second connected broadcast while already connected is
     * ignored.
     */
    private void upgradeState(int newState) {
        if (newState > state) {
            updateState(newState);
        }
    }

    /**
     * Only moves backward. Every drop also resets the request chain.
     */
    private void downgradeState(int newState) {
        if (newState < state) {
            updateState(newState);
            status_cmd = statusNone;
        }
    }

    /**
     * Any state at or below disconnected ends the scanning flag, so the title no longer shows
     * "Scanning...".
     */
    private void updateState(int newState) {
        state = newState;
        if (state <= STATE_DISCONNECTED) {
            scanning = false;
        }
        updateUi();
    }

    private void updateUi() {
        // Each branch of the chain below calls setTitle again, so the last call decides the
        // visible title. Scan flags take precedence over the connection state.
        boolean enableBluetooth = state > STATE_BLUETOOTH_OFF;

        setTitle(enableBluetooth ? "Enabling bluetooth..." : "Enable failed!");

        if (scanStarted && scanning) {
            setTitle("Scanning...");
        } else if (scanStarted) {
            setTitle("Scan started...");
        } else if (state == STATE_CONNECTING) {
            setTitle("Connecting...");
        } else if (state == STATE_CONNECTED) {
            setTitle("Connected");
        } else {
            setTitle("disconnected");
        }
    }

    Menu themenu=null;

    /**
     * Each pass looks only at item 0 and removes it if its title starts with "NEMo". Removal stops
     * at the first item at the front that does not match.
     */
    private void cleanMenuMain() {
        if (themenu != null) {
            boolean find=false;
            do {
                find = false;
                MenuItem mi = themenu.getItem(0);
                if (mi.getTitle().toString().startsWith("NEMo")) {
                    find = true;
                    themenu.removeItem(mi.getItemId());
                }
            } while(find==true);
        }
    }

    /**
     * The do-while reads item 0 before checking size, so the menu must already hold at least one
     * item. Duplicate titles return without adding anything.
     */
    private void addMenuMain(String title) {
        if (this.themenu != null) {
            int i = 0;
            do {
                MenuItem mi = this.themenu.getItem(i++);
                if (mi.getTitle().toString().equals(title)) {
                    return;
                }
            } while (i<this.themenu.size());
            this.themenu.add(title);
            // With more than two entries the menu is opened so the user can choose.
            if (this.themenu.size() > 2) {
                openOptionsMenu();
            }
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // The menu reference is kept for the helpers above, which do nothing until it exists.
        themenu = menu;
        return true;
    }

    /**
     * Title of the menu entry the user picked. onLeScan compares device names against it.
     */
    String selectedDevice=null;


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The enable-Bluetooth item turns the adapter on. bluetoothStateReceiver then raises the
        // state to disconnected.
        if (item.getItemId() == R.id.activeBluetoooth) {
            if(bluetoothAdapter != null) {
                if (!bluetoothAdapter.isEnabled()) {
                    bluetoothAdapter.enable();
                }
            }
        } else {
            // Any other item is taken as a device name to connect to.
            selectedDevice = item.getTitle().toString();
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * Scanning
     */
    @Override
    public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        Log.d(TAG,"stopLeScan2");
        // The scan stops at its first result. The polling handler restarts it later, so devices
        // are collected one per scan cycle.
        bluetoothAdapter.stopLeScan(this);
        bluetoothDevice = device;

        // Scan callbacks are not guaranteed to run on the UI thread, while the menu, title and
        // binding work below must.
        runOnUiThread(new Runnable() {
            public void run() {
                Log.i(TAG, BluetoothHelper.getDeviceInfoText(bluetoothDevice, rssi, scanRecord));
                // Once connected, further scan results are logged and otherwise ignored.
                if (state == STATE_CONNECTED) {

                } else if (bluetoothDevice !=  null) {
                    if (bluetoothDevice.getName() != null && bluetoothDevice.getName().startsWith("NEMo")) {
                        addMenuMain(bluetoothDevice.getName().toString());
                        Log.i(TAG,selectedDevice != null ? selectedDevice: "null");
                        Log.i(TAG," et :" +bluetoothDevice.getName().toString());
                        if (selectedDevice != null ) {
                            // Binding happens only when the result matches the chosen name and the
                            // monitoring fragment exists, because displayInfo is called on it.
                            if ( (selectedDevice.equals(bluetoothDevice.getName().toString()))&&
                                 (monitoring != null)){
                                updateUi();
                                // Clearing scanStarted stops the scan titles and keeps
                                // scanModeReceiver from treating this as a pending scan.
                                scanStarted = false;

                                setTitle("search...");

                                // From here on every title is prefixed with this device text.
                                bluetoothText = BluetoothHelper.getDeviceNameText(bluetoothDevice,rssi,scanRecord);
                                monitoring.displayInfo();
                                Intent rfduinoIntent = new Intent(MainActivity.this, RFduinoService.class);
                                bindService(rfduinoIntent, rfduinoServiceConnection, BIND_AUTO_CREATE);

                            }
                        }
                    }

                }
            }
        });
    }

    private final BroadcastReceiver scanModeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"scanModeReceiver " + state);
            // When scanning ends without a selection in progress, the service is bound to connect
            // the last found device, if any.
            if (state >= STATE_DISCONNECTED) {
                // Any scan mode other than SCAN_MODE_NONE counts as scanning.
                scanning = bluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_NONE;
                // scanStarted stays true only while the adapter is still scanning.
                scanStarted &= scanning;
                updateUi();
                if (!scanStarted && !scanning && bluetoothDevice != null) {
                    Intent rfduinoIntent = new Intent(MainActivity.this, RFduinoService.class);
                    bindService(rfduinoIntent, rfduinoServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    };

    /*
     * Connected
     */
    private final ServiceConnection rfduinoServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG,"onServiceConnected");
            // The LocalBinder cast gives the service object directly, as the binder is returned by
            // RFduinoService itself.
            rfduinoService = ((RFduinoService.LocalBinder) service).getService();
            if (rfduinoService.initialize()) {
                // A successful connect call only raises the state to connecting. Connected comes
                // later from the ACTION_CONNECTED broadcast.
                if (rfduinoService.connect(bluetoothDevice.getAddress())) {
                    upgradeState(STATE_CONNECTING);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG,"onServiceDisconnected");
            rfduinoService = null;
            // Dropping to disconnected lets the polling handler start scanning again.
            downgradeState(STATE_DISCONNECTED);
            unbindService(rfduinoServiceConnection);
        }
    };

    private final BroadcastReceiver rfduinoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"rfduinoReceiver " + "com.rfduino.ACTION_CONNECTED");
            final String action = intent.getAction();

            // Actions are matched by their literal strings.
            if ("com.rfduino.ACTION_CONNECTED".equals(action)) {
                upgradeState(STATE_CONNECTED);
            } else if ("com.rfduino.ACTION_DISCONNECTED".equals(action)) {
                downgradeState(STATE_DISCONNECTED);
                // After a disconnect the binding is released. A new selection will bind the
                // service again.
                unbindService(rfduinoServiceConnection);
            } else if ("com.rfduino.ACTION_DATA_AVAILABLE".equals(action)) {
                process_dataInFromBT(context,intent);
            }
        }
    };

    /**
     * Time of the first polling tick. The 5 s auto-selection is measured from it.
     */
    private long timerConnection = 0;
    private Handler handler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            if(bluetoothAdapter != null) {
                switch (msg.what) {
                    case 0:
                        if (timerConnection == 0) {
                            timerConnection = System.currentTimeMillis();
                        }
                        if (scanning == false) {
                            if(bluetoothAdapter.isEnabled()) {
                                if (state == STATE_DISCONNECTED) {
                                    // Auto-select the only discovered device after 5 s
                                    if ((selectedDevice == null)&& ((System.currentTimeMillis()-timerConnection)> 5000)) {
                                        // With exactly two menu entries, the title of item 0 is
                                        // picked. The next scan result with that name then binds
                                        // the service.
                                        if (themenu.size() == 2) {
                                            selectedDevice = themenu.getItem(0).getTitle().toString();
                                        }
                                    }
                                    if (state != STATE_CONNECTED) {
                                        scanStarted = true;
                                        Log.d(TAG, "startLeScan2");
                                        // Scanning restarts only while disconnected and while the
                                        // adapter is neither scanning nor off.
                                        bluetoothAdapter.startLeScan(new UUID[]{RFduinoService.UUID_SERVICE}, MainActivity.this);
                                    }
                                }
                            }
                        }
                        break;
                }
            }
            // Reposting outside the switch keeps the 2 s loop alive even with no adapter.
            sendMessageDelayed(obtainMessage(0), 2000);
        }
    };
    /*
     * Data
     */
    private void process_dataInFromBT(Context context, Intent intent) {
        // Each broadcast carries one chunk, and a frame may span several chunks.
        byte[] b = intent.getByteArrayExtra("com.rfduino.EXTRA_DATA");
        if (b != null) {
            // Example: a frame begun at time t that is still incomplete when a chunk arrives after
            // t+2000 ms is discarded. That chunk is then treated as a possible new start.
            if ((currentSize > 0)&&(currentdataTime+2000 < System.currentTimeMillis())) {
                currentSize=0;
                currentObjectif=0;
            }
            //noinspection UnnecessaryLocalVariable
            int lastpos=currentSize;
            //noinspection StringConcatenationMissingWhitespace
            Log.i(TAG,"lu :"+String.valueOf(b.length)+ " cur:"+currentSize+ " obj:"+currentObjectif);
            // Continuation case: the buffer already holds a frame starting with 0xFA. The chunk is
            // appended only if the total stays below 255. For example, 250 bytes plus a 10-byte
            // chunk drops the whole frame.
            if ( (currentSize >0 )&&( currentData[0]== (byte) (0xFA))){
                if (currentSize + b.length < MAX_DATA) {
                    for (int i=0; i<b.length;i++) {
                        currentData[currentSize++]=b[i];
                    }
                } else {
                    Log.i(TAG,"Data overload...");
                    currentObjectif=0;
                    currentSize=0;
                }
            } else if (currentSize == 0) {
                for (int i=0 ;i<b.length;i++) {
                    if (b[i] == (byte) (0xFA)) {
                        currentObjectif=0;
                        if (b.length - i <= MAX_DATA) {
                            currentdataTime=System.currentTimeMillis();
                            for (int j=i;j<b.length;j++) {
                                currentData[currentSize++]=b[j];
                            }
                        } else {
                            Log.i(TAG,"Data overload...");
                            currentSize=0;
                        }
                        break;
                    }
                }

            }
            // Header and completion checks run only when this chunk added bytes.
            if (lastpos < currentSize) {
                // The header check needs at least 7 bytes. After it passes, the full length
                // becomes header offset plus message size. For example, 5 + 20 gives 25.
                if ((currentObjectif <= 0) && (currentSize >= 7)) {
                    if (CommJenney.ComTools_CheckHeader(currentData)==false) {
                        Log.d(TAG, "corrupted data");
                        currentObjectif = 0;
                        currentSize = 0;
                    } else {
                        int offset=CommJenney.ComTools_GetHeaderOffsetSize(currentData);
                        currentObjectif =offset + CommJenney.ComTools_GetMsgSize(currentData);
                        Log.d(TAG, "current opjectif "+currentObjectif);
                    }
                }
                if ((currentObjectif > 0) && (currentSize >= currentObjectif)) {

                    // A frame is handed to the parser once currentSize reaches currentObjectif.
                    // The status then decides what the answer means.
                    if (CommJenney.ComParser_ParsMessage(currentData)) {
                        switch (status_cmd) {
                            case statusNone:
                                break;
                            case statusConfig:
                                // The answer is accepted only if its counter matches the
                                // request's. Acceptance moves the chain one step on and sends the
                                // next request.
                                if (currentCommandID==CommJenney.ComParser_counter(currentData)) {
                                    status_cmd = statusSuitConfig;
                                    sendGetValue();
                                }
                                break;
                            case statusSuitConfig:
                                if (currentCommandID==CommJenney.ComParser_counter(currentData)) {
                                    status_cmd = statusPreviousVars;
                                    sendGetValue();
                                }
                                break;
                            case statusPreviousVars:
                                if (currentCommandID==CommJenney.ComParser_counter(currentData)) {
                                    // Curves are cleared before the stored history is replayed
                                    // into them.
                                    curves.clearCurves();
                                    status_cmd = statusLogging;
                                    Log.d(TAG, "got complet answer");
                                    VarValue vv;
                                    // Drains every stored measurement until the parser returns
                                    // null.
                                    do {
                                        vv = CommJenney.ComParser_GetPreviousMesures();
                                        if (vv != null) {
                                            double dd = CommJenney.HCHO_setValue(vv.getDate().getTime()/1000,
                                                                                 vv.getRawValue(),
                                                                                 vv.getType());
                                            // -1 means HCHO_setValue produced no extra value, so
                                            // the raw value stands alone.
                                            if (dd != -1) {
                                                vv.setExtValue(dd);
                                            }
                                            monitoring.setValue(vv);
                                            curves.setValue(vv);
                                        }
                                    } while (vv != null);

                                }
                                break;
                            case statusLogging:
                                // In logging, any parsed frame is drained without a counter check,
                                // since GetValue requests do not record one.
                                Log.d(TAG, "got complet answer");
                                VarValue vv;
                                do {
                                    vv = CommJenney.ComParser_GetMesure();
                                    if (vv != null) {
                                        double dd = CommJenney.HCHO_setValue(vv.getDate().getTime()/1000,
                                                                                vv.getRawValue(),
                                                                                vv.getType());
                                        if (dd != -1) {
                                            vv.setExtValue(dd);
                                        }
                                        monitoring.setValue(vv);
                                        curves.setValue(vv);
                                    }
                                } while (vv != null);
                                monitoring.displayInfo();
                                break;
                        }
                    }
                    // Bytes after the frame (the start of the next one) move to the start of the
                    // buffer, where the next chunk is tested against currentData[0].
                    System.arraycopy(currentData, currentObjectif, currentData, 0, currentSize - currentObjectif);
                    // Example: 30 bytes held with a 25-byte frame leaves 5 bytes at the front, and
                    // currentSize becomes 5.
                    currentSize -= currentObjectif;
                    currentObjectif = 0;

                }
            }
        }
    }
    /**
     * Builds and sends the request for the current status. From statusNone it moves to config and
     * calls itself once, sending the config request.
     */
    public void sendGetValue() {
        byte[] cmd;
        switch (status_cmd) {
            case statusConfig:
                cmd = CommJenney.ComBuilder_Config();
                // The builder's counter is read after building and becomes the value answers are
                // matched against.
                currentCommandID = CommJenney.ComBuilder_counter();
                send(cmd);
                break;
            case statusSuitConfig:
                cmd = CommJenney.ComBuilder_VarType();
                currentCommandID = CommJenney.ComBuilder_counter();
                send(cmd);
                break;
            case statusPreviousVars:
                cmd = CommJenney.ComBuilder_GetPreviousValues();
                currentCommandID = CommJenney.ComBuilder_counter();
                send(cmd);
                break;
            case statusLogging:
                // The logging request leaves currentCommandID untouched, since logging answers are
                // not matched.
                cmd = CommJenney.ComBuilder_GetValue();
                send(cmd);
                break;
            case statusNone:
            default:
                status_cmd = statusConfig;
                sendGetValue();
        }
    }

    /**
     * Creates each page's fragment and records it in the activity fields that the data path writes
     * to.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.

            Fragment objectFragment = null;

            switch (position) {
                case 0:
                    objectFragment = new MonitoringFragment();
                  monitoring = ((MonitoringFragment)objectFragment);
                    break;
                case 1:
                    objectFragment = new CurvesFragment();
                    curves = ((CurvesFragment)objectFragment);
                    break;
                case 2:
                    objectFragment = new SettingsFragment();
                    settings = ((SettingsFragment)objectFragment);
                    break;
                default:
            }
            return objectFragment;
        }

        @Override
        public int getCount() {
            // With two pages, getItem is asked only for positions 0 and 1.
            return 2;
        }


        @Override
        public void startUpdate (ViewGroup container){

        }



    }


    /**
     * Recursively applies the typeface to every TextView in the tree, which includes subclasses
     * such as Button. A null container or font returns at once.
     */
    public static final void setAppFont(ViewGroup mContainer, Typeface mFont)
    {
        if (mContainer == null || mFont == null) return;

        final int mCount = mContainer.getChildCount();

        for (int i = 0; i < mCount; ++i)
        {
            final View mChild = mContainer.getChildAt(i);
            if (mChild instanceof TextView)
            {
                ((TextView) mChild).setTypeface(mFont);
            }
            else if (mChild instanceof ViewGroup)
            {
                // Nested layouts are walked depth-first.
                setAppFont((ViewGroup) mChild, mFont);
            }
        }
    }
    static {
        // Loads the native library when the class is first initialised, before any activity
        // instance runs.
        System.loadLibrary("NemoViewNDK");
    }

}
