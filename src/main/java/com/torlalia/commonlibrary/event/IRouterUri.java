/*
 * Describes a route URI and how to detect and read its icomeRN callback and clipping options.
 */
package com.torlalia.commonlibrary.event;

public interface IRouterUri {

    String ICOME_REGEX = "(?<=icomeRN=)[a-zA-Z0-9]+";
    String ICOME_RN = "icomeRN";

    //   @路由URI
    String getUrl();

    //   @是否是RN中转活动
    boolean isRn();

    //   @获取中转页回调
    String getRnCallback();

    //是否有剪裁页面
    boolean isClip();

}
