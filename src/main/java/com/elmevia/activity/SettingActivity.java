/*
 * Settings screen that shows the app version, a logo, and links to the terms of service and
 * privacy policy; taps go to onClick, which opens LegalActivity with the matching type or runs
 * back handling.
 */
package com.elmevia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmevia.baselib.util.DisplayUtil;
import com.elmevia.baselib.util.VersionUtil;
import com.elmevia.oagiq.R;

public final class SettingActivity extends AbsActivity implements View.OnClickListener {

    private TextView versionView;
    private TextView termsView;
    private TextView privacyView;

    /**
     * Any exception from startActivity is swallowed, so a failed launch leaves the user on the
     * current screen.
     */
    public static void start(Context context) {
        Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), SettingActivity.class.getName());
        try {
            context.startActivity(intent);
        } catch (Exception ignored) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting);

        versionView = findViewById(R.id.version_view);

        termsView = findViewById(R.id.term_of_service);
        termsView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        termsView.setOnClickListener(this);

        privacyView = findViewById(R.id.privacy_policy);
        privacyView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyView.setOnClickListener(this);
        findViewById(R.id.back_btn).setOnClickListener(this);

        StringBuilder sb = new StringBuilder();
        // The version text is built from fixed parts, giving "1.00 (10000002-32) " for the
        // app_version format string.
        sb.append("1.00").append(" (").append(10000002).append("-32").append(") ");
        versionView.setText(getString(R.string.app_version, sb.toString()));

        // Only Lollipop and later swap in the vector logo and resize it.
        if (VersionUtil.isAtLeast(Build.VERSION_CODES.LOLLIPOP)) {
            ImageView logoView = findViewById(R.id.setting_logo);
            logoView.setImageResource(R.drawable.vector_setting_icon);
            logoView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself first, so the resize to 150 dp square runs on
                    // the first pre-draw only; returning true lets that frame draw.
                    logoView.getViewTreeObserver().removeOnPreDrawListener(this);
                    ViewGroup.LayoutParams params = logoView.getLayoutParams();
                    params.width = DisplayUtil.dpToPx(150.0F);
                    params.height = DisplayUtil.dpToPx(150.0F);
                    logoView.setLayoutParams(params);

                    return true;
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.term_of_service: {
                LegalActivity.launch(this, LegalActivity.TYPE_TOS);
                break;
            }

            case R.id.privacy_policy: {
                LegalActivity.launch(this, LegalActivity.TYPE_PRIVACY);
                break;
            }

            case R.id.back_btn: {
                // The on-screen back button runs the same handling as the system back key.
                onBackPressed();
            }
            default:
                break;
        }
    }

}
