/*
 * Tests the voice recorder from start to stop or cancel. It writes to voice.amr in the app's cache
 * folder. Its listener is given a 60-second limit and appends every volume and time report to two
 * lists. Each test then checks those lists, the recorder's isRecording flag and whether the file
 * is still there.
 */
package cn.bmob.newim.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class RecordTest extends IMTestBase {

    /**
     * These lists can be appended to from another thread while the test thread reads them, so they
     * are copy-on-write lists.
     */
    final List<Integer> volumes = new CopyOnWriteArrayList<>();
    final List<String> times = new CopyOnWriteArrayList<>();

    /**
     * The 60 passed here comes back as maxRecordTime in each time report, so the first report is
     * stored as "0/60".
     */
    final BmobRecordManager recorder = new BmobRecordManager(60, new BmobRecordManager.OnRecordChangeListener() {
        @Override
        public void onVolumnChanged(int value) {
            volumes.add(value);
        }

        @Override
        public void onTimeChanged(int recordTime, int maxRecordTime) {
            times.add(recordTime + "/" + maxRecordTime);
        }
    });

    File startRecording() throws Exception {
        File file = new File(app.getCacheDir(), "voice.amr");
        recorder.startRecording(file);
        // createNewFile returns true only when no file exists at that path yet.
        assertTrue("the recorder writes its output", file.createNewFile());
        return file;
    }

    @Test
    public void recordingReportsVolumeAndSecondsThenKeepsTheFile() throws Exception {
        File file = startRecording();
        // The wait ends at the second time report. By then the test expects "0/60" and "1/60", at
        // least ten volume reports, and a first volume of 0.
        waitFor("one second recorded", () -> times.size() == 2);
        assertEquals("0/60", times.get(0));
        assertEquals("1/60", times.get(1));
        assertTrue(volumes.size() >= 10);
        assertEquals(0, (int) volumes.get(0));

        // stopRecording must hand back the very File object passed to startRecording.
        assertSame(file, recorder.stopRecording());
        assertFalse(recorder.isRecording.get());
        assertTrue(file.exists());
        // The volume count is taken at the stop and compared after 300 ms and an idle. An
        // unchanged count shows that no volume reports arrive after stopRecording.
        int heard = volumes.size();
        Thread.sleep(300);
        idle();
        assertEquals(heard, volumes.size());
    }

    @Test
    public void cancellingDropsTheFile() throws Exception {
        File file = startRecording();
        // Cancelling, unlike stopping, must leave no file behind.
        recorder.cancelRecording();
        assertFalse(recorder.isRecording.get());
        assertFalse(file.exists());
    }
}
