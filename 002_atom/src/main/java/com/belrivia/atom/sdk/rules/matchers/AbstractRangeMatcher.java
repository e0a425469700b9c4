/*
 * Base for range rules built from JSON; parts holds a nested range rule that subclasses apply to
 * each session's inner sessions.
 */
package com.belrivia.atom.sdk.rules.matchers;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.belrivia.atom.sdk.models.UserSession;
import com.belrivia.atom.sdk.utils.Consumer;

import java.util.List;

public abstract class AbstractRangeMatcher extends RangeMatcher {

    @SerializedName("parts")
    private final RangeMatcher parts;

    public AbstractRangeMatcher(String json) {
        Gson gson = new Gson();
        // Gson fills a temporary instance of the runtime subclass, and only its parts value is
        // copied onto this object.
        AbstractRangeMatcher abstractRangeMatcher = gson.fromJson(json, this.getClass());
        this.parts = abstractRangeMatcher.parts;
    }

    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public abstract void match(List<UserSession> userSessions, boolean isSlot, Consumer<Boolean> final_consumer);

    public RangeMatcher getPartsMatcher() {
        return this.parts;
    }
}
