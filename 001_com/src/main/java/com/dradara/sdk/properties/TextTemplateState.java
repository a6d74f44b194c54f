/*
 * Keeps a template string and one format string per variable as child StringStates of a
 * StateContainer, so they are tracked and serialized together. makeText fills each {name}
 * placeholder by passing the matching argument through the variable's format with String.format.
 * TextTemplateItemState copies the template and the formats into final fields and renders from
 * that copy. toJSON adds the template and a name-to-format map to the container's JSON, and
 * fromJSON reads back only the keys that are present.
 */
package com.dradara.sdk.properties;

import org.cydebex.core.state.State;
import org.cydebex.core.state.StateContainer;
import org.cydebex.core.state.StringState;
import org.json.JSONObject;

public class TextTemplateState extends StateContainer {

    private static final String TEMPLATE_KEY = "template";
    private static final String VARS_KEY = "vars";

    private final StringState templateState;
    private final VarState[] vars;

    public TextTemplateState(String template, VarDef[] varDefs) {
        this.templateState = new StringState(template, template);
        this.vars = new VarState[varDefs.length];

        addChildState(templateState);
        // Variable order here fixes the order of the values that makeText expects.
        for (int i = 0; i < varDefs.length; i++) {
            VarDef def = varDefs[i];
            vars[i] = new VarState(def.name, def.format, def.title);
            addChildState(vars[i].formatState);
        }
    }

    public String getTemplate() {
        return templateState.get();
    }

    public void setTemplate(String template) {
        templateState.set(template);
    }

    public StringState getTemplateState() {
        return templateState;
    }

    public VarState[] getVars() {
        return vars;
    }

    /**
     * Builds final text by substituting {name} placeholders with formatted values.
     * Values are formatted according to each var's formatState using String.format.
     *
     * @param values values in the same order as vars
     * @return resulting text
     */
    public String makeText(Object... values) {
        // The argument count must equal the variable count exactly; one value too many or too few
        // throws instead of rendering.
        if (vars.length != values.length) {
            throw new IllegalArgumentException("Expected " + vars.length + " values, got " + values.length);
        }

        String result = templateState.get();

        // Example: template "T: {temp} C", variable temp with format "%.1f" and value 21.34 give
        // "T: 21.3 C".
        for (int i = 0; i < vars.length; i++) {
            VarState var = vars[i];
            String formatted;
            try {
                formatted = String.format(var.formatState.get(), values[i]);
            } catch (Exception e) {
                // A format that fails for its value, such as "%d" with a String, puts an empty
                // string in place of the placeholder instead of throwing.
                formatted = "";
            }
            // replace substitutes every occurrence of the placeholder; placeholders with no
            // matching variable stay in the text as written.
            result = result.replace(var.replKey, formatted);
        }

        return result;
    }

    public static class VarState {
        public final String name;
        public final String replKey;
        public final String title;
        public final StringState formatState;

        public VarState(String name, String format, String title) {
            this.name = name;
            this.title = title;
            // Precomputed placeholder text: the name "temp" gives the key "{temp}".
            this.replKey = "{" + name + "}";
            this.formatState = new StringState(format, format);
        }
    }

    public static class VarDef {
        public final String name;
        public final String format;
        public final String title;

        public VarDef(String name, String format, String title) {
            this.name = name;
            this.format = format;
            this.title = title;
        }
    }

    public class TextTemplateItemState extends ContainerState {

        public final String template;
        public final String[] varFormats;

        protected TextTemplateItemState() {
            super();
            // These copies fix this item state's output; later set calls on the live states do not
            // change it.
            this.template = templateState.get();
            this.varFormats = new String[vars.length];
            for (int i = 0; i < vars.length; i++) {
                this.varFormats[i] = vars[i].formatState.get();
            }
        }

        public String makeText(Object... values) {
            if (vars.length != values.length) {
                // Same count rule as the outer makeText, without a message.
                throw new IllegalArgumentException();
            }

            String result = template;
            for (int i = 0; i < vars.length; i++) {
                String formatted;
                try {
                    formatted = String.format(varFormats[i], values[i]);
                } catch (Exception e) {
                    formatted = "";
                }
                result = result.replace(vars[i].replKey, formatted);
            }

            return result;
        }

    }

    @Override
    protected State.ItemState initState() {
        return new TextTemplateItemState();
    }

    @Override
    public TextTemplateItemState getState() {
        return (TextTemplateItemState) super.getState();
    }

    public class TextTemplateChanges extends ContainerChanges {

        protected TextTemplateChanges(TextTemplateItemState prevState, TextTemplateItemState nextState) {
            super(prevState, nextState);
        }
    }

    @Override
    protected State.ItemChanges initChanges(State.ItemState prevState, State.ItemState nextState) {
        return new TextTemplateChanges(
                (TextTemplateItemState) prevState,
                (TextTemplateItemState) nextState
        );
    }

    @Override
    public JSONObject toJSON() {
        JSONObject json = super.toJSON();
        // Written after super.toJSON, so these two keys replace any container entries with the
        // same names.
        json.put(TEMPLATE_KEY, templateState.get());
        JSONObject varsJson = new JSONObject();
        for (VarState var : vars) {
            varsJson.put(var.name, var.formatState.get());
        }
        json.put(VARS_KEY, varsJson);
        return json;
    }

    @Override
    public void fromJSON(JSONObject json) {
        super.fromJSON(json);
        // Missing keys keep the current values. Names in vars that match no variable are ignored,
        // and variables absent from it keep their formats.
        if (json.has(TEMPLATE_KEY)) {
            templateState.set(json.getString(TEMPLATE_KEY));
        }
        if (json.has(VARS_KEY)) {
            JSONObject varsJson = json.getJSONObject(VARS_KEY);
            for (VarState var : vars) {
                if (varsJson.has(var.name)) {
                    var.formatState.set(varsJson.getString(var.name));
                }
            }
        }
    }
}
