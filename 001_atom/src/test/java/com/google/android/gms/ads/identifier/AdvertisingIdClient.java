package com.google.android.gms.ads.identifier;

import android.content.Context;

/**
 * Test double of Play services' advertising-id client (not served from Maven Central), with the
 * members the SDK reaches by reflection. A test sets {@link #id}; null means no id.
 */
public class AdvertisingIdClient {

    /**
     * A test sets this before the SDK asks for an id.
     */
    public static volatile String id;

    public static Info getAdvertisingIdInfo(Context context) {
        return new Info(id);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            // Limited ad tracking is always reported off, whatever id holds.
            return false;
        }
    }
}
