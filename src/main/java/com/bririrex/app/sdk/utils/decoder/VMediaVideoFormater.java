/*
 * Plain holder for the width and height reported through formatChanged.
 */
package com.bririrex.app.sdk.utils.decoder;

/** The live stream's picture size. */
public class VMediaVideoFormater {
    public int width;
    public int height;
}
