/*
 * Downloads files over HTTP, one thread each, with at most MAX_DOWNLOADS at once. Two concurrent
 * maps keyed by url hold the shared state: runningDownloads maps live downloads to their cancel
 * flags, and listeners maps urls to whoever hears reports. A download looks up its listener afresh
 * at each report, so setDownloadKeys lets a screen take over a running download. Each file is
 * written to a ".part" file, checked against an md5 and renamed into place only on success.
 * Listener calls come on the download thread.
 */
package com.dradevik.mcpeaddons;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import utils.Logger;

/**
 * Runs the app's file downloads, each on its own thread, and reports them to the listener that
 * is registered for their url at the time of each report.
 */
public class DownloadManager {

    /**
     * Both methods run on the download's worker thread. percent runs from 0 to 100, or is -1 when
     * the server sent no length.
     */
    public interface DownloadListener {
        void onProgress(String url, Integer percent);

        void onComplete(boolean isSuccess, String url, String path);
    }

    /**
     * The most downloads that may run at once.
     */
    static final int MAX_DOWNLOADS = 3;

    private static DownloadManager instance;

    /**
     * Running downloads by url, each with the flag that cancelDownload sets.
     */
    private final Map<String, AtomicBoolean> runningDownloads = new ConcurrentHashMap<>();
    /**
     * Kept apart from runningDownloads so that a url's listener can be set or swapped whether or
     * not its download is running.
     */
    private final Map<String, DownloadListener> listeners = new ConcurrentHashMap<>();

    public static synchronized DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    /**
     * The app's external files folder of the given type.
     */
    public String getDownloadDirectory(Context context, String type) {
        return context.getExternalFilesDir(type).getAbsolutePath();
    }

    /**
     * Where a finished download of url for the addon is: the addon's folder under the download
     * directory, named after the url's last segment.
     */
    public String getDownloadPath(Context context, String addonId, String url) {
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        return new File(new File(getDownloadDirectory(context, Environment.DIRECTORY_DOWNLOADS), addonId), fileName).getAbsolutePath();
    }

    public boolean isInstalled(Context context, String addonId, String url) {
        // Only the final file counts; a ".part" file has another name.
        return new File(getDownloadPath(context, addonId, url)).exists();
    }

    public boolean isDownloading(String url) {
        return runningDownloads.containsKey(url);
    }

    /**
     * Downloads url into path on a new thread. A non-empty hash must match the file's md5, or the
     * download fails and no file is left. Returns false, starting nothing, while MAX_DOWNLOADS are
     * running.
     */
    public synchronized boolean startDownload(final String url, final String path, final String hash, DownloadListener listener) {
        // synchronized makes the size check and the put one step, so two callers can't both take
        // the last slot.
        if (runningDownloads.size() >= MAX_DOWNLOADS) {
            return false;
        }
        // Registered before the thread starts, so the first progress report finds it.
        listeners.put(url, listener);
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        runningDownloads.put(url, cancelled);
        new Thread() {
            @Override
            public void run() {
                boolean isSuccess = download(url, new File(path), hash, cancelled);
                // Removed before onComplete, so isDownloading is already false when the listener
                // hears.
                runningDownloads.remove(url);
                DownloadListener current = listeners.get(url);
                if (current != null) {
                    current.onComplete(isSuccess, url, path);
                }
            }
        }.start();
        return true;
    }

    /**
     * Stops the download of url. It keeps no partial file and is reported as failed.
     */
    public void cancelDownload(String url) {
        // Does nothing for a url that isn't running. The flag is read once per chunk, so the stop
        // comes after the next read returns.
        AtomicBoolean cancelled = runningDownloads.get(url);
        if (cancelled != null) {
            cancelled.set(true);
        }
    }

    /**
     * Running downloads of these urls report to listener from now on.
     */
    public void setDownloadKeys(List keys, DownloadListener listener) {
        for (Object key : keys) {
            // String.valueOf accepts a list of any objects; an earlier listener for the same key
            // is replaced.
            listeners.put(String.valueOf(key), listener);
        }
    }

    /**
     * Drops the registered urls and their listeners; running downloads go on unreported.
     */
    public void reset() {
        listeners.clear();
    }

    private boolean download(String url, File target, String hash, AtomicBoolean cancelled) {
        // A partial file never sits at the path that isInstalled checks.
        File partFile = new File(target.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            target.getParentFile().mkdirs();
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // -1 when the server sends no Content-Length; then every percent is -1, and only the
            // first chunk reports progress.
            long length = connection.getContentLengthLong();
            long received = 0;
            int lastPercent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // Throwing sends the download through the catch, which deletes the ".part"
                    // file and returns false.
                    if (cancelled.get()) {
                        throw new IOException("Cancelled");
                    }
                    out.write(buffer, 0, read);
                    md5.update(buffer, 0, read);
                    received += read;
                    // For example, 5,000 of 20,000 bytes gives 25. A report is made only when the
                    // whole percent changes.
                    int percent = length > 0 ? (int) (received * 100 / length) : -1;
                    DownloadListener current = listeners.get(url);
                    if (percent != lastPercent && current != null) {
                        current.onProgress(url, percent);
                    }
                    lastPercent = percent;
                }
            }
            // %032x pads to 32 hex digits, keeping the leading zeros that BigInteger drops.
            String fileHash = String.format("%032x", new BigInteger(1, md5.digest()));
            // An empty hash skips the check; case is ignored, so an uppercase hash matches.
            if (hash.length() > 0 && !hash.equalsIgnoreCase(fileHash)) {
                throw new IOException("md5 mismatch : " + fileHash);
            }
            return partFile.renameTo(target);
        } catch (IOException | NoSuchAlgorithmException ex) {
            Logger.error(Logger.getTag(), "Download failed : " + url + " " + ex.getMessage());
            // Runs for cancels, network errors and hash mismatches alike.
            partFile.delete();
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
