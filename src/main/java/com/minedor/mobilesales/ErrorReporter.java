package com.minedor.mobilesales;

/**
 * Default uncaught-exception handler: writes the crash into the program's log,
 * then hands it on to the handler that was set before.
 */
public class ErrorReporter implements Thread.UncaughtExceptionHandler {

    private final Thread.UncaughtExceptionHandler previous;

    public ErrorReporter() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        previous = current instanceof ErrorReporter ? ((ErrorReporter) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        Global.log(ex);
        if (previous != null)
            previous.uncaughtException(thread, ex);
    }
}
