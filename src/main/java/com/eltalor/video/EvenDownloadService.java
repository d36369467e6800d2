/*
 * Hooks Media3's DownloadService up to the shared DownloadManager from DownloadHelper and runs it
 * as a foreground service with a fixed notification.
 */
package com.eltalor.video;

import android.app.Notification;

import androidx.core.app.NotificationCompat;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadManager;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.exoplayer.scheduler.Scheduler;

import java.util.List;

/**
 * 视频下载服务
 */
public class EvenDownloadService extends DownloadService {
    public EvenDownloadService() {
        // Arguments are the foreground notification id, the default update interval,
        // DownloadHelper's channel, app_name as the channel name, and 0 for the description
        // resource.
        super(7341, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL, DownloadHelper.CHANNEL_ID,
                R.string.app_name, 0);
    }

    @Override
    protected DownloadManager getDownloadManager() {
        return DownloadHelper.get(this);
    }

    @Override
    protected Scheduler getScheduler() {
        return null; // no scheduler - manual
    }

    @Override
    protected Notification getForegroundNotification(List<Download> downloads, int notifType) {
        return new NotificationCompat.Builder(this, DownloadHelper.CHANNEL_ID)
                .setContentTitle("Even影视下载中")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .build();
    }
}
