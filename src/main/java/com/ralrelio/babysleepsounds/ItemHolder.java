package com.ralrelio.babysleepsounds;

/**
 * One gallery tile: the thumbnail resource, its display size and the sound position it opens.
 * The row index and the title are passed in by Gallery, which does not read them back.
 */
public class ItemHolder
{
    final int itemResId;
    final int sndPosition;
    final int imgSizeWidth;
    final int imgSizeHeight;

    ItemHolder(int resId, int index, String sndName, int imageWidth, int imageHeight, int sndPos)
    {
        itemResId = resId;
        imgSizeWidth = imageWidth;
        imgSizeHeight = imageHeight;
        sndPosition = sndPos;
    }
}
