package com.brivivel.android.app.model.features;

import java.util.Map;

/**
 * Something ordered by the priority map the server sends: one value per sorting key, plus
 * "manual" for the order set by hand (see DataUtils.PriorityComparator).
 */
public interface HasPriority {
    /**
     * May be null when the server sends no priority map.
     */
    Map<String, Double> getPriority();
}
