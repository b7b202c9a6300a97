/*
 * Copies a folder tree from the app's assets to storage, recursing through subfolders and
 * streaming each file in 4 KB chunks. Copy failures go to the shared daily log. The constructor
 * sets the class-wide logger and attaches the daily appender, so an instance has to exist before
 * copyFilesAssets can log.
 */
package com.torrirex.demo_fmcrypto_fmssl.fmUtills;

import android.content.Context;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;

import com.torrirex.demo_fmcrypto_fmssl.LogbackCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.slf4j.LoggerFactory;

// 把assets中的配置文件夹拷贝到sdcard
public class ConfigFileWriteToSdcard {

    private static Logger logger;

    public ConfigFileWriteToSdcard() {
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        logger = loggerContext.getLogger(this.getClass().getName());
        logger.addAppender(LogbackCode.getInstance().getDayLog());
    }

    // 创建配置文件目录
    public void dirMkdir() {
        // mkdirs also creates missing parents, does nothing if the folder exists, and its result
        // is ignored.
        new File(constants.ConfigFilePath).mkdirs();
    }

    // 递归拷贝assets下的assetDir到destDir
    public void copyFilesAssets(Context context, String assetDir, String destDir) {
        try {
            String[] fileNames = context.getAssets().list(assetDir);
            // A path with child names is treated as a folder. One that lists nothing is opened and
            // copied as a file.
            if (fileNames.length > 0) {
                // 是目录
                new File(destDir).mkdirs();
                for (String fileName : fileNames) {
                    // Each call has its own try, so a failing child is logged and its siblings are
                    // still copied.
                    copyFilesAssets(context, assetDir + "/" + fileName, destDir + "/" + fileName);
                }
            } else {
                // 是文件
                try (InputStream in = context.getAssets().open(assetDir);
                     OutputStream out = new FileOutputStream(destDir)) {
                    byte[] buffer = new byte[4096];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
            }
        } catch (IOException e) {
            logger.info("拷贝文件失败：" + e.toString());
            e.printStackTrace();
        }
    }
}
