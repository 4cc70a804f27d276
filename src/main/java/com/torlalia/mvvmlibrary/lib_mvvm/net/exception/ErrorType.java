/*
 * Integer error codes kept as interface constants, implicitly public static final, so they are
 * compile-time constants that get copied into any code referring to them.
 */
package com.torlalia.mvvmlibrary.lib_mvvm.net.exception;

public interface ErrorType {
    int SUCCESS = 0;
    int NOT_LOGIN = 10200;
    int No_JOINED_PLAN = 20301;

    /**
     * 评论包含不合法内容
     */
    int COMMENT_CONTAINT_NO_LEGAL = 1000;

    /**
     * 手机还未完善信息，不能分享或赞助
     */
    int PHONE_NUM_NOT_PERFECT = 10202;

    /**
     * 需要登录
     */
    int LOGIN_Dialog = 10207;

    /**
     * 未知错误
     */
    int UNKNOWN = 1004;
    /**
     * 数据解析错误
     */
    int PARSE_ERROR = 1001;
    /**
     * 网络错误
     */
    int NETWORK_ERROR = 1002;
    /**
     * 协议出错
     */
    int HTTP_ERROR = 1003;
    /**
     * 当前无网络网络未连接提示
     */
    int NET_WORK_UN_UNITED = 1005;
}
