/*
 * Rx consumer that ignores the value it receives and calls restartIfPermissionsGranted on the
 * MainActivity it was built with.
 */
package com.elmevia.activity;

import io.reactivex.functions.Consumer;

final class MainReadyCallback
		implements Consumer {

	private final MainActivity mainActivity;

	MainReadyCallback(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void accept(Object o) throws Exception {
		mainActivity.restartIfPermissionsGranted();
	}
}
