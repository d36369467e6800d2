/*
 * Tests PlayerActivity through its views and player, fed by a LocalServer that serves a two-second
 * WAV. Each test builds the activity from an intent carrying what it needs: url, title,
 * positionMs, or a JSON sources list. tearDown pauses, stops and destroys it before stopping the
 * server. awaitState runs the looper until the player reaches a state, then asserts the player has
 * no error; DownloadTest reuses it to check offline playback.
 */
package com.eltalor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {
    private final LocalServer server = new LocalServer();
    private ActivityController<PlayerActivity> controller;

    public PlayerActivityTest() throws Exception {}

    @After
    public void tearDown() {
        // Follows the lifecycle order back down from setup; controller stays null if a test never
        // started the activity.
        if (controller != null) controller.pause().stop().destroy();
        server.close();
    }

    private PlayerActivity start(Intent intent) {
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        return controller.get();
    }

    private static Player player(PlayerActivity activity) {
        return ((PlayerView) activity.findViewById(R.id.player_view)).getPlayer();
    }

    private static String text(PlayerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits until the player reaches the state, and checks that it had no error. */
    static void awaitState(Player player, int state) throws Exception {
        LocalServer.await(() -> player.getPlaybackState() == state);
        assertEquals(null, player.getPlayerError());
    }

    @Test
    public void playsTheAddressWithItsTitleFromThePosition() throws Exception {
        // A count of one holds every server answer, so title, play-when-ready and the start
        // position are checked before any audio data arrives.
        server.gate = new CountDownLatch(1);
        PlayerActivity activity = start(new Intent()
            .putExtra("url", server.url("/a.wav")).putExtra("title", "片名").putExtra("positionMs", 1500L));
        Player player = player(activity);
        assertEquals("片名", text(activity, R.id.player_title));
        assertTrue(player.getPlayWhenReady());
        // 1500 ms is within the file's 2000 ms, so the player is placed there without clamping.
        assertEquals(1500, player.getCurrentPosition());
        // Releasing the gate lets the response through so playback can run to the end.
        server.gate.countDown();
        awaitState(player, Player.STATE_ENDED);
        assertEquals("/a.wav", server.paths.get(0));
    }

    @Test
    public void speedButtonStepsThroughTheSpeeds() throws Exception {
        PlayerActivity activity = start(new Intent().putExtra("url", server.url("/a.wav")));
        assertEquals("1.0x", text(activity, R.id.btn_speed));
        // Five clicks go 1.25, 1.5, 2.0, 0.75 and back to 1.0, so the steps wrap around; a delta
        // of 0 demands the exact float.
        for (String speed : new String[]{"1.25", "1.5", "2.0", "0.75", "1.0"}) {
            activity.findViewById(R.id.btn_speed).performClick();
            assertEquals(speed + "x", text(activity, R.id.btn_speed));
            assertEquals(Float.parseFloat(speed), player(activity).getPlaybackParameters().speed, 0f);
            assertEquals("倍速 " + speed + "x", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void episodesListSourcesAndPlayThePickedOne() throws Exception {
        // Three sources: one named, one with only a url, listed as 第2集, and one with only a name
        // and no url.
        String sources = "[{\"name\":\"正片\",\"url\":\"" + server.url("/a.wav") + "\"},"
            + "{\"url\":\"" + server.url("/b.wav") + "\"},{\"name\":\"无地址\"}]";
        PlayerActivity activity = start(new Intent().putExtra("title", "片名").putExtra("sources", sources));
        activity.findViewById(R.id.btn_episodes).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals("第2集", list.getItemAtPosition(1));
        // Picking the entry without a url keeps the title and loads no media item.
        list.performItemClick(null, 2, 2);
        assertEquals("片名", text(activity, R.id.player_title));
        assertEquals(0, player(activity).getMediaItemCount());

        activity.findViewById(R.id.btn_episodes).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("第2集", text(activity, R.id.player_title));
        awaitState(player(activity), Player.STATE_ENDED);
        assertEquals("/b.wav", server.paths.get(0));
    }

    @Test
    public void noSourcesToastsAndBackCloses() {
        // With no extras there are no sources, so the episodes button only toasts.
        PlayerActivity activity = start(new Intent());
        activity.findViewById(R.id.btn_episodes).performClick();
        assertEquals("暂无选集", ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());

        // A second activity checks that the system back press finishes it too, not only the
        // on-screen back button.
        PlayerActivity other = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }
}
