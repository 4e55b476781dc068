/*
 * Chooses the pivot and fit TextureVideoView uses when it builds its video transform.
 */
package com.elmevia.baselib.ui;

public enum ScaleType {
    CENTER_CROP, TOP, BOTTOM, CENTER_INSIDE
}
