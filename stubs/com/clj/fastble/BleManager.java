/*
 * Stand-in for FastBle's BleManager (not served here), doing the work over android.bluetooth LE:
 * scan through the adapter's LE scanner for the rule's time, connect with connectGatt and
 * discover services, write a characteristic, and turn notifications on through the client
 * configuration descriptor. Callbacks come on the main thread.
 */
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleManager {
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static BleManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    private final Map<String, BluetoothGatt> connecting = new HashMap<>();
    private final Map<String, BleNotifyCallback> notifyCallbacks = new HashMap<>();
    private final Map<String, BleWriteCallback> writeCallbacks = new HashMap<>();
    private Context context;
    private BluetoothAdapter adapter;
    private BleScanRuleConfig scanRule = new BleScanRuleConfig.Builder().build();
    private ScanCallback scanCallback;
    private Runnable scanTimeout;

    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }

    public void init(Application application) {
        context = application;
        BluetoothManager manager = (BluetoothManager) application.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    public BleManager enableLog(boolean enable) {
        return this;
    }

    /**
     * Both the reconnect count and the interval are ignored, so a failed connection is never
     * retried, unlike FastBle, which retries the given number of times with that interval between
     * tries.
     */
    public BleManager setReConnectCount(int count, long interval) {
        return this;
    }

    /**
     * No connection timeout is kept, so an attempt waits for the system to report a state, whereas
     * FastBle calls onConnectFail once this time passes.
     */
    public BleManager setConnectOverTime(long time) {
        return this;
    }

    /**
     * Write and notify have no time limit here, while FastBle fails an operation that does not
     * finish within this timeout.
     */
    public BleManager setOperateTimeout(int timeout) {
        return this;
    }

    public void initScanRule(BleScanRuleConfig config) {
        scanRule = config;
    }

    public void scan(final BleScanCallback callback) {
        if (adapter == null || !adapter.isEnabled() || adapter.getBluetoothLeScanner() == null) {
            callback.onScanStarted(false);
            return;
        }
        final List<BleDevice> found = new ArrayList<>();
        final List<String> macs = new ArrayList<>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, final ScanResult result) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        BleDevice device = new BleDevice(result.getDevice());
                        callback.onLeScan(device);
                        if (!macs.contains(device.getMac())) {
                            macs.add(device.getMac());
                            found.add(device);
                            callback.onScanning(device);
                        }
                    }
                });
            }
        };
        adapter.getBluetoothLeScanner().startScan(scanCallback);
        callback.onScanStarted(true);
        scanTimeout = new Runnable() {
            @Override
            public void run() {
                stopScan();
                callback.onScanFinished(found);
            }
        };
        handler.postDelayed(scanTimeout, scanRule.getScanTimeOut());
    }

    public void cancelScan() {
        if (scanTimeout != null) {
            handler.removeCallbacks(scanTimeout);
            // A cancelled scan still reports what it found.
            scanTimeout.run();
        }
    }

    private void stopScan() {
        if (scanCallback != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanCallback = null;
        scanTimeout = null;
    }

    public BluetoothGatt connect(final BleDevice bleDevice, final BleGattCallback callback) {
        // Bluetooth being off is not checked here, so connectGatt is tried anyway, whereas FastBle
        // reports onConnectFail at once and returns null when the adapter is disabled.
        callback.onStartConnect();
        BluetoothGatt gatt = bleDevice.getDevice().connectGatt(context, false, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // After disconnectAllDevice or destroy the connection is no longer tracked and
                    // nothing is reported.
                    final boolean wasConnected = gatts.remove(bleDevice.getMac()) != null;
                    final boolean wasConnecting = connecting.remove(bleDevice.getMac()) != null;
                    gatt.close();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (wasConnected) {
                                callback.onDisConnected(false, bleDevice, gatt, status);
                            } else if (wasConnecting) {
                                callback.onConnectFail(bleDevice, new BleException(status, "连接失败"));
                            }
                        }
                    });
                }
            }

            @Override
            public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (connecting.remove(bleDevice.getMac()) == null) {
                            return;
                        }
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            gatts.put(bleDevice.getMac(), gatt);
                            callback.onConnectSuccess(bleDevice, gatt, status);
                        } else {
                            gatt.disconnect();
                            callback.onConnectFail(bleDevice, new BleException(status, "发现服务失败"));
                        }
                    }
                });
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
                final BleWriteCallback writeCallback = writeCallbacks.remove(bleDevice.getMac());
                if (writeCallback == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // The whole array goes out in one write and is reported as packet 1 of
                            // 1, whereas FastBle by default splits data longer than 20 bytes into
                            // 20-byte packets and reports each with its index and the total.
                            writeCallback.onWriteSuccess(1, 1, characteristic.getValue());
                        } else {
                            writeCallback.onWriteFailure(new BleException(status, "写入失败"));
                        }
                    }
                });
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, final int status) {
                final BleNotifyCallback notifyCallback = notifyCallbacks.get(bleDevice.getMac());
                if (notifyCallback == null) {
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            notifyCallback.onNotifySuccess();
                        } else {
                            notifyCallback.onNotifyFailure(new BleException(status, "打开通知失败"));
                        }
                    }
                });
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                final BleNotifyCallback notifyCallback = notifyCallbacks.get(bleDevice.getMac());
                final byte[] value = characteristic.getValue();
                if (notifyCallback != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            notifyCallback.onCharacteristicChanged(value);
                        }
                    });
                }
            }
        });
        if (gatt == null) {
            callback.onConnectFail(bleDevice, new BleException(-1, "连接失败"));
        } else {
            connecting.put(bleDevice.getMac(), gatt);
        }
        return gatt;
    }

    public void write(BleDevice bleDevice, String uuidService, String uuidWrite, byte[] data, BleWriteCallback callback) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(bleDevice, uuidService, uuidWrite);
        if (characteristic == null || data == null) {
            callback.onWriteFailure(new BleException(-1, "特征不存在"));
            return;
        }
        writeCallbacks.put(bleDevice.getMac(), callback);
        characteristic.setValue(data);
        if (!gatts.get(bleDevice.getMac()).writeCharacteristic(characteristic)) {
            writeCallbacks.remove(bleDevice.getMac());
            callback.onWriteFailure(new BleException(-1, "写入失败"));
        }
    }

    public void notify(BleDevice bleDevice, String uuidService, String uuidNotify, BleNotifyCallback callback) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(bleDevice, uuidService, uuidNotify);
        if (characteristic == null) {
            callback.onNotifyFailure(new BleException(-1, "特征不存在"));
            return;
        }
        BluetoothGatt gatt = gatts.get(bleDevice.getMac());
        notifyCallbacks.put(bleDevice.getMac(), callback);
        gatt.setCharacteristicNotification(characteristic, true);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
        if (descriptor == null) {
            callback.onNotifySuccess();
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!gatt.writeDescriptor(descriptor)) {
            callback.onNotifyFailure(new BleException(-1, "打开通知失败"));
        }
    }

    /**
     * Only local delivery is switched off and the client configuration descriptor is not written
     * back, whereas FastBle writes the disable value to that descriptor.
     */
    public void stopNotify(BleDevice bleDevice, String uuidService, String uuidNotify) {
        BluetoothGattCharacteristic characteristic = getCharacteristic(bleDevice, uuidService, uuidNotify);
        notifyCallbacks.remove(bleDevice.getMac());
        if (characteristic != null) {
            gatts.get(bleDevice.getMac()).setCharacteristicNotification(characteristic, false);
        }
    }

    public boolean isConnected(BleDevice bleDevice) {
        return bleDevice != null && gatts.containsKey(bleDevice.getMac());
    }

    public void disconnectAllDevice() {
        for (BluetoothGatt gatt : gatts.values()) {
            gatt.disconnect();
        }
        for (BluetoothGatt gatt : connecting.values()) {
            gatt.disconnect();
        }
        gatts.clear();
        connecting.clear();
    }

    public void destroy() {
        disconnectAllDevice();
        notifyCallbacks.clear();
        writeCallbacks.clear();
    }

    private BluetoothGattCharacteristic getCharacteristic(BleDevice bleDevice, String uuidService, String uuid) {
        BluetoothGatt gatt = bleDevice == null ? null : gatts.get(bleDevice.getMac());
        if (gatt == null || gatt.getService(UUID.fromString(uuidService)) == null) {
            return null;
        }
        return gatt.getService(UUID.fromString(uuidService)).getCharacteristic(UUID.fromString(uuid));
    }
}
