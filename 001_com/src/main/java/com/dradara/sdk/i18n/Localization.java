package com.dradara.sdk.i18n;

import java.time.ZoneId;
import java.util.Locale;

import org.cydebex.core.localization.LocalizedManager;
import org.cydebex.core.localization.LocalizedRefreshCallback;

/**
 * Инструментарий по поддержке локализации
 *
 */
public final class Localization {

    /**
     * Process-wide instance used by the static localized helpers and by LocalizedItem; it is
     * replaced through setInstance.
     */
    private static Localization defaultInstance = new Localization();

    /**
     * Получить экземпляр Локализации
     *
     * @return экземпляр Локализации
     */
    public static Localization instance() {
        return defaultInstance;
    }

    /**
     * Установить новый экземпляр Локализации
     *
     * @param value новый экземпляр
     */
    public static void setInstance(Localization value) {
        // Null restores a fresh default instance, so instance() never returns null.
        defaultInstance = value == null ? new Localization() : value;
    }

    private final LocalizedManager localizedManager;

    /**
     * Stored as a zone id string and never parsed here, so an invalid id is accepted as given.
     */
    private String timeZone = ZoneId.systemDefault().getId();

    public Localization() {
        this("", Locale.getDefault());
    }

    public Localization(String bundlePath, Locale locale) {
        localizedManager = new LocalizedManager(bundlePath, locale);
    }

    public Localization(LocalizedManager localizedManager) {
        this.localizedManager = localizedManager;
    }

    /** Прямой доступ к менеджеру. */
    public LocalizedManager manager() {
        return localizedManager;
    }

    public void setLocale(Locale locale) {
        localizedManager.setLocale(locale);
    }

    public Locale getLocale() {
        return localizedManager.getLocale();
    }

    public void setOverridePath(String path) {
        localizedManager.setOverridePath(path);
    }

    public String getOverridePath() {
        return localizedManager.getOverridePath();
    }

    /**
     * Установить целевую таймзону, в рамках которой отображается время
     *
     * @param value значение таймзоны
     */
    public void setTimeZone(String value) {
        // Null resets to the JVM default zone at the time of the call, not at construction.
        timeZone = value == null ? ZoneId.systemDefault().getId() : value;
    }

    /**
     * Получить таймзону, в рамках которой отображается время
     */
    public String getTimeZone() {
        return timeZone;
    }

    /** @see LocalizedManager#addRefreshCallback(LocalizedRefreshCallback) */
    public void addRefreshCallback(LocalizedRefreshCallback callback) {
        localizedManager.addRefreshCallback(callback);
    }

    /** @see LocalizedManager#removeRefreshCallback(LocalizedRefreshCallback) */
    public void removeRefreshCallback(LocalizedRefreshCallback callback) {
        localizedManager.removeRefreshCallback(callback);
    }

    /** Зарегистрировать дополнительный ресурс-бандл. */
    public void registerBundle(ClassLoader classLoader, String baseName) {
        localizedManager.addBundle(classLoader, baseName);
    }

    /** @see LocalizedManager#registerInlineTranslations(String, String[], String[]) */
    public void registerInlineTranslations(String key, String[] locales, String[] values) {
        localizedManager.registerInlineTranslations(key, locales, values);
    }

    /**
     * Получение переведённого текста
     *
     * @param key код сообщения
     * @return переведённое сообщение
     */
    public String get(String key) {
        return localizedManager.getString(key);
    }

    /**
     * Получение переведённого текста с запасным значением.
     *
     * @param key    код сообщения
     * @param alter  значение, возвращаемое если ключ отсутствует
     * @return переведённое сообщение или альтернативное значение
     */
    public String get(String key, String alter) {
        String str = localizedManager.getString(key);
        // A lookup that returns the key itself or null counts as missing, so alter is returned; a
        // translation equal to its own key also yields alter.
        return str == null || str.equals(key) ? alter : str;
    }

    /**
     * Для вызова как:
     *
     * <p><pre>String displayName = localized("Plugin.Figure.Name");</pre></p>
     *
     * @param key код сообщения
     * @return переведённое сообщение
     * @see #get(String)
     */
    public static String localized(String key) {
        return instance().get(key);
    }

    /**
     * Для вызова как:
     *
     * <p><pre>String displayName = localized("Plugin.Figure.Name", "FigureName");</pre></p>
     *
     * @param key    код сообщения
     * @param alter  значение, возвращаемое если ключ отсутствует
     * @return переведённое сообщение или альтернативное значение
     * @see #get(String, String)
     */
    public static String localized(String key, String alter) {
        return instance().get(key, alter);
    }
}
