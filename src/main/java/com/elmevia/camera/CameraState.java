package com.elmevia.camera;

/**
 * Lifecycle state of CameraManager's camera: 0 opened, 1 previewing, 2 preview stopped, 3 released.
 * It starts at 3; CameraManager asks canChangeTo before each step and sets state after it.
 */
public final class CameraState {
    int state = 3;

    /** The manager and kind are not needed to check a step. */
    public CameraState(CameraManager manager, byte kind) {
    }

    /**
     * Open only from released; preview from opened or stopped; stop only while previewing; release
     * from any state but released.
     */
    public static boolean canChangeTo(CameraState current, int target) {
        switch (target) {
            case 0:
                return current.state == 3;
            case 1:
                return current.state == 0 || current.state == 2;
            case 2:
                return current.state == 1;
            case 3:
                return current.state == 0 || current.state == 1 || current.state == 2;
            default:
                return false;
        }
    }
}
