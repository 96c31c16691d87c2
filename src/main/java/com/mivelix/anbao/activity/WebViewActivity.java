/*
 * Hosts one WebView page: onCreate reads the "name" and "url" extras from the launching Intent,
 * puts the name in the title bar and loads the URL. Back presses walk the page history first, and
 * the view is destroyed with the activity.
 */
package com.mivelix.anbao.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.utils.StatusBarUtil;

/**
 * Shows the web page "url" under the title "name" (the service agreement and privacy policy).
 * Links open inside the page; back goes back in the page history before closing.
 */
public class WebViewActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        TextView title = findViewById(R.id.txt_title);
        title.setText(getIntent().getStringExtra("name"));
        findViewById(R.id.txt_image_left).setOnClickListener(v -> finish());
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps clicked links loading inside this WebView rather than
        // handing them to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView's page and resources when the activity ends, before super.onDestroy
        // runs.
        webView.destroy();
        super.onDestroy();
    }
}
