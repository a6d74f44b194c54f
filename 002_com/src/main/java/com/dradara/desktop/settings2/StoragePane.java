/*
 * Shows where the project file lives and how much space the cache directory takes, with buttons to
 * reveal the project folder and to empty the cache. The constructor stores the cache path once in
 * a field, builds both rows, then fills the shared cacheSizeLabel through refreshCacheSize.
 * Clearing asks for confirmation, deletes everything beneath the cache directory while keeping the
 * directory itself, and logs each path it fails to remove. It then recomputes the size so the
 * label reflects what actually remains.
 */
package com.dradara.desktop.settings2;

import com.dradara.project.Project;
import com.dradara.desktop.dialogs.DialogStyler;
import com.dradara.desktop.files.DesktopFileOpener;
import com.dradara.desktop.i18n.Translator;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Вкладка настроек «Хранилище» — путь файла проекта с возможностью открыть
 * папку проекта в файловом менеджере и размер кэша с командой его очистки.
 *
 * Подписи кнопок и диалог подтверждения берутся из ресурсов через ключи.
 */
public final class StoragePane extends VBox {

    private static final Logger LOG = LoggerFactory.getLogger(StoragePane.class);

    // --- ключи ресурсов ---

    private static final String PREFIX = "ProjectSettings.Storage";

    public static final String PROJECT_FILE  = PREFIX + ".projectFile";
    public static final String CACHE_SIZE    = PREFIX + ".cacheSize";
    public static final String OPEN_FOLDER   = PREFIX + ".openFolder";
    public static final String CLEAR_CACHE   = PREFIX + ".clearCache";
    public static final String CONFIRM_TITLE = PREFIX + ".confirmTitle";
    public static final String CONFIRM_MESSAGE = PREFIX + ".confirmMessage";

    private static final double LABEL_WIDTH = 180;

    private final Translator messages = new Translator();
    /**
     * Created up front and placed in the cache row, so refreshCacheSize can change its text later
     * without rebuilding the row.
     */
    private final Label cacheSizeLabel = new Label();
    /**
     * Null when the project reports no cache directory. In that case the clear button is disabled
     * and the size reads 0 B.
     */
    private Path cacheDirectory;

    public StoragePane(Project project) {
        super(14);
        setPadding(new Insets(24));
        setFillWidth(true);

        Path projectFile = project.getFile();
        Path projectFolder = project.getDirectory();
        // Must be assigned before createCacheRow runs, because that method reads it to decide
        // whether the clear button is enabled.
        this.cacheDirectory = project.getCacheDirectory() == null
                ? null
                : project.getCacheDirectory().toPath();

        getChildren().addAll(
                createRow(projectFile, projectFolder),
                createCacheRow());
        // Runs after the rows are added, since it only sets text on the label already in the
        // layout.
        refreshCacheSize();
    }

    private HBox createRow(Path projectFile, Path projectFolder) {
        Label label = new Label(messages.translate(PROJECT_FILE) + ":");
        label.setMinWidth(LABEL_WIDTH);

        Label path = new Label(projectFile == null ? "—" : projectFile.toString());
        path.setWrapText(true);

        Button openFolder = new Button(messages.translate(OPEN_FOLDER));
        // With no project folder the button is disabled, so a click never passes a null path to
        // the opener.
        openFolder.setDisable(projectFolder == null);
        openFolder.setOnAction(e -> DesktopFileOpener.revealInFileManager(projectFolder));

        HBox row = new HBox(12, label, path, openFolder);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private HBox createCacheRow() {
        Label label = new Label(messages.translate(CACHE_SIZE) + ":");
        label.setMinWidth(LABEL_WIDTH);

        Button clear = new Button(messages.translate(CLEAR_CACHE));
        clear.setDisable(cacheDirectory == null);
        clear.setOnAction(e -> clearCache());

        HBox row = new HBox(12, label, cacheSizeLabel, clear);
        row.setAlignment(Pos.CENTER_LEFT);
        return row;
    }

    private void clearCache() {
        boolean confirmed = DialogStyler.confirm(
                messages.translate(CONFIRM_TITLE),
                messages.translate(CONFIRM_MESSAGE));
        // Cancelling leaves the cache untouched and also skips the refresh, as does a null cache
        // directory below.
        if (!confirmed) {
            return;
        }
        if (cacheDirectory == null) {
            return;
        }
        try {
            Path dir = cacheDirectory;
            // Удаляем содержимое, не сам каталог.
            if (Files.isDirectory(dir)) {
                try (Stream<Path> walk = Files.walk(dir)) {
                    // Reverse path order puts a child such as cache/a/b before its parent cache/a,
                    // so files go before the directories that hold them, and filtering out the
                    // root keeps it. If a child cannot be deleted, its parent is still non-empty
                    // and also fails, and each failure is logged on its own.
                    walk.filter(p -> !p.equals(dir))
                            .sorted(Comparator.reverseOrder())
                            .forEach(p -> {
                                try {
                                    Files.deleteIfExists(p);
                                } catch (IOException ex) {
                                    LOG.warn("Не удалось удалить {}", p, ex);
                                }
                            });
                }
            }
        } catch (IOException ex) {
            // Reached when walking the cache directory itself fails. The label is still refreshed
            // afterwards.
            LOG.warn("Не удалось очистить кеш: {}", cacheDirectory, ex);
        }
        // Runs after both success and failure, so the label shows what remains, for example 0 B
        // after a full clear.
        refreshCacheSize();
    }

    private void refreshCacheSize() {
        long size = directorySize(cacheDirectory);
        cacheSizeLabel.setText(formatSize(size));
    }

    /** Рекурсивно удаляет содержимое каталога, но не сам {@code dir}. */
    private static void deleteRecursively(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.filter(p -> !p.equals(dir))
                    .sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException ex) {
                            LOG.warn("Не удалось удалить {}", p, ex);
                        }
                    });
        }
    }

    /** Размер всех файлов каталога рекурсивно (байты). */
    private static long directorySize(Path dir) {
        // A null or non-directory path counts as 0 rather than raising an error.
        if (dir == null || !Files.isDirectory(dir)) {
            return 0;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            // Only regular files are summed. A file whose size cannot be read adds 0 while the
            // rest still count, but failing to open the walk returns 0 for the whole directory.
            return walk.filter(Files::isRegularFile)
                    .mapToLong(p -> {
                        try {
                            return Files.size(p);
                        } catch (IOException ex) {
                            return 0L;
                        }
                    })
                    .sum();
        } catch (IOException ex) {
            return 0;
        }
    }

    /**
     * Same binary scaling as the sources tab, but zero or negative prints as 0 B. For example,
     * 3221225472 bytes is 3072 MB, so it reaches the GB branch and prints 3.00 GB.
     */
    private static String formatSize(long bytes) {
        if (bytes <= 0) {
            return "0 B";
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
}
