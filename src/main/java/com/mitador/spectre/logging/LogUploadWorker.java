/*
 * Packs the app's log files into a zip in the cache directory and uploads it through an analytics
 * token vending machine. requestManualUpload enqueues a one-time WorkManager job whose doWork runs
 * upload with the application context and turns its boolean into success or failure. upload zips
 * the folder named by FileLoggingTree.getLogDirectoryPath, opens the zip and hands it, with
 * metadata from getMetadata, to the vending machine. Each failure stage is logged under this
 * class's tag and ends in false.
 */
package com.mitador.spectre.logging;

import android.content.Context;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.mitador.spectre.analytics.AnalyticsTokenVendingMachine;
import com.mitador.spectre.util.ObjectMetadata;
import com.mitador.spectre.util.RelayAppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import timber.log.Timber;

public class LogUploadWorker extends Worker {

    private final static String TAG = "LogUploadworker";
    private final static String DATA_NAME = "relay_app_logs";

    public LogUploadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * The request has no constraints, so WorkManager may run it as soon as it schedules it.
     */
    public static void requestManualUpload(Context context) {
        Timber.tag(TAG).i("Requesting manual upload.");
        OneTimeWorkRequest req =
                new OneTimeWorkRequest.Builder(LogUploadWorker.class)
                        .build();
        WorkManager.getInstance(context).enqueue(req);
    }

    @Override
    public Result doWork() {
        // A false result maps to failure rather than retry, so WorkManager does not run the job
        // again.
        return upload(getApplicationContext())? Result.success() : Result.failure();
    }

    public static boolean upload(Context context) {
        Timber.tag(TAG).i("Attempting to upload logs");
        String serviceLineId = RelayAppUtils.getServiceLineId(context, null);
        String deviceId = RelayAppUtils.getDeviceId(context, null);
        // Without a service line id the upload uses the anonymous id type with "none" as the id; a
        // missing device id also becomes "none".
        AnalyticsTokenVendingMachine vendingMachine = new AnalyticsTokenVendingMachine(context, serviceLineId == null ? AnalyticsTokenVendingMachine.IdType.ANONYMOUS : AnalyticsTokenVendingMachine.IdType.SERVICE_LINE, serviceLineId == null? "none" : serviceLineId, DATA_NAME, deviceId != null? deviceId : "none");

        // The millisecond timestamp gives each call its own zip name in the cache directory.
        String zipLocation = context.getCacheDir().getAbsolutePath() + File.separator + "relay-logs-" + new Date().getTime() + ".zip";

        try {
            zipFolder(FileLoggingTree.getLogDirectoryPath(context), zipLocation);

            try {
                File zipFile = new File(zipLocation);
                InputStream zipStream = new FileInputStream(zipFile);

                try {
                    // True is returned only when the vending machine's upload returns without
                    // throwing.
                    vendingMachine.upload(zipStream, getMetadata(zipFile));
                    return true;
                } catch (Exception e) {
                    Timber.tag(TAG).e(e, "Log upload failed.");
                }

            } catch (Exception ex) {
                // This outer catch covers opening the zip file as a stream.
                Timber.tag(TAG).e(ex, "Log upload failed. Zip file not found.");
            }

        } catch (IOException e) {
            // IOException here comes from zipFolder, before any upload is tried.
            Timber.tag(TAG).e(e, "Log upload failed. Unable to zip logs.");
        }

        return false;

    }

    /**
     * Copies each file directly inside srcFolder into the archive in 1 KB chunks, naming each
     * entry by the file's own name, so the zip is flat.
     */
    private static void zipFolder(String srcFolder, String destZipFile) throws IOException {
        FileOutputStream fileWriter = new FileOutputStream(destZipFile);
        ZipOutputStream zip = new ZipOutputStream(fileWriter);

        File folder = new File(srcFolder);
        File[] fileList = folder.listFiles();
        Timber.tag(TAG).d("Zip directory: " + folder.getName());
        for (int i = 0; i < fileList.length; i++) {
            Timber.tag(TAG).d("Adding file: " + fileList[i].getName());
            byte[] buffer = new byte[1024];
            FileInputStream in = new FileInputStream(fileList[i]);
            zip.putNextEntry(new ZipEntry(fileList[i].getName()));
            int length;
            // read returns -1 at end of file, which ends the loop.
            while ((length = in.read(buffer)) > 0) {
                zip.write(buffer, 0, length);
            }
            zip.closeEntry();
            in.close();
        }
        zip.close();
    }

    public static ObjectMetadata getMetadata(File object) {
        ObjectMetadata metadata = new ObjectMetadata();
        // The content length is the zip's size on disk, read after zipFolder has closed the
        // archive.
        metadata.setContentLength(object.length());
        metadata.setContentType("application/octet-stream");

        return metadata;
    }
}
