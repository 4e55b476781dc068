/*
 * Declares no methods; TextureVideoView only stores an instance passed to setListener.
 */
package com.elmevia.baselib.ui;

public interface PlaybackListener2 {

}
