/*
 * Shows a video player's use of MediaLoadManager: a fake downloader that prints and reports
 * progress, a strategy that preloads a quarter of each media, and a state supplier of fixed
 * values. run holds preloading back until the 4000-byte play task is half loaded, then feeds the
 * play task's progress in 1000-byte steps. Once probing starts, the strategy starts a 1000-byte
 * task per media. The downloader then reports that task's progress from its own thread in four
 * steps, completing it. At the end the example prints the media order and the tasks the strategy
 * last received, read through the shared volatile tasks field.
 */
package com.bytedance.vcloud.preload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The library in use, as a video player calls it: `mvn -q test -Dtest=PreloadExample`. Robolectric
 * is the Android host here, so the example runs as a test, out of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class PreloadExample {

    /** A media file, known by its file key. */
    public static class Media implements IMediaLoadMedia {
        private List<String> urls;
        private long fileSize, duration, offset, downloadSize;
        private String fileKey, playSourceId;

        public Media(String fileKey, long fileSize) {
            this.fileKey = fileKey;
            this.fileSize = fileSize;
        }

        public void setUrls(List<String> urls) { this.urls = urls; }
        public List<String> getUrls() { return urls; }
        public void setFileSize(long fileSize) { this.fileSize = fileSize; }
        public long getFileSize() { return fileSize; }
        public void setDuration(long duration) { this.duration = duration; }
        public long getDuration() { return duration; }
        public void setFileKey(String fileKey) { this.fileKey = fileKey; }
        public String getFileKey() { return fileKey; }
        public void setPlaySourceId(String playSourceId) { this.playSourceId = playSourceId; }
        public String getPlaySourceId() { return playSourceId; }
        public void setOffset(long offset) { this.offset = offset; }
        public long getOffset() { return offset; }
        public void setDownloadSize(long downloadSize) { this.downloadSize = downloadSize; }
        public long getDownloadSize() { return downloadSize; }

        /**
         * Hash and equality go only by file key, so the manager treats two Media with the same key
         * as one media.
         */
        @Override
        public int hashCode() { return fileKey.hashCode(); }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Media && ((Media) obj).fileKey.equals(fileKey);
        }

        @Override
        public String toString() { return fileKey; }
    }

    private MediaLoadManager manager;
    /**
     * Written by the strategy and read by run at the end, on different threads, hence volatile.
     */
    private volatile List<MediaLoadTask> tasks = List.of();

    /** Prints each task it starts or stops, and loads a started one by reporting its progress. */
    private final IMediaLoadMDL mdl = new IMediaLoadMDL() {
        public void startPreloadTask(MediaLoadTask task) {
            System.out.println("MDL starts the preload of " + task.mMedia);
            // Progress runs on its own thread so the reports are not made inside the manager's
            // start call.
            new Thread(() -> {
                for (long offset = 0; offset < task.mTargetByteSize; ) {
                    // For a target of 1000 this reports 250, 500, 750 and 1000 bytes, the last of
                    // which completes the task.
                    offset += task.mTargetByteSize / 4;
                    manager.loadProgress(task.mMedia.getFileKey(), (int) offset);
                }
                System.out.println("preload of " + task.mMedia + " completed: "
                        + (task.mStatus == MediaLoadTask.TASK_STATE_COMPLETED));
            }).start();
        }

        public void stopPreloadTask(MediaLoadTask task) {
            System.out.println("MDL stops the preload of " + task.mMedia);
        }
    };

    /** Starts a preload of a quarter of each media still to load. */
    private final IMediaLoadStrategy strategy = (supplier, allLoadTask, needLoadMedia) -> {
        tasks = allLoadTask;
        List<MediaLoadAction> actions = new ArrayList<>();
        for (IMediaLoadMedia media : needLoadMedia) {
            // A 4000-byte media gives a 1000-byte target.
            MediaLoadTask task = new MediaLoadTask(media, media.getFileSize() / 4, MediaLoadTask.TASKPRIORITY_PRELOAD);
            actions.add(new MediaLoadAction(task, MediaLoadAction.ACTION_OPTION_START));
        }
        return actions;
    };

    /**
     * Returns a zero play position, zero speed and an empty cache map; the strategy above never
     * reads it.
     */
    private final IMediaLoadStateSupplier supplier = new IMediaLoadStateSupplier() {
        public float getPlayPos() { return 0; }
        public float getNetworkSpeed() { return 0; }
        public Map<IMediaLoadMedia, Integer> getCacheState() { return Collections.emptyMap(); }
    };

    @Test
    public void run() throws InterruptedException {
        manager = new MediaLoadManager(mdl);
        manager.setLoadStrategy(strategy);
        manager.setStateSupplier(supplier);
        manager.setIntervalMS(50);
        manager.setProbeType(IMediaLoadManager.PRELOAD_PROBE_PLAY_TASK_PROGRESS);
        // Probing waits until the play task has loaded half of its 4000 bytes, so it begins after
        // the 2000- or 3000-byte report.
        manager.setPlayTaskProgress(0.5f);
        for (String key : List.of("second", "third", "fourth")) manager.addMedia(new Media(key, 4000));
        MediaLoadTask play = new MediaLoadTask(new Media("first", 4000), 4000, MediaLoadTask.TASKPRIORITY_PLAY);
        manager.addPlayTask(play);
        manager.start();
        for (int offset = 1000; offset <= 3000; offset += 1000) {
            manager.loadProgress("first", offset);
            // Prints 25, 50 and 75 % for the three reports.
            System.out.println("play task at " + Math.round(play.mLoadProgress * 100) + " %");
            Thread.sleep(200);
        }
        // Gives the last probes and the preload threads time to finish before the state is
        // printed.
        Thread.sleep(300);
        System.out.println("media: " + manager.orderMediaList());
        for (MediaLoadTask task : tasks) {
            System.out.println(task.mMedia + ": priority " + task.mPriority + ", status " + task.mStatus
                    + ", progress " + task.mLoadProgress);
        }
        manager.stop();
    }
}
