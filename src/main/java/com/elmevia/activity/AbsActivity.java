package com.elmevia.activity;

import android.support.v4.app.FragmentActivity;

/**
 * Base of the app's screens after the splash.
 */
public abstract class AbsActivity extends FragmentActivity {
}
