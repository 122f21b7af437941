/*
 * Logging hooks with empty bodies, so every debug and warning call is discarded.
 */
package com.webank.mbank.keyboard;

/**
 * 键盘日志类，不输出任何内容
 */
class KeyboardLog {
    static void debug(String message) {
    }

    static void warning(String message) {
    }
}
