package com.ixrevo.common;

import android.content.Context;

/**
 * Reports uncaught errors through FeedbackUtil, then hands them on to the handler installed
 * before, which normally ends the process.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Context context;
    private final Thread.UncaughtExceptionHandler previousHandler;

    private ExceptionHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
        this.context = context;
        this.previousHandler = previousHandler;
    }

    /**
     * Installs the handler as the default one. Called from several activities: when it is
     * installed already, only its context is updated, so errors are not reported twice.
     */
    public static synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (current instanceof ExceptionHandler) {
            ((ExceptionHandler) current).context = appContext;
        } else {
            Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(appContext, current));
        }
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            FeedbackUtil.sendErrorFeedback(context, e);
        } finally {
            if (previousHandler != null) {
                previousHandler.uncaughtException(t, e);
            }
        }
    }
}
