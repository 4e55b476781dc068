/*
 * Shows a bundled HTML page (terms or privacy) in a WebView, picked by an int extra; launch builds
 * an explicit intent from the package and class name and starts it through ActivityLauncher.
 */
package com.elmevia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.elmevia.baselib.util.ActivityLauncher;
import com.elmevia.oagiq.R;

public final class LegalActivity extends AbsActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_legal);

        webView = findViewById(R.id.webview);

        // A missing extra reads as 0, which matches neither type, so the WebView stays blank.
        switch (getIntent().getIntExtra(EXTRA_TYPE, 0)) {
            case TYPE_TOS:
                webView.loadUrl("file:///android_asset/tos.html");
                break;
            case TYPE_PRIVACY:
                webView.loadUrl("file:///android_asset/privacy.html");
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after the superclass teardown so its resources are freed when
        // the screen closes.
        webView.destroy();
    }

    private static final String EXTRA_TYPE = "extra_type";
    static final int TYPE_TOS = 2;
    static final int TYPE_PRIVACY = 1;

    public static void launch(final Context context, int type) {
        final Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), LegalActivity.class.getName());
        intent.putExtra(EXTRA_TYPE, type);
        ActivityLauncher.startActivity(context, intent);
    }
}
