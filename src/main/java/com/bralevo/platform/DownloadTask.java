/*
 * Runs a download that the native side asks for. downloadFile stores the URL and listener id in
 * static fields, then either asks for storage permission or calls downloadFromUrl at once.
 * downloadFromUrl copies both fields and streams the file on a new thread. When the copy ends, the
 * thread passes either an empty message or an error text, with the listener id, through
 * notifyEndDownload to native code.
 */
package com.bralevo.platform;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bralevo.PokerLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Downloads a file that the native side asks for into the public Downloads folder and reports the
 * end to the native side with the listener id. Without storage permission it asks for it first;
 * PokerActivity's result for request 1 then continues here.
 */
public class DownloadTask
{
    private static final String TAG = "DownloadTask";
    private static Activity mainActivity_;
    private static String m_sUrl;
    /**
     * Holds the listener of the latest request. While a permission prompt is pending, the
     * continuation reads the id from here.
     */
    public static int lastRequstedListenerId = 0;

    public static void setMainActivity(Activity activity)
    {
        PokerLog.i(TAG, "setMainActivity()");
        mainActivity_ = activity;
    }

    public static void downloadFile(String url, int listenerId)
    {
        PokerLog.i(TAG, "downloadFile " + url + " listener " + listenerId);
        m_sUrl = url;
        lastRequstedListenerId = listenerId;

        // Runtime permissions exist only from API 23. Below that, WRITE_EXTERNAL_STORAGE is
        // granted at install and the download starts at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(mainActivity_, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // This returns at once, and the download then waits for the permission answer. A
            // second downloadFile before that answer overwrites the stored URL and listener id, so
            // only the latest request is downloaded.
            ActivityCompat.requestPermissions(mainActivity_, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        else
        {
            downloadFromUrl();
        }
    }

    public static void downloadFromUrl()
    {
        // Copied before the thread starts, so a later downloadFile that overwrites the static
        // fields cannot change this download.
        final String url = m_sUrl;
        final int listenerId = lastRequstedListenerId;

        new Thread(new Runnable() {
            public void run() {
                InputStream in = null;
                OutputStream out = null;
                try {
                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // The result of mkdirs is not checked, since it also returns false when the
                    // folder already exists.
                    dir.mkdirs();
                    in = new URL(url).openStream();
                    // The file is named after the URL's last path segment; for example, a URL
                    // ending in /files/table.zip is saved as Downloads/table.zip, overwriting any
                    // file of that name.
                    out = new FileOutputStream(new File(dir, Uri.parse(url).getLastPathSegment()));
                    byte[] buffer = new byte[8192];
                    // read returns -1 at the end of the stream, which ends the loop. Each chunk of
                    // up to 8192 bytes is written as soon as it is read.
                    for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                    out.close();
                    // An empty message tells the native side that the download succeeded.
                    notifyEndDownload("", listenerId);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, from opening the URL to writing the file, is reported to the
                    // same listener as a text starting with "Download error: ".
                    notifyEndDownload("Download error: " + e.getMessage(), listenerId);
                } finally {
                    // Closes whatever was opened, on both the success and the failure path. Close
                    // errors are only printed, because the result has already been reported.
                    try {
                        if (in != null) in.close();
                        if (out != null) out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Called on the download thread, not the main thread, so the native callback runs there too.
     */
    public static void notifyEndDownload(String message, int listenerId)
    {
        PokerLog.i(TAG, "notifyEndDownload listener " + listenerId + ": " + message);
        cppOnDownloadFinished(message, listenerId);
    }

    private static native void cppOnDownloadFinished(String message, int listenerId);
}
