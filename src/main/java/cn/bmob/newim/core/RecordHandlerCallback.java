/*
 * Handles the volume messages AmplitudePoller posts. Every volume level goes to the record
 * listener, but the elapsed time goes only once per ten ticks, that is, once a second.
 */
package cn.bmob.newim.core;

import android.os.Handler;
import android.os.Message;

/**
 * @hide
 */
final class RecordHandlerCallback implements Handler.Callback {

    private BmobRecordManager recordManager;

    RecordHandlerCallback(BmobRecordManager recordManager) {
        this.recordManager = recordManager;
    }

    @Override
    public final boolean handleMessage(Message msg) {
        // Other message codes return false, so the Handler's own handleMessage can still run.
        if (msg.what == 10) {
            int volume = msg.arg1;
            int time = msg.arg2;
            if (recordManager.listener != null) {
                recordManager.listener.onVolumnChanged(volume);
                // time counts 100 ms ticks, so tick 30 reports 3 seconds, and ticks 31 to 39
                // report no time.
                if (time % 10 == 0)
                    recordManager.listener.onTimeChanged(time / 10, recordManager.maxRecordTime);
            }
            return true;
        }
        return false;
    }
}
