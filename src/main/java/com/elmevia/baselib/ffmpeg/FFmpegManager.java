/*
 * Client side of the video and sound merge. merge checks that the native libraries loaded and that
 * both input files exist, packs the arguments into a Bundle and binds TTFFmpegService. Once
 * connected, it sends MSG_EXECUTE with those arguments and a reply Messenger that wraps its
 * ManagerHandler. Replies come back as the onExecute methods and are forwarded to the
 * FFmpegCallback. Complete, error and cancel each clear the executing flag and unbind; the context
 * is held weakly and the connection is created lazily and dropped on unbind.
 */
package com.elmevia.baselib.ffmpeg;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.elmevia.baselib.util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;

public final class FFmpegManager implements ExecuteListener{
    public static final String TAG_SOURCE_VIDEO = "source_video";
    public static final String TAG_SOURCE_SOUND_VIDEO = "source_sound_video";
    public static final String TAG_RESULT_FILE_PATH = "save_file_path";
    public static final String TAG_ERROR_MESSAGE = "error_message";
    public static final String TAG_SPEED_VALUE = "speed_value";
    public static final String TAG_ROTA_TYPE = "rota_type";

    // message codes exchanged with TTFFmpegService
    static final int MSG_SHUTDOWN = 0;
    /**
     * Codes below 16 travel from manager to service, and codes 16 and up travel from service back
     * to manager, as handled by ServiceHandler and ManagerHandler respectively.
     */
    static final int MSG_EXECUTE = 1;
    static final int MSG_EXECUTE_START = 16;
    static final int MSG_EXECUTE_COMPLETE = 17;
    static final int MSG_EXECUTE_UPDATE = 18;
    static final int MSG_EXECUTE_ERROR = 19;

    private String TAG = "TTFFmpegManager";

    /**
     * Created in the constructor with Handler's no-argument form, so it is bound to the Looper of
     * the thread that constructs the manager, and replies are delivered on that thread.
     */
    ManagerHandler handler;
    /**
     * Both are set when the service connects and cleared on disconnect; sendMessage drops messages
     * while serviceMessenger is null.
     */
    Messenger replyMessenger;
    Messenger serviceMessenger;

    private WeakReference<Context> contextRef;
    /**
     * Filled by merge and read only when the connection comes up, so the arguments sent are those
     * of the latest merge call made before connection.
     */
    Bundle pendingArgs;
    private FFmpegCallback callback;
    /**
     * True from the service's start message until complete, error or cancel; merge itself does not
     * set it.
     */
    private boolean executing = false;

    /**
     * Cleared by the static block if any library fails to load, and merge then fails at once with
     * an error.
     */
    private static boolean nativeLoaded = true;

    static {
        // Each library is loaded in its own try, so one failure does not stop the rest from being
        // attempted.
        try {
            System.loadLibrary("avutil-55");
        } catch (UnsatisfiedLinkError e) {
            nativeLoaded = false;
        }
        try {
            System.loadLibrary("avcodec-57");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            nativeLoaded = false;
        }
        try {
            System.loadLibrary("avformat-57");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            nativeLoaded = false;
        }
        try {
            System.loadLibrary("swscale-4");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            nativeLoaded = false;
        }
        try {
            System.loadLibrary("swresample-2");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            nativeLoaded = false;
        }
        try {
            System.loadLibrary("postproc-54");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            nativeLoaded = false;
        }
        try {
            System.loadLibrary("avfilter-6");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            nativeLoaded = false;
        }
        try {
            System.loadLibrary("avdevice-57");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            nativeLoaded = false;
        }
        try {
            System.loadLibrary("amf");
        } catch (UnsatisfiedLinkError e) {
            Logger.error("error : " + e.getLocalizedMessage());
            nativeLoaded = false;
        }

    }

    public FFmpegManager() {
        handler = new ManagerHandler(this);
    }


    @Override
    public final void onExecuteStart() {//from service
        Logger.info("MSG_EXECUTE_START");
        executing = true;
        if (callback != null) {
            callback.onStart();
        }
    }

    @Override
    public final void onExecuteUpdate() {//from service
        Logger.info("MSG_EXECUTE_UPDATE");
    }

    @Override
    public final void onExecuteComplete(Message msg) {//from service
        String resultPath = msg.getData().getString(TAG_RESULT_FILE_PATH);
        Logger.info("MSG_EXECUTE_COMPLETE, resultPath = " + resultPath);
        if (callback != null) {
            callback.onComplete(resultPath);
        }
        executing = false;
        unbindService();
    }

    @Override
    public final void onExecuteError(Message msg) {//from service
        Logger.info("MSG_EXECUTE_ERROR");
        String errorMessage = "";
        // The error text is read from msg.obj, not from getData. When obj is null, as in the error
        // messages the service here sends, the callback gets an empty string.
        Bundle bundle = (Bundle) msg.obj;
        if (null != bundle) {
            errorMessage = bundle.getString(TAG_ERROR_MESSAGE);
        }
        if (callback != null) {
            callback.onError(errorMessage);
        }
        executing = false;
        unbindService();
    }

    public final void merge(Context context, String sourceVideoFilePath, String sourceSoundVideoFilePath,
                                              double speedValue, int rotaType, FFmpegCallback callback) {
        if(!nativeLoaded){
            if (callback != null) {
                callback.onError("no support ffmpeg");
            }
            return;
        }

        Logger.info("merge, sourceVideoFilePath:" + sourceVideoFilePath + ", soundVideoFilePath:" + sourceSoundVideoFilePath);

        // The weak reference is taken from the live parameter, so the null check below only
        // triggers when context itself was null.
        contextRef = new WeakReference<Context>(context);
        this.callback = callback;

        pendingArgs = new Bundle();
        pendingArgs.putString(TAG_SOURCE_VIDEO, sourceVideoFilePath);
        pendingArgs.putString(TAG_SOURCE_SOUND_VIDEO, sourceSoundVideoFilePath);
        pendingArgs.putDouble(TAG_SPEED_VALUE, speedValue);
        pendingArgs.putInt(TAG_ROTA_TYPE, rotaType);

        Context cxt = null;
        if (contextRef != null) {
            cxt = contextRef.get();
        }
        if (cxt == null) {
            // A null callback is tolerated here as it is above: the error is then not reported.
            if (callback != null) {
                callback.onError("Context is null!");
            }
            return;
        }

        // Both inputs must exist on disk before binding; a missing one is reported through the
        // callback and nothing is bound.
        File f = new File(sourceVideoFilePath);
        if (!f.exists()) {
            if (callback != null) {
                callback.onError("sourceFile doesn't exist!");
            }
            return;
        }

        f = new File(sourceSoundVideoFilePath);
        if (!f.exists()) {
            if (callback != null) {
                callback.onError("soundFile doesn't exist!");
            }
            return;
        }

        //init
        if (connection == null) {
            // Built once and reused until unbindService or onServiceDisconnected clears it.
            connection = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName className, IBinder service) {
                    Logger.info("onServiceConnected");
                    serviceMessenger = new Messenger(service);
                    // The reply Messenger wraps handler, so service replies arrive through
                    // ManagerHandler on that handler's thread.
                    replyMessenger = new Messenger(handler);

                    // The execute request is sent only once the binding is up, and it carries
                    // whatever pendingArgs holds at that moment.
                    Message msg = Message.obtain(null, MSG_EXECUTE);
                    msg.setData(pendingArgs);
                    sendMessage(msg);
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                    Logger.info("onServiceDisconnected");

                    // A lost service clears the messengers, the arguments and the connection, so
                    // the next merge binds afresh.
                    serviceMessenger = null;
                    replyMessenger = null;
                    if (contextRef != null && contextRef.get() != null) {
                        // The binding is given up with the connection, or it would outlive it.
                        contextRef.get().unbindService(this);
                        contextRef = null;
                    }

                    pendingArgs = null;
                    connection = null;
                }
            };

        }

        // BIND_AUTO_CREATE starts the service if it is not running; an exception from bindService
        // is passed to the callback as its toString text.
        Intent intent = new Intent(cxt, TTFFmpegService.class);
        try {
            cxt.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            if (callback != null) {
                callback.onError(e.toString());
            }
            return;
        }
    }

    private ServiceConnection connection;

    /**
     * Reports "cancel" as an error first, then drops the callback so the service's later error
     * reply reaches no one, then asks the service to shut down and unbinds.
     */
    public final void cancel() {
        Logger.info("cancel");

        if (callback != null) {
            callback.onError("cancel");
        }
        callback = null;
        executing = false;

        // The shutdown request is only delivered when the service is already connected.
        sendMessage(Message.obtain(null, MSG_SHUTDOWN));
        unbindService();
    }

    /**
     * Each request carries replyMessenger as replyTo, which the service stores as its reply
     * target; send failures are only logged.
     */
    final void sendMessage(Message msg) {
        if (serviceMessenger != null && msg != null) {
            msg.replyTo = replyMessenger;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();

            }
        }
    }

    /**
     * Unbinds only when both the context and the connection are still present. The connection
     * reference is cleared in every case, and contextRef only when an unbind was attempted.
     */
    private void unbindService() {
        Context cxt = null;
        if (contextRef != null) {
            cxt = contextRef.get();
        }
        if (cxt != null) {
            if (connection != null) {
                try {
                    cxt.unbindService(connection);

                } catch (Exception e) {
                }
                contextRef = null;
            }
        }
        connection = null;
    }

    public final boolean isExecuting() {
        return executing;
    }

    /**
     * Stops further callbacks without cancelling the job or unbinding; service replies still
     * update executing.
     */
    public final void clearCallback() {
        callback = null;
    }

}
