/*
 * Keeps a text with {name} placeholders and, for each declared variable, a format string, all as
 * state values that are saved to and loaded from JSON. Subclasses pass the text and their Var list
 * to the constructor, which gives every Var its own StringValue owned by this template. To render,
 * getState snapshots the text and the format strings. makeText then replaces each placeholder, in
 * Var order, with the runtime value formatted through the overridable format method.
 * TextTemplateChanges compares two snapshots field by field.
 */
package com.dradara.sdk.state;

import java.util.Objects;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StringValue;
import org.json.JSONObject;

/**
 * Текст, в котором используются заполнители, например Текущий кадр: {frame}.
 * <p>
 * Заполнители задаются в конструкторе.
 */
public abstract class TextTemplate extends State {

    /**
     * JSON key for the template text. Each Var's format string is stored under the Var's own name
     * next to it.
     */
    private static final String valueKey = "value";

    private final StringValue valueState;
    /**
     * Stored without copying and returned as is by getVars. Index positions here define the order
     * of makeText arguments and snapshot entries.
     */
    private final Var[] vars;

    protected TextTemplate(String value, Var... vars) {
        super();
        valueState = new StringValue(this, value, value);
        this.vars = vars;
        for (Var var : this.vars) {
            // Assigns to a field of the shared Var object, so a Var passed to two templates ends
            // up bound to the one constructed later.
            var.valueState = new StringValue(this, var.defaultValue, var.defaultValue);
        }
    }

    /**
     * Declares one placeholder: its name, a display title and a default format string. The
     * placeholder text is the name in braces, so name "frame" gives "{frame}".
     */
    public static class Var {
        public final String name;
        public final String title;
        final String defaultValue;
        final String placeholder;

        /**
         * Holds this variable's format string. It stays null until a TextTemplate constructor
         * receives the Var.
         */
        StringValue valueState;

        public Var(String name, String defaultValue, String title) {
            this.name = name;
            this.defaultValue = defaultValue;
            this.title = title;
            this.placeholder = "{" + name + "}";
        }
    }

    public String get() {
        return valueState.get();
    }

    public void set(String value) {
        valueState.set(value);
    }

    public Var[] getVars() {
        return vars;
    }

    /**
     * Searches the variables by exact name, in order, and returns the first match. It throws
     * NullPointerException when no name matches, and get(name) and set(name, val) pass that on.
     */
    public Var getVar(String name) {
        for (Var var : vars) {
            if (var.name.equals(name)) {
                return var;
            }
        }
        throw new NullPointerException();
    }

    /**
     * Reads the variable's format string, not a rendered value.
     */
    public String get(String name) {
        return getVar(name).valueState.get();
    }

    public void set(String name, String val) {
        getVar(name).valueState.set(val);
    }

    /**
     * Формирует значение переменной для подстановки в итоговый текст.
     * <p>
     * Переопределение позволяет полностью контролировать формирование значения,
     * например есть формат приведения к целому числу, преобразование в другую
     * систему счисления, дельта начального значения и собственно val.
     * <p>
     * По умолчанию метод реализует вывод значения Object по шаблону
     * {@link java.util.Formatter#format(String, Object...)}
     *
     * @param f   variable
     * @param s   format pattern
     * @param val formatted val
     * @return result of formatting pattern
     */
    protected String format(Var f, String s, Object val) {
        // Empty by default, so a pattern that String.format rejects yields "". For example, "%d"
        // applied to a String value gives "".
        String sb = "";
        try {
            sb = String.format(s, val);
        } catch (Exception ignored) {
        }
        return sb;
    }

    /**
     * Состояние {@link TextTemplate} для {@link TextTemplate#getState()}
     */
    public class TextTemplateState extends ItemState {

        public final String value;
        /**
         * Format strings in the same index order as vars, read when the snapshot is built.
         */
        protected final String[] varValues;

        protected TextTemplateState() {
            super();
            value = TextTemplate.this.get();
            int i;
            int l = vars.length;
            varValues = new String[l];
            for (i = 0; i < l; i++) {
                Var v = vars[i];
                varValues[i] = v.valueState.get();
            }
        }

        /**
         * Возвращает сконвертировонную строку.
         *
         * @param values значения после заполнения списка {@link TextTemplate#vars}
         */

        public String makeText(Object... values) {
            // Values must match vars in count and order. A count mismatch throws
            // IllegalArgumentException before any substitution.
            if (vars.length != values.length) {
                throw new IllegalArgumentException();
            }
            String val = value;
            int i;
            int l = vars.length;
            for (i = 0; i < l; i++) {
                Var v = vars[i];
                String strVal;
                try {
                    // Exceptions from an overridden format are caught, and that placeholder
                    // becomes "".
                    strVal = TextTemplate.this.format(v, varValues[i], values[i]);
                } catch (Exception ignored) {
                    strVal = "";
                }
                // Replaces every occurrence of the placeholder. For example, text "Frame: {frame}"
                // with format "%05d" and value 42 becomes "Frame: 00042". Because variables are
                // applied in order, a later placeholder that appears inside an earlier
                // substitution is replaced as well.
                val = val.replace(v.placeholder, strVal);
            }
            return val;
        }

        @Override
        public String toString() {
            return String.format("[TextTemplateState%s]", value);
        }
    }

    /**
     * Отличия состояния {@link TextTemplate}.
     */
    public class TextTemplateChanges extends ItemChanges {

        public final boolean value;
        public final boolean vars;
        protected final Boolean[] varValues;

        protected TextTemplateChanges(TextTemplateState state, TextTemplateState oldState) {
            super(state, oldState);
            // Compares the template text. The loop below compares each format string by index and
            // sets vars when any of them differs.
            value = !Objects.equals(state.value, oldState.value);

            int i;
            int l = TextTemplate.this.vars.length;
            boolean isAnyChosen = false;

            varValues = new Boolean[l];
            for (i = 0; i < l; i++) {
                varValues[i] = !Objects.equals(state.varValues[i], oldState.varValues[i]);
                isAnyChosen = isAnyChosen || varValues[i];
            }
            vars = isAnyChosen;
        }

        @Override
        public boolean hasChanged() {
            return super.hasChanged() || value || vars;
        }
    }

    @Override
    protected ItemState initState() {
        return new TextTemplateState();
    }

    @Override
    public TextTemplateState getState() {
        return (TextTemplateState) super.getState();
    }

    @Override
    protected TextTemplateChanges initChanges(ItemState state, ItemState oldState) {
        return new TextTemplateChanges((TextTemplateState) state, (TextTemplateState) oldState);
    }

    @Override
    public TextTemplateChanges getChanges(ItemState oldState, ItemState actualState) {
        return new TextTemplateChanges((TextTemplateState) oldState, (TextTemplateState) actualState);
    }


    @Override
    public JSONObject toJSON() {
        // Writes the template text under "value" and each variable's format string under its name.
        JSONObject json = super.toJSON();
        json.put(valueKey, get());
        for (Var var : vars) {
            json.put(var.name, var.valueState.get());
        }
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);

        // Each key is optional. A missing key keeps the current text or format string.
        if (json.has(valueKey)) {
            set(json.getString(valueKey));
        }
        for (Var var : vars) {
            if (json.has(var.name)) {
                var.valueState.set(json.getString(var.name));
            }
        }
    }

    @Override
    public String toString() {
        return String.format("TextTemplate@" + hashCode() + "[%s]", get());
    }

}
