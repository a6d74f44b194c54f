/*
 * Holds a text template with named placeholders, each filled by a variable with its own format
 * string. Subclasses supply the template and the variable definitions, and getLiveStateRaw turns
 * them into a TextTemplateState on first use. bindFromLive and createContext read that field
 * directly, so getLiveStateRaw must run before them. A TextTemplateContext renders text from the
 * item state it captured, and skin serializes another template and other formats without leaving
 * them in place.
 */
package com.dradara.sdk.properties;

import com.dradara.sdk.IndicatorSkinTransfer;

import java.util.ArrayList;
import java.util.List;

public abstract class TextTemplateProperty extends Property<TextTemplateState.TextTemplateItemState> implements IProperty {

    public static final String NAME = "textTemplate";
    private static final String DEFINITION_KEY = "Plugin.Property.textTemplate";
    private static final String TITLE_KEY = DEFINITION_KEY + ".title";

    protected abstract String defineTemplate();

    protected abstract Var[] defineVars();

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getTitle() {
        return localized(TITLE_KEY);
    }

    private TextTemplateState templateState;

    @Override
    public TextTemplateState getLiveStateRaw() {
        // Built only on the first call and reused afterwards, so defineTemplate and defineVars run
        // once per property.
        if (templateState == null) {
            Var[] vars = defineVars();
            TextTemplateState.VarDef[] defs = new TextTemplateState.VarDef[vars.length];
            for (int i = 0; i < vars.length; i++) {
                defs[i] = new TextTemplateState.VarDef(
                        vars[i].getName(),
                        vars[i].getFormat(),
                        vars[i].getTitle());
            }
            templateState = new TextTemplateState(defineTemplate(), defs);
        }
        return templateState;
    }

    @Override
    public void bindFromLive() {
        bindSnapshot(templateState.getState());
    }

    public IndicatorSkinTransfer skin(String template, Var[] vars) {
        // A null array counts as no format overrides, so only the template changes.
        if (vars == null) {
            vars = new Var[0];
        }
        TextTemplateState state = getLiveStateRaw();

        // save current state and set the new one
        String prevTemplate = state.getTemplate();
        state.setTemplate(template);
        TextTemplateState.VarState[] varStates = state.getVars();
        String[] prevFormats = new String[varStates.length];
        for (int i = 0; i < varStates.length; i++) {
            TextTemplateState.VarState vs = varStates[i];
            prevFormats[i] = vs.formatState.get();

            // Only vars whose name matches an existing variable are applied. Unknown names are
            // ignored, and when names repeat, the first match in the array wins.
            for (Var v : vars) {
                if (vs.name.equals(v.getName())) {
                    vs.formatState.set(v.getFormat());
                    break;
                }
            }
        }

        // build skin
        IndicatorSkinTransfer transfer = new IndicatorSkinTransfer(this, state.toJSON());

        // restore state
        state.setTemplate(prevTemplate);
        for (int i = 0; i < varStates.length; i++) {
            varStates[i].formatState.set(prevFormats[i]);
        }

        return transfer;
    }

    public IndicatorSkinTransfer skin(String template) {
        return skin(template, new Var[0]);
    }

    public class TextTemplateContext extends Context {

        private final TextTemplateState.TextTemplateItemState templateItemState;

        protected TextTemplateContext() {
            super();
            // The item state keeps its template and formats in final fields, so text made through
            // this context is not affected by later live edits.
            this.templateItemState = templateState.getState();
        }

        public String makeText(Object... vars) {
            return templateItemState.makeText(vars);
        }
    }

    @Override
    public TextTemplateContext createContext() {
        return new TextTemplateContext();
    }

    /**
     * Definition of one placeholder: a name matched against {name} in the template, a
     * String.format pattern for its value, and a display title.
     */
    public static class Var {
        private final String name;
        private final String format;
        private final String title;

        public Var(String name, String format, String title) {
            this.name = name;
            this.format = format;
            this.title = title;
        }

        public String getName() {
            return name;
        }

        public String getFormat() {
            return format;
        }

        public String getTitle() {
            return title;
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private String title;
        private String template;
        private final List<Var> vars = new ArrayList<>();

        private Builder() {
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder template(String template) {
            this.template = template;
            return this;
        }

        public Builder var(String name, String format, String title) {
            this.vars.add(new Var(name, format, title));
            return this;
        }

        /**
         * The anonymous subclass reads the builder's template and vars only when getLiveStateRaw
         * first calls them, so builder changes made before that point still take effect.
         */
        public TextTemplateProperty build() {
            return new TextTemplateProperty() {
                @Override
                protected String defineTemplate() {
                    return Builder.this.template;
                }

                @Override
                protected Var[] defineVars() {
                    return Builder.this.vars.toArray(new Var[0]);
                }
            };
        }
    }

}
