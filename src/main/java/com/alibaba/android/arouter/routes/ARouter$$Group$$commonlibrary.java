/*
 * Registers the commonlibrary route group with ARouter: each call to loadInto adds four activity
 * routes to the map it is given, each keyed by its path and described by a RouteMeta.
 */
package com.alibaba.android.arouter.routes;

import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.template.IRouteGroup;
import com.torlalia.commonlibrary.view.activity.FileDowloadActivity;
import com.torlalia.commonlibrary.view.activity.NewLightWebActivity;
import com.torlalia.commonlibrary.view.activity.ScanQRCodeActivity;
import com.torlalia.commonlibrary.view.activity.WebviewActivty;

import java.util.HashMap;
import java.util.Map;

public class ARouter$$Group$$commonlibrary implements IRouteGroup {
  @Override
  public void loadInto(Map<String, RouteMeta> atlas) {
    // Only this route declares parameters, fileName and downloadUrl, through an anonymous HashMap
    // subclass that gives both the same type code; the other three routes pass null.
    atlas.put("/commonlibrary/FileDowloadActivity", RouteMeta.build(RouteType.ACTIVITY, FileDowloadActivity.class, "/commonlibrary/filedowloadactivity", "commonlibrary", new HashMap<String, Integer>() {{put("fileName", 8); put("downloadUrl", 8); }}, -1, Integer.MIN_VALUE));
    // The map key keeps the mixed-case path while the RouteMeta path is lowercase, and put
    // replaces any entry already stored under the same key.
    atlas.put("/commonlibrary/LightWebActivity", RouteMeta.build(RouteType.ACTIVITY, NewLightWebActivity.class, "/commonlibrary/lightwebactivity", "commonlibrary", null, -1, Integer.MIN_VALUE));
    atlas.put("/commonlibrary/ScanQRCodeActivity", RouteMeta.build(RouteType.ACTIVITY, ScanQRCodeActivity.class, "/commonlibrary/scanqrcodeactivity", "commonlibrary", null, -1, Integer.MIN_VALUE));
    atlas.put("/commonlibrary/WebviewActivty", RouteMeta.build(RouteType.ACTIVITY, WebviewActivty.class, "/commonlibrary/webviewactivty", "commonlibrary", null, -1, Integer.MIN_VALUE));
  }
}
