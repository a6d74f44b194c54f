/*
 * Combo box listing the source elements found in the current mixel's layer tree, keeping one entry
 * per distinct source id. A change of the mixel property runs refresh, which clears the items,
 * walks the tree through collectSources and selects the first entry. The drop-down cells and the
 * button cell both show labelFor, which fills the localized video or track template with the
 * source title, or falls back to the element's translated title.
 */
package com.dradara.desktop.controls;

import com.dradara.desktop.editor.field.figure.MixelTitleKeys;
import com.dradara.desktop.i18n.Translator;
import com.dradara.desktop.layers2.SourceElement;
import com.dradara.layer.Layer;
import com.dradara.layer.Mixel;
import com.dradara.sensor.ProjectItem;
import com.dradara.sensor.SourceNode;
import com.dradara.sensor.VideoSource;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyStringProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;

public final class MixelSelector extends LocalizedComboBox<SourceElement> {
    private final ObjectProperty<Mixel> mixel;
    public static final String VIDEO_KEY = "Mixel.Selector.video";
    /**
     * The template properties are taken once in the constructor but read on every labelFor call,
     * where any {title} in their text is replaced.
     */
    private final ReadOnlyStringProperty videoLabel;

    public static final String TRACK_KEY = "Mixel.Selector.track";
    private final ReadOnlyStringProperty trackLabel;

    public MixelSelector() {
        this.mixel = new SimpleObjectProperty<>();
        
        // localizedProperty goes through getLocalized, which runs the overridden createLocalizer,
        // so these properties come from a MixelTitleKeys.
        this.videoLabel = localizedProperty(VIDEO_KEY);
        this.trackLabel = localizedProperty(TRACK_KEY);

        //define cell factor, a cell will contain a label
        setCellFactory((ListView<SourceElement> l) -> {
            return new ListCell<>() {
                private void updateCell(SourceElement item, boolean empty) {
                    // Cells are reused, so an empty or null item must clear the text, or a stale
                    // label would stay.
                    super.updateItem(item, empty);
                    if (empty || item == null) {
                        setText("");
                    } else {
                        setText(labelFor(item));
                    }
                }
                
                @Override
                protected final void updateItem(SourceElement item, boolean empty) {
                    updateCell(item, empty);
                }
            };
        });
        
        //define label to show selected, different as cell content of list items
        setButtonCell(new ListCell<>() {
            private void updateCell(SourceElement item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText("");
                } else {
                    setText(labelFor(item));
                }
            }
            
            @Override
            protected final void updateItem(SourceElement item, boolean empty) {
                updateCell(item, empty);
            }
        });

        // Any change of the mixel, including to null, rebuilds the item list.
        this.mixel.addListener((info, oldMixel, newMixel) -> {
            refresh();
        });
    }
    
    public final ObjectProperty<Mixel> mixelProperty() {return mixel;}
    public final Mixel getMixel() {return mixelProperty().get();}
    public final void setMixel(Mixel mixel) {mixelProperty().set(mixel);}

    @Override
    protected final Translator createLocalizer() {
        return new MixelTitleKeys();
    }
    
    @Override
    public final MixelTitleKeys getLocalized() {
        return (MixelTitleKeys) super.getLocalized();
    }
    
    
    /**
     * Empty when the selector holds nothing, the element's localized title when it has no source
     * node, else a template filled with the source title; for example, a video titled Intro with a
     * template of "Video {title}" gives "Video Intro".
     */
    protected final String labelFor(SourceElement elem) {
        if(elem.getSourceSelector().get()==null) return "";
        SourceNode source = elem.getSourceSelector().getSource();
        if(source==null) return getLocalized().titleOf(elem).get();
        
        if(source instanceof VideoSource) {
            return videoLabel.get().replace("{title}", source.getTitle());
        } else {
            return trackLabel.get().replace("{title}", source.getTitle());
        }
    }
    
    /**
     * Visits a layer before its children, so items follow tree order; an element whose source id
     * matches the source of an already listed item is skipped, so the first element found for a
     * source wins.
     */
    private void collectSources(Layer parent) {
        if(parent instanceof SourceElement element) {
            if(element.getSource()!=null) {
                ProjectItem item = element.getSource();
                if(item==null) return;

                boolean listed = false;
                for(SourceElement el : getItems()) {
                    ProjectItem x = el.getSource();
                    if(x != null && item.getId()==x.getId()) {
                        //entry with identical source already exists
                        listed = true;
                        break;
                    }
                }

                if(!listed) getItems().add(element);
            }
        }

        //now add all childs
        for(Layer layer : parent.getChilds()) {
            // Children are walked even under layers that are not source elements, so nested
            // sources are still found.
            collectSources(layer);
        }
    }
    
    /**
     * With a null mixel or no sources found, the list stays empty and nothing is selected.
     */
    private void refresh() {
        getItems().clear();
        if(getMixel()!=null)collectSources(getMixel());
        if(!getItems().isEmpty()) {
            getSelectionModel().select(0);
        }
    }
}
