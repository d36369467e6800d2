/*
 * Shows the download manager's downloads as one text block that is rebuilt every second while the
 * screen is in the foreground. Each refresh reads the download index, rebuilds the shared tasks
 * list and rewrites the text. Tapping the text opens a picker over a copy of tasks, then an action
 * dialog for the chosen entry. Playing a completed entry opens PlayerActivity with the offline
 * flag, and deleting one goes through DownloadHelper by request id.
 */
package com.eltalor.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.media3.exoplayer.offline.Download;
import androidx.media3.exoplayer.offline.DownloadCursor;
import androidx.media3.exoplayer.offline.DownloadIndex;
import androidx.media3.exoplayer.offline.DownloadManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 下载管理 - 简洁列表显示
 */
public class DownloadListActivity extends Activity {
    /**
     * One TextView holds the whole list, so a tap anywhere on it opens the task picker rather than
     * acting on a single row.
     */
    private TextView listView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Rebuilt from scratch on each render in cursor order, so entry i matches picker item i. The
     * state slot holds the Chinese label, and showTaskActions compares against that label, so the
     * two must stay in sync.
     */
    private final List<String[]> tasks = new ArrayList<>(); // [uri, name, state, id]

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("下载管理");

        ScrollView scroll = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(24, 32, 24, 24);
        scroll.addView(box);

        TextView title = new TextView(this);
        title.setText("Even影视 下载管理");
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        box.addView(title);

        listView = new TextView(this);
        listView.setTextColor(Color.LTGRAY);
        listView.setTextSize(14);
        listView.setLineSpacing(0, 1.5f);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = 20;
        listView.setLayoutParams(lp);
        box.addView(listView);

        listView.setOnClickListener(v -> showTaskPicker());

        scroll.setBackgroundColor(Color.parseColor("#0d0d12"));
        setContentView(scroll);
    }

    // 选一个任务再操作
    private void showTaskPicker() {
        // With no entries the picker would be an empty dialog, so a toast is shown instead.
        if (tasks.isEmpty()) { Toast.makeText(this, "暂无任务", Toast.LENGTH_SHORT).show(); return; }
        String[] names = new String[tasks.size()];
        for (int i = 0; i < tasks.size(); i++) names[i] = tasks.get(i)[1];
        // A copy: the refresh rebuilds tasks while the picker is open.
        List<String[]> shown = new ArrayList<>(tasks);
        new AlertDialog.Builder(this).setTitle("选一个任务")
            .setItems(names, (d, which) -> showTaskActions(shown.get(which))).show();
    }

    /**
     * t is the entry picked, captured when the picker opened, so later refreshes do not change this
     * dialog.
     */
    private void showTaskActions(String[] t) {
        // Option index 0 is "play" for completed entries and "retry" otherwise, and index 1 is
        // always delete; the click handler below relies on that order.
        String[] options = "已完成".equals(t[2]) ? new String[]{"播放", "删除"} : new String[]{"重试", "删除"};
        new AlertDialog.Builder(this).setTitle(t[1])
            .setItems(options, (d, which) -> {
                if (which == 0) {
                    if ("已完成".equals(t[2])) {
                        // 播放离线文件
                        Intent i = new Intent(this, PlayerActivity.class);
                        i.putExtra("url", t[0]);
                        i.putExtra("title", t[1]);
                        i.putExtra("offline", true);
                        startActivity(i);
                    } else {
                        Toast.makeText(this, "重试请重新点下载", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    try {
                        // t[3] is the request id, and the removal shows up in the list on the next
                        // one-second refresh.
                        DownloadHelper.get(this).removeDownload(t[3]);
                        Toast.makeText(this, "已删除", Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show();
                    }
                }
            }).show();
    }

    /**
     * Walks every download in the index and appends a name line and a status line per download,
     * then prepends a summary once the count is known.
     */
    private void render() {
        StringBuilder sb = new StringBuilder();
        tasks.clear();
        DownloadCursor cursor = null;
        try {
            DownloadManager dm = DownloadHelper.get(this);
            DownloadIndex idx = dm.getDownloadIndex();
            cursor = idx.getDownloads();
            int count = 0;
            long totalBytes = 0;
            while (cursor.moveToNext()) {
                Download dl = cursor.getDownload();
                count++;
                String name;
                // The request's custom data bytes, when present, are used as the display name;
                // otherwise the URI is shown.
                if (dl.request.data != null && dl.request.data.length > 0) {
                    name = new String(dl.request.data);
                } else {
                    name = dl.request.uri.toString();
                }
                // The cast truncates, so 42.9 percent shows as 42%.
                int pct = (int) dl.getPercentDownloaded();
                long down = dl.getBytesDownloaded();
                // When the content length is not positive, the downloaded bytes stand in as the
                // total, e.g. 3.0MB / 3.0MB for a stream of unknown size.
                long total = dl.contentLength > 0 ? dl.contentLength : down;
                String state;
                switch (dl.state) {
                    case Download.STATE_DOWNLOADING: state = "下载中"; break;
                    case Download.STATE_COMPLETED: state = "已完成"; break;
                    case Download.STATE_FAILED: state = "失败"; break;
                    case Download.STATE_QUEUED: state = "排队"; break;
                    // Every other state, such as stopped, removing or restarting, collapses into
                    // this label.
                    default: state = "其他";
                }
                tasks.add(new String[]{dl.request.uri.toString(), name, state, dl.request.id});
                sb.append("• ").append(name).append("\n")
                  .append("  ").append(state).append("  ").append(pct).append("%");
                if (dl.state == Download.STATE_FAILED) {
                    sb.append("  原因码:").append(dl.failureReason);
                }
                sb.append("  ").append(fmt(down)).append(" / ").append(fmt(total)).append("\n\n");
                // totalBytes sums downloaded bytes, not content lengths, so unfinished tasks count
                // only what has arrived.
                totalBytes += down;
            }
            if (count == 0) {
                sb.append("暂无下载任务\n\n在播放器里点\"下载\"按钮开始。\n点这里可以管理任务");
            } else {
                // Inserted at position 0 after the loop because the count and total are only known
                // once the cursor is exhausted.
                sb.insert(0, "共 " + count + " 个任务，已下载 " + fmt(totalBytes) + "\n点屏幕选任务可播放/删除\n\n");
            }
        } catch (Exception e) {
            // On failure the text keeps whatever was built so far, and tasks may hold only the
            // entries read before the error.
            sb.append("读取失败").append(e.getMessage());
        } finally {
            // Each refresh opens a new cursor, so it is closed here.
            if (cursor != null) cursor.close();
        }
        listView.setText(sb.toString());
    }

    /**
     * Uses binary units with thresholds at 1024, 1024² and 1024³. For example, 1536 gives "1.5KB",
     * 1023 gives "1023B", and 5368709120 gives "5.00GB". Locale.US keeps a dot as the decimal
     * separator.
     */
    private String fmt(long bytes) {
        if (bytes < 1024) return bytes + "B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.1fKB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1fMB", bytes / (1024.0 * 1024));
        return String.format(Locale.US, "%.2fGB", bytes / (1024.0 * 1024 * 1024));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // post runs the first render right away, and refresh then reschedules itself.
        handler.post(refresh);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending callback breaks the self-posting chain, so no renders run while
        // paused.
        handler.removeCallbacks(refresh);
    }

    private final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            render();
            // Re-posts itself after 1000 ms; only onPause stops this loop.
            handler.postDelayed(this, 1000);
        }
    };
}
