package com.belrivia.atom.sdk.rules.matchers;

import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.models.UserSessionData;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session that fails the session rules is skipped; it does not fail the whole list.
 */
public class AnyRangeMatcher extends AbstractRangeMatcher {

    public int continuous;
    public int matches;

    public AnyRangeMatcher(JSONObject json) throws JSONException {
        super(json);
    }

    public int getMatches() {
        return matches;
    }

    public void setMatches(Integer matches) {
        this.matches = matches;
    }

    public Integer getContinuous() {
        return continuous;
    }

    public void setContinuous(Integer continuous) {
        this.continuous = continuous;
    }

    @Override
    public void match(List<UserSessionData> userSession, boolean isResultRequired, AtomConsumer<Boolean> atomConsumer) {
        List<Boolean> matchSessionResults = new ArrayList<>();

        for (UserSessionData userSessionData : userSession) {
            //Extracting session data
            AtomLogger.infoLog(AllRangeMatcher.class.getSimpleName(), "Found session count for day " + userSessionData.getDayIndex() + " slot " + userSessionData.getSlotIndex());
            //Total seconds per session
            int totalTime = userSessionData.getSessionTime();
            //Total Sessions per period
            int totalCount = userSessionData.getSessionCount();
            //Avg usage per session
            double avgTime = userSessionData.getTimeAvg() > 0 && userSessionData.getSessionCount() > 0 ? userSessionData.getTimeAvg() / userSessionData.getSessionCount() : 0;
            //Avg Usage per period
            double avgCount = userSessionData.getCountAvg() > 0 && userSessionData.getSessionCount() > 0 ? userSessionData.getCountAvg() / userSessionData.getSessionCount() : 0;

            boolean matchSessionDataResult = matchSessionData(totalTime, totalCount, avgTime, avgCount);

            if (matchSessionDataResult) {
                RangeMatcher partsMatcher = getPartsMatcher();
                if(partsMatcher != null){
                    //First check parts matcher
                    partsMatcher.match(userSessionData, isResultRequired, matchResult -> matchSessionResults.add(matchResult));
                }else if(atomConsumer != null){
                    //If no parts matcher found then we match root,
                    atomConsumer.accept(Boolean.TRUE);
                    return;
                }
            }
        }

        //Fails if any parts matcher reported a mismatch
        if (atomConsumer != null) {
            // Empty input, or input where no session matches the session rules, yields FALSE.
            atomConsumer.accept(!matchSessionResults.isEmpty() && !matchSessionResults.contains(Boolean.FALSE));
        }
    }

    /**
     * When a parts matcher exists, the caller's consumer goes straight to it, so its result
     * becomes the final answer.
     */
    @Override
    public void match(UserSessionData userSession, boolean isResultRequired, AtomConsumer<Boolean> atomConsumer) {
        //Total seconds per session
        int totalTime = userSession.getSessionTime();
        //Total Sessions per period
        int totalCount = userSession.getSessionCount();
        //Avg usage per session
        double avgTime = userSession.getTimeAvg() > 0 && userSession.getSessionCount() > 0 ? userSession.getTimeAvg() / userSession.getSessionCount() : 0;
        //Avg Usage per period
        double avgCount = userSession.getCountAvg() > 0 && userSession.getSessionCount() > 0 ? userSession.getCountAvg() / userSession.getSessionCount() : 0;

        boolean matchSessionDataResult = matchSessionData(totalTime, totalCount, avgTime, avgCount);

        if(matchSessionDataResult){
            RangeMatcher partsMatcher = getPartsMatcher();
            if(partsMatcher != null){
                //First check parts matcher
                partsMatcher.match(userSession, isResultRequired, atomConsumer);
            }else if(atomConsumer != null){
                //If no parts matcher found then we match root,
                atomConsumer.accept(Boolean.TRUE);
            }
        }else if(atomConsumer != null){
            atomConsumer.accept(Boolean.FALSE);
        }
    }
}
