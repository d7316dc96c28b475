/*
 * Receives checkNewApp failures, each wrapped as an Exception around the error text.
 */
package com.vector.update_app.listener;

/**
 * 检查更新时的异常回调
 */
public interface ExceptionHandler {
    void onException(Exception e);
}
