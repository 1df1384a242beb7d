/*
 * Connects over Bluetooth Low Energy to devices named VC-BLE, VC-SERIAL or BB-500, decodes their
 * notifications into reading strings and sends them as local broadcasts, and keeps the language
 * table and session files. A scan fills gatts; connectToGattIndex opens a GATT link whose callback
 * either parks it for pairing or calls connectToGatt, which enables notifications and starts a
 * repeating auth request. Notifications go through mHandler into one shared buffer that
 * receivedData frames for checkResults and checkStreamResults. Replies drive auth, serial request,
 * model detection and live polling in turn, and disconnectCurrentService resets this state, ending
 * the repeating writers.
 */
package com.welnotro.android_vcble;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Android creates one instance of this Application subclass per process, shared by every component
 * of the app, so its public fields (gatts, bb500Values, model, files, currentProjectName and the
 * settings) act as common state, and all the BLE callbacks below read and write the same instance
 * fields.
 */
public class VCBLEApplication extends Application {

    // Notification Constants
    public static final String newLiveDataNotification = "newLiveDataNotification";
    /**
     * Every notification constant is an Intent action string sent through LocalBroadcastManager by
     * sendMessageToActivity; onCreate registers mMessageReceiver for three of them, and the scan,
     * parse and file methods in this class send most of the others, some with a Bundle of extras.
     */
    public static final String languageChangeNotification = "languageChangeNotification";
    public static final String dataProcessorChangedNotification = "dataProcessorChangedNotification";
    public static final String needPairingNotification = "needPairingNotification";
    public static final String validServicesChangedNotification = "validServicesChangedNotification";
    public static final String modelRetrievedNotification = "modelRetrievedNotification";
    public static final String receivedACKNotification = "receivedACKNotification";
    public static final String receivedNoDataNotification = "receivedNoDataNotification";
    public static final String fileListChangedNotification = "fileListChangedNotification";
    public static final String fileContentChangedNotification = "fileContentChangedNotification";
    /**
     * Sent from a BB-500 time frame (command 0x06) that arrives with no stored reading; its only
     * extra is a long 'time' in whole seconds since the epoch.
     */
    public static final String receivedTimeDataNotification = "receivedTimeDataNotification";
    /**
     * Sent for command 0x07 frames; unlike receivedTimeDataNotification its 'time' and 'date'
     * extras are formatted strings rather than a number.
     */
    public static final String receivedbb500TimeDataNotification = "receivedbb500TimeDataNotification";
    /**
     * Carries the reading stored in lastData by a 0x02 or 0x03 frame, completed with 'time',
     * 'total' and 'current' taken from the 0x06 frame that follows it.
     */
    public static final String receivedNormalDataNotification = "receivedNormalDataNotification";
    /**
     * Has no extras; receivers read the shared bb500Values list, which the scan callback updates
     * and for which it throttles this broadcast.
     */
    public static final String new550BroadcastDataNotification = "new550BroadcastDataNotification";

    // Data members
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created in onCreate, so it is bound to the main thread's looper; starting and stopping
     * scans, service discovery, connecting and every received notification are posted here, which
     * keeps parsing of the shared receive buffer on that one thread.
     */
    private Handler mHandler;
    /**
     * Built lazily by buildDict the first time getString needs a non-default language; keys are
     * stored in lower case, values exactly as read from the language resource.
     */
    private HashMap<String, String> languageDict;
    /**
     * samplingRate and recordingPeriod are loaded from the 'rate' and 'period' preferences in
     * onCreate with defaults 1 and 10; no method in this class reads them afterwards.
     */
    public int samplingRate;
    public int recordingPeriod;
    /**
     * While true, writeLiveRequest skips sending the request but still reschedules itself every
     * 300 ms, so clearing it resumes polling within one period without restarting the loop.
     */
    boolean pauseLiveRequest;

    public void onDestroy() {
        Log.i("VCBLE Application", "Application is destroyed");
    }

    /**
     * Starts as Unknown on every connect and disconnect; checkResults sets VC595, VC890 or BB500
     * from the serial-number prefix and VC880 from an unannounced live frame, while
     * checkStreamResults sets VC850or830 or VC870 from the frame shape. VC850, VC830 and
     * VC850or830 share one case in getMeasurementDetails.
     */
    public enum Model {
        VC880,
        VC890,
        VC595,
        VC870,
        VC850,
        VC830,
        VC850or830,
        BB500,
        Unknown
    }

    @Override
    public void onCreate() {

        // Check if this device supports Bluetooth Low Energy.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "Bluetooth LE not supported!", Toast.LENGTH_SHORT).show();
        }

        // Must exist before anything posts to it; scanning, connecting and the GATT callbacks all
        // assume it is set, so it is created before the receivers are registered and before any
        // file work.
        mHandler = new Handler();

        // Set up default values
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 marks a first launch with no stored choice; the phone locale then picks index 1 for
        // German and 0 otherwise, and getString treats 0 as using keys as-is and any other value
        // as a column of the language resource.
        int language = settings.getInt("language", -1);
        if (-1 == language) {
            String phoneLanguage = Locale.getDefault().getLanguage();
            SharedPreferences.Editor e = settings.edit();

            if (phoneLanguage.equals("de")) {
                e.putInt("language", 1);
            } else {
                e.putInt("language", 0);
            }

            // commit writes synchronously, so the chosen language is stored before any later
            // getString call can read it.
            e.commit();
        }

        // Register for notification
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(newLiveDataNotification));

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(validServicesChangedNotification));

        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(modelRetrievedNotification));

        // Load in the already saved files
        reloadFiles();

        // Set the current project
        String project = settings.getString("project", "");
        // An unset 'project' preference comes back as the '' default, which becomes null, the
        // value every project method uses for no current session; reloadFiles has already filled
        // the file list before this point.
        if(!project.equals(""))
        {
            // Load in the project
            currentProjectName = project;
        }
        else
        {
            // Null - no project
            currentProjectName = null;
        }


        // Defaults apply only when the keys were never written; stored values are taken as they
        // are, with no range check.
        samplingRate = settings.getInt("rate", 1);
        recordingPeriod = settings.getInt("period", 10);
    }

    /**
     * Tears everything down in a fixed order: stop scanning first so no new devices are added,
     * then close the connection and reset protocol state, then forget discovered devices and
     * BB-500 broadcast values. The GATT callback calls this when the current device disconnects.
     */
    public void stopBLE() {
        stopScanningBLEDevices();
        disconnectCurrentService();
        gatts.clear();
        bb500Values.clear();
    }

    /**
     * Closes the GATT and resets every per-connection field to its starting value, including model
     * back to Unknown and authed to false, so the next connectToGatt begins the handshake from
     * scratch. Because writeAuth, writeFirstAuth, writeSerialRequest and writeLiveRequest each
     * test connectedService before sending and rescheduling, nulling it here ends their repeating
     * chains at their next tick.
     */
    public void disconnectCurrentService() {
        if (connectedService != null) {
            connectedService.close();
        }
        mWriteCharacteristic = null;
        receivedData = null;
        receivedSize = 0;
        sentLiveRequest = false;
        authed = false;
        model = Model.Unknown;
        connectedService = null;
        pairingGatt = null;
    }

    /**
     * Returns true only when an adapter exists and Bluetooth is switched on; scanBLEDevices calls
     * it first and does nothing when it returns false.
     */
    public boolean setupBluetooth() {
        // Initializes Bluetooth adapter.
        if (bluetoothAdapter == null) {
            // The adapter is fetched once and cached; later calls only recheck whether it is
            // enabled.
            final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // Ensures Bluetooth is enabled on the device.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.i("", "BLE is not enabled");
            return false;
        }
        return true;
    }

    /**
     * Runs for every advertisement seen while scanning. Devices whose name matches one of three
     * names, ignoring case, are added to gatts once; for BB-500 devices the advertisement payload
     * is also searched for a reading, which is kept per device address in bb500Values.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                @Override
                public void onLeScan(final BluetoothDevice device, int rssi,
                                     byte[] scanRecord) {
                    // Devices that report no name are ignored, which also keeps equalsIgnoreCase
                    // from being called on null.
                    if (device.getName() != null && (device.getName().equalsIgnoreCase("VC-BLE") ||
                            device.getName().equalsIgnoreCase("VC-SERIAL") ||
                            device.getName().equalsIgnoreCase("BB-500"))) {
                        // contains relies on BluetoothDevice equality, which compares addresses,
                        // so repeated advertisements from one device add it only once and the
                        // list-changed broadcast fires only for a new device.
                        if (!gatts.contains(device)) {
                            gatts.add(device);
                            sendMessageToActivity(validServicesChangedNotification);
                        }

                        if (device.getName().equalsIgnoreCase("BB-500")) {
                            // bytes serves as both the loop index and the position of the found
                            // header, so it is declared outside the loop to be usable after the
                            // break.
                            int bytes = 0;
                            boolean headerFound = false;

                            // Look through the scan record for the broadcast header
                            for (; bytes < scanRecord.length - 16; bytes++) {
                                // The loop stops 16 bytes before the end so that every offset read
                                // below, up to bytes + 13, stays inside scanRecord; a record of 16
                                // bytes or fewer is never searched and ends at the headerFound
                                // check.
                                if (scanRecord[bytes] == (byte) 0xAB &&
                                        scanRecord[bytes + 1] == (byte) 0xCD &&
                                        scanRecord[bytes + 2] == (byte) 0x0C &&
                                        scanRecord[bytes + 3] == (byte) 0x05) {
                                    headerFound = true;
                                    break;
                                }
                            }
                            // An advertisement without the header still left the device in gatts
                            // above; only the broadcast value update is skipped.
                            if (!headerFound) {
                                return;
                            }
                            // The reading is two text fields after the 4-byte header, 7 bytes at
                            // offset 4 and 3 bytes at offset 11, stored joined as one string; new
                            // String decodes with the platform default charset.
                            String value1 = new String(scanRecord, bytes + 4, 7);
                            String value2 = new String(scanRecord, bytes + 11, 3);

                            // The device address is the key for bb500Values, so one entry is kept
                            // per broadcasting device.
                            String uuid = device.getAddress();

                            // Loop through the list to see if we already sent this broadcast.  While doing so, remove old values.
                            GregorianCalendar c = new GregorianCalendar();
                            // getTimeInMillis() / 1000 is long division, so now holds a whole
                            // number of seconds in a double; both the 10-second expiry and the
                            // throttle below compare whole seconds.
                            double now = c.getTimeInMillis() / 1000;
                            int matchIndex = -1;
                            // One pass both updates the entry for this address and drops entries
                            // from other devices not heard for over 10 seconds; the matched entry
                            // is never removed because its time was just refreshed to now.
                            for (int i = 0; i < bb500Values.size(); i++) {
                                BB500Data entry = bb500Values.get(i);
                                if (entry.uuid.equals(uuid)) {
                                    matchIndex = i;
                                    // Update this entry
                                    entry.time = now;
                                    entry.value = value1 + value2;
                                } else // Did not match index, so remove this value if old
                                {
                                    // Example: an entry stamped 100 is kept at now = 110, since
                                    // 100 < 100 is false, and removed at now = 111.
                                    if (entry.time < now - 10) {
                                        bb500Values.remove(entry);
                                        // remove shifts the later elements left, so the index
                                        // steps back to visit the element that moved into slot i.
                                        i--;
                                    }
                                }
                            }

                            // If not already in the list, add it
                            if (matchIndex == -1) {
                                // A device seen for the first time gets a new entry stamped now;
                                // otherwise the loop above already updated its entry in place.
                                bb500Values.add(new BB500Data(uuid, value1 + value2, now));
                            }


                            // Send updates for BB500 broadcasts at most once per second
                            if (lastSentTime < now - 1) {
                                // The test is strict, so with whole-second times a broadcast goes
                                // out only when at least two seconds have passed: with
                                // lastSentTime = 100, now = 101 sends nothing and now = 102 sends.
                                // Readings between broadcasts still update bb500Values.
                                lastSentTime = now;
                                sendMessageToActivity(new550BroadcastDataNotification);
                            }
                        }
                    }
                }
            };

    /**
     * Holds the latest advertised value per BB-500 address with the second it was seen; read by
     * receivers of new550BroadcastDataNotification and cleared by stopBLE.
     */
    public ArrayList<BB500Data> bb500Values = new ArrayList<BB500Data>();
    /**
     * Second of the last new550BroadcastDataNotification; starting at 0 lets the first reading
     * broadcast at once.
     */
    double lastSentTime = 0;

    /**
     * Starting the scan is posted to mHandler, so it runs on the main looper after this method
     * returns and the log entry is written before the scan actually starts.
     */
    public void scanBLEDevices() {
        if (setupBluetooth()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.startLeScan(mLeScanCallback);
                }
            });

            Log.i("", "Starting scan");
        }
    }

    /**
     * The stop is posted only when an adapter was ever obtained, since scanBLEDevices starts a
     * scan only after setupBluetooth has cached one.
     */
    public void stopScanningBLEDevices() {
        if (bluetoothAdapter != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.stopLeScan(mLeScanCallback);
                }
            });

            Log.i("", "Stopping scan");
        }
    }

    /**
     * The GATT of the device currently in the handshake or streaming; null means not connected and
     * every writer checks it. Only connectToGatt sets it and disconnectCurrentService clears it.
     */
    private BluetoothGatt connectedService = null;
    /**
     * The characteristic writeData sends to; connectToGatt picks it by the fff2 or ffe2 UUID and
     * disconnectCurrentService clears it.
     */
    private BluetoothGattCharacteristic mWriteCharacteristic = null;
    /**
     * Devices found by the scan, in the order first seen; connectToGattIndex takes an index into
     * this list.
     */
    public ArrayList<BluetoothDevice> gatts = new ArrayList<BluetoothDevice>();

    /**
     * Starts an asynchronous connection whose result arrives in mGattCallback; shouldPrompt is
     * saved so onServicesDiscovered knows whether to park the device for pairing or connect
     * straight away. A stale pairingGatt from an earlier device is cleared first so
     * connectToGatt(null) cannot pick it up.
     */
    public void connectToGattIndex(int gattIndex, boolean shouldPrompt) {
        // Set this to null
        pairingGatt = null;

        // gatts.get throws IndexOutOfBoundsException for an index outside the list, before
        // anything is posted.
        final BluetoothDevice device = gatts.get(gattIndex);
        this.shouldPrompt = shouldPrompt;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // autoConnect false requests a direct connection now rather than a background one;
                // the returned BluetoothGatt is not kept here because the callback receives it.
                device.connectGatt(VCBLEApplication.this, false, mGattCallback);
            }
        });

        mHandler.postDelayed(new Runnable() {
            public void run() {
            }
        }, 500);
    }

    /**
     * Finishes a connection once services are known. A null argument means use the GATT parked for
     * pairing, and the method returns without effect if none is waiting. It then makes that GATT
     * current, enables notifications on the read characteristics, picks the write characteristic
     * and starts the repeating auth request that checkResults continues when replies arrive.
     */
    public void connectToGatt(BluetoothGatt gattToConnectTo) {
        if (gattToConnectTo == null) {
            if (pairingGatt == null) {
                Log.e("Gatt", "Nothing to connect to");
                return;
            } else {
                gattToConnectTo = pairingGatt;
            }
        }

        // pairingGatt is consumed here so a later connectToGatt(null) cannot finish the same
        // pending device a second time.
        pairingGatt = null;

        // Get all the characteristics
        List<BluetoothGattService> gattServices = gattToConnectTo.getServices();

        if (connectedService != null) {
            Log.e("", "Connected Service was not null!");
        }

        // Save the connected service
        connectedService = gattToConnectTo;
        // Fresh per-connection state: an empty receive buffer, and authed false so writeAuth or
        // writeFirstAuth keeps repeating until the first 0xFF reply arrives.
        receivedData = null;
        receivedSize = 0;
        sentLiveRequest = false;
        authed = false;
        isPreviousDevice = false;

        // Every characteristic of every service is checked against four fixed UUIDs; each
        // write-UUID match overwrites mWriteCharacteristic, so when several are present the last
        // one met is used.
        for (BluetoothGattService gattService : gattServices) {

            List<BluetoothGattCharacteristic> gattCharacteristics =
                    gattService.getCharacteristics();
            for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                String characteristicUuid = gattCharacteristic.getUuid().toString();

                // search out correct binding process
                if (characteristicUuid.equals("0000fff1-0000-1000-8000-00805f9b34fb")) {
                    Log.i("", "Read notify characteristic found");
                    // Notifications need both the local setCharacteristicNotification call and
                    // ENABLE_NOTIFICATION_VALUE written to the characteristic's descriptors on the
                    // device; a failed descriptor write is only logged and the connection carries
                    // on.
                    gattToConnectTo.setCharacteristicNotification(gattCharacteristic, true);
                    List<BluetoothGattDescriptor> descriptors = gattCharacteristic.getDescriptors();

                    for (BluetoothGattDescriptor d : descriptors) {
                        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                        if (!gattToConnectTo.writeDescriptor(d)) {
                            Log.e("BLE Descriptor", "Cannot write to descriptor");
                        }
                    }

                }
                if (characteristicUuid.equals("0000fff2-0000-1000-8000-00805f9b34fb")) {
                    Log.i("", "Write characteristic found");
                    mWriteCharacteristic = gattCharacteristic;
                }
                // The same steps for the second UUID pair, whose characteristics the log text
                // labels as the BB-500's.
                if (characteristicUuid.equals("0000ffe1-0000-1000-8000-00805f9b34fb")) {
                    Log.i("", "BB500 Read notify characteristic found");
                    gattToConnectTo.setCharacteristicNotification(gattCharacteristic, true);
                    List<BluetoothGattDescriptor> descriptors = gattCharacteristic.getDescriptors();

                    for (BluetoothGattDescriptor d : descriptors) {
                        d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        if (!gattToConnectTo.writeDescriptor(d)) {
                            Log.e("BLE Descriptor", "Cannot write to descriptor");
                        }
                    }
                }
                if (characteristicUuid.equals("0000ffe2-0000-1000-8000-00805f9b34fb")) {
                    Log.i("", "BB500 Write characteristic found");
                    mWriteCharacteristic = gattCharacteristic;
                }

            }
        }

        // isPreviousDevice is cleared again right before the lookup, so only the saved
        // connected-devices set, keyed by Bluetooth address, decides it.
        isPreviousDevice = false;

        // Save the device to the list of devices that we've already connected to
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // The empty default covers the very first connection, when every device counts as new.
        Set<String> connectedDevices = settings.getStringSet("connectedDevices", new HashSet<String>());
        String uuid = connectedService.getDevice().getAddress();
        if (connectedDevices.contains(uuid)) {
            isPreviousDevice = true;
        }

        // Send a request to authorize
        if (isPreviousDevice) {
            // Known addresses get writeAuth and new ones writeFirstAuth; the two frames differ in
            // their command and final bytes, and both repeat every 2 seconds until checkResults
            // sets authed.
            writeAuth();
        } else {
            writeFirstAuth();
        }

        if (!isPreviousDevice) {
            // Add the uuid to the set of connected device remembered.
            Set<String> clone = new HashSet<String>(connectedDevices);
            // SharedPreferences forbids changing the set returned by getStringSet, so the new
            // address is added to a copy and the copy is stored, which makes it persist.
            clone.add(uuid);
            SharedPreferences.Editor e = settings.edit();
            e.putStringSet("connectedDevices", clone);
            e.commit();
        }
    }

    /**
     * Set by connectToGattIndex and read later, on the Bluetooth callback thread, by
     * onServicesDiscovered; true routes a valid device through needPairingNotification instead of
     * connecting at once.
     */
    boolean shouldPrompt = false;
    /**
     * A GATT whose services were found but which waits after needPairingNotification;
     * connectToGatt(null) uses it, and connectToGattIndex and disconnectCurrentService discard it.
     */
    BluetoothGatt pairingGatt = null;

    /**
     * Android calls these methods on a Bluetooth binder thread rather than the main thread;
     * discovery, connecting and parsing are posted to mHandler, while the disconnect path calls
     * stopBLE directly.
     */
    final private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {

            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Service discovery is posted rather than called here, so it starts from the
                    // main looper once this callback returns.
                    Log.i("", "Connected, attempting to start service discovery");
                    // Start the discovery on the handler thread
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            gatt.discoverServices();
                        }
                    });
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.i("", "Disconnected from device.");
                    // Only the current device's disconnect tears down state; a disconnect from a
                    // GATT that never completed connectToGatt, such as one parked for pairing,
                    // leaves the current connection alone.
                    if (connectedService == gatt) {
                        stopBLE();
                    }
                    // The list-changed broadcast is sent whichever GATT disconnected, so receivers
                    // can refresh their view of gatts.
                    sendMessageToActivity(validServicesChangedNotification);
                    break;
                default:
                    // Other states, such as connecting or disconnecting, are only logged together
                    // with the status code.
                    Log.e("", "Strange status " + status + " new state:" + newState);
                    break;
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Any status other than GATT_SUCCESS is only logged; the link stays open and nothing
            // here retries discovery.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Check to see if this gatt contains a characteristic that we know about.
                List<BluetoothGattService> gattServices = gatt.getServices();

                boolean validCharacteristicFound = false;
                for (BluetoothGattService gattService : gattServices) {
                    String serviceUuid = gattService.getUuid().toString();

                    List<BluetoothGattCharacteristic> gattCharacteristics =
                            gattService.getCharacteristics();
                    for (BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
                        String characteristicUuid = gattCharacteristic.getUuid().toString();

                        // A device counts as valid when it has at least one of the four
                        // characteristic UUIDs that connectToGatt later uses; service UUIDs
                        // themselves are not checked.
                        if ((characteristicUuid.equals("0000fff1-0000-1000-8000-00805f9b34fb") ||
                                characteristicUuid.equals("0000fff2-0000-1000-8000-00805f9b34fb") ||
                                characteristicUuid.equals("0000ffe1-0000-1000-8000-00805f9b34fb") ||
                                characteristicUuid.equals("0000ffe2-0000-1000-8000-00805f9b34fb"))) {
                            validCharacteristicFound = true;
                        }

                    }
                }


                if (validCharacteristicFound) {
                    Log.i("", "Valid device connected: " + gatt.getDevice().getName());
                    // With shouldPrompt the GATT is parked in pairingGatt and receivers are told
                    // to start pairing, after which a connectToGatt(null) call finishes the
                    // connection; otherwise connectToGatt runs straight away on mHandler.
                    if (shouldPrompt) {
                        // Send message to activity that should start pairing process
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                sendMessageToActivity(needPairingNotification);
                                // LocalBroadcastManager delivers sendBroadcast asynchronously
                                // through the main looper, so receivers run after this Runnable
                                // has stored pairingGatt even though the broadcast is sent first.
                                pairingGatt = gatt;
                            }
                        });

                    } else {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                connectToGatt(gatt);
                            }
                        });
                    }
                } else {
                    Log.e("", "*** NO Valid services found ***");
                    // A device with none of the known characteristics is closed and never becomes
                    // connectedService, though it stays listed in gatts.
                    gatt.close();
                }

            } else {
                Log.i("", "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.i("", "Data read from device");
            }
        }

        @Override
        public void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
            // Notifications from any GATT other than the current connection, for example one still
            // parked for pairing, are dropped so they cannot mix into the shared receive buffer.
            if (gatt != connectedService) {
                Log.e("", "Got notified by unknown GATT!");
                return;
            }

            // The value is captured here, on the callback thread, so the posted Runnable parses
            // this notification's bytes rather than whatever the characteristic holds by the time
            // it runs.
            final byte[] data = characteristic.getValue();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    receivedData(data);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

            // Non-zero means the write did not report GATT_SUCCESS; nothing is resent from here,
            // although the auth, serial and live writers resend on their own timers.
            if (status != 0) {
                Log.i("", "Error writing to characteristic with status: " + status);
            }
        }
    };

    /**
     * True when the device address was already in the saved connectedDevices set; it only chooses
     * between writeAuth and writeFirstAuth.
     */
    boolean isPreviousDevice = false;

    /**
     * One 1024-byte reassembly buffer shared by all notifications; receivedSize counts the valid
     * bytes at its start, and every parser consumes frames from index 0 by shifting the rest down.
     */
    private byte[] receivedData = null;
    private int receivedSize = 0;
    /**
     * Public so other classes can read the detected model; the parsers test it to pick a frame
     * layout and the unit tables.
     */
    public Model model = Model.Unknown;
    /**
     * Reset to false on connect and disconnect and tested by the command 0x01 branch, where false
     * lets a device with no known model be taken as VC880.
     */
    private boolean sentLiveRequest = false;
    /**
     * A BB-500 reading from command 0x02 or 0x03 held until the next 0x06 time frame completes and
     * sends it; null when nothing is waiting.
     */
    Bundle lastData = null;

    /**
     * Appends one notification to the buffer and dispatches by its first two bytes: AB CD starts a
     * length-prefixed frame for checkResults, CR LF starts a fixed-size text frame for
     * checkStreamResults, and anything else is skipped by trimThenCheckResults. The parsers call
     * this again with an empty array after consuming a frame, so several frames in one
     * notification are all handled.
     */
    private void receivedData(byte[] data) {
        if (this.receivedData == null) {
            // The buffer is allocated on first use and again after each disconnect, which sets it
            // to null.
            this.receivedData = new byte[1024];
            receivedSize = 0;
        }

        // Drop unparsed data if the new data would not fit in the buffer
        if (receivedSize + data.length > this.receivedData.length) {
            // Unparsed bytes are discarded instead of growing the buffer: with 1000 bytes waiting
            // and a 30-byte notification, 1030 > 1024, so the buffer restarts and holds just the
            // 30 new bytes.
            receivedSize = 0;
        }

        // Append the data that has been received
        int count = Math.min(data.length, this.receivedData.length);
        // count is clamped to the buffer length, so a notification longer than 1024 bytes keeps
        // only its first 1024.
        System.arraycopy(data, 0, this.receivedData, receivedSize, count);
        receivedSize += count;

        // if we received enough, process the data!
        if (receivedSize > 3) {
            // At least 4 bytes are required before parsing so that the header and, for
            // checkResults, the length and command bytes at indexes 2 and 3 exist.
            if (receivedData[0] == (byte) 0xAB &&
                    receivedData[1] == (byte) 0xCD) {
                checkResults();
            } else if (receivedData[0] == (byte) '\r' && receivedData[1] == (byte) '\n') {
                checkStreamResults();
            } else {
                trimThenCheckResults();
            }
        }
    }

    /**
     * Drops one byte at a time from the front until the buffer starts with AB CD or CR LF, or
     * fewer than 4 bytes remain, then hands a found frame to the matching parser. Example: 'xx yy
     * AB CD ...' loses two bytes and goes to checkResults. With no header found, the last 3 bytes
     * stay for the next notification to complete.
     */
    private void trimThenCheckResults() {
        // Check to see if there is a header somewhere in the list
        boolean headerFound = false;
        boolean streamHeaderFound = false;
        // The loop always runs at least once on entry, because callers come here only when index 0
        // has been judged not to start a usable frame.
        while (!headerFound && !streamHeaderFound && receivedSize > 3) {
            // Bad header, need to trim to try to find a new header
            System.arraycopy(this.receivedData, 1, this.receivedData, 0, receivedSize - 1);
            receivedSize--;
            if (receivedSize > 3) {
                if (receivedData[0] == (byte) 0xAB &&
                        receivedData[1] == (byte) 0xCD) {
                    headerFound = true;  // Can break out, we are good!
                }
                // AB CD takes priority when both could match; the CR LF test only runs when no
                // binary header was found.
                if (!headerFound && receivedData[0] == (byte) '\r' && receivedData[1] == (byte) '\n') {
                    streamHeaderFound = true;  // Can break out, we are good!
                }
            }
        }


        if (headerFound) {
            checkResults();
        } else if (streamHeaderFound) {
            checkStreamResults();
        }
    }

    /**
     * Parses the CR LF-delimited frames of devices that stream text without the handshake. A frame
     * whose bytes 14-15 are CR LF is read as the 16-byte VC850/830 layout, one whose bytes 23-24
     * are CR LF as the 25-byte VC870 layout, and the first match also sets model. Each frame ends
     * with the CR LF that begins the next, so the byte counts removed leave that CR LF at index 0.
     */
    private void checkStreamResults() {
        // Enough data?
        if (receivedSize < 16) {
            // Fewer than 16 bytes cannot hold even the shorter layout, so parsing waits for the
            // next notification.
            return;
        }

        // Valid ending?
        if (receivedData[14] == '\r' && receivedData[15] == '\n') {

            // Only an Unknown model is replaced, so a model found by the serial-number path is
            // never overwritten here.
            if (model == Model.Unknown) {
                model = Model.VC850or830;
                Log.i("", "Device is VC850/830");
                sendMessageToActivity(modelRetrievedNotification);
            }

            // Need to compute the mode!
            int mode = 0;
            // The range sent with this layout is a fixed value; getMeasurementDetails gives every
            // VC850/830 mode a range of 60 regardless, and the mode alone picks the unit.
            int range = 0x3C;

            // The mode is built from status bits in bytes 9, 11 and 12. The blocks are independent
            // ifs, so when several match the last one wins. Example: byte 9 = 0x10, byte 11 = 0x00
            // and byte 12 = 0x80 match only this first block and reach its final else, giving mode
            // 0x05.
            if ((receivedData[12] & 0x80) != 0 && (receivedData[9] & (0x10)) != 0) {
                if ((receivedData[11] & (0x80)) != 0) {
                    mode = 0x00;
                } else if ((receivedData[11] & (0x40)) != 0) {
                    mode = 0x07;
                } else if ((receivedData[11] & (0x20)) != 0) {
                    mode = 0x00;
                } else if ((receivedData[11] & (0x10)) != 0) {
                    mode = 0x00;
                } else {
                    mode = 0x05;
                }
            }
            if ((receivedData[12] & 0x80) != 0 && (receivedData[9] & (0x08)) != 0) {
                if ((receivedData[11] & (0x80)) != 0) {
                    mode = 0x00;
                } else if ((receivedData[11] & (0x40)) != 0) {
                    mode = 0x00;
                } else if ((receivedData[11] & (0x20)) != 0) {
                    mode = 0x00;
                } else if ((receivedData[11] & (0x10)) != 0) {
                    mode = 0x00;
                } else {
                    mode = 0x03;
                }
            }
            if ((receivedData[12] & 0x40) != 0 && (receivedData[9] & (0x10)) != 0) {
                if ((receivedData[11] & (0x80)) != 0) {
                    mode = 0x12;
                } else if ((receivedData[11] & (0x40)) != 0) {
                    mode = 0x14;
                } else if ((receivedData[11] & (0x20)) != 0) {
                    mode = 0x00;
                } else if ((receivedData[11] & (0x10)) != 0) {
                    mode = 0x00;
                } else {
                    mode = 0x13;
                }

            }
            if ((receivedData[12] & 0x40) != 0 && (receivedData[9] & (0x08)) != 0) {

                if ((receivedData[11] & (0x80)) != 0) {
                    mode = 0x09;
                } else if ((receivedData[11] & (0x40)) != 0) {
                    mode = 0x0B;
                } else if ((receivedData[11] & (0x20)) != 0) {
                    mode = 0x00;
                } else if ((receivedData[11] & (0x10)) != 0) {
                    mode = 0x00;
                } else {
                    mode = 0x0A;
                }


            }
            // This block is the only place byte 10 is read; its bit 0x02 is checked third, before
            // bit 0x10 of byte 11.
            if ((receivedData[12] & 0x04) != 0) {
                if ((receivedData[11] & 0x80) != 0) {
                    mode = 0x18;
                } else if ((receivedData[11] & 0x40) != 0) {
                    mode = 0x19;
                } else if ((receivedData[10] & 0x02) != 0) {
                    mode = 0x1A;
                }
                else if ((receivedData[11] & 0x10) != 0) {
                    mode = 0x00;
                } else {
                    mode = 0x00;
                }
            }
            if ((receivedData[12] & 0x10) != 0) {
                if ((receivedData[11] & 0x80) != 0) {
                    mode = 0x00;
                } else if ((receivedData[11] & 0x40) != 0) {
                    mode = 0x00;
                } else if ((receivedData[11] & 0x20) != 0) {
                    mode = 0x00;
                } else if ((receivedData[11] & 0x10) != 0) {
                    mode = 0x00;
                } else {
                    mode = 0x00;
                }
            }
            if ((receivedData[12] & 0x08) != 0) {

                if ((receivedData[11] & (0x80)) != 0) {
                    mode = 0x00;
                } else if ((receivedData[11] & (0x40)) != 0) {
                    mode = 0x00;
                } else if ((receivedData[11] & (0x20)) != 0) {
                    mode = 0x1F;
                } else if ((receivedData[11] & (0x10)) != 0) {
                    mode = 0x20;
                } else {
                    mode = 0x1E;
                }
            }
            if ((receivedData[12] & 0x20) != 0) {
                if ((receivedData[11] & 0x80) != 0) {
                    mode = 0x00;
                } else if ((receivedData[11] & 0x40) != 0) {
                    mode = 0x00;
                } else if ((receivedData[11] & 0x20) != 0) {
                    mode = 0x22;
                } else if ((receivedData[11] & 0x10) != 0) {
                    mode = 0x23;
                } else {
                    mode = 0x21;
                }

                // This inner test runs after the if/else chain above and replaces its result
                // whenever bit 0x08 of byte 11 is set.
                if ((receivedData[11] & 0x08) != 0) {
                    mode = 0x0F;
                }
            }


            if ((receivedData[12] & 0x02) != 0) {
                if ((receivedData[11] & (0x80)) != 0) {
                    mode = 0x00;
                } else if ((receivedData[11] & (0x40)) != 0) {
                    mode = 0x00;
                } else if ((receivedData[11] & (0x20)) != 0) {
                    mode = 0x00;
                } else if ((receivedData[11] & (0x10)) != 0) {
                    mode = 0x00;
                } else {
                    mode = 0x24;
                }
            }
            if ((receivedData[12] & 0x01) != 0) {
                if ((receivedData[11] & (0x80)) != 0) {
                    mode = 0x00;
                } else if ((receivedData[11] & (0x40)) != 0) {
                    mode = 0x00;
                } else if ((receivedData[11] & (0x20)) != 0) {
                    mode = 0x00;
                } else if ((receivedData[11] & (0x10)) != 0) {
                    mode = 0x00;
                } else {
                    mode = 0x25;
                }
            }
            // Placed after all the byte-12 blocks, bit 0x02 of byte 11 overrides every earlier
            // choice.
            if ((receivedData[11] & 0x02) != 0) {
                mode = 0x11;
            }

            // When no block produced a non-zero mode, 0x10 is used, so the mode sent is never 0.
            if (mode == 0) {
                mode = 0x10;
            }


            // Extract the value
            String value1 = new String(receivedData, 2, 5);

            // Byte 8 holds an ASCII digit giving where the decimal point goes in the 5-character
            // value, counting any sign: '1' puts it after 2 characters, '2' after 3, '3' after 4,
            // '0' adds none, and any other byte is treated like '3'. Example: '+1234' with '1'
            // becomes '+1.234', and the sign step below turns it into '1.234'.
            byte locator = receivedData[8];
            switch (locator) {
                case 0x31:
                    value1 = value1.substring(0, 2) + "." + value1.substring(2);
                    break;
                case 0x32:
                    value1 = value1.substring(0, 3) + "." + value1.substring(3);
                    break;
                case 0x33:
                    value1 = value1.substring(0, 4) + "." + value1.substring(4);
                    break;
                case 0x30:
                    // no decimal point!
                    break;
                default:
                    value1 = value1.substring(0, 4) + "." + value1.substring(4);
                    break;
            }

            // If the first character is a +, remove it!!!!
            if (value1.getBytes()[0] == '+') {
                // Only a leading plus is removed; a minus sign stays in the text.
                value1 = value1.substring(1);
            }

            // Bytes 9-13, the bytes the mode was derived from, are passed on unchanged as
            // 'status'.
            byte[] status = new byte[5];
            System.arraycopy(receivedData, 9, status, 0, 5);

            Bundle b = new Bundle();
            b.putInt("command", 1);
            b.putInt("DMMMode", mode);
            b.putInt("DMMRange", range);
            b.putString("display1", value1);
            b.putByteArray("status", status);

            Log.i("BLE Result", "850 live data");

            sendMessageToActivity(newLiveDataNotification, b);

            // Remove data from list
            System.arraycopy(receivedData, 14, receivedData, 0, receivedSize - 14);
            // 14 bytes are removed rather than 16, so the CR LF at 14-15 stays at the front as the
            // start of the next frame. Example: 20 buffered bytes leave 6 beginning with CR LF,
            // and the empty receivedData call that follows dispatches them again.
            receivedSize -= 14;

            // Check to see if there is more!!!
            receivedData(new byte[0]);
        } else if (receivedSize >= 25) {
            // A 25-byte frame ending in CR LF is the VC870 layout; 16 to 24 buffered bytes without
            // the shorter ending go to the last branch or wait for more data.
            if (receivedData[23] == '\r' && receivedData[24] == '\n') {
                if (model == Model.Unknown) {
                    model = Model.VC870;
                    Log.i("BLE Result", "Device is VC870");
                    sendMessageToActivity(modelRetrievedNotification);
                }

                // The mode is split over two bytes
                int mode1 = receivedData[2];
                int mode2 = receivedData[3];
                // The mode is two ASCII digits packed into one byte, one per nibble: bytes '1'
                // (0x31) and '0' (0x30) give 0x10 = 16, which the VC870 table in
                // getMeasurementDetails maps to unit 7 and, with range byte 0x30, to range 400.
                int mode = (mode1 & 0x0F) << 4 | mode2 & 0x0F;
                // The range byte is passed on unchanged; the VC870 table expects the ASCII codes
                // 0x30 and up.
                int range = receivedData[4];

                // Two 5-character readings: the primary at byte 5 and the secondary at byte 10.
                String value1 = new String(receivedData, 5, 5);
                String value2 = new String(receivedData, 10, 5);

                // Unit and range come from getMeasurementDetails for the current model and decide
                // where the decimal point goes below.
                int measurement = getMeasurementType(mode, range, model);
                int measurementRange = getMeasurementRange(mode, range, model);

                // Range used to place the decimal point
                int calcRange = measurementRange;
                // calcRange rescales the range before the digit count is chosen: times 10 for unit
                // codes 3-4, 9-14 and 48-50, divided by 10 for 47. Example: unit 3 with range 40
                // gives 400, so the point goes after 3 characters; unit 47 with range 1000 gives
                // 100, also after 3.
                if ((measurement >= 3 && measurement <= 4) || (measurement >= 9 && measurement <= 14)
                        || (measurement > 47 && measurement <= 50)) {
                    calcRange = measurementRange * 10;
                }
                if (measurement == 47) {
                    calcRange = measurementRange / 10;
                }

                // Units 33, 34, 35 and 49 have fixed or range-specific positions instead of the
                // digit-count rule; 49 also places the point differently in its two readings,
                // after 2 and after 4 characters.
                if (measurement == 33) {
                    value1 = value1.substring(0, 3) + "." + value1.substring(3);
                    value2 = value2.substring(0, 3) + "." + value2.substring(3);
                } else if (measurement == 34) {
                    // For unit 34 the exact range decides: 4 leaves 1 character before the point,
                    // 40 leaves 3, and any other range 4.
                    if (calcRange == 4) {
                        value1 = value1.substring(0, 1) + "." + value1.substring(1);
                        value2 = value2.substring(0, 1) + "." + value2.substring(1);
                    } else if (calcRange == 40) {
                        value1 = value1.substring(0, 3) + "." + value1.substring(3);
                        value2 = value2.substring(0, 3) + "." + value2.substring(3);
                    } else {
                        value1 = value1.substring(0, 4) + "." + value1.substring(4);
                        value2 = value2.substring(0, 4) + "." + value2.substring(4);
                    }
                } else if (measurement == 35) {
                    if (calcRange == 4) {
                        value1 = value1.substring(0, 2) + "." + value1.substring(2);
                        value2 = value2.substring(0, 2) + "." + value2.substring(2);
                    } else {
                        value1 = value1.substring(0, 3) + "." + value1.substring(3);
                        value2 = value2.substring(0, 3) + "." + value2.substring(3);
                    }
                } else if (measurement == 49) {
                    value1 = value1.substring(0, 2) + "." + value1.substring(2);
                    value2 = value2.substring(0, 4) + "." + value2.substring(4);
                } else if (calcRange <= 9999 || measurement == 48) {
                    // The point goes after as many characters as calcRange has digits: above 999
                    // after 4, above 99 after 3, above 9 after 2, otherwise after 1. Example:
                    // range 400 turns '12345' into '123.45'. A calcRange above 9999 gets no point
                    // at all unless the unit is 48.
                    if (calcRange > 999) {
                        value1 = value1.substring(0, 4) + "." + value1.substring(4);
                        value2 = value2.substring(0, 4) + "." + value2.substring(4);
                    } else if (calcRange > 99) {
                        value1 = value1.substring(0, 3) + "." + value1.substring(3);
                        value2 = value2.substring(0, 3) + "." + value2.substring(3);
                    } else if (calcRange > 9) {
                        value1 = value1.substring(0, 2) + "." + value1.substring(2);
                        value2 = value2.substring(0, 2) + "." + value2.substring(2);
                    } else {
                        value1 = value1.substring(0, 1) + "." + value1.substring(1);
                        value2 = value2.substring(0, 1) + "." + value2.substring(1);
                    }
                }

                // Bytes 17-21 are passed on as the status bytes for this layout.
                byte[] status = new byte[5];
                System.arraycopy(receivedData, 17, status, 0, 5);

                Bundle b = new Bundle();
                b.putInt("command", 1);
                b.putInt("DMMMode", mode);
                b.putInt("DMMRange", range);
                b.putString("display1", value1);
                b.putString("display2", value2);
                b.putByteArray("status", status);

                Log.i("BLE Result", "870 live data");

                sendMessageToActivity(newLiveDataNotification, b);
            } else {
                // With no CR LF where the 25-byte layout ends, an AB CD header at offset 2 means a
                // binary frame follows: one byte is dropped here, trimThenCheckResults drops the
                // next to reach it, and the method returns without the 23-byte removal below.
                if (receivedData[2] == (byte) 0xAB && receivedData[3] == (byte) 0xCD) {
                    // A new header follows, drop the first byte and look again
                    System.arraycopy(receivedData, 1, receivedData, 0, receivedSize - 1);
                    receivedSize--;
                    trimThenCheckResults();
                    return;
                }
                // Otherwise the 23 bytes are discarded below as one unreadable frame after this
                // log entry.
                Log.i("BLE Result", "Strange reply recieved: " + receivedData);
            }

            // Remove data from list
            System.arraycopy(receivedData, 23, receivedData, 0, receivedSize - 23);
            // As in the shorter layout, 23 bytes are removed so that the CR LF at 23-24 becomes
            // the start of the next frame.
            receivedSize -= 23;

            // Check to see if there is more!!!
            receivedData(new byte[0]);
        } else if (receivedSize >= 4 && receivedData[2] == (byte) 0xAB && receivedData[3] == (byte) 0xCD) {
            // Fewer than 25 bytes and no 16-byte match, but a binary header sits at offset 2, so
            // the buffer realigns onto it now instead of waiting. Example: CR LF AB CD ... drops
            // one byte here and one more in trimThenCheckResults, leaving AB CD at index 0.
            System.arraycopy(receivedData, 1, receivedData, 0, receivedSize - 1);
            receivedSize--;
            trimThenCheckResults();
        }
    }

    /**
     * Parses one binary frame: AB CD, a length byte, a command byte and then data. The whole frame
     * is length + 3 bytes, and length - 3 bytes from offset 4 are copied out as data. The command
     * picks the action: 0xFF acknowledges (the first one completes auth), 0x00 carries the serial
     * number, 0x01 live readings, 0x02, 0x03, 0x06 and 0x07 BB-500 records and time, 0x04 setup
     * data. After handling, the frame is removed and dispatch runs again on the rest.
     */
    private void checkResults() {
        // Enough data in ?
        int length = receivedData[2] & 0xFF;
        // A length under 4 cannot form a frame here, so this AB CD is treated as noise and
        // trimming looks for the next header.
        if (length < 4) {
            // Not a valid frame, look for the next header
            trimThenCheckResults();
            return;
        }
        // The whole frame is length + 3 bytes
        if (receivedSize < length + 3) {
            // Example: length 34 needs 37 bytes; with 30 buffered the method returns and the bytes
            // wait for the next notification.
            return;  // Need to get more data
        }

        // command keeps the byte's sign, so 0xFF reads as -1; that is why the test below casts
        // 0xFF to byte, while 0x00-0x07 compare directly.
        int command = receivedData[3];
        // The length field is a single byte, so every frame's data fits in 256 bytes
        byte[] data = new byte[256];
        // The 256-byte array starts zero-filled, so fixed offsets read beyond the copied length -
        // 3 bytes see zeros rather than throwing. Example: length 34 copies 31 bytes, frame
        // offsets 4-34.
        System.arraycopy(receivedData, 4, data, 0, length - 3);

        if (command == (byte) 0xFF) {
            // The first 0xFF after connecting answers the auth request: setting authed stops
            // writeAuth and writeFirstAuth from repeating, and the serial-number request follows
            // after 2 seconds. Later 0xFF frames are acknowledgements.
            if (!authed) {
                // Wait 2 seconds and request the serial number
                authed = true;
                // The TimerTask runs on the Timer's own thread; it cancels the timer after its
                // single run so that thread ends, and writeSerialRequest then schedules its own
                // repeats through mHandler.
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        writeSerialRequest();
                        timer.cancel();
                    }
                }, 2000);
            } else {
                // For acknowledgements after auth, the first data byte chooses the broadcast: 0x02
                // sends receivedNoDataNotification and any other value receivedACKNotification.
                byte messageID = data[0];
                if (messageID == 0x02) {
                    Log.i("", "No data to load");
                    sendMessageToActivity(receivedNoDataNotification);
                } else {
                    Log.i("", "ACK received");
                    sendMessageToActivity(receivedACKNotification);
                }
            }
        } else if (command == 0x00) {
            // Got the SN #, send the ACK
            String serialNumber = new String(data, 0, 20);

            // Send ACK
            writeAck();

            // The ACK goes out for every serial frame, but the model and the live-request loop are
            // set up only while the model is Unknown, so this path starts the loop once per
            // connection. An unrecognised prefix leaves the model Unknown, so writeSerialRequest
            // keeps asking every second.
            if (model == Model.Unknown) {

                // The model is chosen from the first characters of the 20-byte serial number.
                if (serialNumber.startsWith("0016_")) {
                    model = Model.VC595;
                    writeLiveRequest();
                    sendMessageToActivity(modelRetrievedNotification);
                } else if (serialNumber.startsWith("0021_")) {
                    model = Model.VC890;
                    writeLiveRequest();
                    sendMessageToActivity(modelRetrievedNotification);
                } else if (serialNumber.startsWith("0017_")) {
                    model = Model.BB500;
                    writeLiveRequest();
                    sendMessageToActivity(modelRetrievedNotification);
                } else {
                    Log.e("BLE Result", "Unknown DMM!!!!");
                }
            }

        } else if (command == 0x01) {

            // A live frame arriving with no model known, while sentLiveRequest is false, makes the
            // device a VC880 and announces it.
            if (model == Model.Unknown) {
                if (!sentLiveRequest) {
                    // Assume 880
                    model = Model.VC880;
                    sendMessageToActivity(modelRetrievedNotification);
                }
            }

            // Send live data
            byte mode = data[0];
            // Mode and range are the first two data bytes in every live layout; the text fields
            // after them sit at fixed offsets that differ per model, and since model holds one
            // value only one of the blocks below runs.
            byte range = data[1];

            if (model == Model.VC880) {
                // VC880 layout: three 7-character readings at 2, 9 and 16, a 3-character field at
                // 23, then 7 status bytes at 26.
                String value1 = new String(data, 2, 7);
                String value2 = new String(data, 9, 7);
                String value3 = new String(data, 16, 7);
                String value4 = new String(data, 23, 3);

                byte[] status = new byte[7];
                System.arraycopy(data, 26, status, 0, 7);

                Bundle b = new Bundle();
                b.putInt("command", command);
                b.putInt("DMMMode", mode);
                b.putInt("DMMRange", range);
                b.putString("display1", value1);
                b.putString("display2", value2);
                b.putString("display3", value3);
                b.putString("display4", value4);
                b.putByteArray("status", status);

                Log.i("BLE Result", "880 live data");

                sendMessageToActivity(newLiveDataNotification, b);
            }

            if (model == Model.VC890) {
                // VC890 layout: readings of 7, 8, 10, 8 and 8 characters from offset 2, a
                // 3-character secondary frequency at 43, a 4-character field at 46, a 2-character
                // bar at 50 and 7 status bytes at 52, reaching offset 58 of the data.
                String value1 = new String(data, 2, 7);
                String value2 = new String(data, 9, 8);
                String value3 = new String(data, 17, 10);
                String value4 = new String(data, 27, 8);
                String value5 = new String(data, 35, 8);
                String frequency = new String(data, 43, 3);
                String value6 = new String(data, 46, 4);
                String displayBar = new String(data, 50, 2);

                byte[] status = new byte[7];
                System.arraycopy(data, 52, status, 0, 7);

                Bundle b = new Bundle();
                b.putInt("command", command);
                b.putInt("DMMMode", mode);
                b.putInt("DMMRange", range);
                b.putString("display1", value1);
                b.putString("display2", value2);
                b.putString("display3", value3);
                b.putString("display4", value4);
                b.putString("display5", value5);
                b.putString("display6", value6);
                b.putString("displayBar", displayBar);
                b.putString("secondaryFrequency", frequency);
                b.putByteArray("status", status);
                Log.i("BLE Result", "890 live data");

                sendMessageToActivity(newLiveDataNotification, b);

            }
            if (model == Model.VC595) {
                // VC595 layout: two 6-character readings at 2 and 8, a 2-character bar at 14 and 6
                // status bytes at 16.
                String value1 = new String(data, 2, 6);
                String value2 = new String(data, 8, 6);
                String displayBar = new String(data, 14, 2);

                byte[] status = new byte[6];
                System.arraycopy(data, 16, status, 0, 6);

                Bundle b = new Bundle();
                b.putInt("command", command);
                b.putInt("DMMMode", mode);
                b.putInt("DMMRange", range);
                b.putString("display1", value1);
                b.putString("display2", value2);
                b.putString("displayBar", displayBar);
                b.putByteArray("status", status);

                Log.i("BLE Result", "595 live data");
                sendMessageToActivity(newLiveDataNotification, b);

            }
            if (model == Model.BB500) {
                // BB-500 layout: a 6-character reading at 2, a 3-character unit at 8 and 3 status
                // bytes at 11.
                String value1 = new String(data, 2, 6);
                String unit = new String(data, 8, 3);
                // A '~' in the unit text is shown as the Greek capital omega.
                unit = unit.replace('~', '\u03a9');

                // Spaces are stripped so a padded number still parses; the text is padded back to
                // 6 characters further down.
                value1 = value1.replace(" ", "");  // Sometimes spaces come back....
                try {
                    // The reading is rescaled to its range: it is divided by 10 until it is no
                    // more than 10% above the range, and the number of divisions sets the decimals
                    // shown. Example: mode 1 with range byte 0x32 gives range 400 and threshold
                    // 440, and '12345' becomes 1234.5 and then 123.45, so two divisions print
                    // '123.45'.
                    double number = Double.parseDouble(value1);

                    // Reformat based on range

                    int theRange = getMeasurementRange(mode, range, Model.BB500);

                    // Allow values slightly above the range
                    double threshold = theRange * 1.1;

                    int decimal = 0;
                    while (Math.abs(number) > threshold) {
                        number /= 10.0;
                        decimal++;
                    }

                    // Only 1 or 2 divisions reformat the text; with none or more than 2 the
                    // stripped text is kept. A range of 0, from an unlisted mode or range code,
                    // makes the threshold 0, so a non-zero value is divided until it underflows to
                    // 0 and the text is likewise kept.
                    switch (decimal) {
                        case 0:
                            break;
                        case 1:
                            value1 = String.format(Locale.US, "%.1f", number);
                            break;
                        case 2:
                            value1 = String.format(Locale.US, "%.2f", number);
                            break;
                    }
                } catch (Exception badNumber) {
                }

                // Pad with spaces?
                while (value1.length() < 6) {
                    // Left-padded with spaces to 6 characters, so '1.5' becomes '   1.5'; a value
                    // that failed to parse keeps its stripped text and is padded the same way.
                    value1 = " " + value1;
                }

                byte[] status = new byte[3];
                System.arraycopy(data, 11, status, 0, 3);

                Bundle b = new Bundle();
                b.putInt("command", command);
                b.putInt("DMMMode", mode);
                b.putInt("DMMRange", range);
                b.putString("display1", value1);

                b.putString("unit", unit);
                b.putByteArray("status", status);

                sendMessageToActivity(newLiveDataNotification, b);
            }

        }
        else if (command == 0x02)
        {
            // Command 0x02 and 0x03 frames share the BB-500 layout but are not broadcast at once:
            // the bundle, with an empty 'display2', waits in lastData for the 0x06 time frame. A
            // second such frame before the time frame replaces the first, and other models ignore
            // these commands.
            if (model == Model.BB500) {
                byte mode = data[0];
                byte range = data[1];
                String value1 = new String(data, 2, 6);

                String unit = new String(data, 8, 3);
                unit = unit.replace('~', '\u03a9');

                byte[] status = new byte[3];
                System.arraycopy(data, 11, status, 0, 3);

                Bundle b = new Bundle();
                b.putInt("command", command);
                b.putInt("DMMMode", mode);
                b.putInt("DMMRange", range);
                b.putString("display1", value1);
                b.putString("unit", unit);
                b.putByteArray("status", status);
                b.putString("display2","");

                // Store the data until we receive the time!
                lastData = b;

                Log.i("", "Received normal data - " + value1 + unit);
            }
        }
        else if (command == 0x03)
        {
            // Same handling as 0x02; only the log text differs, and the bundle's 'command' extra
            // records 3.
            if (model == Model.BB500) {
                byte mode = data[0];
                byte range = data[1];
                String value1 = new String(data, 2, 6);

                String unit = new String(data, 8, 3);
                unit = unit.replace('~', '\u03a9');

                byte[] status = new byte[3];
                System.arraycopy(data, 11, status, 0, 3);

                Bundle b = new Bundle();
                b.putInt("command", command);
                b.putInt("DMMMode", mode);
                b.putInt("DMMRange", range);
                b.putString("display1", value1);
                b.putString("unit", unit);
                b.putByteArray("status", status);
                b.putString("display2","");

                // Store the data until we receive the time!
                lastData = b;

                Log.i("", "Received anormal data - " + value1 + unit);
            }
        }
        else if (command == 0x04)
        {
            Log.i("", "Received setup data");
            String value = "";
            // Only logs the first 17 data bytes as signed decimal numbers; nothing is stored or
            // broadcast.
            for(int i=0; i<17; i++)
            {
                value += " " + data[i];
            }
            Log.i("Data","Data is " + value + " ");
        }
        else if (command == 0x06) {

            if (model == Model.BB500) {
                // Date and time come one field per byte; the year spans two bytes as hundreds and
                // remainder, so bytes a and b give a × 100 + b. The bytes are signed, so any value
                // above 127 would read as negative.
                int year = data[0] * 100 + data[1];
                int month = data[2];
                int day = data[3];
                int hour = data[4];
                int min = data[5];
                int second = data[6];
                // current and total are unsigned 16-bit big-endian pairs: bytes 0x01 and 0x2C give
                // 256 + 44 = 300.
                int current = (data[7] & 0xFF) * 256 + (data[8] & 0xFF);
                int total = (data[9] & 0xFF) * 256 + (data[10] & 0xFF);

                // With a stored reading, the time completes it and both go out together as
                // receivedNormalDataNotification, and lastData is cleared so each reading is sent
                // once; without one, only the time is sent.
                if(lastData != null) {
                    // GregorianCalendar months count from 0, hence month - 1; the calendar uses
                    // the phone's default time zone, and dividing by 1000 gives whole seconds.
                    GregorianCalendar c = new GregorianCalendar(year, month - 1, day, hour, min, second);
                    long time = c.getTimeInMillis() / 1000;

                    lastData.putLong("time", time);
                    lastData.putLong("total",total);
                    lastData.putLong("current",current);
                    sendMessageToActivity(receivedNormalDataNotification, lastData);
                    lastData = null;
                }
                else
                {
                    GregorianCalendar c = new GregorianCalendar(year, month - 1, day, hour, min, second);
                    long time = c.getTimeInMillis() / 1000;

                    Bundle b = new Bundle();
                    b.putLong("time", time);
                    sendMessageToActivity(receivedTimeDataNotification, b);
                }

            }

        }
        else if (command == 0x07) {

            if (model == Model.BB500) {

                int year = data[0] * 100 + data[1];
                int month = data[2];
                int day = data[3];
                int hour = data[4];
                int min = data[5];
                int second = data[6];

                Bundle b = new Bundle();
                // Command 0x07 sends the time as hh:mm:ss and the date in day-month-year order,
                // the indexed format arguments reversing year, month and day; the year field is
                // space-padded to width 2 rather than zero-padded.
                b.putString("time", String.format("%02d:%02d:%02d", hour, min, second));
                b.putString("date", String.format("%3$02d-%2$02d-%1$2d", year, month, day));
                sendMessageToActivity(receivedbb500TimeDataNotification, b);
            }
        }
        else
        {
            // Unknown commands are logged with their data bytes as text, and the frame is still
            // removed below.
            String value = new String(data, 0, length);
            Log.e("BLE Result", "Got strange command " + command + " results: " + value);
        }

        // Remove data from list
        receivedSize -= length + 3;
        // The consumed frame is removed by shifting what follows it to index 0. Example: 40
        // buffered bytes and a 37-byte frame leave 3, and the empty receivedData call then
        // reparses them or waits for more.
        System.arraycopy(receivedData, length + 3, receivedData, 0, receivedSize);

        // Check to see if there is more!!!
        receivedData(new byte[0]);
    }


    /**
     * Sends one write to the current device's write characteristic, or only logs when there is no
     * connection or no write characteristic was found; the write's outcome arrives later in
     * onCharacteristicWrite.
     */
    public void writeData(byte[] data) {
        if (connectedService == null) {
            Log.e("", "There is no connected device");
        } else if (mWriteCharacteristic == null) {
            Log.e("", "There is no write characteristic");
        } else {
            mWriteCharacteristic.setValue(data);
            connectedService.writeCharacteristic(mWriteCharacteristic);
        }

    }

    /**
     * Sends the same frame three times, now and after 200 and 400 ms, each through writeData, so a
     * disconnect in between only makes the later sends log an error.
     */
    public void writeDataRepeat3(final byte[] data) {
        writeData(data);

        mHandler.postDelayed(new Runnable() {
            public void run() {
                writeData(data);
            }
        }, 200);

        mHandler.postDelayed(new Runnable() {
            public void run() {
                writeData(data);
            }
        }, 400);
    }

    /**
     * False until the first 0xFF reply after connecting; it stops the repeating auth writers and
     * changes how checkResults reads later 0xFF frames.
     */
    private boolean authed = false;

    /**
     * Acknowledges a serial-number frame; byte 4 keeps the array's default of 0.
     */
    public void writeAck() {
        if (connectedService != null) {
            byte data[] = new byte[7];
            data[0] = (byte) 0xAB;
            data[1] = (byte) 0xCD;
            data[2] = (byte) 0x04;
            data[3] = (byte) 0xFF;
            data[5] = (byte) 0x02;
            data[6] = (byte) 0x7B;
            writeData(data);
        }
    }

    /**
     * Called by the Timer after the auth reply; repeats every second while a connection exists and
     * the model is still Unknown, so the loop ends once checkResults or checkStreamResults sets a
     * model or the device disconnects.
     */
    public void writeSerialRequest() {
        if (connectedService != null && model == Model.Unknown) {
            byte data[] = new byte[6];
            data[0] = (byte) 0xAB;
            data[1] = (byte) 0xCD;
            data[2] = (byte) 0x03;
            data[3] = (byte) 0x00;
            data[4] = (byte) 0x01;
            data[5] = (byte) 0x7B;
            writeData(data);

            // Repeat every second until the model is known
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    writeSerialRequest();
                }
            }, 1000);
        }
    }

    /**
     * Repeats every 2 seconds until the first 0xFF reply sets authed or the connection is dropped;
     * used for addresses already in the saved connectedDevices set.
     */
    public void writeAuth() {
        if (connectedService != null && !authed) {
            byte data[] = new byte[]{(byte) 0xAB, (byte) 0xCD, 0x03, 0x0B, 0x01, (byte) 0x86};
            writeData(data);

            // Schedule another check in 2 seconds (until we are authed)
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    writeAuth();
                }
            }, 2000);
        }
    }

    /**
     * Same repeating pattern as writeAuth with a different frame, used for addresses not seen
     * before.
     */
    public void writeFirstAuth() {
        if (connectedService != null && !authed) {
            byte data[] = new byte[]{(byte) 0xAB, (byte) 0xCD, 0x03, 0x0A, 0x01, (byte) 0x85};
            writeData(data);

            // Schedule another check in 2 seconds (until we are authed)
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    writeFirstAuth();
                }
            }, 2000);
        }
    }

    /**
     * Polls for live data every 300 ms for as long as a connection exists; VC595 gets its own
     * 7-byte request and every other model the 6-byte one. Each call schedules the next, so every
     * additional direct call starts another polling chain alongside the first.
     */
    public void writeLiveRequest() {
        if (connectedService != null) {
            // Pausing only skips the send; the rescheduling below still happens.
            if (!pauseLiveRequest) {
                if (model == Model.VC595) {
                    byte data[] = new byte[]{(byte) 0xAB, (byte) 0xCD, 0x04, 0x01, 0x01, 0x01, 0x7E};
                    writeData(data);
                } else {
                    byte data[] = new byte[]{(byte) 0xAB, (byte) 0xCD, 0x03, 0x01, 0x01, 0x7C};
                    writeData(data);
                }
            }

            // Make sure still connected
            if (connectedService != null) {
                // Schedule another timer and do again in 300 milliseconds;
                mHandler.postDelayed(new Runnable() {
                    public void run() {
                        writeLiveRequest();
                    }
                }, 300);
            }
        }
    }

    /**
     * Wraps the action in an Intent and sends it only within this app through
     * LocalBroadcastManager; the overload below also attaches the Bundle's entries as extras.
     */
    public void sendMessageToActivity(String notification) {
        Intent intent = new Intent(notification);
        sendLocalBroadcast(intent);
    }

    public void sendMessageToActivity(String notification, Bundle b) {
        Intent intent = new Intent(notification);
        intent.putExtras(b);
        sendLocalBroadcast(intent);
    }

    public void sendLocalBroadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Loads the language resource into languageDict for one column. Each line is split on '|';
     * column 0 is the key, stored in lower case, and the column at languagePreferenceIndex is the
     * value. Example: the line 'Hello|Hallo' with index 1 maps 'hello' to 'Hallo'. Lines with too
     * few columns are skipped, and a later line with the same key replaces an earlier one.
     */
    @SuppressLint("DefaultLocale")
    public void buildDict(int languagePreferenceIndex) {
        // Each line holds the key followed by its translations, separated by '|'
        InputStream inputStream = getResources().openRawResource(R.raw.language);

        // The resource is read fully into memory in 1 KB chunks; an IOException is ignored, and
        // the dictionary is built from whatever was read up to that point.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];

            while (true) {
                int len = inputStream.read(buffer);
                if (len == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, len);
            }
            byteArrayOutputStream.close();
            inputStream.close();

        } catch (IOException e1) {
        }

        // toString decodes the bytes with the platform default charset.
        String csvLanguage = byteArrayOutputStream.toString();
        String[] lines = csvLanguage.split("\n");

        languageDict = new HashMap<String, String>(lines.length);
        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
            // '|' is a regex metacharacter, so it is escaped for split.
            String[] values = lines[lineIndex].split("\\|");

            if (values.length > languagePreferenceIndex) {
                String key = values[0];
                String value = values[languagePreferenceIndex];

                languageDict.put(key.toLowerCase(), value);
            }

        }

    }

    /**
     * Returns the translated text for key, or key itself. Language 0 returns the key unchanged;
     * any other value looks the key up case-insensitively in languageDict, which is built on the
     * first such call with the language stored at that moment and reused afterwards. A key missing
     * from the table is logged and returned as given.
     */
    public String getString(String key) {

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        int language = settings.getInt("language", 0);
        if (language == 0) {
            // Language 0 uses the keys directly
            return key;
        }

        if (languageDict == null) {
            buildDict(language);
        }

        if (languageDict.containsKey(key.toLowerCase())) {
            key = languageDict.get(key.toLowerCase());
        } else {
            Log.i("getString", "String not found in language file:" + key);
        }

        return key;
    }

    // List of files (sessions)
    public ArrayList<String> files = null;

    /**
     * Rebuilds files from the storage directory: every name ending in 'txt' is listed with its
     * last four characters dropped, so 'run1.txt' becomes 'run1'. The new list replaces the old
     * one in a single assignment, and fileListChangedNotification tells receivers to read it
     * again.
     */
    public void reloadFiles() {
        File dir = getStorageDir();
        ArrayList<String> list = new ArrayList<String>();

        String[] contents = dir.list();
        // list returns null when the directory cannot be read, which is handled as an empty
        // directory.
        if (contents == null) {
            contents = new String[0];
        }
        // Entries keep the order File.list returns, which Java does not guarantee to be sorted.
        for (int i = 0; i < contents.length; i++) {
            if (contents[i].endsWith("txt")) {
                int length = contents[i].length();
                list.add(contents[i].substring(0, length - 4));
            }
        }
        files = list;

        sendMessageToActivity(fileListChangedNotification);
    }

    /**
     * Name of the open session without '.txt', or null for none; persisted under the 'project'
     * preference by addNewProject and loadProject and restored in onCreate.
     */
    public String currentProjectName = null;

    /**
     * Clears both the in-memory and the saved current session; the session file itself stays on
     * storage.
     */
    public void clearProject() {
        currentProjectName = null;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = settings.edit();
        edit.remove("project");
        edit.commit();
    }

    /**
     * Creates an empty '<name>.txt' session file, makes it current and saved, then refreshes the
     * file list. writeToFile opens the file fresh, so an existing session with the same name is
     * truncated to empty.
     */
    public void addNewProject(String projectName) {
        clearProject();

        writeToFile(projectName + ".txt", "");
        currentProjectName = projectName;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = settings.edit();
        edit.putString("project", currentProjectName);
        edit.commit();

        reloadFiles();
    }

    /**
     * index refers to the files list, so reloadFiles must have filled it; files.get throws for an
     * index outside the list. The current session is cleared before reading and set again only
     * when readFromFile returns non-null text.
     */
    public boolean loadProject(int index) {
        clearProject();

        String text = readFromFile(files.get(index) + ".txt");
        if (text == null) {
            Log.e("Load Project", "Failed to load file");
            return false;
        }
        else {

            // Set the current project
            currentProjectName = files.get(index);

            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor edit = settings.edit();
            edit.putString("project", currentProjectName);
            edit.commit();

            return true;
        }
    }

    /**
     * The session folder 'VCBLE' inside the app-specific external pictures directory, created on
     * demand; a failed mkdirs is only logged and the File is returned anyway.
     */
    public File getStorageDir() {
        String albumName = "VCBLE";
        File storageDir = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), albumName);
        if (!storageDir.exists()) {
            if (!storageDir.mkdirs()) {
                Log.e("getStorageDir", "Directory not created");
            }
        }

        return storageDir;
    }

    /**
     * Unit code for a mode and range pair, used as the key of getDisplayUnit and to pick decimal
     * placement in checkStreamResults.
     */
    public int getMeasurementType(int mode, int range, Model model) {
        return getMeasurementDetails(mode, range, true, model);
    }

    /**
     * Full-scale range number for a mode and range pair, used to place decimal points and, for
     * BB-500, as the rescaling threshold.
     */
    public int getMeasurementRange(int mode, int range, Model model) {
        return getMeasurementDetails(mode, range, false, model);
    }

    // Returns the measurement type, or its range when getType is false
    public int getMeasurementDetails(int mode, int range, boolean getType, Model model) {
        // Maps a model-specific mode and range code to a unit code, the key of getDisplayUnit, and
        // a full-scale range number, both from one switch on model and then mode. Any combination
        // not listed, including an unknown range byte inside a known mode, leaves the value at 0,
        // and getDisplayUnit has no label for 0.
        int unit = 0;
        int rangeValue = 0;
        // zero_flag and rel_flag are local and never set, so every test of them takes its false
        // side, giving the codes without the delta marker and, for VC595 mode 1, unit 19 rather
        // than 39.
        boolean zero_flag = false;
        boolean rel_flag = false;

        switch (model) {
            case VC890:
                // VC890 modes are the raw first data byte of a live frame, 0 to 18 in this table.
                switch (mode) {
                    case 0:
                        if (rel_flag) {
                            unit = 4;
                        } else {
                            unit = 3;
                        }

                        // VC890 range bytes are ASCII digit codes starting at 0x30, and each step
                        // multiplies the range by 10 up to a cap, so 0x31 gives 60 and 0x33 gives
                        // 1000.
                        if (range == 0x30) {
                            rangeValue = 6;
                        } else if (range == 0x31) {
                            rangeValue = 60;
                        } else if (range == 0x32) {
                            rangeValue = 600;
                        } else if (range == 0x33) {
                            rangeValue = 1000;
                        }
                        break;
                    case 1:
                        rangeValue = 1000;
                        unit = 38;
                        break;
                    case 2:
                        if (rel_flag) {
                            unit = 6;
                        } else {
                            unit = 5;
                        }
                        if (range == 0x30) {
                            rangeValue = 6;
                        } else if (range == 0x31) {
                            rangeValue = 60;
                        } else if (range == 0x32) {
                            rangeValue = 600;
                        } else if (range == 0x33) {
                            rangeValue = 1000;
                        }
                        break;
                    case 3:
                        if (!rel_flag) {
                            unit = 1;
                        } else {
                            unit = 2;
                        }

                        if (range == 0x30) {
                            rangeValue = 6;
                        } else if (range == 0x31) {
                            rangeValue = 60;
                        } else if (range == 0x32) {
                            rangeValue = 600;
                        } else if (range == 0x33) {
                            rangeValue = 1000;
                        }
                        break;
                    case 4:
                        if (!rel_flag) {
                            unit = 7;
                        } else {
                            unit = 8;
                        }

                        if (range == 0x30) {
                            rangeValue = 600;
                        }
                        break;
                    case 5:
                        if (range == 0x30) {
                            rangeValue = 60;
                            unit = 30;
                        } else if (range == 0x31) {
                            rangeValue = 600;
                            unit = 30;
                        } else if (range == 0x32) {
                            rangeValue = 6;
                            unit = 31;
                        } else if (range == 0x33) {
                            rangeValue = 60;
                            unit = 31;
                        } else if (range == 0x34) {
                            rangeValue = 600;
                            unit = 31;
                        } else if (range == 0x35) {
                            rangeValue = 6;
                            unit = 32;
                        } else if (range == 0x36) {
                            rangeValue = 60;
                            unit = 32;
                        } else if (range == 0x37) {
                            rangeValue = 600;
                            unit = 32;
                        }
                        break;
                    case 6:
                        rangeValue = 100;
                        unit = 17;
                        // Duty
                        break;
                    case 7:
                        if (range == 0x30) {
                            rangeValue = 600;
                            unit = 33; // Resistance
                        } else if (range == 0x31) {
                            rangeValue = 6;
                            unit = 34; // R (k)
                        } else if (range == 0x32) {
                            rangeValue = 60;
                            unit = 34;
                        } else if (range == 0x33) {
                            rangeValue = 600;
                            unit = 34;
                        } else if (range == 0x34) {
                            rangeValue = 6;
                            unit = 35; // R (M)
                        } else if (range == 0x35) {
                            rangeValue = 60;
                            unit = 35;
                        }
                        break;
                    case 8:
                        rangeValue = 600;
                        unit = 15;
                        break;
                    case 9:
                        rangeValue = 6;
                        unit = 16;
                        break;
                    case 10:
                        // Capacitance
                        if (range == 0x30) {
                            rangeValue = 60;
                            if (!rel_flag) {
                                unit = 26;
                            } else {
                                unit = 29;
                            }
                        } else if (range == 0x31) {
                            rangeValue = 600;
                            if (!rel_flag) {
                                unit = 26;
                            } else {
                                unit = 29;
                            }
                        } else if (range == 0x32) {
                            rangeValue = 6;
                            if (!rel_flag) {
                                unit = 24;
                            } else {
                                unit = 27;
                            }
                        } else if (range == 0x33) {
                            rangeValue = 60;
                            if (!rel_flag) {
                                unit = 24;
                            } else {
                                unit = 27;
                            }
                        } else if (range == 0x34) {
                            rangeValue = 600;
                            if (!rel_flag) {
                                unit = 24;
                            } else {
                                unit = 27;
                            }
                        } else if (range == 0x35) {
                            rangeValue = 6000;
                            if (!rel_flag) {
                                unit = 24;
                            } else {
                                unit = 27;
                            }
                        } else if (range == 0x36) {
                            rangeValue = 60;
                            if (!rel_flag) {
                                unit = 25;
                            } else {
                                unit = 28;
                            }
                        }
                        break;
                    case 11:
                        rangeValue = 1000;
                        unit = 36;
                        // Temperature (Celcius)

                        break;
                    case 12:
                        rangeValue = 1832;
                        unit = 37;
                        // Temperature (Farenheit)

                        break;
                    case 13:
                        if (!rel_flag) {
                            unit = 18;
                        } else {
                            unit = 21;
                        }
                        if (range == 0x30) {
                            rangeValue = 600;
                        } else if (range == 0x31) {
                            rangeValue = 6000;
                        }
                        break;
                    case 14:
                        if (!rel_flag) {
                            unit = 9;
                        } else {
                            unit = 12;
                        }
                        if (range == 0x30) {
                            rangeValue = 600;
                        } else if (range == 0x31) {
                            rangeValue = 6000;
                        }
                        break;
                    case 15:
                        if (!rel_flag) {
                            unit = 20;
                        } else {
                            unit = 23;
                        }
                        if (range == 0x30) {
                            rangeValue = 60;
                        } else if (range == 0x31) {
                            rangeValue = 600;
                        }
                        break;
                    case 16:
                        if (!rel_flag) {
                            unit = 11;
                        } else {
                            unit = 14;
                        }
                        if (range == 0x30) {
                            rangeValue = 60;
                        } else if (range == 0x31) {
                            rangeValue = 600;
                        }
                        break;
                    case 17:
                        if (!rel_flag) {
                            unit = 19;
                        } else {
                            unit = 22;
                        }
                        if (range == 0x30) {
                            rangeValue = 10;
                        }
                        break;
                    case 18:
                        if (!rel_flag) {
                            unit = 10;
                        } else {
                            unit = 13;
                        }
                        if (range == 0x30) {
                            rangeValue = 10;
                        }
                        break;
                }
                break;
            case VC880:
                // VC880 uses the same kind of ASCII range codes, but its ranges run 4, 40, 400
                // instead of 6, 60, 600 and its mode numbers are assigned differently from the
                // VC890 table.
                switch (mode) {
                    case 0:
                        if (rel_flag) {
                            unit = 6;
                        } else {
                            unit = 5;
                        }
                        if (range == 0x30) {
                            rangeValue = 4;
                        } else if (range == 0x31) {
                            rangeValue = 40;
                        } else if (range == 0x32) {
                            rangeValue = 400;
                        } else if (range == 0x33) {
                            rangeValue = 1000;
                        }
                        break;
                    case 1:
                        if (!rel_flag) {
                            unit = 1;
                        } else {
                            unit = 2;
                        }

                        if (range == 0x30) {
                            rangeValue = 4;
                        } else if (range == 0x31) {
                            rangeValue = 40;
                        } else if (range == 0x32) {
                            rangeValue = 400;
                        } else if (range == 0x33) {
                            rangeValue = 1000;
                        }
                        break;
                    case 2:
                        if (!rel_flag) {
                            unit = 7;
                        } else {
                            unit = 8;
                        }
                        if (range == 0x30) {
                            rangeValue = 400;
                        }
                        break;
                    case 3:
                        if (range == 0x30) {
                            rangeValue = 40;
                            unit = 30;
                        } else if (range == 0x31) {
                            rangeValue = 400;
                            unit = 30;
                        } else if (range == 0x32) {
                            rangeValue = 4;
                            unit = 31;
                        } else if (range == 0x33) {
                            rangeValue = 40;
                            unit = 31;
                        } else if (range == 0x34) {
                            rangeValue = 400;
                            unit = 31;
                        } else if (range == 0x35) {
                            rangeValue = 4;
                            unit = 32;
                        } else if (range == 0x36) {
                            rangeValue = 40;
                            unit = 32;
                        } else if (range == 0x37) {
                            rangeValue = 400;
                            unit = 32;
                        }
                        break;
                    case 4:
                        rangeValue = 100;
                        unit = 17;
                        // Duty
                        break;
                    case 5:
                        if (rel_flag) {
                            unit = 4;
                        } else {
                            unit = 3;
                        }
                        if (range == 0x30) {
                            rangeValue = 4;
                        } else if (range == 0x31) {
                            rangeValue = 40;
                        } else if (range == 0x32) {
                            rangeValue = 400;
                        } else if (range == 0x33) {
                            rangeValue = 1000;
                        }
                        break;
                    case 6:
                        if (range == 0x30) {
                            rangeValue = 400;
                            unit = 33; // Resistance
                        } else if (range == 0x31) {
                            rangeValue = 4;
                            unit = 34; // R (k)
                        } else if (range == 0x32) {
                            rangeValue = 40;
                            unit = 34;
                        } else if (range == 0x33) {
                            rangeValue = 400;
                            unit = 34;
                        } else if (range == 0x34) {
                            rangeValue = 4;
                            unit = 35; // R (M)
                        } else if (range == 0x35) {
                            rangeValue = 40;
                            unit = 35;
                        }
                        break;
                    case 7:
                        rangeValue = 4;
                        unit = 16;
                        break;
                    case 8:
                        rangeValue = 400;
                        unit = 15;
                        break;
                    case 9:
                        // Capacitance
                        if (range == 0x30) {
                            rangeValue = 40;
                            if (!rel_flag) {
                                unit = 26;
                            } else {
                                unit = 29;
                            }
                        } else if (range == 0x31) {
                            rangeValue = 400;
                            if (!rel_flag) {
                                unit = 26;
                            } else {
                                unit = 29;
                            }
                        } else if (range == 0x32) {
                            rangeValue = 4;
                            if (!rel_flag) {
                                unit = 24;
                            } else {
                                unit = 27;
                            }
                        } else if (range == 0x33) {
                            rangeValue = 40;
                            if (!rel_flag) {
                                unit = 24;
                            } else {
                                unit = 27;
                            }
                        } else if (range == 0x34) {
                            rangeValue = 400;
                            if (!rel_flag) {
                                unit = 24;
                            } else {
                                unit = 27;
                            }
                        } else if (range == 0x35) {
                            rangeValue = 4000;
                            if (!rel_flag) {
                                unit = 24;
                            } else {
                                unit = 27;
                            }
                        } else if (range == 0x36) {
                            rangeValue = 40;
                            if (!rel_flag) {
                                unit = 25;
                            } else {
                                unit = 28;
                            }
                        }
                        break;
                    case 10:
                        unit = 36;
                        rangeValue = 1000;
                        // Temperature (Celcius)
                        break;
                    case 11:
                        unit = 37;
                        rangeValue = 1832;
                        // Temperature (Farenheit)
                        break;
                    case 12:
                        if (!rel_flag) {
                            unit = 18;
                        } else {
                            unit = 21;
                        }
                        if (range == 0x30) {
                            rangeValue = 400;
                        } else if (range == 0x31) {
                            rangeValue = 4000;
                        }
                        break;
                    case 13:
                        if (!rel_flag) {
                            unit = 9;
                        } else {
                            unit = 12;
                        }
                        if (range == 0x30) {
                            rangeValue = 400;
                        } else if (range == 0x31) {
                            rangeValue = 4000;
                        }
                        break;
                    case 14:
                        if (!rel_flag) {
                            unit = 20;
                        } else {
                            unit = 23;
                        }
                        if (range == 0x30) {
                            rangeValue = 40;
                        } else if (range == 0x31) {
                            rangeValue = 400;
                        }
                        break;
                    case 15:
                        if (!rel_flag) {
                            unit = 11;
                        } else {
                            unit = 14;
                        }
                        if (range == 0x30) {
                            rangeValue = 40;
                        } else if (range == 0x31) {
                            rangeValue = 400;
                        }
                        break;
                    case 16:
                        if (!rel_flag) {
                            unit = 19;
                        } else {
                            unit = 22;
                        }
                        if (range == 0x30) {
                            rangeValue = 10;
                        }
                        break;
                    case 17:
                        if (!rel_flag) {
                            unit = 10;
                        } else {
                            unit = 13;
                        }
                        if (range == 0x30) {
                            rangeValue = 10;
                        }
                        break;
                    case 18:
                        rangeValue = 1000;
                        unit = 38;
                        break;
                }
                break;
            case VC595:
                // VC595 range codes are plain numbers 0, 1, 2 and so on rather than ASCII digits.
                switch (mode) {
                    case 0:
                        if (!rel_flag) {
                            unit = 53;
                        } else {
                            unit = 54;
                        }
                        if (range == 0x0) {
                            rangeValue = 60;
                        } else if (range == 0x1) {
                            rangeValue = 600;
                        }
                        break;
                    case 1:
                        if (!zero_flag) {
                            unit = 19;
                        } else {
                            unit = 39; // DC ZERO
                        }
                        if (range == 0) {
                            rangeValue = 60;
                        } else if (range == 1) {
                            rangeValue = 600;
                        }
                        break;
                    case 2:
                        if (rel_flag) {
                            unit = 52;
                        } else {
                            unit = 51;
                        }

                        if (range == 0) {
                            rangeValue = 6;
                        } else if (range == 1) {
                            rangeValue = 60;
                        } else if (range == 2) {
                            rangeValue = 600;
                        } else if (range == 3) {
                            rangeValue = 750;
                        }
                        break;
                    case 3:
                        if (rel_flag) {
                            unit = 6;
                        } else {
                            unit = 5;
                        }
                        if (range == 0) {
                            rangeValue = 6;
                        } else if (range == 1) {
                            rangeValue = 60;
                        } else if (range == 2) {
                            rangeValue = 600;
                        } else if (range == 3) {
                            rangeValue = 1000;
                        }
                        break;
                    case 4:
                        if (range == 0) {
                            if (!rel_flag) {
                                unit = 33;
                            } else {
                                unit = 40;
                            }
                            rangeValue = 600; // Resistance
                        } else if (range == 1) {
                            if (!rel_flag) {
                                unit = 34;
                            } else {
                                unit = 41;
                            }
                            rangeValue = 6; // R (k)
                        } else if (range == 2) {
                            rangeValue = 60;

                            if (!rel_flag) {
                                unit = 34;
                            } else {
                                unit = 41;
                            }
                        } else if (range == 3) {
                            rangeValue = 600;
                            if (!rel_flag) {
                                unit = 34;
                            } else {
                                unit = 41;
                            }
                        } else if (range == 4) {
                            rangeValue = 6;
                            if (!rel_flag) {
                                unit = 35;
                            } else {
                                unit = 42;
                            }
                        } else if (range == 5) {
                            rangeValue = 60;
                            if (!rel_flag) {
                                unit = 35;
                            } else {
                                unit = 42;
                            }
                        }
                        break;
                    case 5:
                        rangeValue = 600;
                        unit = 15;
                        break;
                    case 6:
                        rangeValue = 6;
                        unit = 16;
                        break;
                    case 7:
                        if (!rel_flag) {
                            unit = 36; // Temperature (Celcius)
                        } else {
                            unit = 43;
                        }
                        rangeValue = 1000;

                        break;
                    case 8:
                        if (!rel_flag) {
                            unit = 37; // Temperature (Farenheit)
                        } else {
                            unit = 44;
                        }
                        rangeValue = 1832;
                        break;
                    case 9:
                        // Capacitance
                        if (range == 0) {
                            rangeValue = 60;

                            if (!rel_flag) {
                                unit = 26;
                            } else {
                                unit = 29;
                            }
                        } else if (range == 1) {
                            rangeValue = 600;

                            if (!rel_flag) {
                                unit = 26;
                            } else {
                                unit = 29;
                            }
                        } else if (range == 2) {
                            rangeValue = 6;
                            if (!rel_flag) {
                                unit = 24;
                            } else {
                                unit = 27;
                            }
                        } else if (range == 3) {
                            rangeValue = 60;
                            if (!rel_flag) {
                                unit = 24;
                            } else {
                                unit = 27;
                            }
                        } else if (range == 4) {
                            rangeValue = 600;
                            if (!rel_flag) {
                                unit = 24;
                            } else {
                                unit = 27;
                            }
                        } else if (range == 5) {
                            rangeValue = 6;
                            if (!rel_flag) {
                                unit = 25;
                            } else {
                                unit = 28;
                            }
                        } else if (range == 6) {
                            rangeValue = 60;
                            if (!rel_flag) {
                                unit = 25;
                            } else {
                                unit = 28;
                            }
                        }
                        break;
                    case 10:
                        rangeValue = 1000;
                        unit = 45;
                        break;
                }
                break;
            case VC870:
                // VC870 modes are the nibble-packed values built in checkStreamResults, so they
                // appear as 16, 17, 32, 33 up to 146 (0x10 to 0x92); any other value is logged as
                // unknown and yields 0.
                switch (mode) {
                    case 0:
                        if (rel_flag) {
                            unit = 6;
                        } else {
                            unit = 5;
                        }
                        if (range == 0x30) {
                            rangeValue = 4;
                        } else if (range == 0x31) {
                            rangeValue = 40;
                        } else if (range == 0x32) {
                            rangeValue = 400;
                        } else if (range == 0x33) {
                            rangeValue = 1000;
                        }

                        break;
                    case 1:
                        if (rel_flag) {
                            unit = 4;
                        } else {
                            unit = 3;
                        }
                        if (range == 0x30) {
                            rangeValue = 4;
                        } else if (range == 0x31) {
                            rangeValue = 40;
                        } else if (range == 0x32) {
                            rangeValue = 400;
                        } else if (range == 0x33) {
                            rangeValue = 1000;
                        }
                        break;
                    case 16:
                        if (!rel_flag) {
                            unit = 7;
                        } else {
                            unit = 8;
                        }
                        if (range == 0x30) {
                            rangeValue = 400;
                        }
                        break;
                    case 17:
                        rangeValue = 1000;
                        unit = 46;
                        // Temperature (Celcius)
                        break;
                    case 32:
                        if (range == 0x30) {
                            rangeValue = 400;
                            unit = 33; // Resistance
                        } else if (range == 0x31) {
                            rangeValue = 4;
                            unit = 34; // R (k)
                        } else if (range == 0x32) {
                            rangeValue = 40;
                            unit = 34;
                        } else if (range == 0x33) {
                            rangeValue = 400;
                            unit = 34;
                        } else if (range == 0x34) {
                            rangeValue = 4;
                            unit = 35; // R (M)
                        } else if (range == 0x35) {
                            rangeValue = 40;
                            unit = 35;
                        }
                        break;
                    case 33:
                        rangeValue = 600;
                        unit = 15;
                        break;
                    case 48:
                        // Capacitance
                        if (range == 0x30) {
                            rangeValue = 40;
                            if (!rel_flag) {
                                unit = 26;
                            } else {
                                unit = 29;
                            }
                        } else if (range == 0x31) {
                            rangeValue = 400;
                            if (!rel_flag) {
                                unit = 26;
                            } else {
                                unit = 29;
                            }
                        } else if (range == 0x32) {
                            rangeValue = 4;
                            if (!rel_flag) {
                                unit = 24;
                            } else {
                                unit = 27;
                            }
                        } else if (range == 0x33) {
                            rangeValue = 40;
                            if (!rel_flag) {
                                unit = 24;
                            } else {
                                unit = 27;
                            }
                        } else if (range == 0x34) {
                            rangeValue = 400;
                            if (!rel_flag) {
                                unit = 24;
                            } else {
                                unit = 27;
                            }
                        } else if (range == 0x35) {
                            rangeValue = 4000;
                            if (!rel_flag) {
                                unit = 24;
                            } else {
                                unit = 27;
                            }
                        } else if (range == 0x36) {
                            rangeValue = 40;
                            if (!rel_flag) {
                                unit = 25;
                            } else {
                                unit = 28;
                            }
                        }
                        break;
                    case 64:
                        rangeValue = 6;
                        unit = 16;
                        break;
                    case 80:

                        if (range == 0x30) {
                            rangeValue = 60;
                            unit = 30;
                        } else if (range == 0x31) {
                            rangeValue = 600;
                            unit = 30;
                        } else if (range == 0x32) {
                            rangeValue = 6;
                            unit = 31;
                        } else if (range == 0x33) {
                            rangeValue = 60;
                            unit = 31;
                        } else if (range == 0x34) {
                            rangeValue = 600;
                            unit = 31;
                        } else if (range == 0x35) {
                            rangeValue = 6;
                            unit = 32;
                        } else if (range == 0x36) {
                            rangeValue = 60;
                            unit = 32;
                        } else if (range == 0x37) {
                            rangeValue = 600;
                            unit = 32;
                        }
                        break;
                    case 81:
                        rangeValue = 1000;
                        unit = 47;
                        break;
                    case 96:
                        if (!rel_flag) {
                            unit = 18;
                        } else {
                            unit = 21;
                        }
                        if (range == 0x30) {
                            rangeValue = 400;
                        } else if (range == 0x31) {
                            rangeValue = 4000;
                        }
                        break;
                    case 97:
                        if (!rel_flag) {
                            unit = 9;
                        } else {
                            unit = 12;
                        }
                        if (range == 0x30) {
                            rangeValue = 400;
                        } else if (range == 0x31) {
                            rangeValue = 4000;
                        }
                        break;
                    case 112:
                        if (!rel_flag) {
                            unit = 20;
                        } else {
                            unit = 23;
                        }
                        if (range == 0x30) {
                            rangeValue = 40;
                        } else if (range == 0x31) {
                            rangeValue = 400;
                        }
                        break;
                    case 113:
                        if (!rel_flag) {
                            unit = 11;
                        } else {
                            unit = 14;
                        }
                        if (range == 0x30) {
                            rangeValue = 40;
                        } else if (range == 0x31) {
                            rangeValue = 400;
                        }
                        break;
                    case 128:
                        if (!rel_flag) {
                            unit = 19;
                        } else {
                            unit = 22;
                        }
                        if (range == 0x30) {
                            rangeValue = 10;
                        }
                        break;
                    case 129:
                        if (!rel_flag) {
                            unit = 10;
                        } else {
                            unit = 13;
                        }
                        if (range == 0x30) {
                            rangeValue = 10;
                        }
                        break;
                    case 144:
                        rangeValue = 2500;
                        unit = 48;
                        break;
                    case 145:
                        rangeValue = 1;
                        unit = 49;
                        break;
                    case 146:
                        rangeValue = 250;
                        unit = 50;
                        break;
                    default:
                        Log.e("getMeasurementDetails", "Unknown measurement:" + mode);
                        break;
                }
                break;
            case VC850:
            case VC830:
            case VC850or830:
                // VC850/830 modes computed in checkStreamResults are used directly as unit codes
                // with a fixed range of 60; for example mode 0x05 selects label 5.
                unit = mode;
                rangeValue = 60;
                break;
            case BB500:
                // BB-500 uses ASCII range codes like VC880 and VC890 but its own ranges, such as
                // 5, 50 and 500 for the frequency and capacitance codes.
                switch (mode) {
                    case 0:
                        if (rel_flag) {
                            unit = 6;
                        } else {
                            unit = 5;
                        }
                        if (range == 0x30) {
                            rangeValue = 4;
                        } else if (range == 0x31) {
                            rangeValue = 40;
                        } else if (range == 0x32) {
                            rangeValue = 400;
                        } else if (range == 0x33) {
                            rangeValue = 600;
                        }
                        break;
                    case 1:
                        if (rel_flag) {
                            unit = 4;
                        } else {
                            unit = 3;
                        }
                        if (range == 0x30) {
                            rangeValue = 4;
                        } else if (range == 0x31) {
                            rangeValue = 40;
                        } else if (range == 0x32) {
                            rangeValue = 400;
                        } else if (range == 0x33) {
                            rangeValue = 600;
                        }
                        break;
                    case 2:
                        rangeValue = 400;
                        unit = 55;
                        break;
                    case 3:
                        rangeValue = 400;
                        unit = 7;
                        break;
                    case 4:
                        if (range == 0x30) {
                            rangeValue = 5;
                            unit = 30;
                        } else if (range == 0x31) {
                            rangeValue = 50;
                            unit = 30;
                        } else if (range == 0x32) {
                            rangeValue = 500;
                            unit = 30;
                        } else if (range == 0x33) {
                            rangeValue = 5;
                            unit = 31;
                        } else if (range == 0x34) {
                            rangeValue = 50;
                            unit = 31;
                        } else if (range == 0x35) {
                            rangeValue = 500;
                            unit = 31;
                        } else if (range == 0x36) {
                            rangeValue = 5;
                            unit = 32;
                        }
                        break;
                    case 5:
                        if (range == 0x30) {
                            rangeValue = 400;
                            if (!rel_flag) {
                                unit = 33;
                            } else {
                                unit = 40;
                            }
                        } else if (range == 0x31) {
                            rangeValue = 4;
                            if (!rel_flag) {
                                unit = 34;
                            } else {
                                unit = 41;
                            }
                        } else if (range == 0x32) {
                            rangeValue = 40;
                            if (!rel_flag) {
                                unit = 34;
                            } else {
                                unit = 41;
                            }
                        } else if (range == 0x33) {
                            rangeValue = 400;
                            if (!rel_flag) {
                                unit = 34;
                            } else {
                                unit = 41;
                            }
                        } else if (range == 0x34) {
                            rangeValue = 4;
                            if (!rel_flag) {
                                unit = 35;
                            } else {
                                unit = 42;
                            }
                        } else if (range == 0x35) {
                            rangeValue = 40;
                            if (!rel_flag) {
                                unit = 35;
                            } else {
                                unit = 42;
                            }
                        }
                        break;
                    case 6:
                        rangeValue = 600;
                        unit = 15;
                        break;
                    case 7:
                        rangeValue = 6;
                        unit = 16;
                        break;
                    case 8:
                        // Capacitance
                        if (range == 0x30) {
                            rangeValue = 5;
                            if (!rel_flag) {
                                unit = 26;
                            } else {
                                unit = 29;
                            }
                        } else if (range == 0x31) {
                            rangeValue = 50;
                            if (!rel_flag) {
                                unit = 26;
                            } else {
                                unit = 29;
                            }
                        } else if (range == 0x32) {
                            rangeValue = 500;
                            if (!rel_flag) {
                                unit = 26;
                            } else {
                                unit = 29;
                            }
                        } else if (range == 0x33) {
                            rangeValue = 5;
                            if (!rel_flag) {
                                unit = 24;
                            } else {
                                unit = 27;
                            }
                        } else if (range == 0x34) {
                            rangeValue = 50;
                            if (!rel_flag) {
                                unit = 24;
                            } else {
                                unit = 27;
                            }
                        } else if (range == 0x35) {
                            rangeValue = 100;
                            if (!rel_flag) {
                                unit = 24;
                            } else {
                                unit = 27;
                            }
                        }
                        break;
                    case 9:
                        if (!rel_flag) {
                            unit = 11;
                        } else {
                            unit = 14;
                        }
                        if (range == 0x30) {
                            rangeValue = 40;
                        } else if (range == 0x31) {
                            rangeValue = 400;
                        }
                        break;
                    case 10:
                        if (!rel_flag) {
                            unit = 20;
                        } else {
                            unit = 39;
                        }
                        if (range == 0x30) {
                            rangeValue = 40;
                        } else if (range == 0x31) {
                            rangeValue = 400;
                        }
                        break;
                }
                break;
        }
        // Unit and range are both computed on every call; getType only decides which of the two is
        // returned.
        return getType ? unit : rangeValue;
    }

    /**
     * Returns the display label for a unit code, or null for codes outside 1-55, including the 0
     * from an unmatched mode. Each label has four ';'-separated fields: unit text, mode name, a
     * marker (the delta sign on relative variants, otherwise mostly a space) and a fourth field
     * that is mostly a space.
     */
    public String getDisplayUnit(int unit) {

        String label = null;

        switch (unit) {
            case 1: {
                label = "V;AC+DCV; ; ";
            }
            break;
            case 2: {
                label = "V;AC+DCV;\u0394; ";
            }
            break;
            case 3: {
                label = "V;ACV; ; ";
            }
            break;
            case 4: {
                label = "V;ACV;\u0394; ";
            }
            break;
            case 5: {
                label = "V;DCV; ; ";
            }
            break;
            case 6: {
                label = "V;DCV;\u0394; ";
            }
            break;
            case 7: {
                label = "mV;DCV; ; ";
            }
            break;
            case 8: {
                label = "mV;DCV;\u0394; ";
            }
            break;
            case 9: {
                label = "uA;ACA; ; ";
            }
            break;
            case 10: {
                label = "A;ACA; ; ";
            }
            break;
            case 11: {
                label = "mA;ACA; ; ";
            }
            break;
            case 12: {
                label = "uA;ACA;\u0394; ";
            }
            break;
            case 13: {
                label = "A;ACA;\u0394; ";
            }
            break;
            case 14: {
                label = "mA;ACA;\u0394; ";
            }
            break;
            case 15: {
                label = "\u03a9;Continuity; ; ";
            }
            break;
            case 16: {
                label = "V;Diode; ; ";
            }
            break;
            case 17: {
                label = "%;Duty Cycle; ; ";
            }
            break;
            case 18: {
                label = "uA;DCA; ; ";
            }
            break;
            case 19: {
                label = "A;DCA; ; ";
            }
            break;
            case 20: {
                label = "mA;DCA; ; ";
            }
            break;
            case 21: {
                label = "uA;DCA;\u0394; ";
            }
            break;
            case 22: {
                label = "A;DCA;\u0394; ";
            }
            break;
            case 23: {
                label = "mA;DCA;\u0394; ";
            }
            break;
            case 24: {
                label = "uF;Capacity; ; ";
            }
            break;
            case 25: {
                label = "mF;Capacity; ; ";
            }
            break;
            case 26: {
                label = "nF;Capacity; ; ";
            }
            break;
            case 27: {
                label = "uF;Capacity;\u0394; ";
            }
            break;
            case 28: {
                label = "mF;Capacity;\u0394; ";
            }
            break;
            case 29: {
                label = "nF;Capacity;\u0394; ";
            }
            break;
            case 30: {
                label = "Hz;Freq; ; ";
            }
            break;
            case 31: {
                label = "kHz;Freq; ; ";
            }
            break;
            case 32: {
                label = "MHz;Freq; ; ";
            }
            break;
            case 33: {
                label = "\u03a9;Impedance; ; ";
            }
            break;
            case 34: {
                label = "k\u03a9;Impedance; ; ";
            }
            break;
            case 35: {
                label = "M\u03a9;Impedance; ; ";
            }
            break;
            case 36: {
                label = "\u02daC;Temp.; ; ";
            }
            break;
            case 37: {
                label = "\u02daF;Temp.; ; ";
            }
            break;
            case 38: {
                label = "V;Low Pass ACV; ; ";
            }
            break;
            case 39: {
                // This label and codes 46 and 48-50 are the only ones that put words or a second
                // unit in the third or fourth field.
                label = "A;DCA;ZERO;Value";
            }
            break;
            case 40: {
                label = "\u03a9;Impedance;\u0394; ";
            }
            break;
            case 41: {
                label = "k\u03a9;Impedance;\u0394; ";
            }
            break;
            case 42: {
                label = "M\u03a9;Impedance;\u0394; ";
            }
            break;
            case 43: {
                label = "\u02daC;Temp.;\u0394; ";
            }
            break;
            case 44: {
                label = "\u02daF;Temp.;\u0394; ";
            }
            break;
            case 45: {
                label = " ;NCV; ; ";
            }
            break;
            case 46: {
                label = "\u02daC;Temp.;Temp.;\u02daF";
            }
            break;
            case 47: {
                label = "%;Duty Cycle; ; ";
            }
            break;
            case 48: {
                label = "W;Active Pow.; ;VA";
            }
            break;
            case 49: {
                label = "cos\u03c6;Pow. Factor; ;Hz";
            }
            break;
            case 50: {
                label = "V;Voltage Eff. Value; ;A";
            }
            break;

            // Codes 51-54 repeat the labels of 3, 4, 10 and 13, and 55 adds a millivolt AC label;
            // getMeasurementDetails returns 51-54 for VC595 and 55 for BB-500.
            case 51: {
                label = "V;ACV; ; ";
            }
            break;

            case 52: {
                label = "V;ACV;\u0394; ";
            }
            break;
            case 53: {
                label = "A;ACA; ; ";
            }
            break;
            case 54: {
                label = "A;ACA;\u0394; ";
            }
            break;
            case 55: {
                label = "mV;ACV; ; ";
            }
            break;
        }

        return label;

    }

    /**
     * Replaces filename in the session folder with data, encoded with the platform default
     * charset; failures are only logged and the method returns normally.
     */
    public void writeToFile(String filename, String data) {
        try {
            File dir = getStorageDir();
            File file = new File(dir, filename);

            FileOutputStream outputStream = new FileOutputStream(file);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream);
            outputStreamWriter.write(data);

            outputStreamWriter.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }


    /**
     * Returns the file's text with lines joined by '\n' and no trailing newline, or '' when the
     * file is missing or unreadable; it returns '' rather than null on failure.
     */
    public String readFromFile(String filename) {
        String ret = "";

        try {
            File dir = getStorageDir();
            File file = new File(dir, filename);
            FileInputStream inputStream = new FileInputStream(file);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // first avoids a leading separator; because readLine strips '\n', '\r' and '\r\n'
                // alike, every line ending in the file comes back as '\n'.
                boolean first = true;
                while ((receiveString = bufferedReader.readLine()) != null) {
                    if (first) {
                        first = false;
                    } else {
                        stringBuilder.append("\n");
                    }
                    stringBuilder.append(receiveString);

                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            Log.e("login activity", "File not found: " + e.toString());
        } catch (IOException e) {
            Log.e("login activity", "Can not read file: " + e.toString());
        }

        return ret;
    }

    /**
     * Searches the given view's subtree when v is not null, otherwise the activity's whole layout,
     * so one call works for both cases.
     */
    public View findViewById(int id, View v, Activity act) {
        return v == null ? act.findViewById(id) : v.findViewById(id);
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // getAction returns the notification constant the Intent was built with in
            // sendMessageToActivity.
            String notification = intent.getAction();

            // No action is taken for these notifications
            if (notification.equals(newLiveDataNotification)) {
            } else if (notification.equals(validServicesChangedNotification)) {
            } else if (notification.equals(modelRetrievedNotification)) {
            }
        }
    };
}
