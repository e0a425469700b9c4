/*
 * Holds slot integers with an All and an Any; unlike Dands it also carries an All.
 */
package com.belrivia.atom.sdk.models.cohorts.history;

import java.util.List;

public class Dors {
    private List<Integer> slots;
    private All all;
    private Any any;

    public List<Integer> getSlots() {
        return slots;
    }

    public All getAll() {
        return all;
    }

    public Any getAny() {
        return any;
    }
}
