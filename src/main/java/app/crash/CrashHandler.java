/*
 * Walks the thrown exception and its causes, and at the first stack frame the diagnostics check
 * accepts it records one crash report. Whether or not it reported anything, it then passes the
 * exception to the handler given at construction.
 */
package app.crash;

import crashreport.ReportData;

import diagnostics.ByteUtil;

import merged.MergedCompanion;

import reporting.Column;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
    public static final MergedCompanion logger = new MergedCompanion(22, false);

    public static CrashHandler instance;
    public final Thread.UncaughtExceptionHandler defaultHandler;

    public CrashHandler(final Thread.UncaughtExceptionHandler defaultHandler) {
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(final Thread t, final Throwable e) {
        // iterate through the entire chain of exceptions
        Throwable cause = null;
        // The loop stops when the cause is null or when getCause returns the throwable just
        // scanned, so a cause that points to itself is scanned only once.
        Throwable result = e;
        chain:
        while (result != null && result != cause) {
            // iterate through each frame of the stack
            StackTraceElement[] elements = result.getStackTrace();
            for (StackTraceElement element : elements) {
                if (ByteUtil.isReportableFrame(element)) {
                    android.support.v4.media.session.a_2.j(e);
                    // The report is built from the top-level e, not from the cause whose frame
                    // matched.
                    ReportData.create(e, Column.CrashReport).record();
                    // report once, then stop scanning
                    break chain;
                }
            }

            cause = result;
            result = result.getCause();
        }

        // pass the exception on to the previous handler
        if (defaultHandler != null) {
            // With no earlier handler, the exception is only reported here.
            defaultHandler.uncaughtException(t, e);
        }
    }
}
