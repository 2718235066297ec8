/*
 * Records microphone audio as AMR-NB into a given file. While recording, a thread named
 * BMOB_RECORD runs an AmplitudePoller over this manager. A Handler on the main looper, with a
 * RecordHandlerCallback, serves the listener. startRecording has to come before stopRecording or
 * cancelRecording. Stopping clears the flag, interrupts and joins the poller, and then stops and
 * releases the recorder.
 */
package cn.bmob.newim.core;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 录音管理：录音期间每100毫秒回调一次音量等级，每秒回调一次已录时长
 */
public class BmobRecordManager {

    /**
     * 录音过程的回调，在主线程中执行
     */
    public interface OnRecordChangeListener {
        /** 音量等级，0到5 */
        void onVolumnChanged(int value);

        /** 已录秒数及最长录音时间 */
        void onTimeChanged(int recordTime, int maxRecordTime);
    }

    /**
     * Set only after the recorder has started and cleared before the poller is interrupted.
     */
    final AtomicBoolean isRecording = new AtomicBoolean(false);
    MediaRecorder recorder;
    /**
     * Bound to the main looper, so the messages it handles are processed on the main thread
     * whatever thread sends them.
     */
    final Handler handler = new Handler(Looper.getMainLooper(), new RecordHandlerCallback(this));
    OnRecordChangeListener listener;
    /**
     * Kept for the listener's onTimeChanged, which receives it alongside the elapsed seconds.
     */
    int maxRecordTime;
    private File file;
    private Thread poller;

    public BmobRecordManager(int maxRecordTime, OnRecordChangeListener listener) {
        this.maxRecordTime = maxRecordTime;
        this.listener = listener;
    }

    /**
     * 开始录音到指定文件
     */
    public void startRecording(File file) throws IOException {
        // Stored first, so stopRecording and cancelRecording refer to this file.
        this.file = file;
        recorder = new MediaRecorder();
        // MediaRecorder needs the source, then the output format, then the encoder and output
        // file, all before prepare. If prepare throws IOException, the exception propagates with
        // isRecording still false and no poller started.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        recorder.setOutputFile(file.getAbsolutePath());
        recorder.prepare();
        recorder.start();
        // Set before the poller thread starts, so the poller begins with recording already marked
        // true.
        isRecording.set(true);
        poller = new Thread(new AmplitudePoller(this), "BMOB_RECORD");
        poller.start();
    }

    /**
     * 停止录音，返回录音文件
     */
    public File stopRecording() {
        // Returns the file from the last startRecording, or null if recording never started.
        stop();
        return file;
    }

    /**
     * 取消录音并删除录音文件
     */
    public void cancelRecording() {
        stop();
        if (file != null) {
            // Deleted only after stop has released the recorder; the result of delete is ignored.
            file.delete();
        }
    }

    private void stop() {
        isRecording.set(false);
        // 先结束音量轮询，再释放录音器
        if (poller != null) {
            // join waits until the poller thread has exited. If the wait is interrupted, the
            // interrupt flag is restored and the recorder is still released.
            poller.interrupt();
            try {
                poller.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // poller and recorder are nulled after use, so a second stop skips both blocks.
            poller = null;
        }
        if (recorder != null) {
            recorder.stop();
            recorder.release();
            recorder = null;
        }
    }
}
