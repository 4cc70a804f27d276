/*
 * Tests how JsFuncManger maps a bridge action name to a handler instance, how handlers are added
 * or replaced at run time, and how RouterBean reads its flags from a URL query. The lookup tests
 * show that the more specific registered prefix wins over the general one, and that an unknown
 * prefix yields null.
 */
package com.torlalia.commonlibrary.jsbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torlalia.commonlibrary.event.RouterBean;
import com.torlalia.commonlibrary.jsbridge.business.jsLocalcach.JsLocalFunc;
import com.torlalia.commonlibrary.jsbridge.device.CameraJsFunc;
import com.torlalia.commonlibrary.jsbridge.device.DeviceJsFunc;
import com.torlalia.commonlibrary.jsbridge.device.OpenPermissionJsFunc;
import com.torlalia.commonlibrary.jsbridge.system.SaveImageJsFunc;
import com.torlalia.commonlibrary.jsbridge.system.SystemJsFunc;
import com.torlalia.commonlibrary.jsbridge.webview.WebViewJsFunc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsFuncMangerTest {

    @Test
    public void actionFoundByLongestRegisteredPrefix() {
        JsFuncManger manger = JsFuncManger.getInstance();
        // "device.openPermission" and "device.media" have their own handlers. Any other "device."
        // action falls back to DeviceJsFunc.
        assertTrue(manger.getClassByName("device.openPermission") instanceof OpenPermissionJsFunc);
        assertTrue(manger.getClassByName("device.media") instanceof CameraJsFunc);
        assertTrue(manger.getClassByName("device.call") instanceof DeviceJsFunc);
        // "devices." with an s also resolves to DeviceJsFunc.
        assertTrue(manger.getClassByName("devices.getEquipId") instanceof DeviceJsFunc);
        assertTrue(manger.getClassByName("system.saveImages") instanceof SaveImageJsFunc);
        // Extra dotted segments after a registered prefix still resolve to the prefix's handler.
        assertTrue(manger.getClassByName("system.a.b") instanceof SystemJsFunc);
        assertTrue(manger.getClassByName("business.getJslocalPath") instanceof JsLocalFunc);
        assertNull(manger.getClassByName("unknown.action"));
    }

    @Test
    public void addAndReplaceFunc() {
        JsFuncManger manger = JsFuncManger.getInstance();
        // Registers a new prefix by class name. The lookup then returns an instance of that class.
        manger.addFunc("custom", WebViewJsFunc.class.getName());
        assertTrue(manger.getClassByName("custom.x") instanceof WebViewJsFunc);
        // Replacing a prefix added at run time takes effect.
        manger.replaceFunc("custom", SystemJsFunc.class.getName());
        assertTrue(manger.getClassByName("custom.x") instanceof SystemJsFunc);
        // Replacing the built-in prefixes "system", "webview" and "device" is expected to change
        // nothing: the checks below still get the original handlers.
        manger.replaceFunc("system", WebViewJsFunc.class.getName());
        manger.replaceFunc("webview", SystemJsFunc.class.getName());
        manger.replaceFunc("device", SystemJsFunc.class.getName());
        assertTrue(manger.getClassByName("system.showToast") instanceof SystemJsFunc);
        assertTrue(manger.getClassByName("webview.back") instanceof WebViewJsFunc);
        assertTrue(manger.getClassByName("device.call") instanceof DeviceJsFunc);
    }

    @Test
    public void routerBeanReadsRnCallbackAndClip() {
        RouterBean bean = new RouterBean();
        // All three flags are read from the query string.
        bean.setUrl("icome://page?icomeRN=done12&amount=1&clipping=1");
        assertTrue(bean.isRn());
        assertEquals("done12", bean.getRnCallback());
        assertTrue(bean.isClip());
        // With clipping=1 but amount=2, isClip is false, so a clip needs amount=1 as well as
        // clipping=1.
        bean.setUrl("icome://page?icomeRN=done&amount=2&clipping=1");
        assertEquals(false, bean.isClip());
        // A URL without the icomeRN parameter is not an RN route and has no callback.
        bean.setUrl("http://127.0.0.1/a.html");
        assertEquals(false, bean.isRn());
        assertNull(bean.getRnCallback());
    }
}
