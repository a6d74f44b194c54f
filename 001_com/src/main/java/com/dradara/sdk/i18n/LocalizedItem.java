package com.dradara.sdk.i18n;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Базовый вспомогательный класс, помогающий в создании и использовании
 * локализованных (многоязыковых) элементов, используемых в разработке
 *
 */
public abstract class LocalizedItem {

    /**
     * Per-class counters shared by all instances and never reset, so each inline key such as
     * "com.x.MyFigure_3" stays unique across instances. The HashMap is not synchronized.
     */
    private static final Map<String,AtomicInteger> keyCounters = new HashMap<>();

    private final Map<Integer, String> inlineKeys = new HashMap<>();

    private int nextIndex = 0;

    private String[] additionLocales = new String[0];

    /**
     * Получить локализованное сообщение по указанному ключу
     *
     * @param key уникальное кодовое значение сообщения
     * @return локализованное сообщение
     */
    protected String localized(String key) {
        return Localization.instance().get(key);
    }

    /**
     * Получить локализованное сообщение как массив строк,
     * где первая строка является базовой, а остальные
     * строки относятся к дополнительным языкам. Дополнительные языки могут
     * задаваться методом {@link #setAdditionLocales( String[] )}.
     *
     * @param locales массив значений строк
     * @return переведенная строка
     */
    protected String localized(String[] locales) {
        // Null or empty input returns "" and consumes no index.
        if (locales == null || locales.length == 0) {
            return "";
        }
        // The index is the call order within this object, so the same call sequence reuses the
        // same generated key. A different order maps texts to different keys.
        int index = nextIndex++;
        String key = inlineKeys.computeIfAbsent(index, k -> {
            String clsName = getClass().getName();
            return clsName + "_" + keyCounters.computeIfAbsent(clsName, clsk -> new AtomicInteger(0)).getAndIncrement();
        });
        String[] trLocales = buildTranslationLocales(locales.length);
        // The first string has a null locale, which makes it the root default; the rest line up
        // with getAdditionLocales in order.
        Localization.instance().registerInlineTranslations(key, trLocales, locales);
        return Localization.instance().get(key);
    }

    /**
     * Построить массив языков, включая базовый язык (первый массив)
     */
    private String[] buildTranslationLocales(int arrayLength) {
        String[] additionLocales = getAdditionLocales();
        String[] locales = new String[arrayLength];
        locales[0] = null; // name root for default
        // Entries beyond the configured additional locales stay null. For example, 3 strings with
        // locales ["en"] give [null, "en", null].
        for(int i = 1; i < arrayLength; i++) {
            if (additionLocales != null && i - 1 < additionLocales.length) {
                locales[i] = additionLocales[i - 1];
            }
        }
        return locales;
    }

    /**
     * Получить массив дополнительных языков.
     *
     * @return массив строковых кодов языков
     */
    protected String[] getAdditionLocales() {
        return additionLocales;
    }

    /**
     * Установить дополнительные языки перевода локализации
     *
     * @param locales массив кодов языков
     */
    public void setAdditionLocales(String[] locales) {
        this.additionLocales = locales == null ? new String[0] : locales;
        // Resetting the index and clearing the keys makes the next calls take new keys from the
        // class counter instead of reusing the old ones.
        this.nextIndex = 0;
        this.inlineKeys.clear();
    }

}
