/*
 * Adds an optional nested parts matcher to the range rules that RangeMatcher reads from JSON, and
 * leaves both match overloads to subclasses.
 */
package com.belrivia.atom.sdk.rules.matchers;

import androidx.annotation.VisibleForTesting;

import com.belrivia.atom.sdk.models.UserSessionData;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractRangeMatcher extends RangeMatcher {

    public final RangeMatcher parts;

    public AbstractRangeMatcher(JSONObject json) throws JSONException {
        super(json);

        // Without a "parts" key the field is null and getPartsMatcher returns null, which
        // subclasses check before matching nested session data.
        if (json.has("parts")) {
            parts = new RangeMatcher(json.getJSONObject("parts"));
        } else {
            parts = null;
        }
    }

    public RangeMatcher getPartsMatcher() {
        return parts;
    }

    @VisibleForTesting
    @Override
    public abstract void match(List<UserSessionData> userSession, boolean isResultRequired, AtomConsumer<Boolean> atomConsumer);

    @VisibleForTesting
    @Override
    public abstract void match(UserSessionData userSession, boolean isResultRequired, AtomConsumer<Boolean> atomConsumer);
}
