/*
 * Bound service that runs a video and sound merge with a bundled ffmpeg executor. An execute
 * request carries two file paths, a speed factor and a rotation code. The work runs on the RxJava
 * io scheduler in up to three ffmpeg steps, writing fixed files in the app's files directory: it
 * retimes the video without audio, cuts the sound source's audio to that video's length, and maps
 * both into one result file. Progress lines become update messages, and a finally block deletes
 * the temporary files and sends either the result path or an error to the latest requester.
 */
package com.elmevia.baselib.ffmpeg;

import static com.elmevia.baselib.ffmpeg.FFmpegManager.MSG_EXECUTE_COMPLETE;
import static com.elmevia.baselib.ffmpeg.FFmpegManager.MSG_EXECUTE_ERROR;
import static com.elmevia.baselib.ffmpeg.FFmpegManager.MSG_EXECUTE_START;
import static com.elmevia.baselib.ffmpeg.FFmpegManager.MSG_EXECUTE_UPDATE;

import android.app.Service;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;

import com.amf.ffmpeg.ExecuteCallback;
import com.amf.ffmpeg.FFmpegExecutor;
import com.elmevia.baselib.util.Logger;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import org.apache.commons.io.FileUtils;

import java.io.File;

public class TTFFmpegService extends Service implements ServiceListener {
    // modes passed to the ffmpeg executor
    private static final int AMF_MODE_SPEEDUP = 10;
    private static final int AMF_MODE_EXTRA = 13;
    private static final int AMF_MODE_MERGE = 17;

    private String TAG = "TTFFmpegService";
    private ServiceHandler handler;
    private Messenger messenger;

    public TTFFmpegService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.info("onCreate");
        // Created in onCreate, so the handler is bound to the main thread's Looper. execute and
        // shutdown therefore run on the main thread, and only the Completable body moves to io.
        handler = new ServiceHandler(this);
        messenger = new Messenger(handler);
        ffmpegExecutor = new FFmpegExecutor();
        // All jobs share these three fixed paths, so a new execute cancels any running job before
        // reusing them; each run overwrites the result file, and it is not deleted here.
        videoTmpPath = getBaseContext().getFilesDir()+"/tmpVideo.mp4";
        soundTmpPath = getBaseContext().getFilesDir()+"/tmpSound.aac";
        resultPath = getBaseContext().getFilesDir()+"/tmpResultVideo.mp4";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.info("onDestroy");
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            disposable = null;
        }

        if (ffmpegExecutor != null) {
            ffmpegExecutor.cancel(true);
            ffmpegExecutor = null;
        }

        handler = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.info("onBind");
        return messenger.getBinder();
    }

    /**
     * Started-mode launches are accepted but do nothing; START_NOT_STICKY keeps the system from
     * recreating the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    /**
     * Reply target from the most recent execute; until one arrives, sendToClient drops every
     * message.
     */
    private Messenger replyTo;

    private void sendToClient(Message msg) {
        if (replyTo != null && msg != null) {
            msg.replyTo = messenger;
            try {
                replyTo.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();

            }
        }
    }

    private void deleteTmpFiles() {
            File f = new File(soundTmpPath);
        if (f.exists()) {
            boolean result = f.delete();
            Logger.info("delete mTmpSoundFilePath file : result = "+result);
        }

            f = new File(videoTmpPath);
            if (f.exists()) {
                boolean result = f.delete();
                Logger.info("delete mTmpVideoFilePath file : result = "+result);
            }
    }

    private Disposable disposable;
    private FFmpegExecutor ffmpegExecutor;

    private String videoTmpPath;
    private String soundTmpPath;
    private String resultPath;//temp

    /**
     * Stops a running job, sends an error reply and then ends the service's own process; the error
     * reply is sent before the kill.
     */
    @Override
    public final void shutdown(){

        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
            ffmpegExecutor.cancel(true);
        }
        sendToClient(Message.obtain(null,MSG_EXECUTE_ERROR));
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public final void execute(Message msg) {
        // A request that arrives while a job runs cancels that job first, because both would write
        // the same temporary and result files.
        if (disposable != null && !disposable.isDisposed()) {
            ffmpegExecutor.cancel(true);
            disposable.dispose();
            disposable = null;
        }
        // Replies for this job go to the requester's Messenger, replacing any earlier client's.
        this.replyTo = msg.replyTo;

        Bundle data = msg.getData();
        final String sourceVideoFilePath = data.getString(FFmpegManager.TAG_SOURCE_VIDEO);
        final String sourceSoundVideoFilePath = data.getString(FFmpegManager.TAG_SOURCE_SOUND_VIDEO);
        final double speedValue = data.getDouble(FFmpegManager.TAG_SPEED_VALUE);
        final int rotaType = data.getInt(FFmpegManager.TAG_ROTA_TYPE);

        disposable = Completable.create(e -> {
            // Starts at a failure value; the finally block reports completion only if a step sets
            // ret to 0 and it stays 0.
            int ret = -1000;

            ExecuteCallback executeCallback = new ExecuteCallback() {
                @Override
                public void onExecuteCallback(String result) {
                    // Each output line from ffmpeg is inspected. Lines starting "frame=" or
                    // "size=" count as progress, and an "Audio encoding failed" line sends an
                    // error at once while the step keeps running; the finally block still reports
                    // its own outcome.
                    if (!TextUtils.isEmpty(result) && (result.startsWith("frame=") || result.startsWith("size="))) {
                        sendToClient(Message.obtain(null,MSG_EXECUTE_UPDATE));
                    } else if (!TextUtils.isEmpty(result) && result.startsWith("Audio encoding failed")) {
                        sendToClient(Message.obtain(null,MSG_EXECUTE_ERROR));
                    }
                }
            };


                try {
                    sendToClient(Message.obtain(null,MSG_EXECUTE_START));

                    //step1 => tmp video file
                    if(speedValue != 1d) {
                        Logger.info("executeAMFSpeedUp, sourceFilePath = " + sourceVideoFilePath + ", saveFilePath = " + videoTmpPath + ", speedValue = " + speedValue + ", rotaType="+rotaType);

                        // setpts multiplies every frame timestamp by speedValue, so 0.5 plays
                        // twice as fast and 2.0 plays at half speed. With speed 0.5 and rotaType 1
                        // the filter becomes "setpts=0.5*PTS, transpose=1"; -an drops audio and -y
                        // overwrites the temporary file.
                        final String[] command = new String[]{

                                "ffmpeg",
                                "-i",
                                sourceVideoFilePath,
                                "-filter:v",
                                rotaType!=0?"setpts=" + speedValue + "*PTS, transpose=" + rotaType:"setpts=" + speedValue + "*PTS",
                                "-an",
                                "-preset",
                                "ultrafast",
                                "-y",
                                videoTmpPath
                        };
                        ret = ffmpegExecutor.execute(AMF_MODE_SPEEDUP, command, executeCallback);

                    }else{
                        Logger.info("speedValue is 1, skip step 1");
                        // At speed 1 the source is copied unchanged, so rotaType is not applied on
                        // this path.
                        FileUtils.copyFile(new File(sourceVideoFilePath),new File(videoTmpPath));
                        ret = 0;
                    }

                    // The error is reported once, by the finally block.
                    if (ret != 0) {
                        // This return still passes through finally, which deletes the temporaries
                        // and sends the error.
                        Logger.info("executeAMFSpeedUp ret = " + ret);
                        e.onComplete();
                        return;
                    }

                    File speedFile = new File(videoTmpPath);
                    if (!speedFile.exists()) {
                        Logger.info("tmpVideoFile not exit: " + ret);
                        // ret was 0 here, so it is reset to keep finally from reporting success
                        // for a file that is not there.
                        ret = -1000;
                        e.onComplete();
                        return;
                    }

                    //step2 => tmp sound file
                    boolean hasSound = true;

                        // Below Jelly Bean the track check is skipped and audio is assumed, so the
                        // cut step always runs there.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            Uri uri = Uri.fromFile(new File(sourceSoundVideoFilePath));
                            MediaExtractor extractor = new MediaExtractor();
                            extractor.setDataSource(this.getApplicationContext(), uri, null);
                            // Any track whose MIME type starts with "audio/" marks the sound
                            // source as having audio; a file with no tracks counts as silent.
                            hasSound = false;
                            for (int i = 0; i < extractor.getTrackCount(); i++) {
                                MediaFormat format = extractor.getTrackFormat(i);
                                String mime = format.getString(MediaFormat.KEY_MIME);
                                if (mime.startsWith("audio/")) {
                                    hasSound = true;
                                }
                            }
                            extractor.release();

                        }

                    if (hasSound) {
                            // The duration is read from the retimed temporary video, not from the
                            // source, so the audio cut matches the video's new length.
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            long duration;
                            try {
                                retriever.setDataSource(this.getApplicationContext(), Uri.fromFile(speedFile));
                                String length = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                // A missing duration makes parseLong throw, and the outer catch
                                // turns that into an error reply.
                                duration = Long.parseLong(length);
                            } finally {
                                retriever.release();
                            }

                        // duration is in milliseconds
                        long totalSeconds = duration / 1000L;
                        long millis = duration % 1000L;
                        long totalMinutes = totalSeconds / 60L;
                        long second = totalSeconds % 60L;

                        // Builds hours, minutes, seconds and zero-padded milliseconds. For
                        // example, 3723456 ms gives 3723 s and 456 ms, then 62 minutes and 3 s, so
                        // the result is "1:2:3.456".
                        String cutLength = totalMinutes / 60L + ":" + totalMinutes % 60L + ":" + second + "." + String.format("%03d", millis);
                        Logger.info("executeAMFExtraSound : length = " + cutLength);

                        // Takes the sound source from its start up to cutLength with stream copy,
                        // so the audio is trimmed without re-encoding.
                        final String[] command = new String[]{

                                "ffmpeg",
                                "-i",
                                sourceSoundVideoFilePath,
                                "-ss",
                                "00:00:00",
                                "-t",
                                cutLength,
                                "-codec",
                                "copy",
                                "-preset",
                                "ultrafast",
                                "-y",
                                soundTmpPath
                        };
                        ret = ffmpegExecutor.execute(AMF_MODE_EXTRA, command, executeCallback);





                        if(ret != 0){
                            Logger.info("executeAMFExtraSound ret = "+ ret);
                            // This return still runs finally, which sends the error since ret is
                            // nonzero.
                            e.onComplete();
                            return;
                        }
                    }else{
                        Logger.info("source sound file without audio, skip step 2, 3");
                        // A silent sound source leaves the retimed video as the result; with ret
                        // at 0, finally reports completion.
                        FileUtils.copyFile(new File(videoTmpPath),new File(resultPath));

                        ret = 0;

                        e.onComplete();
                        return;
                    }


                    //step3 => merge sound into result video
                    Logger.info("executeAMFMerge");

                    // -map 0:0 takes the first stream of the temporary video and -map 1:0 the
                    // first stream of the temporary sound file; both are copied into resultPath
                    // without re-encoding.
                    final String[] command = new String[]{

                            "ffmpeg",
                            "-i",
                            videoTmpPath,
                            "-itsoffset",
                            "00:00:00",
                            "-i",
                            soundTmpPath,
                            "-map",
                            "0:0",
                            "-map",
                            "1:0",
                            "-codec",
                            "copy",
                            "-preset",
                            "ultrafast",
                            "-y",
                            resultPath
                    };
                    ret = ffmpegExecutor.execute(AMF_MODE_MERGE, command, executeCallback);

                } catch (Throwable throwable) {
                    Logger.error(throwable.toString());
                    // A step that had succeeded left ret at 0; the finally block must report the
                    // error, not a result that was never made.
                    ret = -1000;

                } finally {
                    //delete tmp files
                    deleteTmpFiles();

                    //completed

                    if (ret != 0) {
                        Logger.info("am error: ret = " + ret);
                        sendToClient(Message.obtain(null,MSG_EXECUTE_ERROR));
                    } else {
                        Logger.info("am complete ret = " + ret);
                        Message completeMsg = Message.obtain(null,MSG_EXECUTE_COMPLETE);
                        Bundle resultData = new Bundle();
                        resultData.putString(FFmpegManager.TAG_RESULT_FILE_PATH, resultPath);
                        completeMsg.setData(resultData);
                        sendToClient(completeMsg);
                    }
                }

            // Reached only on the path that ran the merge step; the early returns have already
            // completed the emitter.
            e.onComplete();
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe();
    }
}
