/*
 * Accepts log messages with their arguments and discards them.
 */
package com.gmail.heagoo.filemon.logging;

public class DebugLog {

    // No-op logger
    public static void log(String msg, Object... args) {
    }
    
}
