/*
 * Tests the device.* and devices.getEquipId page bridge actions against Robolectric shadows of
 * settings, connectivity, Wi-Fi, NFC, location and permissions. Actions that answer at once are
 * checked through the string PageHarness.callOne returns. The rest are driven on by answering
 * dialogs, permission results or activity results, and the newest entry in PageHarness.sent() is
 * then read. locationOn and sendFix share the LocationManager fetched in setUp, so the on/off
 * state and the simulated positions go to the application's own location service.
 */
package com.torlalia.commonlibrary.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import com.torlalia.commonlibrary.PageHarness;
import com.torlalia.commonlibrary.jsbridge.JsFuncManger;
import com.torlalia.commonlibrary.jsbridge.device.OpenSettingFunc;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;

@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {
    private Application app;
    /**
     * The application's LocationManager, switched by locationOn and fed positions by sendFix.
     */
    private LocationManager locationManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Builds a bridge call with callback cb. Null params leave out the key, so call("device.call",
     * null) gives {"action":"device.call","callback":"cb"}, while "{}" sends an empty params
     * object.
     */
    private static String call(String action, String params) {
        return "{\"action\":\"" + action + "\",\"callback\":\"cb\"" + (params == null ? "" : ",\"params\":" + params) + "}";
    }

    /**
     * Drops the first three characters and the last one, so cb({"code":0}) yields {"code":0}; it
     * relies on the callback being named cb, as call() sets it.
     */
    private static JSONObject answer(String sent) throws Exception {
        return new JSONObject(sent.substring(3, sent.length() - 1));
    }

    /**
     * Presses a button of the newest AlertDialog and runs pending work, so the page's answer is
     * already in PageHarness.sent() afterwards.
     */
    private static void click(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        PageHarness.idle();
    }

    /**
     * Robolectric records a runtime permission request as a started activity with this action; the
     * helper checks that action before handing the intent to PageHarness.refuse.
     */
    private static void deny(PageHarness h) {
        Intent request = shadowOf(h.page).getNextStartedActivityForResult().intent;
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        PageHarness.refuse(h.page, request);
        PageHarness.idle();
    }

    /**
     * The master switch and both providers are set together, so the page sees location fully on or
     * fully off whichever check it makes.
     */
    private void locationOn(boolean on) {
        shadowOf(locationManager).setLocationEnabled(on);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, on);
    }

    @Test
    public void deviceInformation() throws Exception {
        // The ANDROID_ID written here is the value getEquipId must answer.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // The bytes 192, 168, 1, 23 must come back as the dotted string 192.168.1.23.
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByAddress(new byte[]{(byte) 192, (byte) 168, 1, 23}));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);

        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        assertEquals("javascript:cb('a1b2c3')", h.callOne(call("devices.getEquipId", null)));
        assertEquals("javascript:cb('192.168.1.23')", h.callOne(call("device.getLocalIpAddress", null)));
        assertEquals("javascript:cb('WIFI')", h.callOne(call("device.getNetworkType", null)));
        // A connected active network answers '0'; after the network is removed further down, the
        // same call answers '-1'.
        assertEquals("javascript:cb('0')", h.callOne(call("device.getNetworkConnect", null)));
        assertEquals("javascript:cb('true')", h.callOne(call("device.pingIpAddress", "{\"ipAddress\":\"127.0.0.1\"}")));
        // Empty params make pingIpAddress send nothing, so callOne yields null, whereas absent
        // params are answered with code -1.
        assertNull(h.callOne(call("device.pingIpAddress", "{}")));
        assertEquals(-1, answer(h.callOne(call("device.pingIpAddress", null))).getInt("code"));
        assertEquals(-1, answer(h.callOne(call("device.call", null))).getInt("code"));

        h.call(call("device.call", "{\"tel\":\"10086\"}"));
        // The call is caught on the application's shadow as ACTION_DIAL with a tel: Uri, so the
        // number is only put into the dialer.
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());

        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("javascript:cb('-1')", h.callOne(call("device.getNetworkConnect", null)));
        // With no active network, the type comes back as an empty callback, cb().
        assertEquals("javascript:cb()", h.callOne(call("device.getNetworkType", null)));
    }

    @Test
    public void nfcTagIdReachesPage() {
        // Without the NFC feature, NfcAdapter.getDefaultAdapter returns null, so the feature is
        // declared before the page opens.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        h.call("{\"action\":\"device.openNFC\",\"callback\":\"onCard\"}");
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(h.page);
        // openNFC must enable foreground dispatch for the page activity itself.
        assertEquals(h.page, shadowOf(adapter).getEnabledActivity());
        // The tag id bytes 0x04, 0xA1, 0x3F must reach the page as the upper-case hex string
        // 04A13F.
        Intent tag = new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{0x04, (byte) 0xA1, 0x3F});
        // The tag arrives as a new intent on the running page, which is how foreground dispatch
        // delivers it.
        h.controller.newIntent(tag);
        PageHarness.idle();
        assertTrue(PageHarness.sent().contains("onCard({\"id\":\"04A13F\"})"));
        h.call("{\"action\":\"device.closeNFC\",\"callback\":\"onCard\"}");
        // closeNFC must disable dispatch for the same activity.
        assertEquals(h.page, shadowOf(adapter).getDisabledActivity());
    }

    @Test
    public void openPermissionBranches() throws Exception {
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        // Missing params and an unsupported permission name are both answered at once with a
        // message, compared verbatim.
        assertEquals("参数错误", answer(h.callOne(call("device.openPermission", null))).getString("message"));
        assertEquals("暂不支持该权限获取", answer(h.callOne(call("device.openPermission", "{\"permission\":\"SMS\"}"))).getString("message"));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A permission that is already granted answers code 0 without any request.
        assertEquals(0, answer(h.callOne(call("device.openPermission", "{\"permission\":\"CAMERA\"}"))).getInt("code"));

        h.call(call("device.openPermission", "{\"permission\":\"MICROPHONE\"}"));
        // MICROPHONE maps to RECORD_AUDIO and is requested with code 46; granting it answers code
        // 0.
        assertEquals(46, shadowOf(h.page).getLastRequestedPermission().requestCode);
        h.page.onRequestPermissionsResult(46, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        PageHarness.idle();
        assertEquals(0, answer(PageHarness.sent().get(PageHarness.sent().size() - 1)).getInt("code"));

        // With the rationale flag set, PHONE shows a dialog. Its positive button answers code 1
        // and opens this app's details settings; its negative button answers 403.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        h.call(call("device.openPermission", "{\"permission\":\"PHONE\"}"));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, answer(PageHarness.sent().get(PageHarness.sent().size() - 1)).getInt("code"));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(h.page).getNextStartedActivity().getAction());
        h.call(call("device.openPermission", "{\"permission\":\"PHONE\"}"));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(403, answer(PageHarness.sent().get(PageHarness.sent().size() - 1)).getInt("code"));
    }

    @Test
    public void eachRefusedRequestIsAnswered() throws Exception {
        // Location stays on, so getLocation goes straight to the permission request instead of the
        // location settings dialog.
        locationOn(true);
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        h.call(call("device.getLocation", null));
        deny(h);
        assertEquals(403, answer(PageHarness.sent().get(PageHarness.sent().size() - 1)).getInt("code"));

        h.call(call("device.openPermission", "{\"permission\":\"CAMERA\"}"));
        deny(h);
        // A refused CAMERA request shows an explanation dialog, compared verbatim, and its
        // negative button answers 403.
        assertEquals("使用该功能需要获取您的相机权限", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(403, answer(PageHarness.sent().get(PageHarness.sent().size() - 1)).getInt("code"));

        h.call("{\"action\":\"device.scanQRCode\",\"callback\":\"cb\"}");
        deny(h);
        // For scanQRCode, the check is that a permission request is next among the application's
        // started activities; peek leaves that intent queued.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(app).peekNextStartedActivity().getAction());
    }

    @Test
    public void openPermissionLocationNeedsLocationOn() throws Exception {
        // With location off, LOCATION shows a dialog first, and its positive button opens the
        // location source settings for result.
        locationOn(false);
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        h.call(call("device.openPermission", "{\"permission\":\"LOCATION\"}"));
        click(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(h.page).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Returning from settings with location still off answers 402.
        shadowOf(h.page).receiveResult(settings, 0, null);
        PageHarness.idle();
        assertEquals(402, answer(PageHarness.sent().get(PageHarness.sent().size() - 1)).getInt("code"));

        h.call(call("device.openPermission", "{\"permission\":\"LOCATION\"}"));
        click(DialogInterface.BUTTON_POSITIVE);
        // Location is switched on while the settings screen is open, so on return the page goes on
        // to request the permission with code 46.
        locationOn(true);
        shadowOf(h.page).receiveResult(shadowOf(h.page).getNextStartedActivityForResult().intent, 0, null);
        PageHarness.idle();
        assertEquals(46, shadowOf(h.page).getLastRequestedPermission().requestCode);
    }

    @Test
    public void openSettingFuncRegisteredByCaller() throws Exception {
        // The action is registered by class name before the page opens, so the calls below are
        // routed to OpenSettingFunc.
        JsFuncManger.getInstance().addFunc("device.openSetting", OpenSettingFunc.class.getName());
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        h.call(call("device.openSetting", null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("需要允许授权才可使用", shadowOf(dialog).getMessage().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        // The settings screen is started for result with request code 1, and the second run uses
        // 2.
        assertEquals(1, shadowOf(h.page).getNextStartedActivityForResult().requestCode);
        h.call(call("device.openSetting", null));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(h.page).getNextStartedActivityForResult().requestCode);

        // Once a rationale is flagged, the positive button requests the permissions instead, under
        // code 1.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        h.call(call("device.openSetting", null));
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, shadowOf(h.page).getLastRequestedPermission().requestCode);

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // With these three permissions granted, openSetting answers code 0 at once, with no
        // dialog.
        assertEquals(0, answer(h.callOne(call("device.openSetting", null))).getInt("code"));
    }

    /**
     * Simulates a GPS position at 31.23, 121.47 with 8 m accuracy, stamped with the current time,
     * then runs pending work so the page's answer is sent.
     */
    private void sendFix() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        fix.setAccuracy(8f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(fix);
        PageHarness.idle();
    }

    @Test
    public void getLocationThroughEitherMap() throws Exception {
        locationOn(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);

        // mapType 0 answers code 0 and errorCode 0, with latitude, address and accuracy.
        h.call(call("device.getLocation", "{\"mapType\":0}"));
        sendFix();
        JSONObject amap = answer(PageHarness.sent().get(PageHarness.sent().size() - 1));
        assertEquals(0, amap.getInt("code"));
        assertEquals(0, amap.getInt("errorCode"));
        assertEquals(31.23, amap.getDouble("latitude"), 1e-9);
        assertTrue(amap.has("address"));
        assertEquals(8.0, amap.getDouble("accuracy"), 1e-9);

        // mapType 1 answers errorCode 61 with longitude and address but no accuracy key, so the
        // two map types give differently shaped answers.
        h.call(call("device.getLocation", "{\"mapType\":1}"));
        sendFix();
        JSONObject baidu = answer(PageHarness.sent().get(PageHarness.sent().size() - 1));
        assertEquals(61, baidu.getInt("errorCode"));
        assertEquals(121.47, baidu.getDouble("longitude"), 1e-9);
        assertTrue(baidu.has("address"));
        assertFalse(baidu.has("accuracy"));
    }

    @Test
    public void getLocationRefusedOrLocationOff() throws Exception {
        locationOn(true);
        PageHarness h = PageHarness.open("http://127.0.0.1/a.html", "t", 1);
        h.call(call("device.getLocation", null));
        // The request code is read from the shadow instead of being fixed, and both location
        // permissions are reported denied.
        int request = shadowOf(h.page).getLastRequestedPermission().requestCode;
        h.page.onRequestPermissionsResult(request, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        PageHarness.idle();
        JSONObject refused = answer(PageHarness.sent().get(PageHarness.sent().size() - 1));
        assertEquals(403, refused.getInt("code"));
        assertEquals("未授权定位权限，无法使用定位服务功能", refused.getString("message"));

        locationOn(false);
        // With location off the page asks first. The negative button answers 402, and so does the
        // positive button followed by a return with location still off.
        h.call(call("device.getLocation", null));
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(402, answer(PageHarness.sent().get(PageHarness.sent().size() - 1)).getInt("code"));
        h.call(call("device.getLocation", null));
        click(DialogInterface.BUTTON_POSITIVE);
        shadowOf(h.page).receiveResult(shadowOf(h.page).getNextStartedActivityForResult().intent, 0, null);
        PageHarness.idle();
        assertEquals(402, answer(PageHarness.sent().get(PageHarness.sent().size() - 1)).getInt("code"));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With permission granted and location turned on while settings are open, the return leads
        // on to a real position, whose answer carries the mapType 1 errorCode 61.
        h.call(call("device.getLocation", "{\"mapType\":1}"));
        click(DialogInterface.BUTTON_POSITIVE);
        locationOn(true);
        shadowOf(h.page).receiveResult(shadowOf(h.page).getNextStartedActivityForResult().intent, 0, null);
        PageHarness.idle();
        sendFix();
        assertEquals(61, answer(PageHarness.sent().get(PageHarness.sent().size() - 1)).getInt("errorCode"));
    }
}
