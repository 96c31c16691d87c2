/* Stand-in for DCloud's mini-app host activity, which no registry serves: it says the host is missing and names the route asked for (extra "url"). */
package io.dcloud;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class PandoraEntry extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setGravity(Gravity.CENTER);
        textView.setText("小程序运行环境不存在\n页面：" + getIntent().getStringExtra("url"));
        setContentView(textView);
    }
}
