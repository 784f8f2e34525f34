package com.lanlerel.wn_snore.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.lanlerel.wn_snore.AndroidSleepService;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the anti-snore device (not part of the app), played on Robolectric's Bluetooth
 * shadows: it advertises the app's service UUID, and once the app connects it offers the write and
 * notify characteristics, watches each command written and answers on the notify characteristic
 * through the app's BluetoothGattCallback: 1 battery, 2 version, 3 vibrate, 4/5/6 firmware update
 * (after which its version is the one the firmware file names).
 */
public class DeviceStandIn {
    public final String address;
    public final String name;
    public int battery = 80;
    public String version = "Ver2.1.2";
    public final List<Integer> vibrations = new ArrayList<>();
    /** Drops the link once, after this many firmware chunks; -1 never. */
    public int dropAfterChunks = -1;
    public BluetoothGatt gatt;

    final BluetoothDevice device;
    ByteArrayOutputStream firmware;
    int firmwareLength;
    int chunks;

    public DeviceStandIn(String address, String name) {
        this.address = address;
        this.name = name;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadowDevice = shadowOf(device);
        shadowDevice.setName(name);
        shadowDevice.setGattConnectionInterceptor(this::onConnect);
        // 16-bit service UUID 0xffe0 in the advertisement, as the app's scan filter asks
        byte[] advertisement = new byte[]{3, 0x03, (byte) 0xe0, (byte) 0xff};
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, 0));
    }

    void onConnect(BluetoothGatt newGatt) {
        gatt = newGatt;
        BluetoothGattService service = new BluetoothGattService(AndroidSleepService.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(AndroidSleepService.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(AndroidSleepService.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        notify.addDescriptor(new BluetoothGattDescriptor(AndroidSleepService.CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(notify);
        BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] answer = onCommand(characteristic.getValue().clone());
                if (chunks == dropAfterChunks) {
                    // the link is lost once: this write is never confirmed
                    dropAfterChunks = -1;
                    new Handler(Looper.getMainLooper()).post(DeviceStandIn.this::disconnect);
                    return;
                }
                app.onCharacteristicWrite(g, characteristic, status);
                if (answer != null) {
                    notify.setValue(answer);
                    app.onCharacteristicChanged(g, notify);
                }
            }
        });
        // the link comes up a moment later, as a real device's does
        new Handler(Looper.getMainLooper()).post(() -> shadowGatt.notifyConnection(address));
    }

    byte[] onCommand(byte[] command) {
        switch (command[0]) {
            case AndroidSleepService.CMD_BATTERY:
                return new byte[]{1, (byte) battery};
            case AndroidSleepService.CMD_VERSION:
                byte[] text = version.getBytes(StandardCharsets.US_ASCII);
                byte[] answer = new byte[text.length + 1];
                answer[0] = 2;
                System.arraycopy(text, 0, answer, 1, text.length);
                return answer;
            case AndroidSleepService.CMD_VIBRATE:
                vibrations.add((int) command[1]);
                return null;
            case AndroidSleepService.CMD_OTA_BEGIN:
                firmware = new ByteArrayOutputStream();
                firmwareLength = ByteBuffer.wrap(command, 1, 4).getInt();
                chunks = 0;
                return null;
            case AndroidSleepService.CMD_OTA_DATA:
                firmware.write(command, 1, command.length - 1);
                chunks++;
                return null;
            case AndroidSleepService.CMD_OTA_END:
                Matcher named = Pattern.compile("Ver\\d+\\.\\d+\\.\\d+").matcher(new String(firmware.toByteArray(), StandardCharsets.US_ASCII));
                if (firmware.size() != firmwareLength || !named.find()) {
                    return new byte[]{6, 1};
                }
                version = named.group();
                return new byte[]{6, 0};
        }
        return null;
    }

    public void disconnect() {
        shadowOf(gatt).notifyDisconnection(address);
    }
}
