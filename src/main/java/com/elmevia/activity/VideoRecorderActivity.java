/*
 * Hosts a VideoRecorderFragment and passes it an optional video Uri given at launch. startWithUri
 * puts the Uri in the intent data, and onCreate copies it into the fragment arguments as a string;
 * start sends none. Creation and the hardware back key each report a RecorderEvent.
 */
package com.elmevia.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.elmevia.report.event.RecorderEvent;
import com.elmevia.baselib.util.ActivityLauncher;
import com.elmevia.baselib.util.DisplayUtil;
import com.elmevia.fragment.VideoRecorderFragment;
import com.elmevia.oagiq.R;

public final class VideoRecorderActivity extends AbsActivity {
    private Fragment recorderFragment;

    public static void startWithUri(final Context context, final Uri videoUri) {
        final Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), VideoRecorderActivity.class.getName());
        // The Uri travels as intent data; onCreate reads it back with getData.
        intent.setData(videoUri);
        ActivityLauncher.startActivity(context, intent);
    }

    public static void start(final Context context) {
        final Intent intent = new Intent();
        intent.setClassName(context.getPackageName(), VideoRecorderActivity.class.getName());
        ActivityLauncher.startActivity(context, intent);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_video_recorder);

        final FragmentManager fm = getSupportFragmentManager();
        final FragmentTransaction transaction = fm.beginTransaction();

        final Intent intent = getIntent();

        recorderFragment = new VideoRecorderFragment();
        Bundle arguments = new Bundle();

        final Uri uri = intent.getData();
        if (uri != null) {
            // Stored as a string under this key; without a Uri the arguments bundle stays empty.
            arguments.putString("video_redorder_launch_uri", uri.toString());
        }

        recorderFragment.setArguments(arguments);

        // A re-created screen gets its recorder back from the saved state, so it adds none.
        if (savedInstanceState == null) {
            transaction.add(R.id.fragment_frame_layout, recorderFragment);
        }
        // The commit is allowed even after state has been saved, and it also runs on a re-created
        // screen, where the transaction adds nothing.
        transaction.commitAllowingStateLoss();

        // The window may draw under the system bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        LinearLayout.LayoutParams paramHeader = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(56.0F));
        paramHeader.topMargin = DisplayUtil.getStatusBarHeight(this);

        RecorderEvent event = new RecorderEvent();
        // Action 1 is reported on creation; the hardware back key reports action 3 on key up,
        // after which the default handling runs.
        event.action = 1;
        event.report();
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            RecorderEvent backEvent = new RecorderEvent();
            backEvent.action = 3;
            backEvent.report();
        }
        return super.onKeyUp(keyCode, event);
    }
}
