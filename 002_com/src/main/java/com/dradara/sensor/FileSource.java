/*
 * Abstract source node for a single file. Its path, title, name and extension are fixed at
 * construction from the source model. The path is the project directory, then the model's folder
 * if it has one, then name.extension, and the title is the file name.
 */
package com.dradara.sensor;

import com.dradara.project.Project;
import com.dradara.project.model.Source;
import com.dradara.sdk.IFileSource;

import java.io.File;
import java.nio.file.Path;

import org.cydebex.text.TextUtils;

public abstract class FileSource extends SourceNode
        implements IFileSource {

    /**
     * Путь к файлу с учетом папок
     */
    private final Path path;

    /**
     * Заголовок
     */
    private final String title;

    /**
     * Название файла
     */
    private final String fileName;

    /**
     * Расширение файла
     */
    private final String extension;

    public FileSource(Project project, FolderSource parent, Source model) {
        super(project, parent, model);

        var projectPath = project.getDirectory();

        fileName = model.getFileNameAttr().getEmptyIfNull();
        extension = model.getExtAttr().getEmptyIfNull();
        title = fileName;

        // Example: name "track", extension "gpx" and folder "data" give <project>/data/track.gpx;
        // an empty extension still leaves the trailing dot, as in "track.".
        var name = fileName + "." + extension;
        var loc = model.getFolderAttr().getEmptyIfNull();

        // An empty or missing folder leaves the file directly under the project directory.
        if (!TextUtils.isEmpty(loc)) {
            projectPath = projectPath.resolve(loc);
        }

        this.path = projectPath.resolve(name);
    }

    @Override
    public Path getPath() {
        return path;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public String getFileName() {
        return fileName;
    }

    public String getExtension() {
        return extension;
    }

    public long getFileSizeBytes() {
        File file = path == null ? null : path.toFile();
        // A missing file reports 0 bytes rather than throwing.
        if (file == null || !file.exists()) {
            return 0L;
        }
        return file.length();
    }

    public boolean isFileExists() {
        // Reads the inherited path-exists state instead of checking the file system, unlike
        // getFileSizeBytes.
        return getPathExists().get();
    }
}
