package com.belrivia.atom.sdk;

import com.belrivia.atom.sdk.utils.Threads;
import com.belrivia.atom.sdk.utils.fi.AtomConsumer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class to cache device information
 */
public class DeviceInfo {
    public String device;
    public int major;
    public int minor;
    public final static String UNKNOWN = "unknown";
    public String version;

    public static DeviceInfo instance;

    /**
     * Fields start as defaults and are filled in later on a background thread, so a caller may
     * read "unknown", 0 and a null version right after construction.
     */
    public DeviceInfo() {
        device = UNKNOWN;
        major = 0;
        minor = 0;

        readModel(model -> {
            // "[^0-9]*" always finds a match, possibly empty, so device becomes the text before
            // the first digit, or "" when the name starts with a digit.
            Matcher matcher = Pattern.compile("[^0-9]*").matcher(model);
            if (matcher.find()) {
                device = matcher.group();
            }
            // Only a "digits,digits" pair is taken; a name like "abc12" leaves major and minor at
            // 0. Very long digit runs make parseInt throw.
            matcher = Pattern.compile("[0-9]+,[0-9]+").matcher(model);
            if (matcher.find()) {
                String[] parts = matcher.group().split(",");
                major = (parts.length > 0) ? Integer.parseInt(parts[0]) : 0;
                minor = (parts.length > 1) ? Integer.parseInt(parts[1]) : 0;
            }
            // version is set only inside the callback, so it stays null until the background read
            // finishes.
            version = getVersionFromProperties();
        });
    }

    /**
     * Singleton usage to get instance of class.
     * @return the instance of DeviceInfo
     */
    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }

        return instance;
    }

    public String locale() {
        return Locale.getDefault().toString().toLowerCase();
    }

    public String timezone() {
        String timezone = TimeZone.getDefault().getID();
        return timezone != null ? timezone.toLowerCase() : null;
    }

    public String model() {
        // Rebuilds the form parsed in the constructor, e.g. device "abc", major 3, minor 1 gives
        // "abc3,1".
        return device + major + "," + minor;
    }

    public String version() {
        return version;
    }

    public final String getVersionFromProperties() {
        try {
            Properties prop = new Properties();
            InputStream inputStream = Objects.requireNonNull(getClass().getClassLoader())
                    .getResourceAsStream("version.properties");

            if (inputStream == null) {
                return DeviceInfo.UNKNOWN;
            }
            try (InputStream in = inputStream) {
                prop.load(in);
            }
            return prop.getProperty("version.info", DeviceInfo.UNKNOWN);
        } catch (IOException ioException) {
            AtomLogger.errorLog(DeviceInfo.class.getSimpleName(), "Failed to load  version Info. Error: "
                    + ioException.getMessage());
            return DeviceInfo.UNKNOWN;
        }
    }

    public final void readModel(final AtomConsumer<String> callback) {
        Threads.runOnBackgroundThread(() -> {
            String modelName;
            try {
                // The device name is taken from the local host name, not from any build property.
                InetAddress inetAddress = InetAddress.getLocalHost();
                modelName = inetAddress.getHostName();
                if ( callback != null ) {
                    callback.accept(modelName);
                }
            } catch (Exception e) {
                AtomLogger.errorLog(DeviceInfo.class.getSimpleName(), "Failed to get local host. Error: "
                        + e.getMessage());
                if ( callback != null ) {
                    callback.accept(UNKNOWN);
                }
            }
        });
    }
}
