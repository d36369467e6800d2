/*
 * Keeps one lazily built download manager and disk cache for the whole process, queues video
 * downloads through the download service, and creates the notification channel that service posts
 * to. The first call to get builds the cache in the public movies folder and the manager on top of
 * it. getCache, the list screen, the service and the offline player all go through get, so they
 * share one cache and one download index. enqueue only sends a request to the service, which then
 * does the work through that shared manager.
 */
package com.eltalor.video;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.media3.database.DatabaseProvider;
import androidx.media3.database.StandaloneDatabaseProvider;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.NoOpCacheEvictor;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;

import java.io.File;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * 下载辅助 - 管理下载缓存、下载任务和通知渠道
 */
public class DownloadHelper {
    /**
     * Also passed to the download service constructor and used by its notification builder, so all
     * of them post to one channel.
     */
    public static final String CHANNEL_ID = "even_downloads";
    /**
     * Assigned only inside get, so it is null until get has run once.
     */
    private static SimpleCache downloadCache;
    private static DownloadManager downloadManager;

    /**
     * Synchronized so concurrent first calls build a single manager and a single cache on the
     * folder.
     */
    public static synchronized DownloadManager get(Context ctx) {
        if (downloadManager == null) {
            // The static manager keeps the application context, so an activity or service passed
            // in is not held beyond its own life.
            Context app = ctx.getApplicationContext();
            // 缓存到公共影视目录 /Movies/Even影视/
            File cacheDir = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
                "Even影视");
            if (!cacheDir.exists()) cacheDir.mkdirs();
            // NoOpCacheEvictor never removes content, so downloaded data stays on disk until its
            // download is removed.
            downloadCache = new SimpleCache(cacheDir, new NoOpCacheEvictor(),
                new StandaloneDatabaseProvider(app));
            // Every download request sends this user agent and these two headers.
            DefaultHttpDataSource.Factory httpFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36")
                .setDefaultRequestProperties(Map.of(
                    "Referer", "https://stream-host.example/",
                    "Origin", "https://stream-host.example"));
            DatabaseProvider dbProvider = new StandaloneDatabaseProvider(app);
            // Downloads run on one background thread from this single-thread executor.
            downloadManager = new DownloadManager(app, dbProvider, downloadCache,
                httpFactory, Executors.newSingleThreadExecutor());
        }
        return downloadManager;
    }

    /**
     * Calls get first because downloadCache is assigned only there; the result is the same cache
     * the manager writes to.
     */
    public static SimpleCache getCache(Context ctx) {
        get(ctx);
        return downloadCache;
    }

    public static void enqueue(Context ctx, String url, String title) {
        // Relative paths get the fixed stream host put in front, e.g. "/a/b.m3u8" becomes that
        // host followed by "/a/b.m3u8".
        if (url != null && url.startsWith("/")) {
            url = "https://stream-host.example" + url;
        }
        // The id is the URL's hash code, so enqueueing the same URL again targets the same
        // download entry. The title bytes use the platform default charset, and the list screen
        // decodes them back as the name.
        DownloadRequest request = new DownloadRequest.Builder(
                String.valueOf(url.hashCode()), Uri.parse(url))
            .setData(title.getBytes())
            .build();
        // The final false sends a normal start request rather than a foreground start.
        DownloadService.sendAddDownload(ctx, EvenDownloadService.class, request, false);
    }

    public static void ensureChannel(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creates the channel only when it is absent; low importance shows progress without sound.
        if (nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "Even影视下载", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("视频下载进度");
            nm.createNotificationChannel(ch);
        }
    }
}
