package com.dradara.gpx;

import com.dradara.geoimport.Cancellation;
import com.dradara.geoimport.ScanStatus;
import com.dradara.project.Project;
import com.dradara.media.MediaMetadataLoader;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.ItemContainer;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.VideoSource;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Парсер исходных видеофайлов проекта.
 * <p>
 * Основные функции:
 * <ul>
 *   <li>Извлечение метаданных из видео</li>
 *   <li>Сохранение метаданных в БД проекта</li>
 *   <li>Поддержка прогресс-репортинга и отмены операций</li>
 * </ul>
 *
 * Особенности:
 * <ul>
 *   <li>Работает с VideoSource</li>
 *   <li>Пропускает уже обработанные файлы</li>
 *   <li>Использует MediaMetadataLoader для извлечения данных</li>
 * </ul>
 */
public class SourceParser {
    /**
     * No message prefix is used in this class.
     */
    private static final Logger LOG = LoggerFactory.getLogger(SourceParser.class);

    // Проект и утилиты
    private final Project project; // Текущий проект
    private final ProgressListener progressListener; // Слушатель прогресса
    private final Cancellation cancelToken; // Токен отмены

    // Текущее состояние обработки
    private VideoSource currentSource; // Текущий обрабатываемый источник

    /**
     * Конструктор с полным набором параметров
     *
     * @param project Текущий проект
     * @param progressListener Слушатель прогресса
     * @param cancelToken Токен для отмены операции
     */
    public SourceParser(Project project, ProgressListener progressListener, Cancellation cancelToken) {
        this.project = project;
        this.progressListener = progressListener != null ? progressListener : ProgressListener.NO_OP;
        this.cancelToken = cancelToken != null ? cancelToken : Cancellation.NONE;
    }

    /**
     * Конструктор без слушателя и токена отмены
     */
    private SourceParser(Project project) {
        this(project, ProgressListener.NO_OP, Cancellation.NONE);
    }

    /**
     * Возвращает текущий обрабатываемый источник
     *
     * @return Текущий VideoSource
     */
    public VideoSource getSourceCurrent() {
        return currentSource;
    }

    /**
     * Запускает процесс парсинга всех видео в проекте
     * <p>
     * Алгоритм:
     * 1. Получает корневую папку проекта
     * 2. Собирает рекурсивно все дочерние элементы
     * 3. Для каждого VideoSource проверяет необходимость обработки
     * 4. Извлекает метаданные через MediaMetadataLoader
     * 5. Обновляет информацию в БД
     *
     * @return {@link ScanStatus#SUCCESS} если операция успешна,
     *         {@link ScanStatus#CANCELLED} если была отменена
     */
    public final ScanStatus run() {
        // 1. Получаем все источники проекта (рекурсивно)
        ItemContainer<SourceNode> childs = ((FolderSource)project.getRoot()).getChildsRecurse();

        // 2. Инициализируем прогресс
        progressListener.setTotal(childs.size());

        // Counts every item, not only videos, so it matches the total set above. Skipped and
        // failed videos never advance it.
        int current = 0; // Счетчик текущей операции

        // 3. Перебираем все источники
        for (SourceNode item : childs) {

            // 4. Проверяем токен отмены
            if (cancelToken.isCancelled()) {
                return ScanStatus.CANCELLED;
            }

            // 5. Обрабатываем только видео-источники
            if (item instanceof VideoSource source) {

                // 6. Пропускаем уже обработанные видео
                if (!item.getParseTime().isEmpty()) {
                    // A non-empty parse time marks a video as done. It is set only after a
                    // successful load, so failed videos are retried on the next run.
                    continue;
                }

                // Устанавливаем текущий источник
                currentSource = source;

                // 7. Загружаем метаданные из файла
                var loader = new MediaMetadataLoader(project, source);
                try {
                    loader.load();
                }
                catch (IOException e) {
                    // Логируем ошибку и продолжаем обработку других файлов
                    LOG.error(e.getMessage(), e);
                    // The continue also skips the progress update for this item.
                    continue;
                }

                // 8. Повторная проверка отмены после тяжелой операции
                if (cancelToken.isCancelled()) {
                    // A cancel after loading returns before the parse time is set, so the loaded
                    // data is not stored and the video is parsed again next time.
                    return ScanStatus.CANCELLED;
                }

                // 9. Отмечаем время парсинга
                item.getParseTime().setNow();

                // 10. Сохраняем в БД
                project.getSourceDb().updateDateTime(source);
                // The date, the parse time and the video record are written as three separate
                // updates. An exception between them leaves the stored data partly updated.
                project.getSourceDb().updateParseTime(source);
                project.getVideoSourceDb().saveVideoSource(source);
            }

            // 11. Обновляем прогресс
            progressListener.setCurrent(++current);
        }

        // 12. Очищаем кэш источников
        project.clearSourceCache();

        return ScanStatus.SUCCESS;
    }
}
