/*
 * Converts between a camera's pair of level values and a single level index 0 to 3. The only pairs
 * recognised are equal pairs of 0, 5, 10 and 15.
 */
package com.bririrex.app.ui.util;

import com.bririrex.app.sdk.bz.device.model.CameraParams;

public class LevelCodeUtils {
  
    /**
     * Pair (10,10) gives 2. Any unequal or unlisted pair, such as (5,10), falls through to 0, the
     * same as (0,0).
     */
    public static int toLevel(CameraParams params) {
        int level = 0;
        
        if (params.levelA == 0 && params.levelB == 0) {
            level = 0;
        } else if (params.levelA == 5 && params.levelB == 5) {
            level = 1;
        } else if (params.levelA == 10 && params.levelB == 10) {
            level = 2;
        } else if (params.levelA == 15 && params.levelB == 15) {
            level = 3;
        }
        
        return level;
    }
    
    /**
     * The inverse of toLevel: 3 gives {15,15}. A level outside 0 to 3 leaves the array at its Java
     * default of {0,0}.
     */
    public static int[] toLevelPair(int level) {
        int[] levelArray = new int[2];
        if (0 == level) {
            levelArray[0] = 0;
            levelArray[1] = 0;
        } else if (1 == level) {
            levelArray[0] = 5;
            levelArray[1] = 5;
        } else if (2 == level) {
            levelArray[0] = 10;
            levelArray[1] = 10;
        } else if (3 == level) {
            levelArray[0] = 15;
            levelArray[1] = 15;
        }
    
        return levelArray;
    }
}
