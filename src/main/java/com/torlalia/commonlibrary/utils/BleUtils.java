/*
 * Connects to one Bluetooth Low Energy sensor of two kinds, sends it commands and decodes its
 * replies, reporting each outcome through one static BleResultCallBack. State is static and
 * shared: mCallBack is set by initBle and mBleDevice on a successful connection. The flow runs
 * initBle, checkPermissions, onPermissionGranted, setScanRule and startScan, then connect on the
 * first device whose name prefix matches, then startNotify; writeCMD sends a command to the write
 * characteristic and replies come back on the notify characteristic to onReceiveData. The kind, TS
 * or QC, is judged from the device name each time it is needed.
 */
package com.torlalia.commonlibrary.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.clj.fastble.BleManager;
import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;
import com.clj.fastble.scan.BleScanRuleConfig;
import com.clj.fastble.utils.HexUtil;
import com.torlalia.commonlibrary.constant.EventCode;
import com.torlalia.commonlibrary.jsbridge.bean.BleResultBean;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BleUtils {
    public static final String TAG = "BleUtils";
    public static final int REQUEST_CODE_OPEN_GPS = 1;
    public static final int REQUEST_CODE_PERMISSION_LOCATION = 2;
    public static final int REQUEST_CODE_CONNECT_SUCCESS = 3;
    /**
     * Only the last callback given to initBle receives results; when it is null, results are
     * dropped.
     */
    public static BleResultCallBack mCallBack;

    //服务及读写特征值
    public static final String SERVICE_ID = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_ID_WRIGHT = "0000fff2-0000-1000-8000-00805f9b34fb";
    public static final String CHARACTERISTIC_ID_READ = "0000fff1-0000-1000-8000-00805f9b34fb";//使用notify通道

    //TS设备指令
    public static final String CMD_TS = "BB0002A1A1";

    //QC设备指令
    public static final String CMD_QC = "0180410000A2";
    public static final String CMD_QC_01 = "0180310000B2";
    public static final String CMD_QC_02 = "0180210000A2";
    public static final String CMD_QC_03 = "0180610000E2";
    /**
     * Set only in onConnectSuccess and never cleared; it is null until the first connection, and
     * getBleName, getMac and writeCharacteristic use it.
     */
    public static BleDevice mBleDevice;

    /**
     * 初始化蓝牙，请先打开蓝牙和GPS定位
     * @param activity 上下文
     */
    public static void initBle(Activity activity, BleResultCallBack callBack) {
        // The callback is replaced before the connected check, so an already connected device is
        // reported to the new callback.
        mCallBack=callBack;
        if (isConnect()){
            bleResultCallBack(new BleResultBean(EventCode.KEY_BLE_CONNECTED, "已连接"));
            return;
        }
        // Init and the retry and timeout settings (one reconnect after 5 s, a 20 s connect limit,
        // 5 s per operation) run only when no device is connected.
        BleManager.getInstance().init(activity.getApplication());
        BleManager.getInstance()
                .enableLog(true)
                .setReConnectCount(1, 5000)
                .setConnectOverTime(20000)
                .setOperateTimeout(5000);
        checkPermissions(activity);
    }


    /**
     * 检查权限，如果权限获取成功再进行蓝牙连接
     */
    public static void checkPermissions(Activity activity) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With Bluetooth off the user only sees a toast; no result reaches the callback.
        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(activity, "请先打开蓝牙", Toast.LENGTH_LONG).show();
            return;
        }

        // Only fine location is checked; when it is granted, scanning goes on straight away
        // through onPermissionGranted.
        String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> permissionDeniedList = new ArrayList<>();
        for (String permission : permissions) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, permission);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                onPermissionGranted(activity,permission);
            } else {
                permissionDeniedList.add(permission);
            }
        }
        if (!permissionDeniedList.isEmpty()) {
            String[] deniedPermissions = permissionDeniedList.toArray(new String[permissionDeniedList.size()]);
            // The answer arrives with request code 2 in the activity's permission result, not in
            // this class, so scanning starts only if the activity resumes the flow.
            ActivityCompat.requestPermissions(activity, deniedPermissions, REQUEST_CODE_PERMISSION_LOCATION);
        }
    }

    public static void onPermissionGranted(Activity activity,String permission) {
        switch (permission) {
            case Manifest.permission.ACCESS_FINE_LOCATION:
                // From Android 6 on, a disabled GPS provider shows a dialog instead of scanning;
                // "go to settings" opens location settings with request code 1, and cancelling
                // ends the flow with no callback result.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !checkGPSIsOpen(activity)) {
                    new AlertDialog.Builder(activity)
                            .setTitle("提示")
                            .setMessage("当前手机扫描蓝牙需要打开GPS定位功能。")
                            .setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    })
                            .setPositiveButton("前往设置",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                            activity.startActivityForResult(intent, REQUEST_CODE_OPEN_GPS);
                                        }
                                    })
                            .setCancelable(false)
                            .show();
                } else {
                    setScanRule();
                    startScan(activity);
                }
                break;
            default:
        }
    }

    /**
     * 扫描规则
     */
    public static void setScanRule() {
        // An empty rule sets no name, address or UUID filter; devices are picked in onScanning by
        // name prefix instead.
        BleScanRuleConfig scanRuleConfig = new BleScanRuleConfig.Builder()
                .build();
        BleManager.getInstance().initScanRule(scanRuleConfig);
    }

    public static void startScan(Context context) {
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanStarted(boolean success) {
                LogUtil.i(TAG,"onScanStarted");
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {
                super.onLeScan(bleDevice);
            }

            @Override
            public void onScanning(BleDevice bleDevice) {
                // The first scanned device with a TS or QC name stops the scan and is connected
                // to, unless a device is already connected.
                DeviceType deviceType = getDeviceType(bleDevice);
                if (deviceType != null) {
                    BleManager.getInstance().cancelScan();
                    if (!isConnect()) {
                        connect(context, bleDevice);
                    } else {
                        bleResultCallBack(new BleResultBean(EventCode.KEY_BLE_CONNECTED, "已连接"));
                    }
                }
            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                // Failure is reported only when no matching device was found, including a null or
                // empty list; when one was, onScanning has already taken over.
                boolean hasDevice = false;
                if (scanResultList != null && scanResultList.size() > 0) {
                    for (BleDevice result : scanResultList) {
                        DeviceType deviceType = getDeviceType(result);
                        if (deviceType != null) {
                            hasDevice = true;
                            break;
                        }
                    }
                }
                if (!hasDevice) {
                    bleResultCallBack(new BleResultBean(EventCode.KEY_BLE_CONNECT_FAILED, "未扫描到设备"));
                }
            }
        });
    }

    /**
     * 连接蓝牙设备
     * @param bleDevice 蓝牙设备
     */
    public static void connect(Context context,BleDevice bleDevice) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                Log.d(TAG, "onStartConnect");
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                LogUtil.d(TAG,"onConnectFail:"+exception.getDescription());
                bleResultCallBack(new BleResultBean(EventCode.KEY_BLE_CONNECT_FAILED, exception.getDescription()));
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                LogUtil.d(TAG,"onConnectSuccess,开启通知");
                // Stored before notify is turned on, so isConnect and writeCMD use this device
                // from here on.
                mBleDevice = bleDevice;
                startNotify(context, bleDevice);

            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, final BleDevice bleDevice, BluetoothGatt gatt, int status) {
                LogUtil.d(TAG,"onDisConnected");
                // Any disconnect, requested or not, is reported as a connect failure.
                bleResultCallBack(new BleResultBean(EventCode.KEY_BLE_CONNECT_FAILED, "连接断开"));
            }
        });
    }

    /**
     * 给蓝牙发送指令
     */
    public static void writeCMD(Context context, String cmd) {
        if (!isConnect()) {
            bleResultCallBack(new BleResultBean(EventCode.KEY_BLE_CONNECT_FAILED, "蓝牙设备未连接"));
            return;
        }
        // The command depends on the device kind; for QC, "02" sends CMD_QC_02 and "05" falls back
        // to CMD_QC. A device of neither kind gets nothing and no callback.
        DeviceType  deviceType = getDeviceType(mBleDevice);
        if (deviceType != null) {
            switch (deviceType) {
                case TS:
                    writeCharacteristic(context, SERVICE_ID, CHARACTERISTIC_ID_WRIGHT, CMD_TS);
                    break;
                case QC:
                    String cmdByte;
                    if(TextUtils.isEmpty(cmd)){
                        cmdByte=CMD_QC;
                    }else if(cmd.equals("01")){
                        cmdByte=CMD_QC_01;
                    }else if(cmd.equals("02")){
                        cmdByte=CMD_QC_02;
                    }else if(cmd.equals("03")){
                        cmdByte=CMD_QC_03;
                    }else{
                        cmdByte=CMD_QC;
                    }
                    writeCharacteristic(context, SERVICE_ID, CHARACTERISTIC_ID_WRIGHT, cmdByte);
                    break;
            }
        }

    }

    /**
     * 给蓝牙特征写入数据
     *
     * @param context          上下文
     * @param serviceUUID        UUID
     * @param characteristicUUID 特征数据UUID
     */
    public static void writeCharacteristic(Context context, String serviceUUID, String characteristicUUID, String cmd) {
        // Writes to the stored mBleDevice rather than a parameter, so a successful connection must
        // come first.
        LogUtil.d(TAG,"writeCharacteristic:cmd="+cmd);
        // A failed write is reported as code 0. Device replies arrive through the notify channel
        // in onReceiveData.
        BleManager.getInstance().write(
                mBleDevice,
                serviceUUID,
                characteristicUUID,
                HexUtil.hexStringToBytes(cmd),
                new BleWriteCallback() {
                    // Success only logs; the callback hears nothing until the device replies.
                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        LogUtil.d(TAG,"onWriteSuccess:"+Arrays.toString(justWrite));

                    }

                    @Override
                    public void onWriteFailure(BleException exception) {
                        LogUtil.d(TAG,"onWriteFailure:"+exception.toString());
                        // A write failure is reported with the connect-failed event and its own
                        // message.
                        bleResultCallBack(new BleResultBean(EventCode.KEY_BLE_CONNECT_FAILED, "指令发送失败"));

                    }
                });
    }


    //开启通知
    public static void startNotify(Context context, BleDevice bleDevice) {
        BleManager.getInstance().notify(
                bleDevice,
                SERVICE_ID,
                CHARACTERISTIC_ID_READ,
                new BleNotifyCallback() {
                    @Override
                    public void onNotifySuccess() {
                        LogUtil.d(TAG,"onNotifySuccess");
                        //QC设备在收到应答数据后才回调连接成功
                        if (getDeviceType(bleDevice) == DeviceType.QC) {
                            return;
                        }
                        // A TS device counts as connected as soon as notification is on.
                        bleResultCallBack(new BleResultBean(EventCode.KEY_BLE_CONNECT_SUCCESS, "连接成功"));
                    }

                    @Override
                    public void onNotifyFailure(BleException exception) {
                        // Without notify no data can arrive: the device is disconnected, so a new
                        // initBle connects again, and the caller gets a failure.
                        LogUtil.d(TAG,"onNotifyFailure:"+exception.toString());
                        BleManager.getInstance().disconnectAllDevice();
                        bleResultCallBack(new BleResultBean(EventCode.KEY_BLE_CONNECT_FAILED, "开启通知失败"));

                    }

                    @Override
                    public void onCharacteristicChanged(byte[] data) {
                        onReceiveData(data);
                    }
                });
    }

    /**
     * Bytes are formatted as hex pairs separated by spaces and split back into pairs; the literals
     * compared below contain only digits, so letter case does not matter.
     */
    private static void onReceiveData(byte[] data) {
        String dataStr = HexUtil.formatHexString(data, true);
        LogUtil.d(TAG,"onCharacteristicChanged:" + dataStr);
        if (dataStr == null) {
            bleResultCallBack(new BleResultBean(EventCode.KEY_BLE_GET_DATA_FAILED, "传感器数据获取失败"));
            return;
        }
        // The kind is judged from mBleDevice, not from the device that notified.
        DeviceType  deviceType = getDeviceType(mBleDevice);
        if (deviceType == DeviceType.TS) {
            // TS fields are read from the end of the frame as big-endian 16-bit values, so the
            // frame needs at least 7 bytes: positions n-7 and n-6 hold speed, n-5 and n-4
            // displacement, n-3 and n-2 temperature; the last byte is not read.
            String[] valueBt = dataStr.split(" ");
            DecimalFormat df = new DecimalFormat("0.0");

            // Temperature is raw times 0.02 minus 273.15, to one decimal; 0x3A99 (15001) gives
            // 300.02 - 273.15 = 26.87, shown as 26.9.
            String temperature = df.format(HexUtil.hex16To10(valueBt[valueBt.length - 3] + valueBt[valueBt.length - 2]) * 0.02 - 273.15);
            // Displacement uses integer division, so 0x00FF (255) gives 25; speed divides by 10.0,
            // so 0x007B (123) gives 12.3.
            int displacement = HexUtil.hex16To10(valueBt[valueBt.length - 5] + valueBt[valueBt.length - 4]) / 10;
            String speed = df.format(HexUtil.hex16To10(valueBt[valueBt.length - 7] + valueBt[valueBt.length - 6]) / 10.0);

            BleResultBean bleResultBean = new BleResultBean(EventCode.KEY_BLE_GET_DATA_SUCCESS, "收到传感器数据");
            bleResultBean.setTemperature(temperature);
            bleResultBean.setDisplacement(String.valueOf(displacement));
            bleResultBean.setSpeed(speed);
            bleResultCallBack(bleResultBean);
        } else if (deviceType == DeviceType.QC) {

            String[] valueBt = dataStr.split(" ");
            // A 55 in the third or fourth byte is an acknowledgement that completes the QC
            // connection instead of carrying readings; the frame needs at least four bytes.
            if (valueBt[2].equals("55") || valueBt[3].equals("55")) {
                bleResultCallBack(new BleResultBean(EventCode.KEY_BLE_CONNECT_SUCCESS, "连接成功"));
                return;
            }

            BleResultBean bleResultBean = new BleResultBean(EventCode.KEY_BLE_GET_DATA_SUCCESS, "收到传感器数据");
            // The third byte tells which command is answered; any other value sends the bean with
            // no readings set.
            switch (valueBt[2]) {
                case "21":
                    //CMD_QC_02 的应答
                    bleResultBean.setSpeed(HexUtil.hex16To10(valueBt[5]) + "." + HexUtil.hex16To10(valueBt[6]));
                    break;
                case "31":
                    //CMD_QC_01 的应答
                    bleResultBean.setDisplacement(String.valueOf(HexUtil.hex16To10(valueBt[5]+valueBt[6])));
                    break;
                case "41":
                    DecimalFormat df = new DecimalFormat("0.0");
                    // Speed (index 7 and 8) and temperature (12 and 13) are tenths; index 11 is
                    // the sign, "00" for positive, anything else for minus; temperature bytes 00
                    // FA with sign 01 give -25.0.
                    String speed = df.format(HexUtil.hex16To10(valueBt[7] + valueBt[8]) / 10.0);
                    String displacement = String.valueOf(HexUtil.hex16To10(valueBt[9] + valueBt[10]));
                    String sign=valueBt[11].equals("00")?"":"-";
                    String temperature = sign+ df.format(HexUtil.hex16To10(valueBt[12] + valueBt[13]) / 10.0);
                    bleResultBean.setSpeed(speed);
                    bleResultBean.setDisplacement(displacement);
                    bleResultBean.setTemperature(temperature);
                    break;
                case "61":
                    //CMD_QC_03 的应答
                    bleResultBean.setTemperature((valueBt[7].equals("00")?"": "-") + HexUtil.hex16To10(valueBt[8])+"."+HexUtil.hex16To10(valueBt[9]));
                    break;
            }
            bleResultCallBack(bleResultBean);
        }
    }


    public static void stopNotify(BleDevice bleDevice) {
        // Turns off notification on the same characteristic startNotify turned on.
        BleManager.getInstance().stopNotify(
                bleDevice,
                SERVICE_ID,
                CHARACTERISTIC_ID_READ);
    }

    public static boolean checkGPSIsOpen(Activity activity) {
        LocationManager locationManager
                = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // A missing location service counts as GPS off, which makes onPermissionGranted show the
        // settings dialog.
        if (locationManager == null)
            return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    //关闭蓝牙
    public static void closeBle() {
        // mBleDevice and mCallBack stay set after this; initBle runs init again before the next
        // scan.
        BleManager.getInstance().disconnectAllDevice();
        BleManager.getInstance().destroy();
    }

    //是否连接蓝牙
    public static boolean isConnect() {
        // Judges only the stored mBleDevice, not any other device the manager knows.
        return BleManager.getInstance().isConnected(mBleDevice);
    }

    public static void bleResultCallBack(BleResultBean bleResultBean) {
        if (mCallBack != null) {
            mCallBack.callBack(bleResultBean);
        }
    }

    //蓝牙回调函数
    public interface BleResultCallBack {
        void callBack(BleResultBean bleResultBean);
    }

    //获取蓝牙设备的名字
    public static String getBleName() {
        // mBleDevice is set only by a successful connection, so call this only after one.
        return mBleDevice.getName();
    }

    //获取蓝牙设备的mac地址
    public static String getMac() {
        return mBleDevice.getMac();
    }

    /**
     * Kinds a device can be, judged from its name by getDeviceType.
     */
    enum DeviceType {
        TS, QC
    }

    /**
     * 根据设备名称前缀判断设备类型
     *
     * @param bleDevice
     * @return 不是指定的设备时返回null
     */
    public static DeviceType getDeviceType(BleDevice bleDevice) {
        // The name must be longer than three characters; VS means TS and E104 means QC, and a
        // null, short or other name gives null, so "VS" alone gives null despite its prefix.
        if (!TextUtils.isEmpty(bleDevice.getName()) && bleDevice.getName().length() > 3) {
            String name = bleDevice.getName();
            bleDevice.getMac();
            if (name.startsWith("VS")) {
                return DeviceType.TS;
            } else if (name.startsWith("E104")) {
                return DeviceType.QC;
            }
        }
        return null;
    }

}
