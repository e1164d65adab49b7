/*
 * Writes the uncaught throwable's toString and each of its stack frames, one per CRLF-terminated
 * line, to logFilePath, overwriting the file, then ends the process with exit code 0. logFilePath
 * must be set before the handler is installed. Only the top throwable's own frames are written,
 * not those of its causes.
 */
package com.draneren.qkds.huawei.wxapi;

import java.io.FileOutputStream;
import java.io.IOException;

class CrashLogger implements Thread.UncaughtExceptionHandler {
    public static CrashLogger instance;
    public String logFilePath;

    @Override
    public void uncaughtException(Thread thread, Throwable cause) {
        try {
            FileOutputStream fOut = new FileOutputStream(logFilePath);
            StackTraceElement[] stackLayer = cause.getStackTrace();
            String callStack = "EXCEPTION:" + cause.toString() + "\r\n";

            for (int i = 0; i < stackLayer.length; i++) {
                callStack += "\t" + stackLayer[i].toString() + "\r\n";
            }

            byte[] b = callStack.getBytes();
            fOut.write(b, 0, b.length);
            fOut.flush();
            fOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Exit runs even when writing the log fails, so the process always ends after a crash.
        System.exit(0);
    }
}
