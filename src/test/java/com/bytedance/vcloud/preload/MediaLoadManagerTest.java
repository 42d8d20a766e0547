/*
 * Tests MediaLoadManager under Robolectric against a fake downloader that records every task it is
 * told to start or stop, and a strategy that records each probe it receives. The strategy turns
 * every media it is offered into a 100-byte start action and adds one stop action while toStop is
 * set. It throws once when fail is set. Probes arrive on the manager's own timing, so tests poll
 * the probe queue with timeouts or spin in await rather than expecting results at once. Log
 * assertions read what ShadowLog captured under the "MediaLoadManager" tag, and tearDown stops the
 * manager so probing never outlives a test.
 */
package com.bytedance.vcloud.preload;

import static com.bytedance.vcloud.preload.MediaLoadManager.*;
import static com.bytedance.vcloud.preload.MediaLoadTask.*;
import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;

import android.util.Log;

import com.bytedance.vcloud.preload.PreloadExample.Media;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MediaLoadManagerTest {
    /**
     * One probe as the strategy saw it: the tasks it was handed and the media still to load.
     */
    record Probe(List<MediaLoadTask> tasks, List<IMediaLoadMedia> media) {}

    /**
     * Copy-on-write lists, because the fake downloader may add to them while the test thread reads
     * or compares them.
     */
    private final List<MediaLoadTask> started = new CopyOnWriteArrayList<>(), stopped = new CopyOnWriteArrayList<>();
    private final BlockingQueue<Probe> probes = new LinkedBlockingQueue<>();
    /**
     * Set by the test thread and read and cleared inside the strategy, hence volatile; toStop is a
     * one-shot request for the next probe.
     */
    private volatile MediaLoadTask toStop;
    private volatile boolean fail;
    private MediaLoadManager manager;

    @Before
    public void setUp() {
        manager = new MediaLoadManager(new IMediaLoadMDL() {
            public void startPreloadTask(MediaLoadTask task) { started.add(task); }
            public void stopPreloadTask(MediaLoadTask task) { stopped.add(task); }
        });
        // Starts a preload of each media still to load, and stops toStop.
        manager.setLoadStrategy((supplier, tasks, media) -> {
            // Both lists are copied so that later changes made by the manager cannot alter what a
            // test asserts on.
            probes.add(new Probe(new ArrayList<>(tasks), new ArrayList<>(media)));
            if (fail) {
                // Cleared before throwing so only one probe fails, letting a test check that the
                // probe after it still runs.
                fail = false;
                throw new IllegalStateException("strategy fault");
            }
            List<MediaLoadAction> actions = new ArrayList<>();
            for (IMediaLoadMedia m : media) {
                actions.add(new MediaLoadAction(new MediaLoadTask(m, 100, TASKPRIORITY_PRELOAD), MediaLoadAction.ACTION_OPTION_START));
            }
            if (toStop != null) actions.add(new MediaLoadAction(toStop, MediaLoadAction.ACTION_OPTION_STOP));
            toStop = null;
            return actions;
        });
        // A 20 ms interval keeps probes frequent, so the 5-second polls below normally return long
        // before timing out.
        manager.setIntervalMS(20);
    }

    @After
    public void tearDown() {
        manager.stop();
    }

    /**
     * Polls up to 250 times at 20 ms, about 5 s, then returns quietly on timeout; callers assert
     * the condition themselves afterwards.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) Thread.sleep(20);
    }

    /**
     * True when any captured line has exactly this priority and contains the text anywhere in its
     * message.
     */
    private static boolean logged(int priority, String text) {
        return ShadowLog.getLogsForTag("MediaLoadManager").stream().anyMatch(l -> l.type == priority && l.msg.contains(text));
    }

    @Test
    public void mediaListKeepsEachMediaOnceInOrder() {
        Media a = new Media("a", 0), c = new Media("c", 0);
        manager.addMedia(a);
        manager.addMedia(new Media("b", 0));
        // A second media with key "a" is a duplicate, because Media equality goes by file key, so
        // the first "a" keeps its place.
        manager.addMedia(new Media("a", 0));
        manager.addMedia(c);
        // A new object with key "b" still removes the stored one, for the same reason.
        manager.removeMedia(new Media("b", 0));
        assertEquals(List.of(a, c), manager.orderMediaList());
        manager.removeAllMedia();
        assertEquals(List.of(), manager.orderMediaList());
    }

    @Test
    public void logLevelDecidesWhichLinesAreLogged() {
        manager.setIntOption(MEDIALOAD_LOG_LEVEL, MEDIALOAD_LOG_DEBUG);
        MediaLoadTask play = new MediaLoadTask(new Media("p", 0), 0, TASKPRIORITY_PLAY);
        manager.addPlayTask(play);
        manager.stopPlayTask(play);
        assertEquals(TASK_STATE_STOPED, play.mStatus);
        // At debug level, stopping the play task logged a line naming its file key.
        assertTrue(logged(Log.DEBUG, "file_key: p"));
        manager.setIntOption(MEDIALOAD_LOG_LEVEL, MEDIALOAD_LOG_ERROR);
        manager.start();
        manager.stop();
        // After raising the level to error, no info line containing "start" may have been logged.
        assertFalse(logged(Log.INFO, "start"));
    }

    @Test
    public void intervalProbeStartsEachMediaOnceAndCarriesOutStop() throws Exception {
        for (String key : List.of("a", "b", "c")) manager.addMedia(new Media(key, 0));
        manager.start();
        assertTrue(manager.isRunning());
        // The first probe offers all three media, and the strategy starts a task for each.
        assertEquals(3, probes.poll(5, SECONDS).media().size());
        Probe next = probes.poll(5, SECONDS);
        // The second probe gets exactly the three started tasks and no media, so a media that has
        // a task is not offered again.
        assertEquals(started, next.tasks());
        assertEquals(List.of(), next.media());
        assertEquals(TASK_STATE_RUNNING, started.get(0).mStatus);
        // Requesting a stop of the second started task; the next probe returns it as a stop
        // action.
        MediaLoadTask task = toStop = started.get(1);
        await(() -> !stopped.isEmpty());
        manager.stop();
        assertEquals(List.of(task), stopped);
        assertEquals(TASK_STATE_STOPED, task.mStatus);
        probes.clear();
        manager.start();
        // After a restart the stopped task is no longer among the tasks given to the strategy.
        assertFalse(probes.poll(5, SECONDS).tasks().contains(task));
    }

    @Test
    public void playTaskProgressHoldsPreloadBackUntilReached() throws Exception {
        manager.setProbeType(IMediaLoadManager.PRELOAD_PROBE_PLAY_TASK_PROGRESS);
        manager.setPlayTaskProgress(0.5f);
        manager.addPlayTask(new MediaLoadTask(new Media("p", 0), 100, TASKPRIORITY_PLAY));
        manager.addMedia(new Media("a", 0));
        // 30 of 100 bytes is 0.3, below the 0.5 threshold, so no probe may arrive within 300 ms of
        // starting.
        manager.loadProgress("p", 30);
        manager.start();
        assertNull(probes.poll(300, MILLISECONDS));
        manager.loadProgress("p", 60);
        // At 60 of 100 bytes the threshold is passed, and the probe offers the one media.
        assertEquals(1, probes.poll(5, SECONDS).media().size());
    }

    @Test
    public void loadProgressAndLoadFailSetTheTaskState() throws Exception {
        MediaLoadTask a = new MediaLoadTask(new Media("a", 0), 200, TASKPRIORITY_PLAY);
        MediaLoadTask b = new MediaLoadTask(new Media("b", 0), 0, TASKPRIORITY_PLAY);
        MediaLoadTask c = new MediaLoadTask(new Media("c", 0), 200, TASKPRIORITY_PLAY);
        for (MediaLoadTask task : List.of(a, b, c)) manager.addPlayTask(task);
        manager.loadProgress("a", 50);
        assertEquals(50, a.mLoadByteSize);
        // Progress is loaded bytes over the target: 50 / 200 = 0.25, and the task stays in its
        // initial state.
        assertEquals(0.25f, a.mLoadProgress, 0);
        assertEquals(TASK_STATE_INIT, a.mStatus);
        manager.loadProgress("a", 200);
        assertEquals(TASK_STATE_COMPLETED, a.mStatus);
        manager.loadProgress("b", 50);
        assertEquals(50, b.mLoadByteSize);
        // With a zero target the bytes are still recorded, but progress stays 0 and the task stays
        // in its initial state.
        assertEquals(0, b.mLoadProgress, 0);
        assertEquals(TASK_STATE_INIT, b.mStatus);
        manager.loadFail("c", -3);
        assertEquals(TASK_STATE_FAILED, c.mStatus);
        assertTrue(logged(Log.WARN, "c code: -3"));
        manager.start();
        // Completed and failed tasks alike still reach the strategy, in the order they were added.
        assertEquals(List.of(a, b, c), probes.poll(5, SECONDS).tasks());
    }

    @Test
    public void playerStallStopsRunningPreloadsAndKeepsPlayTask() throws Exception {
        MediaLoadTask play = new MediaLoadTask(new Media("p", 0), 100, TASKPRIORITY_PLAY);
        // Marked running by hand, so the stall below is tested against a running play task.
        play.mStatus = TASK_STATE_RUNNING;
        manager.addPlayTask(play);
        manager.addMedia(new Media("a", 0));
        manager.addMedia(new Media("b", 0));
        manager.start();
        await(() -> started.size() == 2);
        manager.stop();
        // A stall stops both running preloads through the downloader and leaves the play task
        // running.
        manager.playerStall();
        assertEquals(2, stopped.size());
        assertTrue(stopped.containsAll(started));
        assertEquals(TASK_STATE_STOPED, started.get(0).mStatus);
        assertEquals(TASK_STATE_RUNNING, play.mStatus);
        probes.clear();
        manager.start();
        Probe next = probes.poll(5, SECONDS);
        assertEquals(List.of(play), next.tasks());
        // The stopped preloads are gone from the task list and both media are offered for loading
        // again.
        assertEquals(2, next.media().size());
    }

    @Test
    public void stopEndsProbing() throws Exception {
        manager.start();
        assertNotNull(probes.poll(5, SECONDS));
        manager.stop();
        assertFalse(manager.isRunning());
        probes.clear();
        // With nothing probing, 200 ms (ten intervals) pass without a new probe.
        assertNull(probes.poll(200, MILLISECONDS));
    }

    @Test
    public void strategyExceptionIsLoggedAndTheNextProbeRuns() throws Exception {
        fail = true;
        manager.start();
        // Consumes the probe whose strategy call threw.
        probes.poll(5, SECONDS);
        assertNotNull(probes.poll(5, SECONDS));
        manager.stop();
        assertTrue(logged(Log.ERROR, "strategy fault"));
    }

    @Test
    public void droppedManagerFreesItsMedia() throws Exception {
        Media a = new Media("a", 0);
        WeakReference<Media> media = new WeakReference<>(a);
        // A started manager with a null downloader that is never stopped; once both local
        // references are cleared, the media must still become collectable.
        MediaLoadManager dropped = new MediaLoadManager(null);
        dropped.addMedia(a);
        dropped.start();
        a = null;
        dropped = null;
        // Collection is not immediate, so gc and finalization are requested on every await round.
        await(() -> { System.gc(); System.runFinalization(); return media.get() == null; });
        assertNull(media.get());
    }
}
