/*
 * Shows a dialog without a title bar, with an underlined title and a paragraph containing two
 * clickable links. Each link opens WebViewActivity with a page name and address. onCreate inflates
 * the layout and stores the two buttons. setHintLogin and setHintNo attach listeners to those
 * stored buttons, so they work only after onCreate has run, for example after show().
 */
package com.mivelix.anbao.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.mivelix.anbao.R;
import com.mivelix.anbao.activity.WebViewActivity;

public class HintDialog extends Dialog {
    private Button hint_login;
    private Button hint_no;

    public HintDialog(Context context) {
        super(context);
    }

    public HintDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public HintDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_hint);
        hint_login = findViewById(R.id.hint_login);
        hint_no = findViewById(R.id.hint_no);
        TextView hintTitle = findViewById(R.id.hint_title);
        SpannableString styledText = new SpannableString("隐私政策");
        // The end index 4 equals the length of the four-character title, so the underline covers
        // the whole title.
        styledText.setSpan(new UnderlineSpan(), 0, 4, 0);
        hintTitle.setText(styledText);

        TextView hintContext = findViewById(R.id.hint_context);
        String text="本应用尊重并保护所有用户的个人隐私权。为了给您提供更准确、更有个性化的服务，本应用会按照隐私政策的规定使用和披露您的个人信息。可阅读服务协议和隐私政策。";
        SpannableString loginText = new SpannableString(text);
        // Characters 66-70 are the service agreement link, 71-75 the privacy policy link
        loginText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens the agreement page in WebViewActivity and passes the link's own label as
                // the page name.
                getToWeb("服务协议","https://privacy.example:7978/fwxy.html");}
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // The default link drawing, which includes the underline, is applied first, and
                // then only the colour is changed to blue.
                ds.setColor(Color.BLUE);
            }
        }, 66, 70, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        loginText.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {getToWeb("隐私政策","https://privacy.example:7978/yszc.html");}
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(Color.BLUE);
            }
        }, 71, 75, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Without LinkMovementMethod the TextView does not pass touches to the ClickableSpans, so
        // the links would be drawn but would not respond to taps.
        hintContext.setMovementMethod(LinkMovementMethod.getInstance());
        hintContext.setText(loginText);
    }

    /**
     * Starts WebViewActivity from the dialog's context, putting the page title in the "name" extra
     * and the address in the "url" extra.
     */
    private void getToWeb(String name,String url) {
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("name", name);
        intent.putExtra("url", url);
        getContext().startActivity(intent);
    }

    /**
     * hint_login is assigned only in onCreate, so calling this before the dialog has been created
     * throws a NullPointerException.
     */
    public void setHintLogin(View.OnClickListener listener) {
        hint_login.setOnClickListener(listener);
    }

    /**
     * Has the same precondition as setHintLogin: the dialog must already be created.
     */
    public void setHintNo(View.OnClickListener listener) {
        hint_no.setOnClickListener(listener);
    }
}
