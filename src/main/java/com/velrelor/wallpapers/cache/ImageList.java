/*
 * Plain holder of four public arrays; nothing checks that their lengths match.
 */
package com.velrelor.wallpapers.cache;

public class ImageList {

    public int[] orientation;
    public long[] ids;
    public long[] thumbids;
    public long[] timestamp;

}
