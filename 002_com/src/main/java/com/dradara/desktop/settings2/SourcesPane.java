/*
 * Builds a read-only summary of the project's sources. The constructor walks the source tree once
 * through computeStats, which counts nodes per SourceType in an EnumMap and adds up the disk size
 * of each file that resolveFile can locate. It then lays the results out as a two-column grid of
 * translated labels and values. The figures are taken only at construction and are never
 * recomputed. formatSize turns the byte total into a short readable string.
 */
package com.dradara.desktop.settings2;

import com.dradara.project.Project;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.ItemContainer;
import com.dradara.sensor.SourceNode;
import com.dradara.sdk.SourceType;
import com.dradara.desktop.i18n.Translator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;

/**
 * Вкладка настроек «Источники» — счётчики мультимедиа-элементов по типам
 * (видео / фото / гео / прочее) и примерный общий размер файлов на диске.
 *
 * Счётчики считаются прямо из дерева проекта; размер суммируется по файлам
 * источников. Редактировать здесь нечего — это сводка по проекту.
 * Все подписи — ключи ресурсов.
 */
public final class SourcesPane extends VBox {

    private static final String PREFIX = "ProjectSettings.Sources";

    // --- ключи ресурсов ---

    public static final String TITLE       = PREFIX + ".title";
    public static final String TYPE_VIDEO  = PREFIX + ".type.video";
    public static final String TYPE_IMAGE  = PREFIX + ".type.image";
    public static final String TYPE_GEO    = PREFIX + ".type.geo";
    public static final String TYPE_OTHER  = PREFIX + ".type.other";
    public static final String TOTAL_SIZE  = PREFIX + ".totalSize";

    private final Translator messages = new Translator();

    public SourcesPane(Project project) {
        super(14);
        setPadding(new Insets(24));
        setFillWidth(true);

        // Stats are gathered before any control is built, so an empty or rootless project simply
        // yields zero counts and a dash for the size.
        SourceStats stats = computeStats(project);

        Label title = new Label(messages.translate(TITLE));
        title.getStyleClass().add("text-h3");

        GridPane grid = new GridPane();
        grid.setHgap(20);
        grid.setVgap(8);

        // The row index advances after each label/value pair so that column 0 and column 1 stay
        // aligned. A type with no nodes has no map entry and shows 0 through getOrDefault.
        int row = 0;
        grid.add(new Label(messages.translate(TYPE_VIDEO) + ":"), 0, row);
        grid.add(new Label(String.valueOf(
                stats.countsByType.getOrDefault(SourceType.VIDEO, 0))), 1, row);
        row++;
        grid.add(new Label(messages.translate(TYPE_IMAGE) + ":"), 0, row);
        grid.add(new Label(String.valueOf(
                stats.countsByType.getOrDefault(SourceType.IMAGE, 0))), 1, row);
        row++;
        grid.add(new Label(messages.translate(TYPE_GEO) + ":"), 0, row);
        // The geo row shows the GPX count.
        grid.add(new Label(String.valueOf(
                stats.countsByType.getOrDefault(SourceType.GPX, 0))), 1, row);
        row++;
        // The "other" row adds the TELEMIGER and FOLDER counts, so 2 and 3 show as 5. Any
        // SourceType besides the five read here is counted in the map but gets no row.
        int other = stats.countsByType.getOrDefault(SourceType.TELEMIGER, 0)
                + stats.countsByType.getOrDefault(SourceType.FOLDER, 0);
        grid.add(new Label(messages.translate(TYPE_OTHER) + ":"), 0, row);
        grid.add(new Label(String.valueOf(other)), 1, row);
        row++;
        grid.add(new Label(messages.translate(TOTAL_SIZE) + ":"), 0, row);
        grid.add(new Label(formatSize(stats.totalBytes)), 1, row);

        getChildren().addAll(title, grid);
    }

    /**
     * Считает счётчики по типам и общий размер файлов источников рекурсивно.
     * В размер идут только обычные файлы.
     */
    private static SourceStats computeStats(Project project) {
        SourceStats stats = new SourceStats();
        FolderSource root = project.getRoot();
        // Both early returns hand back an empty map and zero bytes, which the pane shows as zeros
        // and a dash.
        if (root == null) {
            return stats;
        }
        ItemContainer<SourceNode> all = root.getChildsRecurse();
        if (all == null) {
            return stats;
        }
        for (SourceNode node : all) {
            SourceType type = node.getType();
            // merge stores 1 for the first node of a type and adds 1 for each later one, so every
            // visited node is counted exactly once.
            stats.countsByType.merge(type, 1, Integer::sum);

            // Размер считаем только для узлов, у которых есть собственный файл.
            Path file = resolveFile(project, node);
            if (file != null) {
                try {
                    // Only regular files add to the total, so directories and missing paths
                    // contribute nothing. A size read that throws does not stop the loop.
                    if (Files.isRegularFile(file)) {
                        stats.totalBytes += Files.size(file);
                    }
                } catch (IOException ignored) {
                    // недоступный файл пропускаем
                }
            }
        }
        return stats;
    }

    /**
     * Returns null instead of throwing for any failure, including a null result from getSourceFile
     * that makes toPath throw. Such a node still counts by type but adds no size.
     */
    private static Path resolveFile(Project project, SourceNode node) {
        try {
            return project.getSourceFile(node.getModel()).toPath();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Uses binary steps: values under 1024 print as bytes, and each further unit divides by 1024.
     * For example, 1536 gives 1.5 KB and 5242880 gives 5.0 MB, while zero or negative shows a
     * dash. String.format uses the default locale, so the decimal separator may be a comma.
     */
    private static String formatSize(long bytes) {
        if (bytes <= 0) {
            return "—";
        }
        if (bytes < 1024) {
            return bytes + " B";
        }
        double kb = bytes / 1024.0;
        if (kb < 1024) {
            return String.format("%.1f KB", kb);
        }
        double mb = kb / 1024.0;
        if (mb < 1024) {
            return String.format("%.1f MB", mb);
        }
        double gb = mb / 1024.0;
        return String.format("%.2f GB", gb);
    }

    /** Счётчики по типам источников и общий размер. */
    private static final class SourceStats {
        /**
         * EnumMap iterates in enum order, and absent types have no entry rather than a zero.
         */
        final Map<SourceType, Integer> countsByType = new EnumMap<>(SourceType.class);
        long totalBytes;
    }
}
