package com.fenrotro.rapbattle.utils;

import com.dinuscxj.refresh.IDragDistanceConverter;

/**
 * Damps the pull: the offset follows the finger at first and eases towards twice the refresh
 * distance, reaching the refresh distance after about 1.4 times that much finger travel.
 */
public class DragDistanceConverterEg implements IDragDistanceConverter {
    @Override
    public float convert(float scrollDistance, float refreshDistance) {
        return (float) (2 * refreshDistance * (1 - Math.exp(-scrollDistance / (2 * refreshDistance))));
    }
}
