/*
 * Runs the snore device link and the night's monitoring in one long-lived service, driven by
 * commands that arrive as start intents and answered through broadcasts. A scan connects to the
 * first device advertising the protocol service, then discovers services and turns on
 * notifications. After that, commands go out through write, and the device's answers come back
 * through onDeviceAnswer. A firmware update is a chain: each finished packet write triggers the
 * next packet until the end marker. A night starts a recorder whose audio chunks become WAV files,
 * optionally PCA-embedded, then uploaded. Snore results are appended to the database, advance
 * sleepState and vibrate the device. isSleep, sleepKey and snoreCount are shared between the
 * command path and the recorder and upload threads, and the service's monitor guards them.
 */
package com.lanlerel.wn_snore;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lanlerel.wn_snore.alarm.AlarmReceiver;
import com.lanlerel.wn_snore.alarm.AlarmManagerUtil;
import com.lanlerel.wn_snore.alarm.KeepServiceUtil;
import com.lanlerel.wn_snore.sklite.PCAInterface;
import com.lanlerel.wn_snore.sklite.SleepRecordFilePCA;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The app's background service. The extra "servicetype" picks the command: scanning for and linking
 * the anti-snore device over Bluetooth LE, a night's monitoring (microphone, snore detection, sleep
 * stages), the device's version, firmware update and vibration level. Results go out as broadcasts.
 */
public class AndroidSleepService extends Service {
    /**
     * Extra key whose value 1 to 9 picks a branch in onStartCommand; a missing extra reads as 0,
     * matches no case and only refreshes the notification.
     */
    public static final String servicetype = "servicetype";
    public static final int service_type_scan = 1;
    public static final int service_type_start = 2;
    public static final int service_type_stop = 3;
    public static final int service_type_sleep_state = 4;
    public static final int service_type_state_onoff = 5;
    public static final int http_token = 6;
    public static final int ota_version = 7;
    public static final int upload_ota = 8;
    public static final int vibration_set = 9;

    /**
     * Every BROADCAST carries infoType, which tells the receiver how to read infomsg: a boolean
     * for connected_type, connected_state_type and sleep_state, an int for battery_type and
     * sleep_snore_check, and a long of elapsed milliseconds for sleep_pro, with infomsg_snore
     * holding the snore count.
     */
    public static final String infoType = "infoType";
    public static final String infomsg = "infomsg";
    public static final String infomsg_snore = "infomsg_snore";
    public static final int battery_type = 1;
    public static final int connected_type = 2;
    public static final int connected_state_type = 3;
    public static final int sleep_state = 4;
    public static final int sleep_pro = 5;
    public static final int sleep_snore_check = 6;
    //震动强度：高 中 低
    public static final int[] vibration_level = new int[]{3, 2, 1};

    /**
     * BROADCAST carries the infoType messages, BROADCAST_VERSION carries version answers and
     * disconnect notices, and BROADCAST_PROGRESS carries firmware progress from 0 to 100.
     */
    public static final String BROADCAST = "com.lanlerel.wn_snore.service.broadcast";
    public static final String BROADCAST_VERSION = "com.lanlerel.wn_snore.service.version";
    public static final String BROADCAST_PROGRESS = "com.lanlerel.wn_snore.service.progress";

    //设备协议：一个服务，一个写特征，一个通知特征
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    public static final UUID CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * The first byte of every packet written to the device and of every answer it sends;
     * onDeviceAnswer and onCharacteristicWrite both branch on it.
     */
    public static final byte CMD_BATTERY = 1;
    public static final byte CMD_VERSION = 2;
    public static final byte CMD_VIBRATE = 3;
    public static final byte CMD_OTA_BEGIN = 4;
    public static final byte CMD_OTA_DATA = 5;
    public static final byte CMD_OTA_END = 6;
    /**
     * Firmware bytes per data packet, so each packet is 19 bytes with its command byte; a
     * 1000-byte image goes out as 55 full packets and one of 10 bytes.
     */
    static final int OTA_CHUNK = 18;

    SharedPreferences mSharedPreferences;
    SQLiteDatabase db;
    Gson gson = new Gson();
    String token = "";
    /**
     * Holds the level value sent to the device, not an index: onCreate maps a stored index through
     * vibration_level, while vibration_set takes the extra's value as it comes.
     */
    int vibration;

    BluetoothLeScanner scanner;
    boolean scanning = false;
    /**
     * Set by connectGatt and cleared on disconnect, so while it is non-null scan treats a
     * connection attempt as under way and does not start another.
     */
    BluetoothGatt gatt;
    BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Becomes true only after service discovery has found the write characteristic; until then
     * write silently drops every command.
     */
    boolean connected = false;
    int battery = 0;
    /**
     * otaData is non-null while an update runs, and otaOffset is the index of the next firmware
     * byte to send; a disconnect clears otaData, which ends the chunk chain.
     */
    byte[] otaData;
    int otaOffset;

    /** Read by the recording and upload threads, which drop a stopped night's late results. */
    volatile boolean isSleep = false;
    /**
     * The night's start time in milliseconds: it keys the night's snoredata row, its entry in
     * sleeptime and the elapsed time in sleep_pro.
     */
    long sleepKey;
    int snoreCount = 0;
    SleepState sleepState;
    KeepServiceUtil keepServiceUtil;
    SleepNotification sleepNotification = new SleepNotification();
    /**
     * Both stay null until the first PCA response of the service's life arrives; until then audio
     * chunks are uploaded without an embedding. Later nights reuse the last values loaded.
     */
    double[][] components;
    double[] pca_embedding_mean;

    @Override
    public void onCreate() {
        super.onCreate();
        mSharedPreferences = getSharedPreferences(Constants.Local_SharedPreferen_name, Context.MODE_PRIVATE);
        token = mSharedPreferences.getString(Constants.Token_Save_name, "");
        // The stored value is an index into vibration_level and must be 0 to 2; the default 0
        // gives level 3.
        vibration = vibration_level[mSharedPreferences.getInt(Constants.Vibration_Name, 0)];
        db = new Sqlitehelper(this, "wnsnore", null, 1).getWritableDatabase();
        keepServiceUtil = new KeepServiceUtil(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Callers use startForegroundService from O on, which asks for startForeground after each
        // start; startSleep relies on this too.
        sleepNotification.openNotification(this, new Intent(this, SnoreMainActivity.class));
        // The system restarts a sticky service with a null intent, so there is no command to read
        // and the service just stays running.
        if (intent == null) {
            return START_STICKY;
        }
        switch (intent.getIntExtra(servicetype, 0)) {
            case service_type_scan:
                scan();
                break;
            case service_type_start:
                startSleep();
                break;
            case service_type_stop:
                stopSleep();
                break;
            case service_type_sleep_state:
                sendInfo(sleep_state, isSleep);
                break;
            case service_type_state_onoff:
                sendInfo(connected_state_type, connected);
                break;
            case http_token:
                token = intent.getStringExtra("token");
                break;
            case ota_version:
                // The reply arrives later through onDeviceAnswer as a BROADCAST_VERSION with
                // VersionB set.
                if (connected) {
                    write(new byte[]{CMD_VERSION});
                } else {
                    sendBroadcast(new Intent(BROADCAST_VERSION).putExtra("disConnect", true));
                }
                break;
            case upload_ota:
                // updateVM 2 selects V2url; any other value, including a missing extra (read as
                // 1), selects V1url.
                String url = intent.getIntExtra("updateVM", 1) == 2 ? intent.getStringExtra("V2url") : intent.getStringExtra("V1url");
                downloadOta(url);
                break;
            case vibration_set:
                vibration = intent.getIntExtra(Constants.Vibration_Name, vibration);
                // If the device is not linked the packet is dropped, but the new level is still
                // kept for the vibrations sent on later snores.
                write(new byte[]{CMD_VIBRATE, (byte) vibration});
                break;
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // stopSleep returns at once when no night is running, so this is harmless on an idle
        // service.
        stopSleep();
        if (scanning) {
            scanner.stopScan(scanCallback);
        }
        if (gatt != null) {
            gatt.close();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void sendInfo(int type, boolean msg) {
        sendBroadcast(new Intent(BROADCAST).putExtra(infoType, type).putExtra(infomsg, msg));
    }

    void sendInfo(int type, int msg) {
        sendBroadcast(new Intent(BROADCAST).putExtra(infoType, type).putExtra(infomsg, msg));
    }

    /*************************** 设备连接 ***************************/

    void scan() {
        // When already linked, the connection is announced again and a fresh battery reading is
        // requested instead of scanning.
        if (connected) {
            sendConnected();
            return;
        }
        // A running scan or a pending connection makes repeated scan commands no-ops, so only one
        // attempt is ever in flight.
        if (scanning || gatt != null) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or Bluetooth off, nothing happens and no broadcast tells the caller.
        if (adapter == null || !adapter.isEnabled()) {
            return;
        }
        scanner = adapter.getBluetoothLeScanner();
        // The filter on the protocol service keeps other Bluetooth LE devices out of the results.
        List<ScanFilter> filters = Collections.singletonList(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build());
        scanning = true;
        scanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
    }

    ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // Results already queued can still arrive after stopScan, so only the first one is
            // used and the rest are ignored.
            if (!scanning) {
                return;
            }
            // 连接扫描到的第一个设备
            scanning = false;
            scanner.stopScan(scanCallback);
            // autoConnect false asks for a direct connection; the outcome arrives in
            // gattCallback.onConnectionStateChange.
            gatt = result.getDevice().connectGatt(AndroidSleepService.this, false, gattCallback);
        }
    };

    void sendConnected() {
        // Needs gatt to be non-null; both callers reach this only while connected is true.
        BluetoothDevice device = gatt.getDevice();
        sendBroadcast(new Intent(BROADCAST).putExtra(infoType, connected_type).putExtra(infomsg, true)
                .putExtra("msgaddress", device.getAddress()).putExtra("msgname", device.getName()));
        // The device's answer comes back through onDeviceAnswer as a battery_type broadcast.
        write(new byte[]{CMD_BATTERY});
    }

    void write(byte[] command) {
        if (!connected) {
            return;
        }
        writeCharacteristic.setValue(command);
        gatt.writeCharacteristic(writeCharacteristic);
    }

    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // connected is not set here: it waits for onServicesDiscovered to find the write
            // characteristic.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // On disconnect the link state is reset and any firmware update is abandoned. Both
                // kinds of listener are told, and a new scan starts so the device reconnects by
                // itself.
                g.close();
                gatt = null;
                connected = false;
                otaData = null;
                sendInfo(connected_type, false);
                sendBroadcast(new Intent(BROADCAST_VERSION).putExtra("disConnect", true));
                scan();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            // A device without the protocol service is dropped; the disconnect callback then
            // clears the state and scans again.
            if (service == null) {
                g.disconnect();
                return;
            }
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            BluetoothGattCharacteristic notify = service.getCharacteristic(NOTIFY_UUID);
            // Notifications need both the local switch and the client configuration descriptor
            // written on the device.
            g.setCharacteristicNotification(notify, true);
            BluetoothGattDescriptor descriptor = notify.getDescriptor(CONFIG_UUID);
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(descriptor);
            }
            connected = true;
            sendConnected();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // 上一包固件写完再发下一包
            if (otaData != null && characteristic.getValue()[0] != CMD_OTA_END) {
                sendOtaChunk();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onDeviceAnswer(characteristic.getValue());
        }
    };

    void onDeviceAnswer(byte[] value) {
        // Every answer needs a command byte plus at least one payload byte; anything shorter is
        // ignored.
        if (value == null || value.length < 2) {
            return;
        }
        if (value[0] == CMD_BATTERY) {
            // The byte is sign-extended, so raw values above 127 are read as negative numbers.
            battery = value[1];
            sendInfo(battery_type, battery);
        } else if (value[0] == CMD_VERSION) {
            // The version text is every byte after the command, decoded with the platform charset,
            // and is sent with the last battery reading.
            String version = new String(value, 1, value.length - 1);
            sendBroadcast(new Intent(BROADCAST_VERSION).putExtra("VersionB", true)
                    .putExtra("version", version).putExtra("battery", battery));
        } else if (value[0] == CMD_OTA_END && value[1] == 0) {
            otaData = null;
            sendBroadcast(new Intent(BROADCAST_PROGRESS).putExtra("mProgress", 100));
        }
    }

    /*************************** 固件升级 ***************************/

    void downloadOta(String url) {
        // Every download goes to the same file in the app's files directory, replacing any earlier
        // image.
        new HttpHepler(this).download(url, getFilesDir().getAbsolutePath() + "/ota", new HttpHepler.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(String path) {
                try {
                    FileInputStream inputStream = new FileInputStream(path);
                    byte[] data = new byte[(int) new File(path).length()];
                    inputStream.read(data);
                    inputStream.close();
                    otaData = data;
                    otaOffset = 0;
                    // The begin packet is the command byte followed by the image length as a
                    // 4-byte big-endian int (ByteBuffer's default order); 1000 bytes gives 04 00
                    // 00 03 E8. Its write callback starts the chunk chain; if the device is not
                    // linked nothing is sent and no progress is broadcast.
                    write(ByteBuffer.allocate(5).put(CMD_OTA_BEGIN).putInt(data.length).array());
                } catch (IOException e) {
                    Log.e("ota", e.toString());
                }
            }

            @Override
            public void onDownloading(int progress) {
            }

            @Override
            public void onDownloadFailed() {
                Log.e("ota", "download failed " + url);
            }
        });
    }

    void sendOtaChunk() {
        byte[] data = otaData;
        // Once every byte has gone, the end marker is written instead of data, and its write
        // callback does not continue the chain.
        if (otaOffset >= data.length) {
            write(new byte[]{CMD_OTA_END});
            return;
        }
        // The last chunk may be shorter. For a 1000-byte image, progress is 18*99/1000 = 1 after
        // the first chunk and 1000*99/1000 = 99 after the last.
        int length = Math.min(OTA_CHUNK, data.length - otaOffset);
        byte[] chunk = new byte[length + 1];
        chunk[0] = CMD_OTA_DATA;
        System.arraycopy(data, otaOffset, chunk, 1, length);
        otaOffset += length;
        // 100 is sent only when the device confirms the end
        sendBroadcast(new Intent(BROADCAST_PROGRESS).putExtra("mProgress", otaOffset * 99 / data.length));
        write(chunk);
    }

    /*************************** 睡眠监测 ***************************/

    void startSleep() {
        // A second start while a night runs only repeats the state, so sleepKey and snoreCount are
        // not reset.
        if (isSleep) {
            sendInfo(sleep_state, true);
            return;
        }
        isSleep = true;
        sleepKey = System.currentTimeMillis();
        snoreCount = 0;
        // Adds this night's start time to the list for its local calendar day, so several nights
        // starting on the same date share one row.
        appendToList("sleeptime", "days", new SimpleDateFormat("yyyy-MM-dd").format(new Date(sleepKey)), "times", sleepKey,
                new TypeToken<List<Long>>() {
                }.getType());
        sleepState = new SleepState();
        sleepState.initial(sleepKey, mSharedPreferences, db);
        // The PCA data arrives asynchronously, so chunks recorded before the response use whatever
        // components hold, possibly null.
        loadPCAInfo();
        SleepRecordDataParse dataParse = new SleepRecordDataParse(sleepKey, this, sleepRecordDataInterface);
        // The recorder delivers its output to dataParse, which reports back through
        // sleepRecordDataInterface.
        SleepRecord.getInstance().sleepRecordInterface = dataParse;
        SleepRecord.getInstance().startRecord();
        keepServiceUtil.playKeep();
        keepServiceUtil.startAlarm();
        sendInfo(sleep_state, true);
    }

    /**
     * Shares the service's monitor with uploadDone and signalData, so neither can be partway
     * through while the night ends.
     */
    synchronized void stopSleep() {
        if (!isSleep) {
            return;
        }
        // Cleared first, so recorder and upload callbacks that arrive during teardown drop their
        // results.
        isSleep = false;
        SleepRecord.getInstance().stopRecord();
        keepServiceUtil.stopPlayKeep();
        keepServiceUtil.wakeLockClose();
        AlarmManagerUtil.cancelAlarmBroadcast(this, 0, AlarmReceiver.class);
        sleepNotification.closeNotification(this);
        sendInfo(sleep_state, false);
    }

    /**
     * Adds one item to the JSON list in listColumn of the row whose keyColumn is key, making the row
     * when there is none: the session keys of a day in sleeptime, the snores of a session in
     * snoredata.
     */
    <T> void appendToList(String table, String keyColumn, String key, String listColumn, T item, Type type) {
        // Example: the first call for a day inserts a row whose list is [t1]; a second call with
        // the same key reads it back and updates it to [t1, t2].
        Cursor cursor = db.query(table, new String[]{listColumn}, keyColumn + " = ?", new String[]{key}, null, null, null);
        List<T> list = new ArrayList<>();
        boolean exists = cursor.moveToFirst();
        if (exists) {
            list = gson.fromJson(cursor.getString(0), type);
        }
        cursor.close();
        list.add(item);
        ContentValues values = new ContentValues();
        values.put(listColumn, gson.toJson(list));
        if (exists) {
            db.update(table, values, keyColumn + " = ?", new String[]{key});
        } else {
            values.put(keyColumn, key);
            db.insert(table, null, values);
        }
    }

    void runSleepState(String event) {
        // Locks sleepState so events from the recorder and upload threads reach it one at a time;
        // isSleep is checked inside the lock so no event follows a stop.
        synchronized (sleepState) {
            if (isSleep) sleepState.run(event);
        }
    }

    void loadPCAInfo() {
        new HttpHepler(this).GETM(HttpHepler.PCAINFO_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Expects a JSON object whose "data" string holds a PCAInfo, and that
                    // PCAInfo's fields are themselves JSON arrays. A failure is only logged.
                    PCAInfo pcaInfo = gson.fromJson(new org.json.JSONObject(response).getString("data"), PCAInfo.class);
                    components = gson.fromJson(pcaInfo.getComponents(), double[][].class);
                    pca_embedding_mean = gson.fromJson(pcaInfo.getPca_embedding_mean(), double[].class);
                } catch (Exception e) {
                    Log.e("pca", e.toString());
                }
            }
        }, null);
    }

    /**
     * Writes 16-bit mono PCM at Constants.Recording_rate as a WAV file in the app's files.
     */
    File saveWav(byte[] pcm, long time) throws IOException {
        File file = new File(getFilesDir(), Constants.Snor_wav_name + time + Constants.Snor_file_suffix);
        // Bytes per second of audio, for example 16000 Hz, one channel and 16 bits give 32000.
        int byteRate = Constants.Recording_rate * Constants.Recording_channel * Constants.Recording_depth / 8;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte canonical header: the RIFF size is 36 plus the data length (the file length
        // minus 8), the fmt chunk is 16 bytes with format 1 for PCM, and the block align is
        // channels times bytes per sample.
        header.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) Constants.Recording_channel)
                .putInt(Constants.Recording_rate).putInt(byteRate)
                .putShort((short) (Constants.Recording_channel * Constants.Recording_depth / 8)).putShort((short) Constants.Recording_depth)
                .put("data".getBytes()).putInt(pcm.length);
        FileOutputStream outputStream = new FileOutputStream(file);
        outputStream.write(header.array());
        outputStream.write(pcm);
        outputStream.close();
        return file;
    }

    SleepUploadInterface sleepUploadInterface = new SleepUploadInterface() {
        @Override
        public void uploadDone(float score, long voiceStartTime, long voiceEndTime, boolean snore, String filePathOnLine, File file) {
            synchronized (AndroidSleepService.this) {
                // Results that are not snores, or that arrive after the night stopped, are
                // dropped; the held lock keeps the check and the append together against
                // stopSleep.
                if (!snore || !isSleep) {
                    return;
                }
                snoreCount++;
                SnoreModel snoreModel = new SnoreModel();
                snoreModel.stime = voiceStartTime;
                snoreModel.etime = voiceEndTime;
                snoreModel.score = score;
                snoreModel.filepath = file.getAbsolutePath();
                // The row key is sleepKey as a decimal string, matching the session key stored in
                // sleeptime.
                appendToList("snoredata", "sleeptime", sleepKey + "", "snorelist", snoreModel, new TypeToken<List<SnoreModel>>() {
                }.getType());
                sendInfo(sleep_snore_check, snoreCount);
                runSleepState("sleep");
                // Every recorded snore vibrates the device at the current level; write drops it if
                // the device is not linked.
                write(new byte[]{CMD_VIBRATE, (byte) vibration});
            }
        }

        @Override
        public void uploadFail(String error) {
            Log.e("upload_log", "fail " + error);
        }

        @Override
        public void uploadNotNetWork() {
        }
    };

    PCAInterface pcaInterface = new PCAInterface() {
        @Override
        public void pcafinish(double[][] PCA_embedding, File file, long stime, long etime) {
            // PCA_embedding is null when no components were loaded, and the token used is the one
            // current when the chunk finishes.
            new SleepRecordUpload(file, PCA_embedding, null, stime, etime, sleepUploadInterface).uploadFileAndData(AndroidSleepService.this, token);
        }
    };

    SleepRecordDataInterface sleepRecordDataInterface = new SleepRecordDataInterface() {
        @Override
        public void voiceData(List<Byte> voicedata) {
            if (!isSleep) {
                return;
            }
            // The list is cleared right after this call, so it is copied first
            byte[] pcm = new byte[voicedata.size()];
            for (int i = 0; i < pcm.length; i++) {
                pcm[i] = voicedata.get(i);
            }
            long etime = System.currentTimeMillis();
            // The duration assumes 2 bytes per sample: 64000 bytes at 16000 Hz gives
            // 64000*1000/32000 = 2000 ms, so stime is etime minus 2000.
            long stime = etime - pcm.length * 1000L / (Constants.Recording_rate * 2);
            try {
                // The file is named by the chunk's end time.
                File file = saveWav(pcm, etime);
                if (components != null) {
                    // The embedding is computed by SleepRecordFilePCA, which then hands the result
                    // to pcaInterface.pcafinish.
                    new SleepRecordFilePCA(AndroidSleepService.this, file, components, pca_embedding_mean, pcaInterface, stime, etime).execute();
                } else {
                    pcaInterface.pcafinish(null, file, stime, etime);
                }
            } catch (IOException e) {
                Log.e("recorder_log", e.toString());
            }
        }

        @Override
        public void signalData(List<Short> signaldata) {
            // under the lock that stopSleep holds, so no sleep_pro follows its sleep_state false
            synchronized (AndroidSleepService.this) {
                if (isSleep) {
                    sendBroadcast(new Intent(BROADCAST).putExtra(infoType, sleep_pro)
                            .putExtra(infomsg, System.currentTimeMillis() - sleepKey).putExtra(infomsg_snore, snoreCount));
                }
            }
        }

        @Override
        public void voiceAction() {
            runSleepState("action");
        }

        @Override
        public void ufvoiceAction(int sleepEvent) {
            // An event value of 1 counts as movement; every other value is passed on as "none".
            runSleepState(sleepEvent == 1 ? "action" : "none");
        }

        @Override
        public void uploadFile(String path) {
        }
    };
}
