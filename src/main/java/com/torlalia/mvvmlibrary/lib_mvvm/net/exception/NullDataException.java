package com.torlalia.mvvmlibrary.lib_mvvm.net.exception;

/**
 * 返回数据 Data 为空
 */
public class NullDataException extends RuntimeException {
}
