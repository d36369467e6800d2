/*
 * Runs the download path end to end under Robolectric against a LocalServer on loopback.
 * DownloadHelper.enqueue sends a service intent, runStartedServices feeds each started intent to a
 * single EvenDownloadService, and LocalServer.await steps the main looper until the download index
 * shows the wanted state. Downloads are looked up by the decimal hashCode of their address, the id
 * the request carries. The list tests read DownloadListActivity's one TextView, click it to open a
 * dialog and pick items by their text. tearDown destroys the service, stops the server and resets
 * StrictMode.
 */
package com.eltalor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.os.StrictMode;
import android.os.strictmode.Violation;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;
import androidx.media3.ui.PlayerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new instance per test, so each test gets its own server on a fresh port; its
     * constructor can throw, hence the throws clause below.
     */
    private final LocalServer server = new LocalServer();
    /**
     * Built lazily from the first started intent, so every later command reaches the same service
     * instance.
     */
    private ServiceController<EvenDownloadService> service;

    public DownloadTest() throws IOException {}

    /**
     * Gives the active network the validated capability, so downloads that require a network see
     * one instead of waiting.
     */
    @Before
    public void validatedNetwork() {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @After
    public void tearDown() {
        // Null when no test step ever started the service.
        if (service != null) service.destroy();
        server.close();
        // listShowsEachTaskAndRefreshes installs a leak listener; putting LAX back keeps it from
        // reaching later tests.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
    }

    private Download download(String id) throws IOException {
        return DownloadHelper.get(app).getDownloadIndex().getDownload(id);
    }

    /** Hands each intent that the app started to the one service, as the system would. */
    private void runStartedServices() {
        // Drains every queued start intent, not just one, so intents sent during earlier steps are
        // also delivered.
        for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(EvenDownloadService.class, sent).create();
            service.withIntent(sent).startCommand(0, 1);
        }
    }

    /** Enqueues as the app does, runs the service and waits for the download to reach the state. */
    private Download enqueue(String url, String title, int state) throws Exception {
        DownloadHelper.enqueue(app, url, title);
        runStartedServices();
        // Mirrors the request id that DownloadHelper sets, as checked at the end of the first
        // test.
        String id = String.valueOf(url.hashCode());
        LocalServer.await(() -> download(id) != null && download(id).state == state);
        return download(id);
    }

    /** The download list's one TextView, under the title in its ScrollView. */
    private static TextView listOf(DownloadListActivity activity) {
        // content → ScrollView → its single child → child 1, the TextView after the title.
        ViewGroup scroll = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return (TextView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(1);
    }

    /**
     * Reads the latest dialog each time, so two picks in a row step from the task list into that
     * task's action dialog; throws when no item has that text.
     */
    private static void pick(String item) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (item.equals(list.getItemAtPosition(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no item " + item);
    }

    @Test
    public void enqueueDownloadsThroughTheServiceIntoTheCache() throws Exception {
        String url = server.url("/v.wav");
        Download done = enqueue(url, "影片", Download.STATE_COMPLETED);
        assertEquals("影片", new String(done.request.data));
        // The first request to the server carries the app's User-Agent and Referer, so the service
        // downloaded with those headers.
        assertTrue(server.headers.get(0).getFirst("User-Agent").startsWith("Mozilla/5.0 (Linux; Android 13)"));
        assertEquals("https://stream-host.example/", server.headers.get(0).getFirst("Referer"));
        // The whole body is cached: 44 header bytes plus 32000 data bytes, 32044 in all.
        assertEquals(server.body.length, DownloadHelper.getCache(app).getCachedBytes(url, 0, server.body.length));
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Even影视下载中", shadowOf(shown).getContentTitle());
        assertEquals(DownloadHelper.CHANNEL_ID, shown.getChannelId());

        // A relative path is resolved against the fixed host; only the queued intent is inspected,
        // the service is not run.
        DownloadHelper.enqueue(app, "/play/1.m3u8", "第一集");
        DownloadRequest request = shadowOf(app).getNextStartedService()
            .getParcelableExtra(DownloadService.KEY_DOWNLOAD_REQUEST);
        assertEquals("https://stream-host.example/play/1.m3u8", request.uri.toString());
        assertEquals(String.valueOf("https://stream-host.example/play/1.m3u8".hashCode()), request.id);
    }

    /**
     * Clears what earlier tests left in DownloadHelper's shared index, opens the list, then downloads
     * one file and waits for a missing one to reach missingState (it fails after the manager's retries).
     */
    private DownloadListActivity listOfOneDoneAndOneMissing(int missingState) throws Exception {
        // The download manager is shared across tests, so tasks left by others are removed and the
        // index is polled through a closed cursor until it is empty.
        DownloadHelper.get(app).removeAllDownloads();
        runStartedServices();
        LocalServer.await(() -> {
            try (DownloadCursor all = DownloadHelper.get(app).getDownloadIndex().getDownloads()) {
                return all.getCount() == 0;
            }
        });
        DownloadListActivity activity = Robolectric.setupActivity(DownloadListActivity.class);
        assertTrue(listOf(activity).getText().toString().startsWith("暂无下载任务"));
        listOf(activity).performClick();
        // With no tasks, clicking the list only toasts and opens no dialog.
        assertEquals("暂无任务", ShadowToast.getTextOfLatestToast());

        enqueue(server.url("/v.wav"), "影片", Download.STATE_COMPLETED);
        // /missing gets a 404 and an empty title, so the list shows its address; missingState
        // picks whether to wait for the final failure or stop while it is still being retried.
        enqueue(server.url("/missing"), "", missingState);
        // One second of looper time lets the activity refresh its text from the index.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity;
    }

    @Test
    public void listShowsEachTaskAndRefreshes() throws Exception {
        List<Violation> leaks = new CopyOnWriteArrayList<>();
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectLeakedSqlLiteObjects()
            .penaltyListener(Runnable::run, leaks::add).build());
        String text = listOf(listOfOneDoneAndOneMissing(Download.STATE_FAILED)).getText().toString();
        // 32044 bytes / 1024 = 31.29, shown as 31.3KB; the failed task adds 0B.
        assertTrue(text, text.startsWith("共 2 个任务，已下载 31.3KB\n"));
        assertTrue(text, text.contains("• 影片\n  已完成  100%  31.3KB / 31.3KB\n"));
        assertTrue(text, text.contains("• " + server.url("/missing") + "\n  失败  "));
        assertTrue(text, text.contains("%  原因码:1  0B / 0B\n"));
        // Each refresh reads the index through a cursor; one left open is reported when collected.
        System.gc();
        System.runFinalization();
        assertTrue(leaks.toString(), leaks.isEmpty());
    }

    @Test
    public void taskActionsPlayOfflineRetryAndDelete() throws Exception {
        // Waits only until the missing task is downloading, so it is still retrying when the
        // actions are tried.
        DownloadListActivity activity = listOfOneDoneAndOneMissing(Download.STATE_DOWNLOADING);
        listOf(activity).performClick();
        pick(server.url("/missing"));
        pick("重试");
        assertEquals("重试请重新点下载", ShadowToast.getTextOfLatestToast());

        listOf(activity).performClick();
        pick("影片");
        pick("播放");
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(server.url("/v.wav"), play.getStringExtra("url"));
        // With the server stopped, reaching STATE_ENDED without a player error shows the file was
        // played from the cache.
        server.close();
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, play).setup().get();
        PlayerActivityTest.awaitState(((PlayerView) player.findViewById(R.id.player_view)).getPlayer(), Player.STATE_ENDED);

        listOf(activity).performClick();
        pick("影片");
        pick("删除");
        assertEquals("已删除", ShadowToast.getTextOfLatestToast());
        String id = String.valueOf(server.url("/v.wav").hashCode());
        // Removal reaches the index later, so the test polls until the download is gone.
        LocalServer.await(() -> download(id) == null);
    }
}
