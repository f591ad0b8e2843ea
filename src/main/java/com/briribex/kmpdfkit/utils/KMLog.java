/*
 * Fixed tag plus a helper that formats one stack frame as class.method line:n.
 */
package com.briribex.kmpdfkit.utils;

public class KMLog {
    private final static String TAG = "KMPDFKit";

    private static String getStack(int callStackCount){

        StackTraceElement[] traceElements = Thread.currentThread().getStackTrace();
        if(traceElements.length <= 4){
            return "";
        }

        // An index past the end gives an empty string; a negative count throws instead.
        if(callStackCount>=traceElements.length)
            return "";
        StackTraceElement e = traceElements[callStackCount];
        return String.format("%s.%s line:%d",e.getClassName(),e.getMethodName(),e.getLineNumber());
    }

    public static void e(String format, Object... args) {
    }
}
