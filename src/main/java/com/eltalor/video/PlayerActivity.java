/*
 * Plays a video full screen from intent extras: url, title, offline, sources and positionMs. The
 * ExoPlayer is built once in onCreate with a track selector that forces the highest supported
 * bitrate. For offline playback it reads through a CacheDataSource over DownloadHelper's cache.
 * Back, speed and episode controls act on that player. onStop stops it, and onDestroy releases it
 * and nulls the field that the listeners check.
 */
package com.eltalor.video;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.datasource.cache.CacheDataSource;
import androidx.media3.datasource.cache.SimpleCache;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;
import androidx.media3.ui.PlayerView;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlayerActivity extends AppCompatActivity {

    private ExoPlayer player;

    private static final float[] SPEEDS = {1.0f, 1.25f, 1.5f, 2.0f, 0.75f};
    private int speedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 全屏 + 屏幕常亮
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Immersive-sticky hides the status and navigation bars; a swipe brings them back only
        // briefly.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        setContentView(R.layout.activity_player);

        PlayerView playerView = findViewById(R.id.player_view);

        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");

        // TrackSelector force highest quality
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(this);
        // The unbounded max size removes the resolution cap, and forcing the highest supported
        // bitrate keeps adaptive streams from stepping down.
        trackSelector.setParameters(trackSelector.buildUponParameters()
                .setMaxVideoSize(Integer.MAX_VALUE, Integer.MAX_VALUE)
                .setForceHighestSupportedBitrate(true)
                .setForceLowestBitrate(false));

        // 离线播放时从缓存读，在线时无缓存也能播
        boolean offline = getIntent().getBooleanExtra("offline", false);
        ExoPlayer.Builder pb = new ExoPlayer.Builder(this).setTrackSelector(trackSelector);
        // If the cache is null, the builder keeps its default media source factory, so playback
        // goes straight to the network. Otherwise, bytes missing from the cache are fetched
        // through the HTTP upstream.
        if (offline) {
            SimpleCache cache = DownloadHelper.getCache(this);
            if (cache != null) {
                DataSource.Factory upstream = new DefaultHttpDataSource.Factory();
                CacheDataSource.Factory cdsf =
                    new CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(upstream);
                pb.setMediaSourceFactory(new DefaultMediaSourceFactory(cdsf));
            }
        }
        player = pb.build();
        playerView.setPlayer(player);

        // 屏幕常亮（播放时保持亮屏）
        playerView.setKeepScreenOn(true);

        // 自定义按钮
        final TextView titleView = findViewById(R.id.player_title);
        if (title != null) titleView.setText(title);

        ImageButton back = findViewById(R.id.btn_back);
        back.setOnClickListener(v -> finish());

        TextView speedBtn = findViewById(R.id.btn_speed);
        speedBtn.setOnClickListener(v -> {
            // Cycles through the five speeds and wraps around. From index 3 (2.0x), (3+1)%5 gives
            // 4, which is 0.75x, and the next tap returns to 1.0x.
            speedIndex = (speedIndex + 1) % SPEEDS.length;
            float sp = SPEEDS[speedIndex];
            if (player != null) player.setPlaybackParameters(new PlaybackParameters(sp));
            // The label comes from float-to-string, so 1.25f shows as "1.25x".
            speedBtn.setText(sp + "x");
            Toast.makeText(PlayerActivity.this, "倍速 " + sp + "x", Toast.LENGTH_SHORT).show();
        });
        speedBtn.setText("1.0x");

        TextView episodesBtn = findViewById(R.id.btn_episodes);
        // 收集选集数据
        final String sourcesJson = getIntent().getStringExtra("sources");
        getIntent().getIntExtra("index", 0);
        // One-element arrays let the click lambdas read values that are assigned inside the try
        // block.
        final String[][] sourceUrls = {null}; final String[][] names = {null};
        if (sourcesJson != null && !sourcesJson.isEmpty()) {
            try {
                // Each item takes its name, or "第n集" with a 1-based n, and its url, or "".
                // Malformed JSON is swallowed; if parsing fails part way, the remaining url slots
                // stay null and choosing them does nothing.
                JSONArray arr = new JSONArray(sourcesJson);
                sourceUrls[0] = new String[arr.length()]; names[0] = new String[arr.length()];
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject o = arr.getJSONObject(i);
                    names[0][i] = o.optString("name", "第" + (i+1) + "集");
                    sourceUrls[0][i] = o.optString("url", "");
                }
            } catch (Exception ignored) {}
        }
        episodesBtn.setOnClickListener(v -> {
            if (sourceUrls[0] == null || sourceUrls[0].length == 0) {
                Toast.makeText(PlayerActivity.this, "暂无选集", Toast.LENGTH_SHORT).show(); return;
            }
            new AlertDialog.Builder(PlayerActivity.this)
                .setTitle("选集 / 切源").setItems(names[0], (dialog, which) -> {
                    String newUrl = sourceUrls[0][which];
                    // An empty or null url leaves the current playback untouched.
                    if (newUrl != null && !newUrl.isEmpty() && player != null) {
                        // The new item carries no metadata and starts from position 0; only the
                        // title view is updated.
                        player.setMediaItem(MediaItem.fromUri(Uri.parse(newUrl)));
                        player.prepare();
                        player.setPlayWhenReady(true);
                        titleView.setText(names[0][which]);
                    }
                }).show();
        });

        if (url != null) {
            MediaItem item = new MediaItem.Builder()
                    .setUri(Uri.parse(url))
                    .setMediaMetadata(new MediaMetadata.Builder()
                            .setTitle(title != null ? title : "Even影视")
                            .build())
                    .build();
            long posMs = getIntent().getLongExtra("positionMs", 0);
            player.setMediaItem(item);
            player.prepare();
            // The seek happens after prepare and before playback starts, so playback resumes at
            // positionMs instead of the beginning.
            if (posMs > 0) player.seekTo(posMs);
            player.setPlayWhenReady(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of running the default back handling.
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (player != null) {
            // Stopping frees playback resources but keeps the player object; it is released only
            // in onDestroy.
            player.stop();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null) {
            player.release();
            // Nulling the field makes the speed and episode listeners' null checks skip a released
            // player.
            player = null;
        }
    }
}
