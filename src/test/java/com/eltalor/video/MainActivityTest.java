/*
 * Drives MainActivity's buttons by child position: 0 address, 1 title, 2 play, 3 download, 4
 * download list. With the address empty, play and download must start nothing and leave the
 * address toast. With address and title filled in, play must pass both as intent extras, download
 * must queue a DownloadRequest for the address with the title as its data, and the last button
 * must open DownloadListActivity.
 */
package com.eltalor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.exoplayer.offline.DownloadRequest;
import androidx.media3.exoplayer.offline.DownloadService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void buttonsPlayDownloadAndOpenTheList() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The channel exists right after setup, because onCreate creates it before building the
        // views.
        assertNotNull(activity.getSystemService(NotificationManager.class)
            .getNotificationChannel(DownloadHelper.CHANNEL_ID));
        ViewGroup box = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TextView url = (TextView) box.getChildAt(0);
        ShadowApplication app = shadowOf(activity.getApplication());

        // Both clicks happen with an empty address; the toast checked below comes from the second.
        box.getChildAt(2).performClick();
        box.getChildAt(3).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        // No started service means DownloadHelper.enqueue was never reached.
        assertNull(app.getNextStartedService());
        assertEquals("请输入视频地址", ShadowToast.getTextOfLatestToast());

        url.setText("http://127.0.0.1/v.mp4");
        ((TextView) box.getChildAt(1)).setText("影片");
        box.getChildAt(2).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("http://127.0.0.1/v.mp4", play.getStringExtra("url"));
        assertEquals("影片", play.getStringExtra("title"));

        box.getChildAt(3).performClick();
        // The title travels as the request's data bytes; DownloadTest decodes it the same way.
        DownloadRequest request = app.getNextStartedService().getParcelableExtra(DownloadService.KEY_DOWNLOAD_REQUEST);
        assertEquals("http://127.0.0.1/v.mp4", request.uri.toString());
        assertEquals("影片", new String(request.data));

        // The list button needs no address, so it opens the activity even though the fields are
        // filled.
        box.getChildAt(4).performClick();
        assertEquals(DownloadListActivity.class.getName(),
            shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
