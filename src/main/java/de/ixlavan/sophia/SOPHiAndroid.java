/*
 * Sets up app-wide logging: the constructor plants a Timber debug tree, and onCreate installs a
 * default uncaught-exception handler. That handler writes the stack trace to a new file named by
 * the crash time in a log directory under the app's external files directory, then passes the
 * exception on to the handler that was installed before.
 */
package de.ixlavan.sophia;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.PrintWriter;

import timber.log.Timber;

public class SOPHiAndroid extends Application {
    private static final String LOG_PATH = "/log";
    /**
     * Every conversion uses the one argument: the ISO date, then hour, minute and second separated
     * by hyphens, then milliseconds.
     */
    private static final String TRACE_FILENAME = "%1$tF %1$tH-%1$tM-%1$tS %1$tL.txt";

    public SOPHiAndroid() {
        // enable verbose logging
        Timber.plant(new Timber.DebugTree());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionLogger(this));
    }

    private static class ExceptionLogger implements Thread.UncaughtExceptionHandler {
        private final Context context;
        private final Thread.UncaughtExceptionHandler defaultHandler;

        public ExceptionLogger(Context context) {
            // This runs before the new handler is installed, so it captures the handler it
            // replaces and keeps the chain intact.
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            this.context = context;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            final long timeStamp = System.currentTimeMillis();

            final File logDirectory = new File(context.getExternalFilesDir(null) + LOG_PATH);
            final File traceFile = new File(logDirectory, String.format(TRACE_FILENAME, timeStamp));

            try {
                logDirectory.mkdirs();

                // createNewFile returns false when a file of that name already exists, for example
                // a second crash in the same millisecond, and then nothing is written.
                boolean canWriteTraceFile = traceFile.createNewFile();
                if (canWriteTraceFile) {
                    PrintWriter writer = new PrintWriter(traceFile);
                    throwable.printStackTrace(writer);
                    writer.flush();
                    writer.close();
                }
            } catch (Throwable t) {
                // Any failure while writing the trace is only printed, so the earlier handler
                // below still runs.
                System.err.println(t);
            }

            // Passing the exception on keeps the platform's normal crash handling after the trace
            // is saved.
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        }
    }
}
