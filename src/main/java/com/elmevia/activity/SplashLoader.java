package com.elmevia.activity;

import android.content.Context;

import com.elmevia.appinfo.CloudConfigHelper;
import com.elmevia.baselib.util.MediaFileUtil;

import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;

/**
 * The start-up work run behind the splash: a cloud config pull when due, and the sample video
 * copied out of the assets.
 */
final class SplashLoader implements CompletableOnSubscribe {
    private final Context context;

    SplashLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void subscribe(CompletableEmitter emitter) {
        CloudConfigHelper.requestConfigIfStale();
        MediaFileUtil.prepareSampleVideo(context);
        emitter.onComplete();
    }
}
