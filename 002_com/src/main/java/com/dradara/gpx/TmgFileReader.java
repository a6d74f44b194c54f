package com.dradara.gpx;

import com.dradara.geoimport.Cancellation;
import com.dradara.geoimport.ScanStatus;
import com.dradara.project.Project;
import com.dradara.sensor.cache.CsvTrackReader;
import com.dradara.sensor.cache.SensorCache;
import com.dradara.sensor.csv.DiscardingCsvReader;
import com.dradara.sensor.FolderSource;
import com.dradara.sensor.TelemigerSource;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Читатель TMG файлов проекта.
 */
public class TmgFileReader {

    // Логгер для отладки и ошибок
    private static final Logger LOG = LoggerFactory.getLogger(TmgFileReader.class);

    // Префикс для логгирования
    private final static String PREFIX = "TMGFile reader. ";

    // Поля - основная информация
    private final Project project;                 // Текущий проект
    /**
     * A null listener or token is replaced with NO_OP in the constructor.
     */
    private final ProgressListener progressListener; // Слушатель прогресса
    private final Cancellation cancelToken;         // Токен отмены операции

    // Текущее состояние чтения
    private SensorCache sensorCache;                 // Текущий читатель геоданных
    private TelemigerSource currentSource;         // Текущий обрабатываемый источник

    /**
     * Конструктор TMG читателя
     *
     * @param project Проект
     * @param progressListener Слушатель прогресса
     * @param cancelToken Токен отмены
     */
    public TmgFileReader(Project project, ProgressListener progressListener, Cancellation cancelToken) {
        this.project = project;
        this.progressListener = progressListener != null ? progressListener : ProgressListener.NO_OP;
        this.cancelToken = cancelToken != null ? cancelToken : Cancellation.NONE;
    }

    /**
     * Конструктор без слушателя и токена отмены
     */
    private TmgFileReader(Project project) {
        this(project, ProgressListener.NO_OP, Cancellation.NONE);
    }

    /**
     * Возвращает ассоциированный проект
     *
     * @return Проект
     */
    public Project getProject() {
        return project;
    }

    /**
     * Возвращает текущий обрабатываемый источник
     *
     * @return TelemigerSource или null
     */
    public TelemigerSource getSourceCurrent() {
        return currentSource;
    }

    /**
     * Возвращает текущий читатель TMG файла
     *
     * @return Читатель или null
     */
    public SensorCache getReader() {
        return sensorCache;
    }

    /**
     * Запускает процесс чтения всех TMG файлов в проекте
     *
     * @return {@link ScanStatus#SUCCESS} - успешно завершено,
     *         {@link ScanStatus#CANCELLED} - отменено пользователем
     */
    public final ScanStatus run() {

        // 1. Инициализация прогресса
        progressListener.setTotal(0);

        // 2. Рекурсивное чтение начиная с корня проекта
        ScanStatus result = readFolder(project.getRoot());

        return result;
    }

    /**
     * Рекурсивно читает все TMG файлы в папке
     *
     * @param folder Папка для сканирования
     * @return {@link ScanStatus#SUCCESS} или {@link ScanStatus#CANCELLED}
     */
    private ScanStatus readFolder(FolderSource folder) {

        // 1. Проверка отмены
        if (cancelToken.isCancelled()) {
            return ScanStatus.CANCELLED;
        }

        // 2. Перебор дочерних элементов
        for (var item : folder.getChilds()) {
            // Items that are neither TMG sources nor folders leave FINISH here and are passed
            // over.
            ScanStatus result = ScanStatus.SUCCESS;

            // 3. Обработка TMG источника
            if (item instanceof TelemigerSource) {
                result = readSource((TelemigerSource)item);
            }
            // 4. Рекурсия для вложенной папки
            else if (item instanceof FolderSource) {
                result = readFolder((FolderSource)item);
            }

            // 5. Прерывание при отмене
            if (result == ScanStatus.CANCELLED) {
                // Only ABORTED stops the walk. An ERROR from one file is ignored and the remaining
                // files are still read.
                return ScanStatus.CANCELLED;
            }
        }

        return ScanStatus.SUCCESS;
    }

    /**
     * Читает TMG файл и создает геоточки
     *
     * @param source TMG источник
     * @return {@link ScanStatus#SUCCESS}, {@link ScanStatus#CANCELLED} или {@link ScanStatus#FAILED}
     */
    private ScanStatus readSource(TelemigerSource source) {
        // 1. Проверка отмены
        if (cancelToken.isCancelled()) {
            return ScanStatus.CANCELLED;
        }

        // 2. Проверка версии данных (skip если не изменилось)
        if (source.getZooms().hasBit(19)) {
            // Zoom level 19 in the source's zoom set marks a file that has already been read in
            // full. It is added only after a successful read.
            LOG.info(PREFIX + "{}: The data is unchanged. Completed", source.getRelativePath());
            return ScanStatus.SUCCESS;
        }

        LOG.info(PREFIX + "{}: Start ", source.getRelativePath());

        // 3. Установка текущего источника
        currentSource = source;

        try {
            // 4. Подсчет строк для прогресса
            CsvTrackReader lineCounter = new DiscardingCsvReader(project, source);
            LOG.info(PREFIX + "{}: Starting to count the entries...", source.getRelativePath());
            // A first full pass just counts the data lines. The total is stored before the geo
            // data is read in the second pass.
            lineCounter.readAll();

            if (cancelToken.isCancelled()) {
                // Returning from the try still runs the finally block, so currentSource is cleared
                // on every exit.
                return ScanStatus.CANCELLED;
            }

            LOG.info(PREFIX + "{}: Successfully. Total elements = {}",
                    source.getRelativePath(), lineCounter.getDataLineReadCount());
            source.getTotalPoints().set(lineCounter.getDataLineReadCount());

            // 5. Основное чтение геоданных
            sensorCache = new SensorCache(project, source);
            LOG.info(PREFIX + "{}: Starting to read geo data...", source.getRelativePath());
            sensorCache.readAll();
            if (cancelToken.isCancelled()) {
                return ScanStatus.CANCELLED;
            }
            // Flushed only when there was no cancel. An aborted read leaves the cache unflushed
            // and the version mark unset, so the file is read again later.
            sensorCache.flush();

        } catch (IOException e) {
            LOG.error(e.getMessage(), e);
            // On error the source stays unmarked and will be retried. The sensorCache field may
            // still hold the partly filled cache.
            return ScanStatus.FAILED;
        } finally {
            currentSource = null;
        }

        // 6. Обновление информации в БД
        var db = project.getSourceDb();
        // Set only after a successful read and flush, so the check at the start of readSource
        // skips this file from now on.
        source.getZooms().setBit(19); // Установка версии чтения
        db.getTelemigerSourceDb().saveStats(source);

        source.getParseTime().setNow();
        db.updateParseTime(source);

        // 7. Обновление временного периода
        if (sensorCache.getStartTime() > 0) {
            // A start time of 0 or less means no time range was found, and the period stays as it
            // was. Example: start 1000 and stop 4000 give duration 3000, in the cache's time
            // units.
            var period = source.getDateTime().getRawPeriod();
            period.getStart().set(sensorCache.getStartTime());
            period.getDuration().set(sensorCache.getStopTime() - sensorCache.getStartTime());
            db.updateDateTime(source);
        }

        LOG.info(PREFIX + "{}: The file has been read successfully. Total elements = {}",
                source.getRelativePath(), source.getTotalPoints().getZeroIfNull());

        // Cleared only on success. After an error or cancel, getReader still returns the last
        // cache.
        sensorCache = null;

        project.notifySourceImported(source);
        return ScanStatus.SUCCESS;
    }
}
