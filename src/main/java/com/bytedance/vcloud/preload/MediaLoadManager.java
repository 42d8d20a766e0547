/*
 * Wraps a native preload manager behind IMediaLoadManager: the constructor loads the native
 * library and creates a native object whose pointer is kept in mHandle and passed to each native
 * call. Each public method except isRunning first checks that handle, so if the library failed to
 * load the whole object does nothing and its getters return fixed defaults. The native object is
 * released in finalize, so its lifetime follows Java garbage collection rather than stop().
 */
package com.bytedance.vcloud.preload;

import android.util.Log;

import java.util.List;

public class MediaLoadManager implements IMediaLoadManager {
    private static final String TAG = "MediaLoadManager";

    /**
     * Log level values ordered from verbose (0) to fatal (5); MEDIALOAD_LOG_LEVEL shares the
     * verbose value.
     */
    public static final int MEDIALOAD_LOG_LEVEL = 0;
    public static final int MEDIALOAD_LOG_VERBOSE = 0;
    public static final int MEDIALOAD_LOG_DEBUG = 1;
    public static final int MEDIALOAD_LOG_INFO = 2;
    public static final int MEDIALOAD_LOG_WARN = 3;
    public static final int MEDIALOAD_LOG_ERROR = 4;
    public static final int MEDIALOAD_LOG_FATAL = 5;

    /**
     * Pointer to the native manager; 0 means none was created and makes each guarded method return
     * early.
     */
    private long mHandle = 0;
    /**
     * Tracks only start and stop calls made on this object, not any state held natively.
     */
    private boolean mDidStart = false;

    public MediaLoadManager(IMediaLoadMDL mdl) {
        PreloadJniLoader.loadLibrary();
        // If the library is not loaded, returning here leaves mHandle at 0 and the manager inert.
        if(!PreloadJniLoader.isLibraryLoaded){
            Log.i(TAG,"load library fail.");
            return;
        }
        // The MDL given here goes to native code at creation; setMDL can replace it later.
        mHandle = _create(mdl);
    }

    @Override
    protected void finalize() throws Throwable {
        // The instance is unreachable: the native manager stops probing and frees what it holds.
        if (mHandle != 0) _release(mHandle);
        super.finalize();
    }

    public void start() {
        // Without a handle mDidStart stays false, so isRunning keeps reporting false.
        if (mHandle == 0) return;
        _start(mHandle);
        // Set after the native call, so an exception from _start leaves isRunning false.
        mDidStart = true;
    }

    public boolean isRunning() {
        return mDidStart;
    }

    public void stop() {
        if (mHandle == 0) return;
        _stop(mHandle);
        // Cleared only after _stop returns normally.
        mDidStart = false;
    }

    public void setMDL(IMediaLoadMDL mdl) {
        if (mHandle == 0) return;
        _setMDL(mHandle,mdl);
    }

    public void setProbeType(int probeType) {
        if (mHandle == 0) return;
        _setProbeType(mHandle,probeType);
    }

    public int getProbeType() {
        // Defaults used when no native manager exists: interval probing here, 500 ms for the
        // interval and 1.0f for play task progress.
        if (mHandle == 0) return IMediaLoadManager.PRELOAD_PROBE_INTERVAL;
        return _getProbeType(mHandle);
    }

    public void setIntervalMS(int intervalMS) {
        if (mHandle == 0) return;
        _setIntervalMS(mHandle,intervalMS);
    }

    public int getIntervalMS() {
        if (mHandle == 0) return 500;
        return _getIntervalMS(mHandle);
    }

    public void setPlayTaskProgress(float playTaskProgress) {
        if (mHandle == 0) return;
        _setPlayTaskProgress(mHandle,playTaskProgress);
    }

    public float getPlayTaskProgress() {
        if (mHandle == 0) return 1.0f;
        return _getPlayTaskProgress(mHandle);
    }

    public void addPlayTask(MediaLoadTask task) {
        if (mHandle == 0) return;
        _addPlayTask(mHandle, task);
    }

    public void stopPlayTask(MediaLoadTask task) {
        if (mHandle == 0) return;
        _stopPlayTask(mHandle, task);
    }

    public  List<IMediaLoadMedia> orderMediaList() {
        // Callers must handle null, returned when no native manager exists; the strategy and state
        // supplier getters do the same.
        if (mHandle == 0) return null;
        return _orderMediaArray(mHandle);
    }

    public void addMedia(IMediaLoadMedia media) {
        if (mHandle == 0) return;
        _addMedia(mHandle, media);
    }

    public void removeMedia(IMediaLoadMedia media) {
        if (mHandle == 0) return;
        _removeMedia(mHandle, media);
    }

    public void removeAllMedia(){
        if (mHandle == 0) return;
        _removeAllMedia(mHandle);
    }

    public void setLoadStrategy(IMediaLoadStrategy strategy) {
        if (mHandle == 0) return;
        _setLoadStrategy(mHandle,strategy);
    }

    public IMediaLoadStrategy getLoadStrategy() {
        if (mHandle == 0) return null;
        return _getLoadStrategy(mHandle);
    }

    public void setStateSupplier(IMediaLoadStateSupplier stateSupplier) {
        if (mHandle == 0) return;
        _setStateSupplier(mHandle, stateSupplier);
    }

    public IMediaLoadStateSupplier getStateSupplier() {
        if (mHandle == 0) return null;
        return _getStateSupplier(mHandle);
    }

    public void playerStall(){
        if (mHandle == 0) return;
        _playerStall(mHandle);
    }

    public void loadProgress(String taskKey, int currOffset){
        if (mHandle == 0) return;
        _loadProgress(mHandle,taskKey,currOffset);
    }

    public void loadFail(String taskKey,int errCode){
        if (mHandle == 0) return;
        _loadFail(mHandle,taskKey,errCode);
    }

    public void setIntOption(int key,int value){
        if (mHandle == 0) return;
        _setIntValue(mHandle, key,value);
    }

    /**
     * Returns the native pointer stored in mHandle; each native method below takes that pointer as
     * its first argument.
     */
    private native long _create(IMediaLoadMDL mdl);
    private native void _release(long handle);
    private native void _start(long handle);
    private native void _stop(long handle);
    private native void _setMDL(long handle,IMediaLoadMDL mdl);
    private native void _setIntValue(long handle,int key,int value);
    private native void _setProbeType(long handle,int probeType);
    private native int  _getProbeType(long handle);
    private native void _setPlayTaskProgress(long handle, float playTaskProgress);
    private native float  _getPlayTaskProgress(long handle);
    private native void _setIntervalMS(long handle,int interval);
    private native int  _getIntervalMS(long handle);
    private native void _setLoadStrategy(long handle, IMediaLoadStrategy strategy);
    private native IMediaLoadStrategy _getLoadStrategy(long handle);
    private native void _setStateSupplier(long handle, IMediaLoadStateSupplier stateSupplier);
    private native IMediaLoadStateSupplier _getStateSupplier(long handle);
    private native List<IMediaLoadMedia> _orderMediaArray(long handle);
    private native void _addMedia(long handle, IMediaLoadMedia media);
    private native void _removeMedia(long handle, IMediaLoadMedia media);
    private native void _removeAllMedia(long handle);
    private native void _addPlayTask(long handle, MediaLoadTask task);
    private native void _stopPlayTask(long handle, MediaLoadTask task);
    private native void _playerStall(long handle);
    private native void _loadProgress(long handle,String taskKey,int currOffset);
    private native void _loadFail(long handle,String taskKey,int errCode);
}
