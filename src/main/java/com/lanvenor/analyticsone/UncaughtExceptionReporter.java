/*
 * AnalyticsOne installs this as the default uncaught-exception handler. It reports each crash as
 * an "AnalyticsOneException" event whose attributes carry the stack trace under "StackTrace". It
 * then hands the exception to the handler installed before it, so earlier crash handling still
 * runs.
 */
package com.lanvenor.analyticsone;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

class UncaughtExceptionReporter implements Thread.UncaughtExceptionHandler {

    final AnalyticsOne analytics;
    final Thread.UncaughtExceptionHandler previousHandler;

    UncaughtExceptionReporter(AnalyticsOne analytics, Thread.UncaughtExceptionHandler previousHandler) {
        this.analytics = analytics;
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        //collect uncaught exception stack trace
        StringWriter errors = new StringWriter();
        PrintWriter pw = new PrintWriter(errors);
        // A null throwable leaves the trace empty, and the event is still sent.
        if(ex != null){
            ex.printStackTrace(pw);
        }
        //create data json
        JSONObject stackTraceJson = new JSONObject();
        try {
            stackTraceJson.put("StackTrace", errors.toString());
        } catch (JSONException ignored) {
        }
        //send event
        this.analytics.capture("AnalyticsOneException", stackTraceJson);
        //pass to previous handler
        if(previousHandler != null){
            // Called after the capture, so the event is submitted before the previous handler
            // runs.
            previousHandler.uncaughtException(thread, ex);
        }
    }
}
