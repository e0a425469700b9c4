/*
 * Holds a list of slot integers and an Any that wraps one Parts.
 */
package com.belrivia.atom.sdk.models.cohorts.history;

import java.util.List;

public class Dands {
    private List<Integer> slots;
    private Any any;

    public List<Integer> getSlots() {
        return slots;
    }

    public Any getAny() {
        return any;
    }
}
