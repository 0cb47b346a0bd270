/*
 * Writes Timber log calls into rolling text files under the app's files directory by way of
 * logback. The constructor resets the process-wide logback context and attaches one rolling file
 * appender to the root logger, and log() then forwards each call to the static SLF4J logger, which
 * reaches that appender. isLoggable filters by the minimum priority given at construction.
 * getLogDirectoryPath names the folder both for writing here and for the zip built by
 * LogUploadWorker.
 */
package com.mitador.spectre.logging;

import android.content.Context;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.SizeAndTimeBasedFNATP;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;
import ch.qos.logback.core.util.FileSize;
import ch.qos.logback.core.util.StatusPrinter;

import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import timber.log.Timber;

public class FileLoggingTree extends Timber.DebugTree {

    private static final String LOG_PREFIX = "relay-log";

    private int mLowestLogPriority;
    /**
     * Static and shared by every instance; its output reaches the files only because
     * configureLogger attaches the appender to the root logger it inherits from.
     */
    private static Logger mLogger = LoggerFactory.getLogger(FileLoggingTree.class);

    public FileLoggingTree(Context context, int lowestLogPriority) {
        mLowestLogPriority = lowestLogPriority;
        configureLogger(getLogDirectoryPath(context));
    }

    private void configureLogger(String logFilePath) {
        // setup an appender for logback
        LoggerContext ctx = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Resetting detaches appenders set up earlier, so building a second tree replaces the
        // previous file setup instead of writing each line twice.
        ctx.reset();

        RollingFileAppender<ILoggingEvent> rollingFileAppender = new RollingFileAppender<>();
        rollingFileAppender.setContext(ctx);
        rollingFileAppender.setAppend(true);

        // New lines always go to relay-log-latest.txt; only rolled-over files carry the date and
        // index in their names.
        rollingFileAppender.setFile(logFilePath + "/" + LOG_PREFIX + "-latest.txt");

        SizeAndTimeBasedFNATP<ILoggingEvent> sizeAndTimeBasedFNATP = new SizeAndTimeBasedFNATP<>();
        sizeAndTimeBasedFNATP.setContext(ctx);
        // Within one day, going over 1 MB rolls the active file to the next %i index, so one day
        // can produce files with index 0, 1, 2 and so on.
        sizeAndTimeBasedFNATP.setMaxFileSize(FileSize.valueOf("1mb"));

        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<>();
        rollingPolicy.setContext(ctx);
        rollingPolicy.setFileNamePattern(logFilePath + "/" + LOG_PREFIX + ".%d{yyyy-MM-dd}.%i.txt");
        // With a daily date pattern, seven periods means roughly a week of rolled files is kept
        // before older ones are deleted.
        rollingPolicy.setMaxHistory(7);
        rollingPolicy.setTimeBasedFileNamingAndTriggeringPolicy(sizeAndTimeBasedFNATP);
        // The policy needs its parent appender set before start(), and it must be started before
        // the appender is given it and started.
        rollingPolicy.setParent(rollingFileAppender);
        rollingPolicy.start();


        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(ctx);
        encoder.setCharset(Charset.forName("UTF-8"));
        // Each line is the timestamp, the level, any marker and the message, with the tag already
        // inside the message from log().
        encoder.setPattern("%date %level %marker %msg%n");
        encoder.start();

        rollingFileAppender.setRollingPolicy(rollingPolicy);
        rollingFileAppender.setEncoder(encoder);
        rollingFileAppender.start();

        ch.qos.logback.classic.Logger rootLogger = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        // The root logger passes DEBUG and above, so the actual cut-off comes from isLoggable and
        // the VERBOSE check in log().
        rootLogger.setLevel(Level.DEBUG);
        rootLogger.addAppender(rollingFileAppender);

        // print any status messages (warnings, etc) encountered in logback config
        StatusPrinter.print(ctx);
    }

    @Override
    protected boolean isLoggable(String tag, int priority) {
        return priority >= mLowestLogPriority;
    }

    @Override
    protected void log(final int priority, String tag, final String message, Throwable t) {
        // VERBOSE is dropped here even when mLowestLogPriority would let it through.
        if (priority == android.util.Log.VERBOSE) {
            // don't log these messages, too noisy
        } else {
            String formattedMessage = tag + ": " + message;
            switch (priority) {
                case android.util.Log.DEBUG:
                    mLogger.debug(formattedMessage);
                    break;
                case android.util.Log.INFO:
                    mLogger.info(formattedMessage);
                    break;
                case android.util.Log.WARN:
                    mLogger.warn(formattedMessage);
                    break;
                case android.util.Log.ERROR:
                    mLogger.error(formattedMessage);
                    break;
            }
        }
    }

    /**
     * Returns null for a null context; otherwise the "logs" folder inside the app's private files
     * directory.
     */
    public static String getLogDirectoryPath(Context context) {
        if (context == null) {
            return null;
        } else {
            return context.getFilesDir() + "/logs";
        }
    }

}
