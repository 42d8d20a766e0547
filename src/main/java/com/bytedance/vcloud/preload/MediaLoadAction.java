/*
 * Pairs one task with a start or stop instruction, as produced by a load strategy; toString prints
 * the task only when it is non-null, so an action without a task still prints its code.
 */
package com.bytedance.vcloud.preload;

/**
 * 下载行为，由决策者产生，描述具体的下载行为，即监测当前缓存状态，应该下载什么，不下载什么
 */

public class MediaLoadAction {
    /**
     * Values for mAction.
     */
    public static final int ACTION_OPTION_START = 0;
    public static final int ACTION_OPTION_STOP = 1;

    public MediaLoadTask mTask = null;
    public int mAction = ACTION_OPTION_START;
    public MediaLoadAction(MediaLoadTask task,int action){
        mTask = task;
        mAction = action;
    }

    @Override
    public String toString(){
        StringBuilder sbd = new StringBuilder();
        sbd.append("\n MediaLoadAction: \n");
        if(mTask != null) {
            sbd.append("mTask: "+mTask.toString()+"\n");
        }
        sbd.append("mAction: "+mAction+"\n");
        return sbd.toString();
    }
}
