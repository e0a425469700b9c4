/*
 * Lazily builds one instance that takes a device label and two version numbers from the local host
 * name, and reads an SDK version string from the classpath resource "version.properties". These
 * values are computed once in the constructor and never change afterwards; locale and timezone are
 * read fresh on each call.
 */
package com.belrivia.atom.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.Locale;
import java.util.Objects;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInfo {
    private String device = "unknown";
    private final String version;
    private int major = 0;
    private int minor = 0;
    private static DeviceInfo instance;


    private DeviceInfo() {
        // readModel gives the host name, or "unknown" if the lookup fails.
        String source = readModel();
        // Takes the leading run of non-digits. Because "[^0-9]*" can match nothing, a name that
        // starts with a digit gives an empty device string. Example: "host12,3x" gives device
        // "host", major 12 and minor 3.
        Pattern deviceP = Pattern.compile("[^0-9]*");
        Matcher deviceM = deviceP.matcher(source);
        if (deviceM.find()) {
            device = deviceM.group();
        }
        // Needs digits, a comma, then digits. Without such a pair, major and minor stay 0; a digit
        // run too large for an int makes parseInt throw from the constructor.
        Pattern versionPattern = Pattern.compile("[0-9]+,[0-9]+");
        Matcher versionMatcher = versionPattern.matcher(source);
        if (versionMatcher.find()) {
            String[] arr = versionMatcher.group().split(",");
            major = arr.length > 0 ? Integer.parseInt(arr[0]) : 0;
            minor = arr.length > 1 ? Integer.parseInt(arr[1]) : 0;
        }

        version = getVersionFromProperties();
    }


    /**
     * Returns "unknown" when the resource or the "version.info" key is missing, or when reading
     * fails.
     */
    private String getVersionFromProperties() {
        try {
            Properties properties = new Properties();
            InputStream inputStream = Objects.requireNonNull(getClass().getClassLoader()).getResourceAsStream("version.properties");

            if (inputStream == null) {
                return "unknown";
            }
            try (InputStream in = inputStream) {
                properties.load(in);
            }
            return properties.getProperty("version.info", "unknown");
        } catch (IOException e) {
            AtomLogger.exception(getClass().getSimpleName(), e.getMessage());
            return "unknown";
        }
    }

    /**
     * Synchronized, so concurrent first calls still create only one instance.
     */
    public synchronized static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    private String readModel() {
        String line = "unknown";

        try {
            InetAddress address = InetAddress.getLocalHost();
            line = address.getHostName();
        } catch (Exception e) {
            AtomLogger.exception(getClass().getSimpleName(), e.getMessage());
        }

        return line;
    }

    /**
     * Lowercased, so "en_US" becomes "en_us".
     */
    public String locale() {
        return Locale.getDefault().toString().toLowerCase();
    }

    public String timezone() {
        String value = TimeZone.getDefault().getID();
        return value != null ? value.toLowerCase() : null;
    }

    /**
     * Joins the parsed parts: "host" with 12 and 3 gives "host12,3"; if the host lookup fails, the
     * result is "unknown0,0".
     */
    public String model() {
        return device + major + "," + minor;
    }

    public String version() {
        return version;
    }
}
