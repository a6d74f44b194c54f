/*
 * Reads a few descriptive strings from a source file, chosen by source type: FFmpeg container
 * metadata for VIDEO, the creator attribute near the start of a GPX file, and the printable text
 * at the head of a TELEMIGER file. readMetadata hands one insertion-ordered map to a single
 * private reader, which adds entries and logs its own read errors instead of passing them on, so a
 * failed read just leaves that reader's keys out. A non-empty map then also gets FLAT_KEY holding
 * every value joined by spaces. containsIgnoreCase is a separate helper for matching text such as
 * these values.
 */
package com.dradara.geoimport;

import com.dradara.sensor.SourceNode;
import com.dradara.sdk.SourceType;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Извлекает метаданные из файла источника.
 *
 * <p>Дополнительный ключ {@link #FLAT_KEY} хранит «плоское» объединение всех
 * значений через пробел.
 *
 * <p>Поддерживаемые типы и ключи:
 * <ul>
 *   <li>VIDEO      - "make", "model", "device_make", "device_model", "encoder"</li>
 *   <li>GPX        - "creator" (поле атрибута в теге gpx)</li>
 *   <li>TELEMIGER  - "device_model" = печатаемое содержимое начала файла</li>
 * </ul>
 */
public class FileMetadataReader {

    private static final Logger LOG = LoggerFactory.getLogger(FileMetadataReader.class);

    /**
     * Ключ с «плоским» объединением всех значений через пробел.
     */
    public static final String FLAT_KEY = "_flat";

    // ---------------------------------------------------------------------------
    // Стандартные ключи для FFmpeg (VIDEO)
    // ---------------------------------------------------------------------------
    public static final String FFMPEG_MAKE_KEY      = "make";
    public static final String FFMPEG_MODEL_KEY     = "model";
    public static final String FFMPEG_ENCODER_KEY   = "encoder";

    // ---------------------------------------------------------------------------
    // Прочие ключи
    // ---------------------------------------------------------------------------
    public static final String GPX_CREATOR_KEY      = "creator";
    public static final String TMG_DEVICE_MAKE_KEY  = "device_make";
    public static final String TMG_DEVICE_MODEL_KEY = "device_model";

    /**
     * The order here fixes the order of video entries in the result and so in the flat value; the
     * literals device_make and device_model are the same strings as the TMG_ constants.
     */
    private static final String[] FFMPEG_META_KEYS = {
            FFMPEG_MAKE_KEY,
            FFMPEG_MODEL_KEY,
            "device_make",
            "device_model",
            FFMPEG_ENCODER_KEY
    };

    /** GPX: извлечь атрибут 'creator' из тега &lt;gpx ...&gt; */
    private static final Pattern GPX_CREATOR_PATTERN =
            Pattern.compile("<gpx[^>]*\\bcreator\\s*=\\s*\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    /**
     * Считывает все применимые метаданные файла.
     * Если источник {@code null} или его тип не поддерживается - возвращает пустую карту.
     * Если карта не пуста, добавляет ключ {@link #FLAT_KEY}.
     */
    public static Map<String, String> readMetadata(SourceNode source) {
        // LinkedHashMap keeps insertion order, so FLAT_KEY lands last and the joined value follows
        // the order in which the reader added its keys.
        Map<String, String> result = new LinkedHashMap<>();
        if (source == null) return result;

        SourceType type = source.getType();
        if (type == null) return result;

        Path path = source.getPath();
        if (path == null) return result;

        switch (type) {
            case VIDEO  -> readVideoMetadata(path, result);
            case GPX    -> readGpxCreator(path, result);
            case TELEMIGER -> readTmgModel(path, result);
            default -> { /* нет дополнительных метаданных */ }
        }

        // Добавляем плоский ключ - "склеиваем" все значения
        if (!result.isEmpty()) {
            // Example: a video whose make is X and model is Y yields make, model and _flat, with
            // _flat holding "X Y".
            result.put(FLAT_KEY, joinValues(result));
        }

        return result;
    }

    // ---------------------------------------------------------------------------
    // Private readers
    // ---------------------------------------------------------------------------

    private static void readVideoMetadata(Path path, Map<String, String> out) {
        // try-with-resources releases the grabber even when start or getMetadata throws; the
        // explicit stop runs only on the path where both succeed.
        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(path.toFile())) {
            grabber.start();
            Map<String, String> raw = grabber.getMetadata();
            if (raw != null) {
                for (String k : FFMPEG_META_KEYS) {
                    String v = raw.get(k);
                    // Missing and empty values are left out, so any video key present in the
                    // result has text.
                    if (v != null && !v.isEmpty()) {
                        out.put(k, v);
                    }
                }
            }
            grabber.stop();
        } catch (Exception e) {
            // Any exception is logged and not rethrown; keys copied before a failure in stop stay
            // in the map.
            LOG.warn("Failed to read video metadata for {}: {}", path, e.toString());
        }
    }

    private static void readGpxCreator(Path path, Map<String, String> out) {
        try {
            // Only the first 4096 bytes are searched, so a creator attribute that starts beyond
            // them is not found; the pattern ignores case and captures only a double-quoted value
            // inside the gpx tag.
            String content = readHead(path, 4096);
            Matcher m = GPX_CREATOR_PATTERN.matcher(content);
            if (m.find()) {
                // Surrounding whitespace is trimmed, and a blank creator adds no key.
                String creator = m.group(1).trim();
                if (!creator.isEmpty()) {
                    out.put(GPX_CREATOR_KEY, creator);
                }
            }
        } catch (IOException e) {
            LOG.warn("Failed to read GPX head for {}: {}", path, e.toString());
        }
    }

    private static void readTmgModel(Path path, Map<String, String> out) {
        try {
            String content = readHead(path, 512);
            // удаляем непечатаемые / служебные байты
            String model = content.replaceAll("[^\\p{Print}]+", " ").trim();
            if (!model.isEmpty()) {
                out.put(TMG_DEVICE_MODEL_KEY, model);
            }
        } catch (IOException e) {
            LOG.warn("Failed to read TMG head for {}: {}", path, e.toString());
        }
    }

    private static String readHead(Path path, int maxBytes) throws IOException {
        // A missing file reads as empty text, which both callers treat as finding nothing.
        if (!Files.exists(path)) return "";
        try (RandomAccessFile raf = new RandomAccessFile(path.toFile(), "r")) {
            // Reads min(maxBytes, file length) bytes, so a 100-byte file read with 512 yields 100
            // bytes; a UTF-8 character cut off at the end decodes as a replacement character.
            byte[] buf = new byte[(int) Math.min(maxBytes, raf.length())];
            raf.readFully(buf);
            return new String(buf, StandardCharsets.UTF_8);
        }
    }

    private static String joinValues(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : map.entrySet()) {
            // Skipping the flat key keeps an earlier joined value out of a new one; null or empty
            // values add neither text nor a separator.
            if (FLAT_KEY.equals(e.getKey())) continue;
            String v = e.getValue();
            if (v == null || v.isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(v);
        }
        return sb.toString();
    }

    /**
     * Проверяет, содержит ли строка {@code haystack} подстроку {@code needle}
     * без учёта регистра. Null-безопасно.
     */
    public static boolean containsIgnoreCase(String haystack, String needle) {
        // An empty needle returns false instead of matching every string.
        if (haystack == null || needle == null || needle.isEmpty()) return false;
        // Locale.ROOT keeps case folding independent of the default locale, which matters for
        // letters such as the Turkish dotted i.
        return haystack.toLowerCase(java.util.Locale.ROOT)
                .contains(needle.toLowerCase(java.util.Locale.ROOT));
    }

}
