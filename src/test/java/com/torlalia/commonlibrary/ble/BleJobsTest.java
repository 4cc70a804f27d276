/*
 * Runs the BLE bridge actions against shadowed Bluetooth, playing the radio and the sensor from
 * the test thread. advertise() hands a named device to every registered scan callback. accept()
 * answers the connection, service discovery and notify descriptor write on the device's first
 * GATT, and notifyFrame() delivers bytes on the read characteristic. Each step idles the main
 * looper so the app's posted work runs before the next step, and answers are read back as the last
 * JavaScript the bridge sent. setUp() opens the page with Bluetooth on, fine location granted and
 * GPS on; tearDown() closes BLE so no connection carries into the next test.
 */
package com.torlalia.commonlibrary.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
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
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import com.clj.fastble.utils.HexUtil;
import com.torlalia.commonlibrary.PageHarness;
import com.torlalia.commonlibrary.utils.BleUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {
    private Application app;
    private BluetoothAdapter adapter;
    private PageHarness h;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // These three settings are what initBluetooth needs to reach a scan;
        // bluetoothOffPermissionAndGps turns each one off in turn.
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
    }

    @After
    public void tearDown() {
        BleUtils.closeBle();
    }

    /**
     * Throws when nothing has been sent yet.
     */
    private static String last() {
        List<String> sent = PageHarness.sent();
        return sent.get(sent.size() - 1);
    }

    /**
     * Plays the radio: the named sensor answers the scan.
     */
    private BluetoothDevice advertise(String name, String mac) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(mac);
        shadowOf(device).setName(name);
        // Delivers the device to every callback currently registered with the LE scanner, with
        // RSSI -50, no scan record and timestamp 0.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanCallback.SCAN_FAILED_ALREADY_STARTED, new ScanResult(device, null, -50, 0));
        }
        // Lets the app act on the result on the main looper before the device is returned.
        PageHarness.idle();
        return device;
    }

    /**
     * Plays the sensor: accepts the connection, offers the fff0 service and answers the notify
     * request with the given status.
     */
    private BluetoothGatt accept(BluetoothDevice device, int notifyStatus) {
        // The first GATT the app opened to this device; it exists only if the app chose to connect
        // after advertise().
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleUtils.SERVICE_ID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(UUID.fromString(BleUtils.CHARACTERISTIC_ID_READ),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // 00002902-… is the standard Client Characteristic Configuration descriptor, which a
        // client writes to turn on notifications.
        read.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(read);
        // Commands the app writes land on this characteristic, and written() reads them back.
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(BleUtils.CHARACTERISTIC_ID_WRIGHT),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // Makes the service visible to the app's discoverServices call.
        shadowOf(gatt).addDiscoverableService(service);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
        // Idling between discovery and the descriptor result lets the app ask to enable
        // notifications first.
        PageHarness.idle();
        // notifyStatus decides the outcome: GATT_SUCCESS completes the setup, and GATT_FAILURE is
        // answered with the notify-failure message.
        callback.onDescriptorWrite(gatt, read.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")), notifyStatus);
        PageHarness.idle();
        return gatt;
    }

    private static void notifyFrame(BluetoothGatt gatt, String hex) {
        // Uses the service added by accept(), so accept() must run first.
        BluetoothGattCharacteristic read = gatt.getService(UUID.fromString(BleUtils.SERVICE_ID)).getCharacteristic(UUID.fromString(BleUtils.CHARACTERISTIC_ID_READ));
        read.setValue(HexUtil.hexStringToBytes(hex));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read);
        PageHarness.idle();
    }

    private static void assertData(String speed, String temperature, String displacement) {
        // substring(6, length - 1) strips "onBle(" and the closing ")"; for example,
        // onBle({"code":"1"}) gives {"code":"1"}. This ties the helper to the callback name onBle.
        com.alibaba.fastjson.JSONObject answer = com.alibaba.fastjson.JSON.parseObject(last().substring(6, last().length() - 1));
        assertEquals("1", answer.getString("code"));
        assertEquals("收到传感器数据", answer.getString("desc"));
        com.alibaba.fastjson.JSONObject data = answer.getJSONObject("data");
        // An expected null means the field is absent, since fastjson's getString returns null for
        // a missing key.
        assertEquals(speed, data.getString("speed"));
        assertEquals(temperature, data.getString("temperature"));
        assertEquals(displacement, data.getString("displacement"));
    }

    private static byte[] written(BluetoothGatt gatt) {
        // Returns the value the app last set on the write characteristic.
        return gatt.getService(UUID.fromString(BleUtils.SERVICE_ID)).getCharacteristic(UUID.fromString(BleUtils.CHARACTERISTIC_ID_WRIGHT)).getValue();
    }

    @Test
    public void tsSensorConnectsWritesAndReports() {
        // Only the later answers are checked, so the output of this call is ignored.
        h.call("{\"action\":\"bt.initBluetooth\",\"callback\":\"onBle\"}");
        BluetoothGatt gatt = accept(advertise("VS01-T", "00:11:22:33:44:01"), BluetoothGatt.GATT_SUCCESS);
        assertEquals("onBle({\"code\":\"1\",\"desc\":\"连接成功\"})", last());
        // A second init while already connected answers with code 2 rather than 1.
        assertEquals("onBle({\"code\":\"2\",\"desc\":\"已连接\"})", h.callOne("{\"action\":\"bt.initBluetooth\",\"callback\":\"onBle\"}"));

        h.call("{\"action\":\"bt.writeBleCmd\",\"callback\":\"onBle\",\"params\":{\"bleCMD\":\"02\"}}");
        // bleCMD 02 must put exactly the CMD_TS bytes on the write characteristic.
        assertArrayEquals(HexUtil.hexStringToBytes(BleUtils.CMD_TS), written(gatt));
        notifyFrame(gatt, "AA00FA04D23A99BB");
        // The frame's parsed values come back as strings under code 1.
        assertData("25.0", "26.9", "123");

        h.call("{\"action\":\"bt.closeBluetooth\",\"callback\":\"onBle\"}");
        // After closeBluetooth, the connection flag is off and a write is refused with code 0.
        assertFalse(BleUtils.isConnect());
        assertEquals("onBle({\"code\":\"0\",\"desc\":\"蓝牙设备未连接\"})", h.callOne("{\"action\":\"bt.writeBleCmd\",\"callback\":\"onBle\",\"params\":{\"bleCMD\":\"01\"}}"));
    }

    @Test
    public void qcSensorConnectsOnItsReplyAndParsesFrames() {
        h.call("{\"action\":\"bt.initBluetooth\",\"callback\":\"onBle\"}");
        BluetoothGatt gatt = accept(advertise("E104-BT5", "00:11:22:33:44:02"), BluetoothGatt.GATT_SUCCESS);
        int sentBefore = PageHarness.sent().size();
        assertEquals(sentBefore, PageHarness.sent().size());
        // For this sensor, the success answer comes only after its first frame, not after the
        // notify setup.
        notifyFrame(gatt, "018055000000");
        assertEquals("onBle({\"code\":\"1\",\"desc\":\"连接成功\"})", last());

        // Each pair holds a bleCMD code and the constant whose bytes it must write; the pairs are
        // checked in turn.
        String[][] commands = {{"01", BleUtils.CMD_QC_01}, {"02", BleUtils.CMD_QC_02}, {"03", BleUtils.CMD_QC_03}, {"09", BleUtils.CMD_QC}};
        for (String[] command : commands) {
            h.call("{\"action\":\"bt.writeBleCmd\",\"callback\":\"onBle\",\"params\":{\"bleCMD\":\"" + command[0] + "\"}}");
            assertArrayEquals(HexUtil.hexStringToBytes(command[1]), written(gatt));
        }
        notifyFrame(gatt, "01802100000A05");
        // Each frame kind fills only some of the three fields, and the others must be absent.
        assertData("10.5", null, null);
        notifyFrame(gatt, "01803100000100");
        assertData(null, null, "256");
        notifyFrame(gatt, "0180410000000000FA0064010096");
        assertData("25.0", "-15.0", "100");
        notifyFrame(gatt, "01806100000000000103");
        assertData(null, "1.3", null);

        // The sensor dropping the link later is reported as a disconnect with code 0.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        PageHarness.idle();
        assertEquals("onBle({\"code\":\"0\",\"desc\":\"连接断开\"})", last());
    }

    @Test
    public void nothingFoundOrConnectionFails() {
        h.call("{\"action\":\"bt.initBluetooth\",\"callback\":\"onBle\"}");
        // The app makes no connection for this name.
        advertise("Headset", "00:11:22:33:44:03");
        // Advancing the main looper by 11 s runs the delayed work, after which the no-device
        // answer is expected.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertEquals("onBle({\"code\":\"0\",\"desc\":\"未扫描到设备\"})", last());

        h.call("{\"action\":\"bt.initBluetooth\",\"callback\":\"onBle\"}");
        BluetoothDevice device = advertise("VS02", "00:11:22:33:44:04");
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // A disconnect with a non-success status while connecting is answered as a connection
        // failure.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        PageHarness.idle();
        assertEquals("onBle({\"code\":\"0\",\"desc\":\"连接失败\"})", last());

        h.call("{\"action\":\"bt.initBluetooth\",\"callback\":\"onBle\"}");
        // A failed notify descriptor write leaves the app unconnected.
        accept(advertise("VS03", "00:11:22:33:44:05"), BluetoothGatt.GATT_FAILURE);
        assertEquals("onBle({\"code\":\"0\",\"desc\":\"开启通知失败\"})", last());
        assertFalse(BleUtils.isConnect());
    }

    @Test
    public void bluetoothOffPermissionAndGps() {
        shadowOf(adapter).setEnabled(false);
        h.call("{\"action\":\"bt.initBluetooth\",\"callback\":\"onBle\"}");
        // With Bluetooth off, the app answers with a toast.
        assertEquals("请先打开蓝牙", ShadowToast.getTextOfLatestToast());

        shadowOf(adapter).setEnabled(true);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        h.call("{\"action\":\"bt.initBluetooth\",\"callback\":\"onBle\"}");
        // Without fine location, the app asks for it with request code 2.
        assertEquals(2, shadowOf(h.page).getLastRequestedPermission().requestCode);
        // Delivers a grant for that request directly, which must start exactly one scan.
        h.page.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        // Closing and then stopping that scan empties the callback list, so the final count
        // measures only the scan started after GPS returns.
        BleUtils.closeBle();
        adapter.getBluetoothLeScanner().stopScan(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With GPS off, the app asks through a dialog before scanning.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        h.call("{\"action\":\"bt.initBluetooth\",\"callback\":\"onBle\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("当前手机扫描蓝牙需要打开GPS定位功能。", shadowOf(dialog).getMessage().toString());
        // Accepting the dialog leads to location settings opened for a result.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PageHarness.idle();
        android.content.Intent settings = shadowOf(h.page).getNextStartedActivityForResult().intent;
        // Skips any other activities started for a result until the location settings one.
        while (!android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS.equals(settings.getAction())) {
            settings = shadowOf(h.page).getNextStartedActivityForResult().intent;
        }
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Turning GPS on and then returning from settings must start one scan.
        shadowOf(h.page).receiveResult(settings, 0, null);
        PageHarness.idle();
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }
}
