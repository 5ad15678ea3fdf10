/*
 * Chains crash handling: records an UNCAUGHT_EXCEPTION error event with priority 2 through the
 * tracker, then passes the same thread and throwable to the default handler that was in place
 * before installation, if there was one.
 */
package com.lanvenor.analytics;

class ExceptionHandlerWrapper implements Thread.UncaughtExceptionHandler {

    final EventTracker tracker;
    final Thread.UncaughtExceptionHandler defaultHandler;

    ExceptionHandlerWrapper(EventTracker tracker, Thread.UncaughtExceptionHandler defaultHandler) {
        this.tracker = tracker;
        this.defaultHandler = defaultHandler;
    }

    /**
     * trackError only builds the record and posts it to the tracker thread; the record is not
     * written before this method returns.
     */
    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
        // send a event to record crash
        tracker.trackError("UNCAUGHT_EXCEPTION", String.valueOf(exception), exception, 2);

        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, exception);
        }
    }

}
