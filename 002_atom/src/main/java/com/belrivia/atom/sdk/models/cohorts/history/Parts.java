/*
 * Holds a total count, slot integers and an All, the innermost level reached through Any.
 */
package com.belrivia.atom.sdk.models.cohorts.history;

import java.util.List;

public class Parts {
    private int totalCount;
    private List<Integer> slots;
    private All all;

    public int getTotalCount() {
        return totalCount;
    }

    public List<Integer> getSlots() {
        return slots;
    }

    public All getAll() {
        return all;
    }
}
