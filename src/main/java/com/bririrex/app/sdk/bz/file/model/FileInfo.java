/*
 * Holds two path and checksum pairs as public fields, with no logic.
 */
package com.bririrex.app.sdk.bz.file.model;

/**
 * A file on a camera with its checksum, and its companion file (subPath) with that one's.
 */
public class FileInfo {
    public String path, md5, subPath, subMd5;
}
