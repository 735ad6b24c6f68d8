/*
 * Shows a web page full screen. The title and url come from the starting intent's extras, and the
 * close button finishes the activity. Setting a plain WebViewClient keeps followed links inside
 * the WebView.
 */
package com.dradevik.mcpeaddons;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.minecraftaddons.adams.R;

/**
 * Shows a web page: WEBVIEW_TITLE as the title, WEBVIEW_URL in a WebView.
 */
public class AdflyActivity extends FragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        ((TextView) findViewById(R.id.txt_title)).setText(getIntent().getStringExtra("WEBVIEW_TITLE"));
        findViewById(R.id.btn_close).setOnClickListener(view -> finish());

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("WEBVIEW_URL"));
    }
}
