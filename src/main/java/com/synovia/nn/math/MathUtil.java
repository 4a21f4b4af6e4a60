package com.synovia.nn.math;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Static helpers for shape arithmetic and index sorting.
 */
public class MathUtil {


    /**
     * Output {width, height} of pooling. It rounds up, so a last partial window still produces an
     * output. Example: width 5, pool 2, stride 2, no padding gives ceil(3/2)+1 = 3.
     */
    public static int [] getPoolDimension (int imageWidth, int imageHeight,
                                    int  poolWidth, int poolHeight,
                                    int paddingX, int paddingY,
                                    int strideX, int strideY) {
        int [] dim = new int [2];
        // The cast to double keeps the division from truncating before ceil is applied.
        dim[1] = (int) Math.ceil(((double) imageHeight + 2 * paddingY - poolHeight) / strideY) + 1;
        dim[0] = (int) Math.ceil(((double) imageWidth + 2 * paddingX - poolWidth) / strideX) +1 ;

        // With padding, a window that would start at or beyond image plus one padding side covers
        // only padding, so it is dropped.
        if (paddingX > 0 || paddingY > 0) {
            if ((dim[1] - 1) * strideY >= imageHeight + paddingY)
                --dim[1];
            if ((dim[0] - 1) * strideX >= imageWidth + paddingX)
                --dim[0];
        }
        return dim;
    }

    /**
     * Output {width, height} of convolution, using integer division that rounds down. Example:
     * width 5, conv 3, padding 1, stride 2 gives (5+2-3)/2+1 = 3.
     */
    public static int [] getConvDimension(int imageWidth, int imageHeight,
                                  int convWidth, int convHeight,
                                  int paddingX, int paddingY,
                                  int strideX, int strideY) {
        int [] dim = new int[2];
        dim[0] = (imageWidth + 2 * paddingX - convWidth) / strideX + 1;
        dim[1] = (imageHeight + 2 * paddingY - convHeight) / strideY + 1;
        return dim;
    }


    /**
     * returns a copy of the index that lead to the sorted passed vector
     *
     * <p>if you need to obtain an arrangement of rows or reorder whichever data structure
     * into chunks
     * @param arr the array coming from
     * @return index referring to the sorted arrangement of the passed vector
     */
    public static int[] argSort(final float arr[]){
        // Boxed Integer indices are needed because Arrays.sort takes a Comparator only for object
        // arrays.
        Integer[] idx = new Integer[arr.length];
        for (int i = 0; i < arr.length; i++) {
            idx[i] = i;
        }
        // The object sort is stable, so equal values keep their original order. Float.compare
        // places NaN last and orders -0.0 before 0.0.
        Arrays.sort(idx, new Comparator<Integer>() {
            @Override
            public int compare(final Integer o1, final Integer o2) {
                return Float.compare(arr[o1],arr[o2]);
            }
        });

        int[] arrIdx = new int[idx.length];
        for (int i = 0; i < idx.length; i++) {
            arrIdx[i] = idx[i].intValue();
        }
        return arrIdx;

    }
}
