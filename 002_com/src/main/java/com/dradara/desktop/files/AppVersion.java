package com.dradara.desktop.files;

import com.dradara.plugin.indicator.VersionComparator;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Program version "major.minor[.patch]", optionally with a leading "v" and a trailing suffix
 * such as "-SNAPSHOT".
 */
public final class AppVersion {

    /** What {@link #parse} gives for text that is no version. */
    public static final AppVersion UNKNOWN = new AppVersion(0, 0, 0, "unknown");

    /** By major, then minor, then patch; suffixes are not compared. */
    public static final Comparator<AppVersion> ORDER = Comparator.comparing(
            v -> v.major + "." + v.minor + "." + v.patch, VersionComparator::compareVersions);

    /**
     * "v1.2" gives 1.2.0, and "1.2.3-SNAPSHOT" keeps "-SNAPSHOT" as suffix; any tail without
     * spaces is accepted, so "1.2beta" parses too.
     */
    private static final Pattern PATTERN = Pattern.compile("v?(\\d+)\\.(\\d+)(?:\\.(\\d+))?(\\S*)");

    private final int major;
    private final int minor;
    private final int patch;
    private final String text;

    private AppVersion(int major, int minor, int patch, String text) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.text = text;
    }

    public static AppVersion parse(String text) {
        // Null, blank, or text with inner spaces fails the whole-string match and gives UNKNOWN.
        Matcher m = text == null ? null : PATTERN.matcher(text.trim());
        if (m == null || !m.matches()) {
            return UNKNOWN;
        }
        // A missing patch counts as 0, so "1.2" and "1.2.0" order alike.
        return new AppVersion(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                m.group(3) == null ? 0 : Integer.parseInt(m.group(3)), text.trim());
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getPatch() {
        return patch;
    }

    @Override
    public String toString() {
        // The trimmed text as given, or "unknown" for UNKNOWN.
        return text;
    }
}
