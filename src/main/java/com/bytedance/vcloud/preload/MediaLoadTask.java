/*
 * Holds one load request: the media to fetch, a target byte size and a priority, plus public
 * progress and status fields that any holder can update directly. toString dumps the media's key,
 * play source id and urls, followed by the task fields.
 */
package com.bytedance.vcloud.preload;

public class MediaLoadTask {
    /**
     * Values for mPriority.
     */
    public static final int TASKPRIORITY_PLAY = 0;
    public static final int TASKPRIORITY_PRELOAD = 1;

    /**
     * Values for mStatus; a new task starts at TASK_STATE_INIT.
     */
    public static final int TASK_STATE_INIT = 0;
    public static final int TASK_STATE_RUNNING = 1;
    public static final int TASK_STATE_STOPED = 2;
    public static final int TASK_STATE_FAILED = 3;
    public static final int TASK_STATE_COMPLETED = 4;

    public IMediaLoadMedia mMedia = null;
    public long mLoadByteSize = 0; //下载到那个区间了
    public long             mTargetByteSize = 0;//目标下载大小
    public int              mPriority=0;
    public float            mLoadProgress = 0.0f;
    public int              mStatus = TASK_STATE_INIT;

    public MediaLoadTask(IMediaLoadMedia media,long targetByteSize,int priority){
        mMedia = media;
        mTargetByteSize = targetByteSize;
        mPriority = priority;
    }

    @Override
    public String toString(){
        StringBuilder sbd = new StringBuilder();
        sbd.append("\n MediaLoadTask: \n");
        if(mMedia != null) {
            sbd.append("file_key: "+mMedia.getFileKey()+"\n");
            sbd.append("playsourceid: "+mMedia.getPlaySourceId()+"\n");
            // Urls are printed only when the list is non-null; mTargetByteSize is never printed.
            if(mMedia.getUrls() != null) {
                sbd.append("urls: "+mMedia.getUrls().toString()+"\n");
            }
        }
        sbd.append("mLoadByteSize: "+mLoadByteSize+"\n");
        sbd.append("mPriority: "+mPriority+"\n");
        sbd.append("mLoadProgress: "+mLoadProgress+"\n");
        sbd.append("mStatus: "+mStatus+"\n");
        return sbd.toString();
    }
}
