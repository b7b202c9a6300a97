/*
 * Builds one process-wide Logback file appender that writes each day's log lines to a file named
 * after the date under constants.LogPath. The constructor wires a time-based rolling policy and a
 * pattern encoder into the appender and starts all three. getInstance creates it lazily, once.
 * Other classes fetch it with getDayLog and attach it to their own loggers, since nothing here
 * attaches it.
 */
package com.torrirex.demo_fmcrypto_fmssl;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.torrirex.demo_fmcrypto_fmssl.fmUtills.constants;

import org.slf4j.LoggerFactory;

// 日志配置：每天一个日志文件，保存在 constants.LogPath 下
public class LogbackCode {

    /**
     * volatile, so a thread passing the unlocked null check in getInstance sees a fully
     * constructed instance.
     */
    private static volatile LogbackCode instance = null;

    // 按天滚动的文件输出，各个类的logger都依附到它
    private RollingFileAppender<ILoggingEvent> dayLog;

    private LogbackCode() {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();

        dayLog = new RollingFileAppender<>();
        dayLog.setContext(loggerContext);
        dayLog.setName("dayLog");

        // 文件名按日期生成
        TimeBasedRollingPolicy<ILoggingEvent> policy = new TimeBasedRollingPolicy<>();
        policy.setContext(loggerContext);
        // The policy needs its parent appender. No file is set on the appender, so the active file
        // name comes from this pattern: <LogPath>/yyyy-MM-dd.log for the current day.
        policy.setParent(dayLog);
        policy.setFileNamePattern(constants.LogPath + "/%d{yyyy-MM-dd}.log");
        policy.start();

        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(loggerContext);
        // Lines carry only the time of day, because the date is already in the file name.
        encoder.setPattern("%d{HH:mm:ss.SSS} [%thread] %-5level %logger{36} - %msg%n");
        encoder.start();

        // Policy and encoder are started first, since the appender's start needs both in place.
        dayLog.setRollingPolicy(policy);
        dayLog.setEncoder(encoder);
        dayLog.start();
    }

    public static LogbackCode getInstance() {
        if (instance == null) {
            synchronized (LogbackCode.class) {
                if (instance == null) {
                    instance = new LogbackCode();
                }
            }
        }
        return instance;
    }

    public RollingFileAppender<ILoggingEvent> getDayLog() {
        return dayLog;
    }
}
