/*
 * Decides whether a device fits a demographic class from its installed apps. findMatchedApps lists
 * packages without the system flag and reads the bundled app_classification XML into name, package
 * and score entries. It keeps only the entries whose package is installed, and the result is
 * cached in a static list shared by every instance. matchesScore picks one score column from the
 * identity, averages that column over the cached apps and compares the mean with the minimum
 * score. match wraps it so that any runtime failure becomes false.
 */
package com.belrivia.atom.sdk.models.config;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.belrivia.atom.R;
import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.models.AppDetails;
import com.belrivia.atom.sdk.rules.matchers.AppsBasedClassificationIdentity;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class AppsBasedClassificationMatcher {

    private String identifier;

    /**
     * Filled on the first scan that returns and then reused for the life of the process, so apps
     * installed or removed later are not seen; it stays null when a scan throws, so the next match
     * scans again.
     */
    private static List<AppDetails> matchedApps = null;

    public AppsBasedClassificationMatcher(String identifier) {
        this.identifier = identifier;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String identifier() {
        return identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    private List<AppDetails> findMatchedApps(Context context) {
        // Local list, separate from the static cache; only the final filter loop fills it, so a
        // parse error returns it empty.
        List<AppDetails> matchedApps = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        List<ApplicationInfo> applications = pm.getInstalledApplications(PackageManager.GET_META_DATA);

        // Filter out system apps and get installed non-system apps
        List<PackageInfo> nonSystemPackages = new ArrayList<>();
        for (ApplicationInfo app : applications) {
            // An app counts as non-system when the FLAG_SYSTEM bit is clear, whatever other flags
            // are set.
            if ((app.flags & ApplicationInfo.FLAG_SYSTEM) == 0) { // Check FLAG_SYSTEM
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(app.packageName, 0);
                    nonSystemPackages.add(packageInfo);
                } catch (PackageManager.NameNotFoundException e) {
                    // A package that disappears between the two lookups aborts the whole scan;
                    // match turns this into false, and the cache stays null.
                    throw new RuntimeException(e);
                }
            }
        }

        try{
            // Each app element holds package, name and one real element per score, and a score's
            // position among its real elements is its column index.
            XmlPullParser parser = context.getResources().getXml(R.xml.app_classification);

            int eventType = parser.getEventType();
            String currentTag = null;
            String appName = null;
            String appUrl = null;
            List<Double> appValues = new ArrayList<>();
            List<AppDetails> appDetailsList = new ArrayList<>();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        currentTag = parser.getName();
                        if ("app".equals(currentTag)) {
                            appName = null;
                            appUrl = null;
                            appValues = new ArrayList<>();
                        }
                        break;

                    // Text is kept only while currentTag is set, that is, right after a start tag;
                    // whitespace after an end tag is ignored because END_TAG clears currentTag.
                    case XmlPullParser.TEXT:
                        if (currentTag != null) {
                            switch (currentTag) {
                                case "package":
                                    appUrl = parser.getText();
                                    break;
                                case "name":
                                    appName = parser.getText();
                                    break;
                                case "real":
                                    // A non-numeric score throws NumberFormatException, which
                                    // match reports as no match.
                                    appValues.add(Double.parseDouble(parser.getText()));
                                    break;
                            }
                        }
                        break;

                    case XmlPullParser.END_TAG:
                        currentTag = parser.getName();
                        // An app missing its name or package text is dropped; missing scores are
                        // allowed and later leave the app out of the average.
                        if ("app".equals(currentTag) && appName != null && appUrl != null) {
                            AppDetails appDetails = new AppDetails(appUrl, appName, appValues);
                            appDetailsList.add(appDetails);
                        }
                        currentTag = null; // Reset currentTag for the next <app> block
                        break;

                    case XmlPullParser.START_DOCUMENT:
                        break;
                }

                eventType = parser.next();
            }

            // Keep only the listed apps that are installed
            for (AppDetails appDetails : appDetailsList) {
                // The break stops at the first installed match, but an app listed twice in the XML
                // is still added twice and counts twice in the mean.
                for(PackageInfo packageInfo : nonSystemPackages) {
                    if(packageInfo.packageName.equals(appDetails.getUrl())){
                        matchedApps.add(appDetails);
                        break;
                    }
                }
            }

        } catch (XmlPullParserException | IOException e) {
            // After a parse or read error the method returns an empty list, which matchesScore
            // caches, so later matches report false without rescanning.
            AtomLogger.exception(this.getClass().getSimpleName(), e.getMessage());
            System.err.println("Error reading XML: " + e.getMessage());
        }

        return matchedApps;
    }

    /**
     * Reports exactly once: whether the mean score of the installed listed apps in the identity's
     * column is above minimumScore; false when no listed app is installed or the scan fails
     * (including a null identity).
     */
    public void match(float minimumScore, AppsBasedClassificationIdentity identifierEnum, Context context, AtomConsumer<Boolean> consumer) {
        boolean result;
        try {
            result = matchesScore(minimumScore, identifierEnum, context);
        } catch (RuntimeException e) {
            AtomLogger.exception(this.getClass().getSimpleName(), "Apps classification failed: " + e);
            result = false;
        }
        if (consumer != null) {
            consumer.accept(result);
        }
    }

    private boolean matchesScore(float minimumScore, AppsBasedClassificationIdentity identifierEnum, Context context) {
        // The Context passed to the first call is the one used for the scan.
        if(matchedApps == null){
            matchedApps = findMatchedApps(context);
        }

        if(!matchedApps.isEmpty()) {
            // Maps the identity to a position in each app's score list: AGE_25_44 takes the
            // default, column 3, and the others use 4 to 7. A null identity makes this switch
            // throw NullPointerException, which match turns into false.
            int index = switch (identifierEnum) {
                case AGE_16_24 -> 4;
                case AGE_45_PLUS -> 5;
                case GENDER_MALE -> 6;
                case GENDER_FEMALE -> 7;
                default -> 3;
            };

            double sum = 0.0;
            int count = 0;

            for (AppDetails appDetails : matchedApps) {
                // Apps with too few scores for the column are left out of the average.
                if (appDetails != null && appDetails.getValues() != null && appDetails.getValues().size() > index) {
                    double value = appDetails.getValues().get(index);
                    sum += value;
                    count++;
                }
            }

            // Example: GENDER_MALE reads column 6, and scores 0.6 and 0.8 average 0.7, which beats
            // a minimum of 0.5. With no usable scores the average is 0.0, so the result is true
            // only for a negative minimum.
            double average = count > 0 ? sum / count : 0.0;

            return average > minimumScore;
        }else{
            return false;
        }
    }

    public static final class Builder {
        private String identifier;

        public Builder setIdentifier(String identifier) {
            this.identifier = identifier;
            return this;
        }

        public AppsBasedClassificationMatcher build() {
            return new AppsBasedClassificationMatcher(identifier);
        }
    }
}
