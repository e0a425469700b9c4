package com.belrivia.atom.sdk.gaid;

import android.content.Context;

import com.belrivia.atom.sdk.Atom;
import com.belrivia.atom.sdk.AtomLogger;
import com.belrivia.atom.sdk.utils.Threads;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

/**
 * Reads the Google advertising id through Play services' AdvertisingIdClient, reached by
 * reflection so the SDK does not depend on Play services.
 */
public class GoogleAdvertisingClientInfo {

    /**
     * An id of all zeros is answered as null, the same as no id.
     */
    public static final String ZERO_ID = "00000000-0000-0000-0000-000000000000";

    /**
     * The context is held for as long as this object lives.
     */
    public final Context context;

    public GoogleAdvertisingClientInfo(Context context) {
        this.context = context;
    }

    /**
     * Answers once, on a background thread (the client blocks): the id, or null when Play services'
     * client is absent or fails, ad tracking is limited, or the id is all zeros.
     */
    public void getAdvertisingId(AtomConsumer<String> consumer) {
        Threads.runOnBackgroundThread(() -> {
            String id = null;
            try {
                Class<?> client = Class.forName(Atom.GOOGLE_ADVERTISING_ID_CLIENT_CLASS_NAME);
                // The method is static, so invoke gets null as the target. The call blocks, which
                // is why it runs off the calling thread.
                Object info = client.getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
                // A null result from isLimitAdTrackingEnabled makes the unboxing throw; the catch
                // below then leaves the id null.
                if (info != null && !(Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info)) {
                    id = (String) info.getClass().getMethod("getId").invoke(info);
                }
            } catch (ClassNotFoundException e) {
                AtomLogger.infoLog(GoogleAdvertisingClientInfo.class.getSimpleName(), "Google advertising id client not found");
            } catch (Exception e) {
                AtomLogger.errorLog(GoogleAdvertisingClientInfo.class.getSimpleName(), "Error reading advertising id: " + e);
            }
            // The consumer is called exactly once, with null after any failure.
            consumer.accept(ZERO_ID.equals(id) ? null : id);
        });
    }
}
