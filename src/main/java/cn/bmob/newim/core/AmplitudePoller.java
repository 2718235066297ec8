/*
 * Polls the recorder's peak amplitude about every 100 ms while the recording flag stays set. Each
 * level and tick count is posted to the record manager's handler, where RecordHandlerCallback
 * turns them into listener callbacks.
 */
package cn.bmob.newim.core;

import android.os.Message;

/**
 * @hide
 */
final class AmplitudePoller implements Runnable {

    private BmobRecordManager recordManager;

    AmplitudePoller(BmobRecordManager recordManager) {
        this.recordManager = recordManager;
    }

    @Override
    public final void run() {
        int time = 0;
        while (recordManager.isRecording.get()) {
            // Scales the peak since the last call to a level: 16384 gives 5*16384/32768 = 2, and
            // the clamp below keeps it at most 5.
            int volume = (5 * recordManager.recorder.getMaxAmplitude()) / 32768;//计算音量等级
            if (volume > 5)
                volume = 5;

            //录音的音量图标回调显示
            Message msg = new Message();
            msg.arg1 = volume;
            msg.arg2 = time;
            // The code 10 must match the one RecordHandlerCallback checks; arg2 carries the tick
            // count, one tick per 100 ms sleep.
            msg.what = 10;
            recordManager.handler.sendMessage(msg);
            try {
                Thread.sleep(100L);
                time++;
            } catch (InterruptedException ie) {
                // Restores the interrupt flag and stops polling.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
