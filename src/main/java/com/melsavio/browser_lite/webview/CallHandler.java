/*
 * Dispatches a call chosen by an integer type with any number of arguments and returns an Object.
 */
package com.melsavio.browser_lite.webview;

/**
 * 根据类型分发调用
 */
public interface CallHandler {

    Object dispatch(int type, Object... args);

}
