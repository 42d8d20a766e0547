/*
 * Declares the contract for a preload manager: callers register media and play tasks, plug in a
 * strategy and a state supplier, then start it. Download progress and failures are fed back by
 * task key string, and the MDL given through setMDL is what carries out the start and stop of each
 * task.
 */
package com.bytedance.vcloud.preload;

import java.util.List;

/**
 * MediaLoadManager是管理媒体文件预加载的主类。
 * 主要负责：
 * 1. 维护媒体加载模块的数据。比如加偶待处理的媒体文件地址，当前加载的媒体文件地址等。
 * 2. 根据当前预加载策略，决策是否预加载媒体。
 * 3. 启动预加载的任务，和取消预加载的任务。
 * 4. 向决策者提供当前缓存的状况
 */
public interface IMediaLoadManager {

    /**
     * Values for setProbeType; MediaLoadManager reports PRELOAD_PROBE_INTERVAL when it has no
     * native handle.
     */
    public static final int PRELOAD_PROBE_INTERVAL = 0;
    public static final int PRELOAD_PROBE_PLAY_TASK_PROGRESS = 1;

    /**
     * Keys and values are opaque here; MediaLoadManager passes both straight to native code.
     */
    void setIntOption(int key,int value);


    void setMDL(IMediaLoadMDL mdl);

    void setProbeType(int probeType);
    int getProbeType();

    void setIntervalMS(int intervalMS);
    int getIntervalMS();

    /**
     * 探测播放任务进度
     */
    void setPlayTaskProgress(float playTaskProgress);
    float getPlayTaskProgress();

    /**
     * 媒体文件操作
     */
    void addMedia(IMediaLoadMedia media);
    void removeMedia(IMediaLoadMedia media);
    void removeAllMedia();
    /**
     * May return null, as MediaLoadManager does when no native manager exists.
     */
    List<IMediaLoadMedia> orderMediaList();

    /**
     * 设置下载策略类
     */
    void setLoadStrategy(IMediaLoadStrategy strategy);

    /**
     * 获取策略类
     */
    IMediaLoadStrategy getLoadStrategy();

    /**
     * 启动
     */
    void start();

    boolean isRunning();

    /**
     * 停止
     */
    void stop();

    /**
     * 播放buffering时，状态机会调用
     */
    void playerStall();

    /**
     * 播放任务
     */
    void addPlayTask(MediaLoadTask task);
    void stopPlayTask(MediaLoadTask task);

    /**
     * 预加载策略需要的状态数据，需要通过这里的协议获取数据
     */
    void setStateSupplier(IMediaLoadStateSupplier stateSupplier);
    IMediaLoadStateSupplier getStateSupplier();

    /**
     * 缓存进度上报
     */
    void loadProgress(String taskKey,int currOffset);

    /**
     * Failures, like progress, name the task by its key string rather than by a MediaLoadTask
     * object.
     */
    void loadFail(String taskKey,int errCode);
}
