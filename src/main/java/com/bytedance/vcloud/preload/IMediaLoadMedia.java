/*
 * Describes a media file for preloading: its urls, size, duration, keys, cached offset and bytes
 * being downloaded, each exposed through a setter and getter pair.
 */
package com.bytedance.vcloud.preload;

import java.util.List;

/**
 * 媒体文件基类。
 * IMediaLoadMedia的子类用于记录媒体文件的缓存数据，以及记录媒体文件的诸如url地址，文件大小，时长等基础信息
 */

public interface IMediaLoadMedia {
    //文件的链接地址列表
    void setUrls(List<String> urls);
    List<String> getUrls();

    //文件的大小
    void setFileSize(long fileSize);
    long getFileSize();

    //文件的播放时长
    void setDuration(long duration);
    long getDuration();

    //文件的唯一标识
    void setFileKey(String fileKey);
    String getFileKey();

    //文件生成的播放串唯一标识
    void setPlaySourceId(String playSourceId);
    String getPlaySourceId();

    //当前文件缓存了多少数据。
    void setOffset(long offset);
    long getOffset();

    //当前文件正在下载多少数据。
    void setDownloadSize(long downloadSize);
    long getDownloadSize();

    /**
     * Implementations must define equality consistently, since media objects are added, removed
     * and used as keys in the cache-state map.
     */
    @Override
    int hashCode();
    @Override
    boolean equals(Object obj);
}
