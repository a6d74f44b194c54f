package com.dradara.gpx;

import com.dradara.geoimport.Cancellation;
import com.dradara.geoimport.ScanStatus;
import com.dradara.project.Project;
import com.dradara.image.ImageCodec;
import com.dradara.sensor.FileSource;
import com.dradara.sensor.FolderSource;
import com.dradara.desktop.model.ThumbnailModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Класс создания миниатюр (thumbnail) для источников проекта.
 * <p>
 * Основные функции:
 * <ul>
 *   <li>Генерация превью для файловых источников</li>
 *   <li>Сохранение миниатюр в БД проекта</li>
 *   <li>Обработка файлов и папок рекурсивно</li>
 *   <li>Поддержка прогресс-репортинга и отмены операций</li>
 * </ul>
 *
 * Особенности:
 * <ul>
 *   <li>Генерация под блокировкой (используется synchronized)</li>
 *   <li>Незавершённые миниатюры создаются повторно</li>
 * </ul>
 */
public class ThumbnailCreator {
    // Словарь для логирования
    private static final Logger LOG = LoggerFactory.getLogger(ThumbnailCreator.class);
    /**
     * Written in front of every log message of this class.
     */
    private final static String PREFIX = "Thumbnail creator. ";

    /**
     * Размер создаваемого превью
     */
    public static final int THUMBNAIL_SIZE = 256;

    private final Project project;
    private final ProgressListener progressListener;
    private final Cancellation cancelToken;

    // Синхронизация для создания thumbnail
    private final Object lock = new Object();

    // Состояние обработки
    private FileSource currentSource;
    /**
     * Set to the number of file sources when a full run starts. progressCurrent counts only files
     * that exist, so it can end below the total.
     */
    private int progressTotal;
    private int progressCurrent;

    /**
     * Конструктор создателя миниатюр
     *
     * @param project Текущий проект
     * @param progressListener Слушатель прогресса
     * @param cancelToken Токен для отмены операции
     */
    public ThumbnailCreator(Project project, ProgressListener progressListener, Cancellation cancelToken) {
        this.project = project;
        this.progressListener = progressListener != null ? progressListener : ProgressListener.NO_OP;
        this.cancelToken = cancelToken != null ? cancelToken : Cancellation.NONE;
    }

    /**
     * Конструктор без слушателя и токена отмены
     */
    private ThumbnailCreator(Project project) {
        this(project, ProgressListener.NO_OP, Cancellation.NONE);
    }

    /**
     * Возвращает источник, который в данный момент обрабатывается
     */
    public FileSource getCurrentSource() {
        return currentSource;
    }

    /**
     * Возвращает текущий прогресс обработки
     */
    public int getProgressCurrent() {
        return progressCurrent;
    }

    /**
     * Возвращает общее количество источников
     */
    public int getProgressTotal() {
        return progressTotal;
    }

    /**
     * Запускает процесс создания миниатюр для всего проекта
     *
     * @return {@link ScanStatus#SUCCESS} или {@link ScanStatus#CANCELLED}
     */
    public final ScanStatus run() {
        // Получаем корень проекта
        var root = project.getRoot();
        // The total counts file sources from the tree as it is now, missing files included.
        progressTotal = root.getFileSourceCount();
        progressCurrent = 0;
        progressListener.setTotal(progressTotal);

        LOG.info(PREFIX + "Start: {}, source total: {}", root.getPath(), progressTotal);

        // Рекурсивный обход файловой системы
        ScanStatus result = processFolder(root);

        LOG.info(PREFIX + "Completed: {}", root.getPath());

        return result;
    }

    /**
     * Обрабатывает папку и всех её потомков
     *
     * @param folder Папка для обработки
     * @return {@link ScanStatus#SUCCESS} или {@link ScanStatus#CANCELLED}
     */
    public final ScanStatus processFolder(FolderSource folder) {

        // Проверка отмены
        if (cancelToken.isCancelled()) {
            return ScanStatus.CANCELLED;
        }

        // Итерация по дочерним элементам
        for (var node : folder.getChilds()) {

            // Повторная проверка отмены
            if (cancelToken.isCancelled()) {
                // Checked before each child, so cancelling stops the walk between files and never
                // in the middle of one.
                return ScanStatus.CANCELLED;
            }

            // Файловый источник - создаем миниатюру
            if (node instanceof FileSource) {
                var source = (FileSource) node;
                processFile(source);
            }

            // Подпапка - рекурсивная обработка
            else if (node instanceof FolderSource) {
                var src = (FolderSource) node;
                // The nested result is ignored here. A cancel is still reported by the final check
                // below.
                processFolder(src);
            }
        }

        // Финальная проверка отмены
        if (cancelToken.isCancelled()) {
            // Catches a cancel that happened in the last child or in a nested folder.
            return ScanStatus.CANCELLED;
        }
        return ScanStatus.SUCCESS;
    }

    /**
     * Обрабатывает отдельный файл
     * Выполняется под блокировкой
     */
    private void processFile(FileSource source) {
        // Serialises thumbnail creation with the shared lock, including calls made through
        // submitSource from other threads. The progress fields are also only changed under it.
        synchronized (lock) {
            // Пропускаем несуществующие файлы
            if (!source.getPathExists().get()) {
                return;
            }

            // Создаем миниатюру
            createThumbnail(source);
        }
    }

    /**
     * Создает миниатюру для файлового источника
     * <p>
     * Алгоритм:
     * 1. Проверяет существующую миниатюру
     * 2. Если миниатюра незавершена или отсутствует - создает новую
     * 3. Использует реестр рендереров проекта
     * 4. Сериализует результат в байты
     * 5. Обновляет запись в БД
     */
    private void createThumbnail(FileSource source) {

        // Текущий источник для отслеживания
        currentSource = source;

        // Обновление прогресса
        progressCurrent++;
        // Counted before the skip check, so thumbnails that are already finished still advance the
        // progress.
        progressListener.setCurrent(progressCurrent);

        // 1. Пытаемся получить существующую запись
        var r = project.getThumbnailDb().getThumbnailByEntity(source);

        // 2. Если миниатюры нет - создаем новую запись
        if (r == null) {
            r = new ThumbnailModel(source);
        }
        // 3. Если миниатюра есть и завершена - пропускаем
        else if (r.getUnfinishedAttr().isFalse()) {
            // Only records whose unfinished flag is explicitly false are skipped. Unfinished
            // records are rendered again on every run.
            return;
        }

        // 4. Создаем изображение через реестр рендереров
        var renderers = project.getThumbnailRenderers();
        var image = renderers.render(source);

        // 5. Флаг незавершённости берём из реестра рендереров
        r.getUnfinishedAttr().set(renderers.accepts(source));

        // 6. Сериализуем изображение
        byte[] bytes = null;
        if (image != null) {
            bytes = ImageCodec.toPng(image);
        }

        // 7. Если удалось создать - сохраняем в БД
        if (bytes != null) {
            r.getImageDataAttr().set(bytes);
            // A failed render saves nothing. A new record is never written in that case, and an
            // existing record keeps its old image and flag.
            project.getThumbnailDb().saveThumbnail(r);
        }

        // Логирование результата
        LOG.info(PREFIX + "Creating finish for {}: bytes={}, unfinished={}",
                source.getPath(),
                bytes == null ? "null" : bytes.length,
                r.getUnfinishedAttr().get());
    }

    /**
     * Создает миниатюру для произвольного файлового источника
     */
    public final void submitSource(FileSource source) {
        processFile(source);
    }

    /**
     * Создает миниатюры для всех источников в папке рекурсивно
     */
    public final void submitSourceEntry(FolderSource parent) {
        processFolder(parent);
    }

    public Project getProject() {
        return project;
    }
}
