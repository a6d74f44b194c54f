package com.dradara.plugin.indicator;

import com.dradara.clip.indicator.IndicatorNode;
import com.dradara.figure.state.MixelState;
import com.dradara.sdk.IndicatorSkin;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Набор скинов для проекта. Хранит UID индикатора → {@link IndicatorSkin}.
 * Один {@link SkinSet} = один сет, сохраняемый в JSON-файл.
 */
public final class SkinSet {

    private String name;

    /**
     * Скины по UID индикатора.
     */
    private final Map<String, IndicatorSkin> skins = new LinkedHashMap<>();

    private SkinSet(String name) {
        this.name = name;
    }

    private String getName() {
        return name;
    }

    private boolean hasSkin(String pluginUid) {
        return skins.containsKey(pluginUid);
    }

    private IndicatorSkin getSkin(String pluginUid) {
        return skins.get(pluginUid);
    }

    private void putSkin(String pluginUid, IndicatorSkin skin) {
        skins.put(pluginUid, skin);
    }

    /**
     * Применяет скины ко всем индикаторам на таймлайне.
     * Скин ищется по {@link IndicatorWrap#getUID()}.
     */
    private void applySkins(MixelState timeline) {
        for (var selectorItem : timeline.getChilds()) {
            if (!(selectorItem instanceof IndicatorNode widget)) continue;
            String pluginUid = widget.getIndicatorWrap().getUID();
            IndicatorSkin skin = skins.get(pluginUid);
            if (skin != null) {
                skin.apply(widget.getIndicator());
            }
        }
    }

    private JSONObject toJSON3() {
        JSONObject json = new JSONObject();
        json.put("name", name);
        JSONObject skinsJson = new JSONObject();
        for (var entry : skins.entrySet()) {
            skinsJson.put(entry.getKey(), entry.getValue().toJSON());
        }
        json.put("skins", skinsJson);
        return json;
    }

    private static SkinSet fromJson(JSONObject json) {
        // A missing name becomes empty and missing skins give an empty set; a malformed skin entry
        // makes the whole parse throw.
        SkinSet set = new SkinSet(json.optString("name", ""));
        JSONObject skinsJson = json.optJSONObject("skins");
        if (skinsJson != null) {
            for (String uid : skinsJson.keySet()) {
                IndicatorSkin skin = IndicatorSkin.fromJSON(uid, skinsJson.getJSONObject(uid));
                set.skins.put(uid, skin);
            }
        }
        return set;
    }

    // ── Дисковая запись/чтение ──

    /**
     * Сохраняет скин-сет в JSON-файл.
     *
     * @param file путь к файлу
     */
    private void saveTo(File file) {
        // Write errors are swallowed, so a failed save leaves no trace for the caller.
        try (FileWriter fw = new FileWriter(file)) {
            fw.write(toJSON3().toString(2));
        } catch (Exception e) {
            // ошибки записи игнорируются
        }
    }

    /**
     * Загружает скин-сет из JSON-файла.
     *
     * @param file путь к файлу
     * @return SkinSet или пустой SkinSet при ошибке
     */
    private static SkinSet loadFrom(File file) {
        try (FileReader fr = new FileReader(file)) {
            StringBuilder sb = new StringBuilder();
            int ch;
            while ((ch = fr.read()) != -1) sb.append((char) ch);
            JSONObject json = new JSONObject(sb.toString());
            return fromJson(json);
        } catch (Exception e) {
            // On any read or parse error an empty set is returned, named after the file.
            return new SkinSet(file.getName());
        }
    }
}
