/*
 * Supplies the playback position, network speed and per-media cache state a load strategy reads.
 */
package com.bytedance.vcloud.preload;

import java.util.Map;

public interface IMediaLoadStateSupplier {
    // 返回当前播放器播放位置
    float getPlayPos();

    // 返回当前媒体加载器得到的实际网速
    float getNetworkSpeed();

    // 返回当前所有需要加载的文件的缓存状态
    Map<IMediaLoadMedia, Integer> getCacheState();
}
