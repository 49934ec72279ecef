/*
 * Holds one camera's memory card figures and file list; it computes nothing itself.
 */
package com.bririrex.app.sdk.bz.device.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A camera's memory card: its sizes (bytes), file counts, health (SMART) and file list.
 */
public class StorageInfo {
    public long totalSize, spareSize, lockSize, streamSize, playbackSize, cycleRecordSpace, usedSize;
    public long videoSize, photoSize;
    /** When the sizes were last read (ms), 0 before. */
    public long updateTime;
    /** Numbers of normal and locked (event) recordings. */
    public int normalNum, lockNum;
    /** SMART figures: bad blocks, replacement blocks left, rated and used run time. */
    public boolean smartOk;
    public int increaseBadBlock, replaceBlockLeft, totalRunTime, runTime, remainRunTime;
    /** The card's file list: files loaded so far of fileNum. */
    public boolean supportFileList;
    /**
     * fileList is final and typed as Object, so callers fill and clear it in place and cast its
     * entries.
     */
    public final List<Object> fileList = new ArrayList<>();
    public int loadedNum, fileNum;
    public boolean isFormatting;

    /** Called each time the sizes have been read; nothing here derives from them. */
    public void onSizeChanged() {
    }
}
