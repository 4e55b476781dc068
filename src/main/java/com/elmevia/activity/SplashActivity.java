/*
 * Start-up screen that runs SplashLoader on a computation thread and, once it completes, opens
 * MainActivity and finishes. The first launch also opens TutorialActivity above MainActivity and
 * clears the first-launch flag, so later launches go straight to MainActivity.
 */
package com.elmevia.activity;

import android.app.Activity;
import android.content.Intent;
import android.ib.yk;
import android.os.Bundle;
import android.view.WindowManager;

import com.elmevia.baselib.prefs.Prefs;
import com.elmevia.baselib.util.ActivityLauncher;
import com.elmevia.baselib.common.AppContext;

import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;

public class SplashActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        yk.al(this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Completable.create(new SplashLoader(this))
                .subscribeOn(Schedulers.computation())
                .subscribe(() -> {
                    // This block runs on the computation thread because no observeOn is set; the
                    // main intent keeps the action of the launch intent.
                    final Intent intent = new Intent(AppContext.getContext(), MainActivity.class);
                    intent.setAction(getIntent().getAction());

                    if (Prefs.getBoolean("is_first_launch", true)) {
                        // The flag is cleared before launching, so the tutorial appears only on
                        // the first launch.
                        Prefs.putBoolean("is_first_launch", false);

                        final Intent guideIntent = new Intent();
                        guideIntent.setClassName(getPackageName(), TutorialActivity.class.getName());
                        guideIntent.putExtra("extra_from_splash", true);

                        // The last intent in the array ends on top, so the tutorial shows first
                        // and leaving it lands on MainActivity.
                        ActivityLauncher.startActivities(SplashActivity.this, new Intent[]{intent, guideIntent});
                    } else {
                        ActivityLauncher.startActivity(SplashActivity.this, intent);
                    }
                    finish();
                });
    }

    @Override
    public void onBackPressed() {
        // Back skips the default handling and makes only this call.
        yk.reflectC(this, 6);
    }
}
