package com.dradara.sdk.figures;

import com.dradara.sdk.IndicatorContext;
import com.dradara.sdk.IndicatorSkin;
import com.dradara.sdk.i18n.LocalizedItem;
import com.dradara.sdk.properties.DisplayConfig;
import com.dradara.sdk.properties.IProperty;
import com.dradara.sdk.properties.Property;

import org.json.JSONObject;

/**
 * Основной класс фигуры
 */
public abstract class Figure<C extends FigureContext> extends LocalizedItem implements IFigure {

    /**
     * Prefix for localization keys of figures; nothing in this class reads it, so subclasses use
     * it to build their own keys.
     */
    protected static final String _KEY = "Plugin.Figure";

    @Override
    public abstract String getName();

    @Override
    public abstract String getTitle();

    /**
     * Параметры конфигурации фигуры
     *
     * @return массив параметров
     * @see IProperty
     */
    public abstract IProperty[] defineProperties();

    /**
     * Определить настройки отображения
     *
     * @param displayConfig Конфиг
     */
    public void configureDisplay(DisplayConfig displayConfig) {
        // использование опционально
    }

    /**
     * Определить состояния.
     *
     * @return массив указателей состояния
     * @see IndicatorSkin
     */
    public IndicatorSkin[] defineSkins() {
        // использование опционально
        return null;
    }

    /**
     * Создать контекст выполнения.
     *
     * @param indicatorContext данные контекста
     * @return созданная экземпляр, в котором точно известен тип контекста
     * для всех методов напрямую, без необходимости
     * явного определения
     * @see FigureContext
     */
    public abstract C createContext(IndicatorContext indicatorContext);

    public abstract void render(C context);

    /**
     * Serializes as {"type": name, "props": {...}}. Only Property instances that are saveable are
     * written, and "props" is always present, empty when defineProperties returns null.
     */
    public JSONObject toJSON(boolean prepare) {
        JSONObject obj = new JSONObject();
        obj.put("type", getName());
        JSONObject jsprm = new JSONObject();
        var prms = defineProperties();
        if (prms != null) {
            for (IProperty prm : prms) {
                // Other IProperty kinds have no JSON form here and are skipped both when saving
                // and when loading.
                if (!(prm instanceof Property)) {
                    continue;
                }
                Property rprm = (Property) prm;
                if (!rprm.isSaveable()) {
                    continue; // параметр является вспомогательным и не используется для сохранения
                }
                jsprm.put(rprm.getName(), rprm.toJSON(prepare));
            }
        }
        obj.put("props", jsprm);
        return obj;
    }

    /**
     * Loads in place into the properties returned by defineProperties, so that call must yield the
     * same instances the figure later reads. Null input or a missing "props" key is a no-op.
     */
    public void fromJSON(JSONObject obj) {
        if (obj != null && obj.has("props")) {
            JSONObject jsprms = obj.getJSONObject("props");
            var prms = defineProperties();
            if (prms == null) {
                return;
            }
            for (IProperty prm : prms) {
                if (!(prm instanceof Property)) {
                    continue;
                }
                Property rprm = (Property) prm;
                // Properties missing from the stored JSON keep their current values, so older
                // saves load without errors.
                if (!jsprms.has(rprm.getName())) {
                    continue;
                }
                // getJSONObject throws if the stored value for this name is not an object.
                JSONObject objPrm = jsprms.getJSONObject(rprm.getName());
                rprm.fromJSON(objPrm);
            }
        }

    }
}
