/*
 * Builds a dark vertical screen in code with address and title fields and three buttons. Play
 * opens PlayerActivity with the address and title as "url" and "title" extras. Download passes
 * both to DownloadHelper.enqueue and shows a toast, and the third button opens
 * DownloadListActivity. Play and download both read the address through url(), which stops the
 * action when it is blank. addInput and addButton append to box, so box must exist before they
 * run.
 */
package com.eltalor.video;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * 启动页 - 输入地址播放或下载，进入下载管理
 */
public class MainActivity extends Activity {
    private LinearLayout box;
    private EditText urlInput;
    private EditText titleInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, before any button exists, so it has already happened by the time
        // download is tapped.
        DownloadHelper.ensureChannel(this);

        box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(24, 32, 24, 24);
        box.setBackgroundColor(Color.parseColor("#0d0d12"));

        // Views appear top to bottom in call order: address, title, then the three buttons.
        urlInput = addInput("视频地址");
        titleInput = addInput("标题");
        addButton("播放", v -> {
            String url = url();
            if (url == null) return;
            Intent i = new Intent(this, PlayerActivity.class);
            i.putExtra("url", url);
            // The title is sent untrimmed and may be empty, unlike the address.
            i.putExtra("title", titleInput.getText().toString());
            startActivity(i);
        });
        addButton("下载", v -> {
            String url = url();
            if (url == null) return;
            DownloadHelper.enqueue(this, url, titleInput.getText().toString());
            Toast.makeText(this, "已加入下载", Toast.LENGTH_SHORT).show();
        });
        addButton("下载管理", v -> startActivity(new Intent(this, DownloadListActivity.class)));
        setContentView(box);
    }

    /** The typed address, or null after a toast when it is empty. */
    private String url() {
        // Trimming makes whitespace-only input count as empty, so "   " becomes "" and gives the
        // toast and null.
        String url = urlInput.getText().toString().trim();
        if (url.isEmpty()) {
            Toast.makeText(this, "请输入视频地址", Toast.LENGTH_SHORT).show();
            return null;
        }
        return url;
    }

    private EditText addInput(String hint) {
        EditText input = new EditText(this);
        input.setHint(hint);
        input.setSingleLine(true);
        input.setTextColor(Color.WHITE);
        input.setHintTextColor(Color.GRAY);
        box.addView(input);
        return input;
    }

    private void addButton(String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        box.addView(button);
    }
}
