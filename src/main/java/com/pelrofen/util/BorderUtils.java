/*
 * Widens the four-corner outline in borders, in place, so that it takes in the bounding box of
 * every item. unitRegion first finds the overall x and y extremes of all item bounds. It then
 * picks the corner to start from. From that corner on, it pushes each coordinate out toward those
 * extremes.
 */
package com.pelrofen.util;

import com.pelrofen.nativelib.BCREngine;

public class BorderUtils {

    public static void unitRegion(int [] borders, BCREngine.ResultItem []items) {
        // xMax and yMax start at 0, not Integer.MIN_VALUE. With no items, xMin and yMin stay
        // Integer.MAX_VALUE, so no min slot changes, and a max slot changes only when it is
        // negative.
        int xMax = 0;
        int yMax = 0;
        int xMin = Integer.MAX_VALUE;
        int yMin = Integer.MAX_VALUE;
        
        int index;
        int length = items.length;
        for(int i = 0; i < length; i++){
            int []bounds = items[i].getBounds();
            // Bounds use the same layout as borders: four (x,y) pairs, with x in the even slots
            // and y in the odd slots.
            for(int j : new int[]{0,2,4,6}){
                if(bounds[j] > xMax) xMax = bounds[j];
                if(bounds[j] < xMin) xMin = bounds[j];
                
            }
            for(int k : new int[]{1,3,5,7}){
                if(bounds[k] > yMax) yMax = bounds[k];
                if(bounds[k] < yMin) yMin = bounds[k];
            }
        }
        
        // Neighbours wrap from 3 to 0 and from 0 to 3. For borders {0,0, 0,10, 10,10, 10,0},
        // corner 0 fails because 0 is not less than the next x of 0. Corner 1 passes because 0<10,
        // 10>0, 10>0 and 10>0. So slot 2 becomes (xMin,yMax), then (xMax,yMax), (xMax,yMin) and
        // (xMin,yMin).
        for (index = 0; index < 4; index++) {
            int p0x = borders[2 * index];
            int p0y = borders[2 * index + 1];
            int pndx = (index + 1) >= 4 ? 0 : (index + 1);
            pndx *= 2;
            int pn1x = borders[pndx];
            int pn1y = borders[pndx + 1];
            int pn2x = borders[((index - 1) < 0 ? 3 : (index - 1)) * 2];
            int pn2y = borders[((index - 1) < 0 ? 3 : (index - 1)) * 2 + 1];
            if (p0x < pn1x && p0y > pn2y && pn1y > pn2y && pn1x > pn2x)
                break;
        }
        index = index < 4 ? 2 * index : 4;
        
        // Offsets count from the x slot of the found corner (slot 4 if none passed) and wrap
        // modulo 8. Each x slot can only move out to xMin or
        // xMax, and each y slot only out to yMin or yMax.
        if (borders[index + 0] > xMin)
            borders[index + 0] = xMin;
        if (borders[(index + 1) % 8] < yMax)
            borders[(index + 1) % 8] = yMax;
        if (borders[(index + 2) % 8] < xMax)
            borders[(index + 2) % 8] = xMax;
        if (borders[(index + 3) % 8] < yMax)
            borders[(index + 3) % 8] = yMax;
        if (borders[(index + 4) % 8] < xMax)
            borders[(index + 4) % 8] = xMax;
        if (borders[(index + 5) % 8] > yMin)
            borders[(index + 5) % 8] = yMin;
        if (borders[(index + 6) % 8] > xMin)
            borders[(index + 6) % 8] = xMin;
        if (borders[(index + 7) % 8] > yMin)
            borders[(index + 7) % 8] = yMin;
        
    }

}
