/*
 * Runs a background service that scans Bluetooth LE advertisements and matches each one to a
 * beacon list fetched with an app key. It reports hits, detection logs and battery levels.
 * onStartCommand checks the intent extras, posts the app key and starts a fixed-rate
 * LogUpdateTask. appKeyBeaconListHandler then fills target_beacon_list and AppBeacon in the same
 * order and starts either a timed scan loop or one continuous scan. GetScanRecordCallback records
 * sightings for LogUpdateTask, sends each match to the ResultReceiver, and posts battery once per
 * key until updated_beacons holds it.
 */
package tw.org.taltalix.beaconcontentsdk;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.util.Log;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import app.beacon.BeaconDevice;
import app.beacon.BeaconDiscoveryListener;
import app.beacon.BeaconScanner;
import app.beacon.EncryptedBeaconScanner;
import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.AppBeacon;
import tw.org.taltalix.beaconcontentsdk.json.get_beacon_list.Beacon_list;

/**
 * Most state is static, so the instance callbacks, the static GATT callback and the static
 * updateBatteryInfo all share it, and it is read and written from timer, scan and worker threads.
 */
public class BeaconContentService extends Service {
    private static final String TAG = "BeaconContentService";

    /**
     * Version strings sent with the beacon-list request and with every detection log.
     */
    private String sdk_version = "V2.5";
    private String sdk_release_time = "201609221200";
    /**
     * Filled from Build.SERIAL in onCreate and sent as device_id in each detection log.
     */
    private String device_id = "";
    public String device_account = "";  // 用戶帳號，非必填

    /**
     * Created in onCreate; the scan callback reads its round-key lists, and the list and log
     * requests go through its JSON posting.
     */
    static BeaconApiClient apiClient;

    /**
     * The service and characteristic that mGattCallback looks up to read battery after a GATT
     * connection.
     */
    static final UUID ONYX_BEACON_SERVICE = UUID
            .fromString("2aaceb00-c5a5-44fd-0000-3fd42d703a4f");
    static final UUID BATTERY_CHARACTERISTIC = UUID
            .fromString("2aaceb00-c5a5-44fd-0400-3fd42d703a4f");
    private BluetoothAdapter LincBluetoothAdapter;
    private BeaconScanner mLincBeaconManager;

    static String MacA;
    /**
     * targetMacA, targetMajor and targetMinor are written just before getManufacturerAndPower
     * runs, and it reads targetMajor and targetMinor when posting battery.
     */
    static String targetMacA;
    static String targetMajor, targetMinor;
    // the major and minor of each beacon whose battery is read over GATT, by its address
    static Map<String, String[]> gattTargets = new ConcurrentHashMap<String, String[]>();
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager mBluetoothManager;
    /**
     * Taken from the start intent; every status code and beacon hit goes through it, from the main
     * thread, timer threads and worker threads alike.
     */
    static ResultReceiver resultReceiver;

    String selectedBeacon;
    byte[] beaconScanRecord;
    static String BeaconName;

    String thg = "";
    String odb = "";
    String rue = "";
    String edd = "";

    static String currentManufacturer = "";
    /**
     * Results of the last battery read; batteryPower is reset to 0 at the start of
     * getManufacturerAndPower, and bRssi and tx_power hold the last onLeScan values as strings.
     */
    static double batteryPower = 0;
    static String powerString = "";
    static String bRssi = "";
    static String tx_power = "";

    /**
     * Set by the first successful GATT battery read and not cleared anywhere in this class, so
     * only that first read is posted.
     */
    static boolean onyxUpdated = false;
    static boolean lincUpdated = false;
    static boolean updating = false;

    static String app_key = "";
    static String server_ip = "";
    static String api_server;
    /**
     * Holds the server uuid of each listed beacon at the same index as its entry in AppBeacon, so
     * indexOf on a scanned major-minor key finds the JSON to send.
     */
    static ArrayList<String> target_beacon_list = new ArrayList<String>();
    /**
     * Keys whose battery post succeeded; it is synchronized because worker threads add to it while
     * the scan callback and ScanCycleTask read it.
     */
    static List<String> updated_beacons = Collections.synchronizedList(new ArrayList<String>());
    //log update
    static ArrayList<String> logged_beacons = new ArrayList<String>();
    /**
     * Parallel to logged_beacons: index n holds the last time and distance seen for the key at
     * index n, and LogUpdateTask sends and then clears all three together.
     */
    static ArrayList<Date> logged_time = new ArrayList<Date>();
    static ArrayList<Double> logged_distance = new ArrayList<Double>();

    /**
     * Seen keys queued for the second scanner; while any of them is missing from updated_beacons,
     * ScanCycleTask adds a second-scanner window to each cycle.
     */
    static ArrayList<String> unupdated_linc_list = new ArrayList<String>();

    Beacon_list Beacon_list;
    List<AppBeacon> AppBeacon = new ArrayList<AppBeacon>();
    ArrayList beacon_list = new ArrayList();

    private String UUID_for_decode = BeaconApiClient.backupKeyHex;

    /**
     * Index into target_beacon_list and AppBeacon of the last matched beacon.
     */
    static int current_index = 0;

    /**
     * Formats the detect_time sent in each log as yyyy-MM-dd HH:mm:ss.
     */
    DateFormat df;
    //Timer
    private static Timer logTimer;
    private static Timer scanCheckTimer;
    private static Timer innerCheckTimer;
    private static Timer lincStartTimer;
    private static Timer lincStopTimer;
    /**
     * Log period and scan window in milliseconds, both from the start intent; use_interval chooses
     * the timed scan loop over one continuous scan.
     */
    static int logUpdateInterval = 0;
    int scanTimeInterval = 0;
    boolean use_interval = true;

    /**
     * Binding is refused; callers start the service with an intent and get results through its
     * ResultReceiver extra.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Creates the API client and date format before onStartCommand or any timer can use them.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        apiClient = new BeaconApiClient(getApplicationContext());

        device_id = Build.SERIAL;

        df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Checks Bluetooth first, then the required extras, then starts the beacon-list request and
     * the log timer; a failure before the request either reports code 201 or 202 or stops the
     * service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY lets the system restart the service with a null intent, and the else branch
        // turns that into stopSelf.
        if (intent != null) {
            resultReceiver = intent.getParcelableExtra("receiver");

            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

            if (bluetoothAdapter == null) {
                Bundle bundle = new Bundle();
                bundle.putString("Msg", "Device does not support Bluetooth.");
                resultReceiver.send(201, bundle);
            }
            else if (bluetoothAdapter.isEnabled() == false) {
                Bundle bundle = new Bundle();
                bundle.putString("Msg", "Bluetooth is not enable.");
                resultReceiver.send(202, bundle);
            }
            else if (intent.hasExtra("server_ip") == false ||
                    intent.hasExtra("app_key") == false ||
                    intent.hasExtra("receiver") == false ) {
                Log.e(TAG, "requested data not received, please check your intent extra.");

                stopSelf();
            }
            else {
                server_ip = intent.getStringExtra("server_ip");
                app_key = intent.getStringExtra("app_key");
                // Defaults are a log every 3 minutes (180000 ms) and scan windows of 5000 ms;
                // detect_timer must be positive, because scheduleAtFixedRate rejects a period of
                // zero or less.
                logUpdateInterval = intent.getIntExtra("detect_timer", 3 * 60 * 1000);
                scanTimeInterval = intent.getIntExtra("scan_interval", 5000);
                use_interval = intent.getBooleanExtra("use_interval", true);
                device_account = intent.getStringExtra("device_account");
                if (device_account == null) {
                    device_account = "";
                }

                // Scan windows shorter than 5000 ms are raised to 5000, so a scan_interval of 2000
                // becomes 5000.
                if (scanTimeInterval < 5000) {
                    scanTimeInterval = 5000;
                }

                if (server_ip.isEmpty() || app_key.isEmpty() ) {
                    Log.e(TAG, "data contain empty string, please check your intent extra.");

                    stopSelf();
                }
                else {
                    api_server = "http://" + server_ip + "/api/rest/";
                    //API
                    String authorized_beacons_url = api_server + "beacons/get_beacons_withkey";
                    //Params
                    String[] keys = {"key", "sdk_version", "sdk_release_time"};
                    String[] values = {app_key, sdk_version, sdk_release_time};
                    String json_str = "";

                    json_str = apiClient.buildArgsJson(keys, values);
                    // The reply arrives in appKeyBeaconListHandler, which starts scanning; the log
                    // timer below runs independently of that reply.
                    apiClient.postJsonAsync(authorized_beacons_url, json_str, appKeyBeaconListHandler);

                    logTimer = new Timer();
                    // First run comes after one interval, then one every interval; with the
                    // default that is at 3, 6, 9 minutes and so on.
                    logTimer.scheduleAtFixedRate(new LogUpdateTask(), logUpdateInterval, logUpdateInterval);
                    Log.e(TAG, "Timer start: " + logUpdateInterval / 1000 + " seconds");
                }
            }
        }
        else {
            stopSelf();
        }

        return START_STICKY;
    }


    /**
     * Stops both scanners and cancels every timer so that no task keeps scanning or posting after
     * the service ends.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mLincBeaconManager != null) { mLincBeaconManager.stopScanLinBeacon(); }
        if (logTimer != null) { logTimer.cancel(); }
        if (scanCheckTimer != null) { scanCheckTimer.cancel(); }
        if (innerCheckTimer != null) { innerCheckTimer.cancel(); }
        if (bluetoothAdapter != null) { bluetoothAdapter.stopLeScan(GetScanRecordCallback); }
        if (lincStartTimer != null) { lincStartTimer.cancel(); }
        if (lincStopTimer != null) { lincStopTimer.cancel(); }
    }

    // get beacon config when app key ok
    private Handler appKeyBeaconListHandler = new Handler() {
        // A what of 0 means the HTTP request failed and is reported as 203; a what of 1 carries
        // the body under responseBody.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0: {
                    Log.e(TAG, "Http error");

                    Bundle bundle = new Bundle();
                    bundle.putString("Msg", "get beacon list http request error.");
                    resultReceiver.send(203, bundle);
                    break;
                }
                case 1:
                    boolean json_ok = true;
                    String s = msg.getData().getString("responseBody");
                    // Any parse failure, including a missing result_content, leaves json_ok false,
                    // and the message is then dropped with no result sent.
                    try {
                        //解析JSON
                        Gson gson = new Gson();
                        Beacon_list = gson.fromJson(s, Beacon_list.class);
                        AppBeacon = Beacon_list.getResult_content().getListBeacons();
                    } catch (Exception e) {
                        json_ok = false;
                    }

                    if (json_ok != false) {
                        if (Beacon_list.getResult().equals("1") == true) {
                            target_beacon_list.clear();

                            // Each entry keeps its server uuid in target_beacon_list at the same
                            // index. The entry itself gets major plus 689, a minor taken from its
                            // beacon id, and its uuid rewritten as major-beaconID. For example,
                            // major 11 and id "7" give 700, 7 and "700-7".
                            for (int i = 0; i < AppBeacon.size(); i++) {
                                String uuid = AppBeacon.get(i).getUuid();
                                target_beacon_list.add(uuid);

                                Integer major = (AppBeacon.get(i).getMajor() + 689);
                                AppBeacon.get(i).setMajor(major);
                                Integer minor = Integer.valueOf(AppBeacon.get(i).getBeaconID());
                                AppBeacon.get(i).setMinor(minor);
                                String branch_beacon_id = major.toString() + "-" + AppBeacon.get(i).getBeaconID();
                                AppBeacon.get(i).setUuid(branch_beacon_id);
                                Log.e(TAG, branch_beacon_id);
                            }

                            // A new list restarts all tracking from empty, so keys from an earlier
                            // list are neither logged nor treated as updated.
                            updated_beacons.clear();
                            logged_beacons.clear();
                            logged_time.clear();
                            logged_distance.clear();

                            // The timed loop starts at once. Without it, one scan runs until
                            // onDestroy and no second-scanner window is ever scheduled, because
                            // only ScanCycleTask schedules one.
                            if (use_interval) {
                                // Start repeat scanTimeInterval
                                scanCheckTimer = new Timer();
                                scanCheckTimer.schedule(new ScanCycleTask(), 0);
                                Log.e(TAG, "scan Timer start: " + (scanTimeInterval / 1000) + " seconds");
                            }
                            else {
                                if (bluetoothAdapter != null ) {
                                    bluetoothAdapter.startLeScan(GetScanRecordCallback);
                                }

                                Bundle bundle = new Bundle();
                                bundle.putString("Msg", "Scanning Beacon without interval.");
                                resultReceiver.send(303, bundle);
                            }

                            // StartLincScanTask replaces this instance with one built from the
                            // BluetoothManager adapter before each window; onDestroy stops
                            // whichever instance is current.
                            mLincBeaconManager = new BeaconScanner(bluetoothAdapter);

                        } else {
                            Log.e(TAG, "Error:" + Beacon_list.getError_msg());
                        }

                    }
                    break;
            }
        }

    };

    /**
     * Posts one detection record; the reply goes to logUpdateHandler, which sends an HTTP failure
     * as code 204.
     */
    private void logUpdate(String uuid, String time, Double distance) {
        String log_url = api_server + "beacons/beacon_detect_log";

        String[] keys = {"appkey", "beacon_uuid", "device", "detect_time", "distance", "device_id", "device_account", "sdk_version", "sdk_release_time"};
        String[] values = {app_key, uuid, "android", time, String.valueOf(distance), device_id, device_account, sdk_version, sdk_release_time} ;
        String json_str = "";

        json_str = apiClient.buildArgsJson(keys, values);
        apiClient.postJsonAsync(log_url, json_str, logUpdateHandler);
    }

    private Handler logUpdateHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    Log.e(TAG, "Http error");

                    Bundle bundle = new Bundle();
                    bundle.putString("Msg", "beacon detect log update http request error.");
                    resultReceiver.send(204, bundle);
                    break;
                case 1:
                    String s = msg.getData().getString("responseBody");

                    // A body of "1" counts as success; any other body is only logged, and the
                    // record is not resent.
                    if (s.equals("1")) {
                        Log.e(TAG, "detect log updated:" + s);
                    }
                    else {
                        Log.e(TAG, "detect log updated failed:" + s);
                    }
                    break;
            }
        }
    };


    /**
     * Log-distance estimate with exponent 2: 10 raised to (txpower - rssi) / 20. With txpower -59
     * and rssi -69 this is 10^0.5, about 3.16; equal values give 1.
     */
    private double getDistance(int rssi, int txpower) {
        return Math.pow(10d, ((double)txpower - rssi) / (10 * 2));
    }

    // 掃描設備開時候（device found）
    @SuppressLint("NewApi")
    private BluetoothAdapter.LeScanCallback GetScanRecordCallback = new BluetoothAdapter.LeScanCallback() {
        // 取得廣播封包
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Reads bytes up to index 29: bytes 9-24 are the UUID, 25-26 the major, 27-28 the
            // minor (both big-endian) and 29 the tx power, so shorter records are ignored.
            if (scanRecord == null || scanRecord.length < 30) {
                return;
            }
            // Big-endian unsigned: bytes 0x01 and 0x02 give 1*256 + 2 = 258.
            int majorint = ((scanRecord[25] & 0xff) * 0x100) + (scanRecord[26] & 0xff);
            int minorint = ((scanRecord[27] & 0xff) * 0x100) + (scanRecord[28] & 0xff);
            String major = String.valueOf(majorint);
            String minor = String.valueOf(minorint);

            String majorminor = major+"-"+minor;
            BeaconName = device.getName();
            MacA = device.getAddress();

            // Kept as a signed byte, so 0xC5 reads as -59.
            byte txPower = scanRecord[29];

            bRssi = String.valueOf(rssi);
            tx_power = String.valueOf(txPower);

            // Computed once and shared by both branches below, including the decrypt callback.
            Double BeaconDistance = getDistance(rssi, txPower) ;

            byte[] uuidBytes = new byte[16];
            System.arraycopy(scanRecord, 9, uuidBytes, 0, 16);
            String uuid = bytesToHex(uuidBytes);
            // uuid is uppercase hex without dashes; uuid2 is the lowercase 8-4-4-4-12 form that is
            // compared with the fixed UUID below.
            String uuid2 = uuid.substring(0, 8).toLowerCase() + "-" + uuid.substring(8, 12).toLowerCase() + "-" + uuid.substring(12, 16).toLowerCase() + "-" + uuid.substring(16, 20).toLowerCase() + "-" + uuid.substring(20, 32).toLowerCase();

            // 依UUID在金鑰表中的位置還原Major和Minor
            if (BeaconName != null) {
                if (BeaconName.equals("WBeacon") || BeaconName.equals("HERE_Beacon")) {
                    // The key's index i in the list sets the XOR mask 257*i for both values; index
                    // 2 gives the mask 514 (0x0202), which turns major 0x0305 into 0x0107, that is
                    // 263. The secondary list is searched only when the primary list lacks the
                    // UUID.
                    int i = apiClient.primaryRoundKeys.indexOf(uuid);
                    if (i == -1) {
                        i = apiClient.secondaryRoundKeys.indexOf(uuid);
                    }
                    int newMajor = (majorint ^ (256*i+i));
                    int newMinor =(minorint ^(256*i+i));
                    major = String.valueOf(newMajor);
                    minor = String.valueOf(newMinor);
                    majorminor = major+"-"+minor;
                }
            }
            //(加密Beacon廣播中解密後的Major和Minor)
            int k = uuid2.compareTo("f4a6628e-647b-4794-8f12-3d24686081a8");
            // For the fixed UUID, an unlisted key is decrypted asynchronously and a listed one is
            // only queued. These beacons never reach the battery reading below, because of the k
            // != 0 guard, so their power comes from the second scanner's callback.
            if (k == 0) {
                if (target_beacon_list.contains(majorminor) == false) {
                    EncryptedBeaconScanner scanner = new EncryptedBeaconScanner(BeaconContentService.this);
                    scanner.decrypt(uuid2,majorint,minorint,new EncryptedBeaconScanner.DecryptListener() {
                        @Override
                        public void onSuccess(int major, int minor) {
                            String currentTag = major + "-" + minor;
                            if (target_beacon_list.contains(currentTag)) {

                                if (!logged_beacons.contains(currentTag)) {
                                    logged_beacons.add(currentTag);
                                    logged_time.add(new Date());
                                    logged_distance.add(BeaconDistance);
                                }
                                else {
                                    int index = logged_beacons.indexOf(currentTag);
                                    logged_time.set(index, new Date());
                                    logged_distance.set(index, BeaconDistance);
                                }

                                if (!updated_beacons.contains(currentTag) && !unupdated_linc_list.contains(currentTag)) {
                                    unupdated_linc_list.add(currentTag);
                                }

                                current_index = target_beacon_list.indexOf(currentTag);
                                String beacon_info_json = new Gson().toJson(AppBeacon.get(current_index));

                                Bundle bundle = new Bundle();
                                bundle.putString("beaconJson", beacon_info_json);
                                bundle.putInt("rssi", Integer.valueOf(bRssi));
                                bundle.putInt("tx_power", Integer.valueOf(tx_power));
                                bundle.putDouble("distance", BeaconDistance);
                                resultReceiver.send(300, bundle);
                            }
                        }
                    });
                }
                else {
                    if (!updated_beacons.contains(majorminor) && !unupdated_linc_list.contains(majorminor)) {
                        unupdated_linc_list.add(majorminor);
                    }
                }
            }

            // Main path: record the sighting, send the beacon's JSON as a 300 result, and read its
            // battery until updated_beacons holds the key.
            if (target_beacon_list.contains(majorminor)) {

                // A new key appends to all three parallel lists, and a known key overwrites its
                // time and distance in place, so each key appears once per log period.
                if (!logged_beacons.contains(majorminor)) {
                    logged_beacons.add(majorminor);
                    logged_time.add(new Date());
                    logged_distance.add(BeaconDistance);
                }
                else {
                    int index = logged_beacons.indexOf(majorminor);
                    logged_time.set(index, new Date());
                    logged_distance.set(index, BeaconDistance);
                }

                // The same index works in both lists because the handler filled them in one loop.
                current_index = target_beacon_list.indexOf(majorminor);
                String beacon_info_json = new Gson().toJson(AppBeacon.get(current_index));

                Bundle bundle = new Bundle();
                bundle.putString("beaconJson", beacon_info_json);
                bundle.putInt("rssi", rssi);
                bundle.putInt("tx_power", txPower);
                bundle.putDouble("distance", BeaconDistance);
                resultReceiver.send(300, bundle);

                if (!updated_beacons.contains(majorminor)) {
                    // The target fields must be set first, and getScanRecordPart must run before
                    // getManufacturerAndPower, which compares thg, odb, rue and edd and then posts
                    // for targetMajor and targetMinor.
                    if (k != 0) {
                        targetMajor = major;
                        targetMinor = minor;
                        lincUpdated = false;
                        targetMacA = device.getAddress();
                        beaconScanRecord = scanRecord;
                        getScanRecordPart(scanRecord);
                        getManufacturerAndPower(BeaconContentService.this, scanRecord, BeaconName, device);
                    }
                }
            }
        }
    };

    /**
     * Runs on the log timer thread: it sends the last time and distance of each key seen since the
     * previous run, then empties the lists; when nothing was seen it sends nothing.
     */
    private class LogUpdateTask extends TimerTask {
        @Override
        public void run() {
            int beacon_index;

            int list_size = logged_beacons.size();
            if (list_size == 0) {
                Log.e(TAG, "No beacon detected, skip logging.");
            }
            else {
                for (beacon_index=0; beacon_index<list_size; beacon_index++) {
                    String current_beacon = logged_beacons.get(beacon_index);
                    Date current_logged_time = logged_time.get(beacon_index);
                    String current_time = df.format(current_logged_time);
                    Double current_distance = logged_distance.get(beacon_index);
                    logUpdate(current_beacon, current_time, current_distance);
                }

                logged_beacons.clear();
                logged_time.clear();
                logged_distance.clear();
            }
        }
    }

    // 拆解scanRecord廣播封包
    private void getScanRecordPart(byte[] scanRecord) {
        // Rebuilds four lowercase hex strings from fixed byte ranges: thg from bytes 9-24, odb
        // from 30-42, edd from 32-33 and rue from 25-27. A short record gives shorter strings,
        // which then fail the equality checks in getManufacturerAndPower. %02x prints a negative
        // byte as two digits, so -1 becomes ff.
        thg = "";
        odb = "";
        rue = "";
        edd = "";

        for (int i = 0; i < scanRecord.length; i++) {
            if (i > 8 && i < 25) {
                thg = thg
                        + String.format("%02x", scanRecord[i]);
            }
        }

        for (int i = 0; i < scanRecord.length; i++) {
            if (i > 29 && i < 43) {
                odb = odb
                        + String.format("%02x", scanRecord[i]);
            }
        }

        for (int i = 0; i < scanRecord.length; i++) {
            if (i > 31 && i < 34) {
                edd = edd + String.format("%02x", scanRecord[i]);
            }
        }

        for (int i = 0; i < scanRecord.length; i++) {
            if (i > 24 && i < 28) {
                rue = rue + String.format("%02x", scanRecord[i]);
            }
        }
    }

    // 判別廠商裝置
    private void getManufacturerAndPower(Context context, byte[] Record,
                                         String BeaconName, BluetoothDevice device) {
        // Battery comes first from the device-name switch, then from four packet patterns checked
        // in order, and each match overrides the earlier result. A null name makes the String
        // switch throw, and so does an index past the record end; the catch logs both.
        batteryPower = 0.0;
        currentManufacturer = "";

        try {
            switch (BeaconName) {
                case "OnyxBeacon":// 潤鉅
                    currentManufacturer = "潤鉅 OnyxBeacon";
                    // Keyed by address because the GATT reply arrives after later scans may have
                    // changed targetMajor and targetMinor; autoConnect true lets the connection be
                    // made whenever the device becomes available.
                    gattTargets.put(device.getAddress(), new String[] {targetMajor, targetMinor});
                    device.connectGatt(context, true, mGattCallback);
                    break;
                case "WBeacon":// 詠燦
                    // Parsing the hex string back in base 16 just yields the unsigned byte value,
                    // 0 to 255; 0x5A gives 90.
                    batteryPower = Integer.parseInt(Integer.toHexString(Record[43] & 0xff), 16);
                    currentManufacturer = "詠燦 WBeacon";
                    break;
                case "+Beacon":
                    batteryPower = Integer.parseInt(Integer.toHexString(Record[32] & 0xff), 16);
                    currentManufacturer = "+Beacon";
                    break;
            }
        } catch (Exception e) {
            Log.i(TAG, e.toString());
        }

        if (thg
                .equals("00112233445566778899aabbccddeeff") && Record.length > 28) {// 太和光
            // The byte is read as tenths and scaled by 3.1 to a percent: 31 gives 3.1/3.1*100 =
            // 100, and 28 gives about 90.3, truncated to 90.
            long l = Long.parseLong(Integer.toHexString(Record[28] & 0xff), 16);
            double battPower = (l / 10.00) / 3.1 * 100;
            batteryPower = (int) battPower;
            currentManufacturer = "太和光";
        }

        if (odb
                .equals("0c09484552455f426561636f6e") && Record.length > 47)// 歐德堡
        {
            batteryPower = Integer.parseInt(Integer.toHexString(Record[47] & 0xff), 16);
            currentManufacturer = "歐德堡";
        }

        if (rue.equals("ffff00") && Record.length > 28)// RuE
        {
            batteryPower = Integer.parseInt(Integer.toHexString(Record[28] & 0xff), 16);
            currentManufacturer = "rue";
        }

        if (edd.equals("7154") && Record.length > 35)// 依德
        {
            batteryPower = Integer.parseInt(Integer.toHexString(Record[35] & 0xff), 16);
            currentManufacturer = "依德";
            // When this pattern matches and the name is not the GATT case, the block below posts
            // as well, so two requests are sent.
            updateBatteryInfo(targetMajor, targetMinor, String.valueOf(batteryPower));
        }

        // Every other non-null name posts, even when batteryPower is still 0; the GATT case posts
        // from mGattCallback instead.
        if (BeaconName != null && !BeaconName.equals("OnyxBeacon")) {
            updateBatteryInfo(targetMajor, targetMinor, String.valueOf(batteryPower));
        }
    }

    // 連線該裝置後讀取電量
    private static final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // Static, so it reaches only static state: batteryPower, the update flag and gattTargets.
        // Service discovery starts on every connection state change.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            gatt.discoverServices(); // 開始掃描該裝置之服務與特性

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                BluetoothGattCharacteristic mBatteryCharacteristic = gatt
                        .getService(ONYX_BEACON_SERVICE).getCharacteristic(
                                BATTERY_CHARACTERISTIC); // 取得特性
                // Enables notification and issues one read; the value arrives in
                // onCharacteristicRead.
                gatt.setCharacteristicNotification(mBatteryCharacteristic, true); // 設定通知
                gatt.readCharacteristic(mBatteryCharacteristic); // 讀取特性
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {

                if (characteristic.getUuid().toString()
                        .equals(BATTERY_CHARACTERISTIC.toString())
                        && characteristic.getIntValue(
                                BluetoothGattCharacteristic.FORMAT_UINT16, 0) != null) { // 如果特性相同
                    // The raw 16-bit value is clamped to 273-409 and scaled to a percent: 341
                    // gives (68*100)/136 = 50, anything below 273 gives 0, and anything above 409
                    // gives 100.
                    int mBatteryPower = characteristic.getIntValue(
                            BluetoothGattCharacteristic.FORMAT_UINT16, 0);
                    int mBatteryPowerMAX = 409;
                    int mBatteryPowerMIN = 273;
                    mBatteryPower = (mBatteryPower > mBatteryPowerMAX) ? mBatteryPowerMAX
                            : mBatteryPower;
                    mBatteryPower = (mBatteryPower < mBatteryPowerMIN) ? mBatteryPowerMIN
                            : mBatteryPower;
                    batteryPower = (int) Math.ceil(((mBatteryPower - mBatteryPowerMIN) * 100)
                            / (mBatteryPowerMAX - mBatteryPowerMIN));
                    if (onyxUpdated == false) {
                        onyxUpdated = true;
                        // The address finds the major and minor stored when the connection was
                        // started.
                        String[] target = gattTargets.get(gatt.getDevice().getAddress());
                        updateBatteryInfo(target[0], target[1], String.valueOf(batteryPower));
                    }
                }
            }
        }
    };

    /**
     * Ends the scan window opened by ScanCycleTask, reports 302, and cancels innerCheckTimer, the
     * timer this task runs on, so that timer's thread ends.
     */
    private class StopScanTask extends TimerTask {
        @Override
        public void run() {
            Log.e(TAG, "stopping");

            if (bluetoothAdapter != null ) {
                bluetoothAdapter.stopLeScan(GetScanRecordCallback);
            }

            Bundle bundle = new Bundle();
            bundle.putString("Msg", "Stop Scanning Beacon.");
            resultReceiver.send(302, bundle);
            if (innerCheckTimer != null) {
                innerCheckTimer.cancel();
            }

        }
    }

    /**
     * Opens a scan window, reports 301, and schedules its own stop and the next cycle, replacing
     * scanCheckTimer each time so that a single chain of cycles runs.
     */
    private class ScanCycleTask extends TimerTask {
        @Override
        public void run() {
            Log.e(TAG, "starting");

            if (bluetoothAdapter != null ) {
                bluetoothAdapter.startLeScan(GetScanRecordCallback);
            }

            Bundle bundle = new Bundle();
            bundle.putString("Msg", "Scanning Beacon.");
            resultReceiver.send(301, bundle);

            // Stays true when the queue is empty or every queued key is already in
            // updated_beacons.
            boolean schedule_stop_signal = true;

            // all tag updated skip
            if (! unupdated_linc_list.isEmpty()) {
                for (String linc_beacon : unupdated_linc_list) {
                    if (! updated_beacons.contains(linc_beacon) ) {
                        schedule_stop_signal = false;
                        break;
                    }
                }
            }

            // With interval T and a random 5-7 s R: the scan stops at T, the second scanner runs
            // from T+1000 to T+R, and the next cycle starts at 2T+R+1000. For T 5000 and R 6000
            // that is 5000, then 6000 to 11000, then 17000.
            if (schedule_stop_signal == false && ! unupdated_linc_list.isEmpty()) {
                Random rand = new Random();
                int scan_function_seconds = rand.nextInt(3) + 5; // set 5-7
                int scan_function_milliseconds = scan_function_seconds * 1000;
                int inner_stop_time = scanTimeInterval + scan_function_milliseconds;

                Log.e(TAG, "linc scan for: " + scan_function_seconds);

                innerCheckTimer = new Timer();
                innerCheckTimer.schedule(new StopScanTask(), scanTimeInterval);
                lincStartTimer = new Timer();
                lincStartTimer.schedule(new StartLincScanTask(), scanTimeInterval + 1000);
                lincStopTimer = new Timer();
                lincStopTimer.schedule(new StopLincScanTask(), inner_stop_time);

                // stop current scanCheckTimer
                scanCheckTimer.cancel();
                // Cancelling the timer that runs this task lets its thread end once run returns;
                // the new timer carries the next cycle.
                scanCheckTimer = new Timer();
                scanCheckTimer.schedule(new ScanCycleTask(), scanTimeInterval + inner_stop_time + 1000);
            }
            else {
                // With no pending keys, the scan stops at T and restarts at 2T, so a T of 5000
                // scans for 5 s out of every 10 s.
                Log.e(TAG, "scheduled to stop");

                innerCheckTimer = new Timer();
                innerCheckTimer.schedule(new StopScanTask(), scanTimeInterval);

                // stop current scanCheckTimer
                scanCheckTimer.cancel();
                // renew scanCheckTimer
                scanCheckTimer = new Timer();
                scanCheckTimer.schedule(new ScanCycleTask(), (scanTimeInterval * 2)) ;
            }
        }
    }

    /**
     * Ends the second-scanner window and cancels its one-shot timer.
     */
    private class StopLincScanTask extends TimerTask {
        @Override
        public void run() {
            if (mLincBeaconManager != null) { mLincBeaconManager.stopScanLinBeacon(); }
            lincStopTimer.cancel();
        }
    }

    /**
     * Builds a fresh scanner from the BluetoothManager adapter for each window, then cancels its
     * one-shot timer.
     */
    private class StartLincScanTask extends TimerTask {
        @Override
        public void run() {
            LincBluetoothAdapter = mBluetoothManager.getAdapter();
            mLincBeaconManager = new BeaconScanner(LincBluetoothAdapter);
            mLincBeaconManager.startScanLinBeacon(BeaconContentService.this, mLincBeaconCallback);
            lincStartTimer.cancel();
        }
    }

    /**
     * For each beacon found by the second scanner whose key is not yet in updated_beacons, posts
     * its major, minor and battery on a new thread, without the key parameter. Success adds the
     * key, and once every queued key is in, the extra windows stop.
     */
    private BeaconDiscoveryListener mLincBeaconCallback = new BeaconDiscoveryListener() {
        @Override
        public void onDiscoveryBeacon(BeaconDevice device) {
            super.onDiscoveryBeacon(device);

            String target_key = device.getMajor() + "-" + device.getMinor();
            // Final copies so the worker thread can read them.
            final int lincMajor = device.getMajor(),
                    lincMinor = device.getMinor(),
                    battery = device.getBatteryLevel();

            if (! updated_beacons.contains(target_key)) {
                new Thread(new Runnable() {
                    public void run() {
                        String site = "http://" + server_ip + "/wifi/beacon_update_power?major=" + lincMajor +
                                "&minor=" + lincMinor + "&battery=" + battery;
                        HttpRequest request;
                        try {
                            request = HttpRequest.get(site);

                            if (request.ok()){
                                String key = lincMajor + "-" + lincMinor;
                                updated_beacons.add(key);
                                Log.e(TAG, "power update success: " + request.body());
                            } else {
                                Bundle bundle = new Bundle();
                                bundle.putString("Msg", "update beacon power http request error:\n" + request.body());
                                resultReceiver.send(205, bundle);
                                Log.e(TAG, "power update error: " + request.body());
                            }
                        } catch (HttpRequest.HttpRequestException e) {
                            Log.e(TAG,"http exception: " + e);
                        }
                    }

                }).start();
            }
        }
    };

    final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Two uppercase hex digits per byte, high nibble first: {0x0A, 0xFF} gives "0AFF".
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Posts the battery on its own thread with the app key. On success the major-minor key joins
     * updated_beacons, so scan callbacks stop reading that beacon; otherwise the body is reported
     * as 205. A thrown HttpRequestException is only logged.
     */
    public static void updateBatteryInfo(final String major, final String minor, final String power) {
        new Thread(new Runnable() {
            public void run() {
                String site = "http://" + server_ip + "/wifi/beacon_update_power?major=" + major +
                        "&minor=" + minor + "&battery=" + power + "&key=" + app_key;
                HttpRequest request;
                try {
                    request = HttpRequest.get(site);

                    if (request.ok()){
                        String key = major + "-" + minor;
                        updated_beacons.add(key);
                        Log.e(TAG, "power update success: " + request.body());
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("Msg", "update beacon power http request error:\n" + request.body());
                        resultReceiver.send(205, bundle);
                        Log.e(TAG, "power update error: " + request.body());
                    }
                } catch (HttpRequest.HttpRequestException e) {
                    Log.e(TAG,"http exception: " + e);
                }
            }

        }).start();
    }

}
