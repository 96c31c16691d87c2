/*
 * Shows one news item in a WebView by wrapping it in a small HTML page and loading that page as
 * data with a server base URL.
 */
package com.mivelix.anbao.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.TextView;

import com.mivelix.anbao.R;
import com.mivelix.anbao.base.BaseActivity;
import com.mivelix.anbao.http.HttpService;
import com.mivelix.anbao.model.NewInfo;
import com.mivelix.anbao.utils.StatusBarUtil;

/**
 * One news article (extra "NewsBean", a NewInfo read by NewsId): its title, source and time over
 * its HTML content. Relative links and images in the content resolve against the server.
 */
public class StudyWebActivity extends BaseActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        StatusBarUtil.setRootViewFitsSystemWindows(this, true);
        StatusBarUtil.setStatusBarDarkTheme(this, true);
        // The extra is required: a missing NewsBean makes newInfo null, and the next lines throw.
        NewInfo newInfo = (NewInfo) getIntent().getSerializableExtra("NewsBean");
        TextView title = findViewById(R.id.txt_title);
        title.setText(newInfo.getTypeName());
        findViewById(R.id.txt_image_left).setOnClickListener(v -> finish());
        webView = findViewById(R.id.webview);
        // Title, source and time are escaped so they show as text, while the content is inserted
        // as HTML unchanged; the style limits images to the screen's width.
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<style>img{max-width:100%;height:auto;}</style></head><body>"
                + "<h3>" + escape(newInfo.getTitle()) + "</h3>"
                + "<p style=\"color:#999999;font-size:13px;\">" + escape(newInfo.getOrgName()) + "&nbsp;&nbsp;"
                + escape(newInfo.getTime()) + "</p>"
                + (newInfo.getContent() == null ? "" : newInfo.getContent())
                + "</body></html>";
        // The trailing slash makes the base a directory, so a relative src like img/a.png resolves
        // under the server root.
        webView.loadDataWithBaseURL(HttpService.getHttpUrl(false) + "/", html, "text/html", "utf-8", null);
    }

    private static String escape(String text) {
        // null becomes an empty string, so a missing field leaves a blank instead of the word
        // null.
        return text == null ? "" : TextUtils.htmlEncode(text);
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
