/*
 * Decides, from current state, existing tasks and media still to load, which tasks to start or
 * stop.
 */
package com.bytedance.vcloud.preload;

import java.util.List;

public interface IMediaLoadStrategy {
    List<MediaLoadAction> probeLoadAction(IMediaLoadStateSupplier stateSupplier,
                                          List<MediaLoadTask> allLoadTask,
                                          List<IMediaLoadMedia> needLoadMedia);
}
