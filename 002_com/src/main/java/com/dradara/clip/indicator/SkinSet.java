/*
 * Holds a named set of indicator skins keyed by indicator UID, in insertion order. It reads and
 * writes the set as a JSON file with a name and a skins object that maps each UID to its skin
 * JSON. Putting a skin for an existing UID replaces the earlier one. Loading reads the whole file,
 * rebuilds each skin through IndicatorSkin.fromJSON, and falls back to an empty set on any
 * exception.
 */
package com.dradara.clip.indicator;

import com.dradara.layer.Layer;
import com.dradara.layer.Mixel;
import com.dradara.sdk.IndicatorSkin;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class SkinSet {

    private String name;
    /**
     * LinkedHashMap keeps insertion order, so save writes skins in the order they were first put,
     * and replacing a skin keeps its original position.
     */
    private final Map<String, IndicatorSkin> skins = new LinkedHashMap<>();

    public SkinSet(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final boolean containsSkin(String uid) {
        return skins.containsKey(uid);
    }

    public final IndicatorSkin getSkin(String uid) {
        return skins.get(uid);
    }

    /**
     * A second put for the same UID replaces the earlier skin.
     */
    public final void putSkin(String uid, IndicatorSkin skin) {
        skins.put(uid, skin);
    }

    /**
     * Apply all skins from this set to indicators found in the given mixel.
     */
    private void applySkins(Mixel mixel) {
        for (Layer layer : mixel.getChilds()) {
            if (layer instanceof IndicatorNode indicator) {
                String uid = indicator.getIndicatorWrap().getUID();
                IndicatorSkin skin = skins.get(uid);
                if (skin != null) {
                    skin.apply(indicator.getIndicator());
                }
            }
        }
    }

    private JSONObject toJSON2() {
        JSONObject json = new JSONObject();
        json.put("name", name);

        JSONObject skinsJson = new JSONObject();
        for (Map.Entry<String, IndicatorSkin> entry : skins.entrySet()) {
            skinsJson.put(entry.getKey(), entry.getValue().toJSON());
        }
        json.put("skins", skinsJson);

        return json;
    }

    private static SkinSet fromJSON(JSONObject json) {
        String name = json.optString("name", "");
        SkinSet set = new SkinSet(name);

        JSONObject skinsJson = json.optJSONObject("skins");
        if (skinsJson != null) {
            for (String uid : skinsJson.keySet()) {
                IndicatorSkin skin = IndicatorSkin.fromJSON(uid, skinsJson.getJSONObject(uid));
                set.putSkin(uid, skin);
            }
        }

        return set;
    }

    /**
     * Save this skin set to a file.
     */
    public final void save(File file) {
        // FileWriter uses the platform default charset, matching the FileReader in load. Output is
        // indented by two spaces, and any failure, including opening the file, is rethrown as a
        // RuntimeException naming the file.
        try (FileWriter writer = new FileWriter(file)) {
            JSONObject json = new JSONObject();
            json.put("name", name);

            JSONObject skinsJson = new JSONObject();
            for (Map.Entry<String, IndicatorSkin> entry : skins.entrySet()) {
                skinsJson.put(entry.getKey(), entry.getValue().toJSON());
            }
            json.put("skins", skinsJson);

            writer.write(json.toString(2));
        } catch (Exception e) {
            throw new RuntimeException("Could not save skin set to " + file, e);
        }
    }

    /**
     * Load a skin set from a file.
     */
    public static SkinSet load(File file) {
        // Reads character by character into a buffer before parsing, so the whole file is held in
        // memory. A missing name becomes an empty string, and a missing skins object gives a set
        // with no skins.
        try (FileReader reader = new FileReader(file)) {
            StringBuilder sb = new StringBuilder();
            int c;
            while ((c = reader.read()) != -1) {
                sb.append((char) c);
            }
            JSONObject json = new JSONObject(sb.toString());

            String name = json.optString("name", "");
            SkinSet set = new SkinSet(name);

            JSONObject skinsJson = json.optJSONObject("skins");
            if (skinsJson != null) {
                for (String uid : skinsJson.keySet()) {
                    IndicatorSkin skin = IndicatorSkin.fromJSON(uid, skinsJson.getJSONObject(uid));
                    set.putSkin(uid, skin);
                }
            }

            return set;
        } catch (Exception e) {
            // on error, return an empty set named after the file
            return new SkinSet(file.getName());
        }
    }
}
