/*
 * Starts and stops individual load tasks on behalf of the preload manager.
 */
package com.bytedance.vcloud.preload;

/**
 * 执行预加载任务的加载器，负责启动和停止预加载任务
 */
public interface IMediaLoadMDL {
    void startPreloadTask(MediaLoadTask task);
    void stopPreloadTask(MediaLoadTask task);
}
