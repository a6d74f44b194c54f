package com.dradara.fit;

import com.dradara.layer.Unit;

import org.cydebex.core.state.Size;
import org.json.JSONObject;

/**
 * How a unit is fitted into its container; the layout presets (AutoPreset, FillPreset) are fits too.
 */
public interface FitMode {

    /// Содержит идентификатор [String] метода масштабирования.
    String getName();

    /// Применяет "фит".
    void apply(Unit ctx, Size size);

    /// Кодирует в [JSONObject]
    JSONObject toJson();

    /// Освобождает то, что держит "фит"; встроенные ничего не держат.
    default void release() {
    }

    /// Создаёт "фит" из [JSONObject]
    static FitMode fromJson(JSONObject json) {
        if (json == null)
            return null;
        // A missing preset key reads as AUTO, so an empty object yields AutoFit; an unknown preset
        // yields null, as does a null object.
        return switch (json.optString(PRESET_KEY, AUTO)) {
            case AUTO -> AutoFit.INSTANCE;
            case FILL -> FillFit.INSTANCE;
            // Only the proportional mode carries extra data in its JSON, so it is parsed by its
            // own class rather than shared as a singleton.
            case PROPORTIONAL -> ProportionalFit.fromJson(json);
            default -> null;
        };
    }

    /// Создаёт "фит" по имени.
    static FitMode fromName(Unit ctx, Size containerSize, String name) {
        // A null name throws NullPointerException in the switch; an unknown name returns null.
        return switch (name) {
            case AUTO -> AutoFit.INSTANCE;
            case FILL -> FillFit.INSTANCE;
            case PROPORTIONAL -> ProportionalFit.create(ctx, containerSize);
            default -> null;
        };
    }

    /// Идентификаторы режимов.
    String AUTO = "auto";
    String FILL = "fill";
    String PROPORTIONAL = "proportional";
    String PRESET_KEY = "preset";

}
