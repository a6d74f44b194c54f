/*
 * Gathers identifying text about a source file into an ordered map. A reader is chosen by source
 * type: container tags from video via FFmpeg, the creator attribute of a GPX root element, or the
 * printable head of a Telemiger file. Each reader adds only non-empty values and logs failures
 * instead of throwing, so the result may be empty but is not null. When anything was found, a
 * _flat entry joins all values with spaces.
 */
package com.dradara.gpx;

import com.dradara.sensor.SourceNode;
import com.dradara.sdk.SourceType;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extracts metadata from media files.
 * Reads: make, model, device_make, device_model, encoder,
 * GPX creator, Telemiger device model.
 */
public class MetadataReader {

    private static final Logger LOG = LoggerFactory.getLogger(MetadataReader.class);

    public static final String FLAT_KEY = "_flat";

    public static final String MAKE_KEY = "make";
    public static final String MODEL_KEY = "model";
    public static final String DEVICE_MAKE_KEY = "device_make";
    public static final String DEVICE_MODEL_KEY = "device_model";
    public static final String ENCODER_KEY = "encoder";
    public static final String CREATOR_KEY = "creator";

    /**
     * Only these tag names are copied from video metadata. The creator key is filled only by the
     * GPX reader.
     */
    private static final String[] METADATA_KEYS = new String[]{
            MAKE_KEY, MODEL_KEY, DEVICE_MAKE_KEY, DEVICE_MODEL_KEY, ENCODER_KEY
    };

    /**
     * Matches the first creator attribute inside a gpx start tag, in any letter case. Group 1 is
     * the double-quoted value, which cannot contain a double quote. For example, <gpx
     * version="1.1" creator="MyApp"> yields MyApp.
     */
    private static final Pattern GPX_CREATOR_PATTERN =
            Pattern.compile("<gpx[^>]*\\bcreator\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /**
     * Reads all available metadata for the given source node.
     * A synthetic "_flat" key contains all values concatenated with spaces.
     */
    public static Map<String, String> readMetadata(SourceNode src) {
        // LinkedHashMap keeps insertion order, and that order fixes the order of values in the
        // flat string.
        Map<String, String> out = new LinkedHashMap<>();
        if (src == null) {
            return out;
        }

        SourceType type = src.getType();
        if (type == null) {
            return out;
        }

        Path path = src.getPath();
        if (path == null) {
            return out;
        }

        // Any type other than these three adds nothing, so the map stays empty and no _flat entry
        // is added.
        switch (type) {
            case VIDEO -> readVideoMetadata(path, out);
            case GPX -> readGpxCreator(path, out);
            case TELEMIGER -> readTelemigerModel(path, out);
            default -> {
            }
        }

        // _flat is added after the readers have run, so joinValues sees only real entries.
        if (!out.isEmpty()) {
            out.put(FLAT_KEY, joinValues(out));
        }

        return out;
    }

    private static void readVideoMetadata(Path path, Map<String, String> out) {
        // try-with-resources closes the grabber even if start or tag reading throws. Any exception
        // is logged as a warning, and entries already added are kept.
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path.toFile())) {
            grabber.start();

            Map<String, String> tags = grabber.getMetadata();
            if (tags != null) {
                for (String key : METADATA_KEYS) {
                    String v = tags.get(key);
                    if (v != null && !v.isEmpty()) {
                        out.put(key, v);
                    }
                }
            }

            grabber.stop();
        } catch (Exception e) {
            LOG.warn("Failed to read video metadata for {}: {}", path, e.toString());
        }
    }

    private static void readGpxCreator(Path path, Map<String, String> out) {
        try {
            // Only the first 4096 bytes are searched, so a creator attribute beyond that point is
            // not found.
            String text = readHead(path, 4096);
            Matcher m = GPX_CREATOR_PATTERN.matcher(text);
            if (m.find()) {
                String creator = m.group(1).trim();
                if (!creator.isEmpty()) {
                    out.put(CREATOR_KEY, creator);
                }
            }
        } catch (IOException e) {
            LOG.warn("Failed to read GPX head for {}: {}", path, e.toString());
        }
    }

    private static void readTelemigerModel(Path path, Map<String, String> out) {
        try {
            // \p{Print} covers printable ASCII, so each run of other characters becomes one space.
            // For example, the bytes A B NUL NUL C D become "AB CD".
            String text = readHead(path, 512).replaceAll("[^\\p{Print}]+", " ").trim();
            if (!text.isEmpty()) {
                out.put(DEVICE_MODEL_KEY, text);
            }
        } catch (IOException e) {
            LOG.warn("Failed to read TMG head for {}: {}", path, e.toString());
        }
    }

    /**
     * A missing file gives an empty string rather than an error. Files shorter than maxBytes are
     * read whole. The bytes are decoded as UTF-8, so a multibyte character cut at the limit
     * decodes to a replacement character.
     */
    private static String readHead(Path path, int maxBytes) throws IOException {
        if (!Files.exists(path)) {
            return "";
        }

        try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "r")) {
            // Taking the minimum with maxBytes keeps the length within int range before the cast.
            int size = (int) Math.min(maxBytes, raf.length());
            byte[] buf = new byte[size];
            raf.readFully(buf);
            return new String(buf, StandardCharsets.UTF_8);
        }
    }

    private static String joinValues(Map<String, String> metadata) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : metadata.entrySet()) {
            // Skipping the _flat entry means a map that already holds _flat does not nest it
            // inside the new value.
            if (FLAT_KEY.equals(e.getKey())) {
                continue;
            }
            String v = e.getValue();
            if (v == null || v.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(v);
        }
        return sb.toString();
    }

    /**
     * Case-insensitive "contains" test, null-safe.
     */
    public static boolean containsIgnoreCase(String haystack, String needle) {
        // An empty needle returns false here, where String.contains would return true.
        if (haystack == null || needle == null || needle.isEmpty()) {
            return false;
        }
        // Lowercasing with Locale.ROOT gives the same result whatever the default locale is.
        return haystack.toLowerCase(Locale.ROOT).contains(needle.toLowerCase(Locale.ROOT));
    }
}
