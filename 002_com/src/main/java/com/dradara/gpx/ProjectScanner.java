package com.dradara.gpx;

import com.dradara.geoimport.Cancellation;
import com.dradara.geoimport.ScanStatus;
import com.dradara.project.Project;
import com.dradara.sensor.FileSource;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.GpxSource;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.ImageSource2;
import com.dradara.sensor.SourceList;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.TelemigerSource;
import com.dradara.sensor.VideoSource;
import com.dradara.desktop.model.ImageSource;
import com.dradara.project.model.Source;
import com.dradara.desktop.model.TelemigerSourceModel;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс для сканирования папок и файлов проекта и создания узлов
 * <ul>
 * <li>{@link SourceNode}</li>
 * <li>{@link FolderSource}</li>
 * <li>{@link VideoSource}</li>
 * </ul>
 */
public class ProjectScanner {

    // Константы - логирование и идентификация
    private static final Logger LOG = LoggerFactory.getLogger(ProjectScanner.class); // Логгер класса
    /**
     * Written in front of every log message of this class so its lines can be told apart from the
     * other background tasks.
     */
    private final static String PREFIX = "Project scanner. "; // Префикс сообщений

    /**
     * Список "отвергнутых" путей - файлов и папок, для которых не удалось создать
     * подходящий {@link SourceNode}.
     * Нужен для избежания повторных попыток обработки то, что уже "не пригодно".
     */
    private final static ArrayList<String> ignoredPaths = new ArrayList<>();

    /**
     * Флаг первого запуска для вывода подробной информации
     */
    private static boolean firstRun = true;

    // Поля - внешние зависимости
    private final Project project; // Текущий проект
    private final ProgressListener progressListener; // Слушатель прогресса
    private final Cancellation cancelToken; // Токен отмены

    /**
     * Создает сканер проекта
     *
     * @param project Проект для сканирования
     * @param progressListener Слушатель прогресса (может быть null)
     * @param cancelToken Токен для отмены операции (может быть null)
     */
    public ProjectScanner(Project project, ProgressListener progressListener, Cancellation cancelToken) {
        this.project = project;
        // A null listener is swapped for NO_OP here, so no later call needs a null check.
        this.progressListener = progressListener != null ? progressListener : ProgressListener.NO_OP;
        this.cancelToken = cancelToken != null ? cancelToken : Cancellation.NONE;
    }

    /**
     * Создает сканер без слушателя и токена отмены
     *
     * @param project Проект для сканирования
     */
    private ProjectScanner(Project project) {
        this(project, ProgressListener.NO_OP, Cancellation.NONE);
    }

    /**
     * Запускает сканирование проекта
     *
     * @return {@link ScanStatus#SUCCESS} если операция завершена, {@link ScanStatus#CANCELLED} если отменена
     */
    public final ScanStatus run() {
        // Инициализация прогресса
        progressListener.setTotal(0);

        // Получаем корневую папку проекта
        var root = project.getRoot();

        // Запускаем рекурсивное сканирование папок
        ScanStatus result = scanFolder(root);

        // При первом запуске выводим детальный отчет
        if (firstRun) {
            // Only the very first scan of the process writes this report. The flag is static and
            // is shared by all scanner instances.
            LOG.info(PREFIX + "Completed: {}", root.getPath());
            logReady(root);
        }
        // Cleared whether the scan finished or was aborted, so an aborted first scan still
        // suppresses the report on every later run.
        firstRun = false;

        return result;
    }

    /**
     * Рекурсивно сканирует папку на наличие подпапок и файлов
     * <p>
     * Метод:
     * 1. Обновляет статус существования папки
     * 2. Если папка существует - обрабатывает ее содержимое
     * 3. Рекурсивно проходит по подпапкам
     * 4. Проверяет существование файлов
     *
     * @param folder Папка для сканирования
     * @return {@link ScanStatus#SUCCESS} если успешно, {@link ScanStatus#CANCELLED} если отменено
     */
    public final ScanStatus scanFolder(FolderSource folder) {

        // Проверяем отмену операции
        if (cancelToken.isCancelled()) {
            // Checked before any file system access, so a cancelled token leaves this folder and
            // everything below it unvisited.
            return ScanStatus.CANCELLED;
        }

        // Проверяем существование папки
        folder.getPathExists().set(folder.getPath().toFile().exists());

        // Для существующих папок обрабатываем содержимое
        if (folder.getPathExists().get()) {
            // New files are added before the loop below, so nodes created here are walked in this
            // same pass. New subfolders get scanned right away.
            addNewSources(folder);
        }

        // Рекурсивно обрабатываем подпапки и файлы
        for (var node : folder.getChilds()) {
            // Проверяем отмену операции
            if (cancelToken.isCancelled()) {
                return ScanStatus.CANCELLED;
            }

            // Обработка подпапки (рекурсивно)
            if (node instanceof FolderSource childFolder) {
                // The child's result is dropped. A cancel inside a subfolder is seen by the check
                // at the top of the next iteration, or not at all if this was the last child.
                scanFolder(childFolder);
            }
            // Обработка файла - проверяем существование
            else if (node instanceof FileSource fileSource) {
                // Files only get their existence flag refreshed. Nodes already present are never
                // removed, even when the file is gone.
                fileSource.getPathExists().set(fileSource.getPath().toFile().exists());
            }
        }
        return ScanStatus.SUCCESS;
    }

    /**
     * Проверяет, является ли файл системной кэш папкой
     *
     * @param file Проверяемый файл
     * @return true если это кэш папка, иначе false
     */
    private static boolean isCacheDir(File file) {
        // Only a directory named exactly ".cache" counts. A plain file with that name is still
        // processed.
        if (file.isDirectory() && ".cache".equals(file.getName())) {
            return true;
        }
        return false;
    }

    /**
     * Сортирует список файлов
     *
     * @param files Массив файлов для сортировки
     * @return Отсортированный массив
     */
    private static File[] sortFiles(File[] files) {
        // Sorts in place by the File natural order, so new nodes are added in name order. A null
        // array, which listFiles gives when the folder cannot be listed, makes this throw.
        Arrays.sort(files);
        return files;
    }

    /**
     * Создает com.dradara.project.model.FolderSource для папки
     *
     * @param folder Папка для конвертации
     * @return Созданный com.dradara.project.model.FolderSource или null, если это не папка
     */
    private com.dradara.project.model.FolderSource createFolderSource(File folder) {
        if (!folder.isDirectory())
            return null;

        // Relative paths are taken by cutting the project file's directory plus one separator off
        // the front. Example: parent "/p" and folder "/p/a/b" give "a/b". A path that is not
        // longer than the prefix gives "".
        String projectFilePath = project.getProjectFile().getParent();
        String folderPath = folder.getPath();
        String relativePath = "";
        if (projectFilePath.length() < folderPath.length()) {
            relativePath = folderPath.substring(projectFilePath.length() + 1);
        }

        String parentPath = folder.getParent();
        String parentRelativePath = "";
        // For a folder directly under the project directory, the parent equals the prefix, so the
        // folder attribute stays "".
        if (projectFilePath.length() < parentPath.length()) {
            parentRelativePath = parentPath.substring(projectFilePath.length() + 1);
        }

        com.dradara.project.model.FolderSource src = new com.dradara.project.model.FolderSource();
        src.getFolderAttr().set(parentRelativePath);
        src.getFileNameAttr().set(relativePath);
        src.getExtAttr().set("");
        src.getTypeAttr().set("folder");
        return src;
    }

    /**
     * Создает соответствующий тип источника для файла на основе его расширения
     *
     * @param file Файл для конвертации
     * @return Созданный Source или null если файл не поддерживается
     */
    private Source createFileSource(File file) {
        if (!file.isFile())
            return null;
        String ext = getExtension(file);
        Source source = null;

        switch (ext.toLowerCase()) {
            case "gpx":
                source = new com.dradara.project.model.GpxSource();
                break;
            case "mp4":
            case "mov":
                source = new com.dradara.project.model.VideoSource();
                break;
            case "jpg":
            case "jpeg":
            case "png":
            case "bmp":
            case "gif":
            case "tif":
            case "tiff":
                source = new ImageSource();
                break;
            case "tmg":
                source = new TelemigerSourceModel();
                break;
        }
        if (source == null) {
            return null;
        }

        String name = file.getName();
        // Drops the extension and its dot. Example: "run.GPX" with ext "GPX" gives "run". The
        // extension keeps its original case even though the switch matched it in lower case.
        name = name.substring(0, name.length() - ext.length() - 1);
        String projectFilePath = project.getProjectFile().getParent();
        String parentPath = file.getParent();

        String relativePath = "";
        if (projectFilePath.length() < parentPath.length()) {
            relativePath = parentPath.substring(projectFilePath.length() + 1);
        }

        source.getFolderAttr().set(relativePath);
        source.getFileNameAttr().set(name);
        source.getExtAttr().set(ext);
        source.getTypeAttr().setByFileExtension(ext);

        return source;
    }

    /**
     * Находит источник в списке по пути к файлу
     *
     * @param folder Папка-источник
     * @param list Список источников
     * @param file Искомый файл
     * @return Найденный Source или null
     */
    private static Source findSourceByFile(FolderSource folder, com.dradara.project.model.SourceList list, File file) {
        Path path = folder.getPath();
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            Source src = (Source) iterator.next();
            // A match means the stored file name resolved against this folder's path equals the
            // listed file exactly as a string. Any difference in separators or case misses, and a
            // new record gets created.
            Path pathToFile = path.resolve(src.getFileName());
            String fileToSrc = file.toString();
            String srcToFile = pathToFile.toFile().toString();
            if (fileToSrc.equals(srcToFile)){
                return src;
            }
        }
        return null;
    }

    /**
     * Проверяет, находится ли путь в списке "отвергнутых"
     *
     * @param file Проверяемый файл
     * @return true если путь проигнорирован, иначе false
     */
    private static boolean isIgnored(File file) {
        // Linear scan of a static, process-wide list that only ever grows. A path rejected once is
        // skipped by every later scan, for every project, until the process restarts.
        for (String path : ignoredPaths) {
            if (path.equals(file.toString())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Добавляет путь в список "отвергнутых"
     *
     * @param file Файл для добавления
     */
    private static void addIgnored(File file) {
        ignoredPaths.add(file.toString());
    }

    /**
     * Создает запись {@link Source} для файла или папки,
     * если это возможно и поддерживается.
     *
     * @param file Файл или папка для конвертации
     * @return Созданный Source или null если не поддерживается
     */
    private Source createSourceForFile(File file) {

        // Обработка папки
        if (file.isDirectory())
        {

            // Unreachable inside the isDirectory branch. The same holds for the isFile check
            // further down.
            if (!file.isDirectory()) {
                return null;
            }
            String projectFilePath = project.getProjectFile().getParent();
            String folderPath = file.getPath();
            String relativePath = "";
            // Same prefix rule as in createFolderSource: the project directory length plus one
            // separator is cut off.
            if (projectFilePath.length() < folderPath.length()) {
                relativePath = folderPath.substring(projectFilePath.length() + 1);
            }

            String parentPath = file.getParent();
            String parentRelativePath = "";
            if (projectFilePath.length() < parentPath.length()) {
                parentRelativePath = parentPath.substring(projectFilePath.length() + 1);
            }

            Source src = new com.dradara.project.model.FolderSource();
            src.getFolderAttr().set(parentRelativePath);
            src.getFileNameAttr().set(relativePath);
            src.getExtAttr().set("");
            src.getTypeAttr().set("folder");
            return src;
        }
        // Обработка файла
        else if (file.isFile())
        {
            if (!file.isFile()) {
                return null;
            }

            // Получаем расширение файла
            String fileExt  = getExtension(file);
            Source source = null;

            // Определяем тип источника по расширению
            switch (fileExt .toLowerCase()) {
                case "gpx":
                    source = new com.dradara.project.model.GpxSource();
                    break;
                case "mp4":
                case "mov":
                    source = new com.dradara.project.model.VideoSource();
                    break;
                case "jpg":
                case "jpeg":
                case "png":
                case "bmp":
                case "gif":
                case "tif":
                case "tiff":
                    source = new ImageSource();
                    break;
                case "tmg":
                    source = new TelemigerSourceModel();
                    break;
            }

            // Если тип файла не поддерживается
            if (source == null) {
                return null;
            }

            // Извлекаем имя файла без расширения
            String fileName = file.getName();
            // The name before the last dot. getExtension gives "" for names without a dot, but
            // such files never reach this line because the switch leaves source null.
            fileName = fileName.substring(0, fileName.length() - fileExt.length() - 1);

            // Вычисляем относительный путь папки
            String projectFilePath = project.getProjectFile().getParent();
            String parentPath = file.getParent();
            String relativePath = "";
            if (projectFilePath.length() < parentPath.length()) {
                relativePath = parentPath.substring(projectFilePath.length() + 1);
            }

            // Заполняем атрибуты источника
            source.getFolderAttr().set(relativePath);
            source.getFileNameAttr().set(fileName);
            source.getExtAttr().set(fileExt);
            source.getTypeAttr().setByFileExtension(fileExt);

            return source;
        }

        // Неизвестный тип файловой системы
        else {
            return null;
        }
    }

    /**
     * Обрабатывает файлы внутри папки, создавая соответствующие источники данных
     * <p>
     * Алгоритм:
     * 1. Получает текущий список дочерних элементов
     * 2. Сортирует файлы в папке
     * 3. Для каждого файла:
     *    a. Пропускает служебные папки ("кэш")
     *    b. Проверяет существование в текущем списке
     *    c. Проверяет, не является ли путь проигнорированным
     *    d. Ищет или создает источник данных в БД
     *    e. Создает SourceNode для источника
     *    f. Добавляет в список дочерних элементов
     *
     * @param folder Папка для обработки
     */
    private void addNewSources(FolderSource folder) {

        // Получаем текущий список дочерних элементов
        SourceList items = folder.getChilds();

        // Ленивая инициализация - загружаем источники из БД при необходимости
        com.dradara.project.model.SourceList dbSources = null;

        // Сортировка файлов
        File[] listed = folder.getPath().toFile().listFiles();
        if (listed == null) {
            LOG.info(PREFIX + "Cannot list `{}`", folder.getPath());
            return;
        }
        File[] files = sortFiles(listed);

        // Обработка каждого файла
        for (File file : files) {
            // Пропускаем служебные директории
            if (isCacheDir(file)) {
                // Cache directories are skipped without being recorded as ignored, so they are
                // checked again each time.
                continue;
            }

            // Если файл уже есть в списке - пропускаем
            if (items.findByFile(file) != null) {
                // Files that already have a node are skipped before the database is touched. This
                // keeps rescans cheap.
                continue;
            }

            // Если путь ранее был отвергнут - пропускаем
            if (isIgnored(file)) {
                continue;
            }

            // При первом необходимом обращении загружаем источники из БД
            if (dbSources == null) {
                // The folder's records are loaded at most once per call, and only when at least
                // one unknown file is present.
                dbSources = project.getSourceDb().findByFolder(folder);
            }

            // Ищем источник в БД по пути к файлу
            Source src = findSourceByFile(folder, dbSources, file);

            // Если в БД не найден - создаем новый
            if (src == null) {
                // A database record is reused when one exists, so node identity survives across
                // sessions. Only files without a record are created here.
                src = createSourceForFile(file);

                // Если не удалось создать - добавляем в игнорируемые
                if (src == null) {
                    // Unsupported files and any entry that is neither file nor directory are
                    // remembered, so later scans skip them without rebuilding a source.
                    addIgnored(file);
                    LOG.info(PREFIX + "Ignore `{}`", file);
                    continue;
                }

                // Добавляем в БД и перечитываем источники
                project.getSourceDb().insert(src);
                // Re-read after the insert so that src becomes the stored record instead of the
                // unsaved object. If the re-read misses, src is null and the node factory below
                // rejects it.
                dbSources = project.getSourceDb().findByFolder(folder);

                // Находим добавленный источник
                src = findSourceByFile(folder, dbSources, file);
                LOG.info(PREFIX + "Add source in DB ({})", src);
            }

            // Создаем SourceNode для источника
            SourceNode newItem = createSourceNode(project, folder, src);

            // Reached when src has a type the factory does not handle, including null.
            if (newItem == null) {
                addIgnored(file);
                LOG.info(PREFIX + "Ignore `{}`", file);
                continue;
            }

            // Добавляем узел в дерево источников
            LOG.info(PREFIX + "Load source `{}` from folder `{}`", newItem.getRelativePath(), folder.getRelativePath());

            // Sensors are registered before the node becomes visible in the children list.
            registerSensors(newItem);
            items.add(newItem);
        }
    }

    private void registerSensors(SourceNode source){
        project.getSourceDb().getSensorsDb().loadSensors(source);
    }


    /**
     * Фабрика для создания {@link SourceNode} на основе типа данных
     *
     * @param project Текущий проект
     * @param parent Родительская папка
     * @param src Данные источника
     * @return Созданный SourceNode или null
     */
    private static SourceNode createSourceNode(Project project, FolderSource parent, Source src) {
        // The order of instanceof checks matters only if these data types are related. Each data
        // type maps to exactly one node type.
        if (src instanceof com.dradara.project.model.GpxSource) {
            return new GpxSource(project, parent, (com.dradara.project.model.GpxSource)src);
        }
        if (src instanceof com.dradara.project.model.VideoSource) {
            return new VideoSource(project, parent, (com.dradara.project.model.VideoSource)src);
        }
        if (src instanceof ImageSource) {
            return new ImageSource2(project, parent, (ImageSource)src);
        }
        if (src instanceof TelemigerSourceModel) {
            return new TelemigerSource(project, parent, (TelemigerSourceModel)src);
        }
        if (src instanceof com.dradara.project.model.FolderSource) {
            return new FolderSource(project, parent, (com.dradara.project.model.FolderSource)src);
        }
        return null;
    }

    /**
     * Рекурсивно выводит в лог информацию о всех обработанных элементах
     * (вызывается при первом запуске)
     *
     * @param folder Корневая папка для обхода
     */
    private void logReady(FolderSource folder) {
        for (var child : folder.getChilds()) {
            // Assumes every child implements ProjectItem. Any other child would throw
            // ClassCastException.
            LOG.info(PREFIX + "Ready: {} (id={})", child.getPath(), ((ProjectItem) child).getId());
            if (child instanceof FolderSource) {
                logReady((FolderSource) child);
            }
        }
    }

    /**
     * Вычисляет расширение файла
     *
     * @param f Файл для анализа
     * @return Расширение без точки или пустая строка
     */
    public static String getExtension(File f) {
        String ext = "";
        String fileName = f.getName();
        int i = fileName.lastIndexOf(".");
        // i == 0 covers hidden names such as ".gpx", which are treated as having no extension.
        // Example: "a.tar.gz" gives "gz".
        if(i <= 0){
            return ext;
        }
        return fileName.substring(i + 1);
    }
}
