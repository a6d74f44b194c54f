/*
 * Abstract canvas element that owns a Figures group of layers, a selection flag, a Maket created
 * on demand and a LayerFrameManager. After layout, the maket recalculates the layout for the
 * current size, the old position is carried over, and the figures receive the new layout.
 * createChanges(PanelState) draws the panel: the subclass makes a base image, each matching layer
 * draws itself, and the layer images are painted at their positions. When the panel is selected, a
 * yellow border with eight square handles is added, and the result is stored in the state.
 */
package com.dradara.desktop.canvas;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.image.BufferedImage;

import org.cydebex.core.state.BooleanState;
import org.cydebex.core.state.Layout;
import org.cydebex.core.state.Size;
import org.cydebex.core.state.maket.Maket;

public abstract class Panel extends Element2 {

    private final LayerFrameManager frameManager = new LayerFrameManager();

    /**
     * Created with the panel and never replaced. PanelState and createChanges both read the layers
     * through it.
     */
    private final Figures figures = new Figures();
    /**
     * Null until getMaket is first called.
     */
    private Maket maket;

    private final BooleanState selected = new BooleanState();

    public BooleanState getSelected() {
        return selected;
    }

    private Panel(String guid) {
        super(guid);
    }

    public class PanelState extends Element2.ElementState<Panels.PanelsState> {

        public final Mixel.MixelState mixel;
        public final Figures.FiguresState figures;
        /**
         * Read from the selected flag once, when the state is built.
         */
        public final BooleanState.BooleanStateState selectedState;

        protected PanelState(Panels.PanelsState parent) {
            super(parent);

            // The figures state takes this panel state as its parent, so
            // Figures.FiguresState.getMixel can walk up through it.
            Figures.FiguresState figures = getFigures().new FiguresState(this);
            this.figures = figures;

            // поднимаемся по родительским состояниям до микселя
            this.mixel = parent.parent.parent.parent;
            this.selectedState = getSelected().getState();
        }

    }

    public final class PanelChanges extends Element2.ElementChanges {
        public Figures.FiguresChanges figuresChanges;
        public BooleanState.BooleanStateChanges selectedChanges;

        public PanelChanges() {
        }

        @Override
        public final boolean hasChanged() {
            // Short-circuits in the same order as the fields: base first, then figures, then
            // selection.
            return super.hasChanged()
                    || figuresChanges.hasChanged()
                    || selectedChanges.hasChanged();
        }


    }

    public final PanelState createState(Panels.PanelsState parent) {
        return new PanelState(parent);
    }

    private PanelChanges createChanges() {
        PanelChanges changes = new PanelChanges();

        return changes;
    }

    @Override
    public final ElementChanges createChanges(ElementState itemState) {
        // Anything other than a PanelState gives null rather than an exception.
        if (itemState instanceof PanelState) {
            PanelState state = (PanelState) itemState;

            PanelChanges changes = createChanges();

            return changes;
        }
        return null;
    }

    /**
     * Synchronized so that callers racing on the first call share a single Maket.
     */
    public synchronized Maket getMaket() {
        if (maket != null) {
            return maket;
        }
        maket = new Maket();
        return maket;
    }

    public LayerFrameManager getFrameManager() {
        return frameManager;
    }

    public Figures getFigures() {
        return figures;
    }

    @Override
    protected final void onAfterLayout() {
        super.onAfterLayout();

        // Order matters here: the maket computes a layout from the current size, the old position
        // is applied to it, and only then is it stored and passed on to the figures.
        Layout layout = getMaket().calculate(getLayout().getSize());
        layout.getPosition().old_offset(getLayout().getPosition());
        getLayout().set(layout);

        getFigures().applyLayout(getLayout());
    }

    protected abstract BufferedImage createImage();

    /**
     * The stroke width equals BORDER. Combined with the half-border inset below, the outer edge of
     * the stroke lands on the image edge.
     */
    private static final Stroke BORDER_STROKE = new BasicStroke(8f, BasicStroke.CAP_SQUARE, BasicStroke.JOIN_ROUND);
    private static final Color BORDER_COLOR = Color.YELLOW;
    private static final int BORDER = 8;
    private static final int HANDLE = 24;

    private static void drawBorder(BufferedImage image) {
        Graphics2D g2 = image.createGraphics();

        int w = image.getWidth();
        int h = image.getHeight();

        g2.setColor(BORDER_COLOR);

        g2.setStroke(BORDER_STROKE);
        // For a 100x60 image the rectangle runs from 4 to 96 across and from 4 to 56 down, and the
        // 8-pixel stroke then covers 0 to 100 and 0 to 60.
        g2.drawRect(BORDER / 2, BORDER / 2, w - BORDER, h - BORDER);

        // Левый верхний угол
        g2.fillRect(0, 0, HANDLE, HANDLE);

        // Правый верхний угол
        g2.fillRect(w - HANDLE, 0, HANDLE, HANDLE);

        // Левый нижний угол
        g2.fillRect(0, h - HANDLE, HANDLE, HANDLE);

        // Правый нижний угол
        g2.fillRect(w - HANDLE, h - HANDLE, HANDLE, HANDLE);

        // Верх по центру
        g2.fillRect(w / 2 - HANDLE / 2, 0, HANDLE, HANDLE);

        // Низ по центру
        g2.fillRect(w / 2 - HANDLE / 2, h - HANDLE, HANDLE, HANDLE);

        // Лево по центру
        g2.fillRect(0, h / 2 - HANDLE / 2, HANDLE, HANDLE);

        // Право по центру
        g2.fillRect(w - HANDLE, h / 2 - HANDLE / 2, HANDLE, HANDLE);

        // Frees the graphics context. The image keeps what was drawn.
        g2.dispose();
    }

    /**
     * Sizes are truncated to int. A bad size returns early and leaves both lastState and the
     * state's image untouched.
     */
    public final void createChanges(PanelState state) {
        int width = (int) state.layoutState.size.width;
        int height = (int) state.layoutState.size.height;
        if (Size.isBad(width, height)) {
            return;
        }

        // Set before any image is made, so it records the last state that passed the size check
        // even if the subclass then returns null.
        this.lastState = state;

        BufferedImage image = createImage();

        // When the subclass returns null, layers are neither updated nor drawn.
        if (image != null) {
            Graphics2D g2 = image.createGraphics();

            //---------- Блок применения изменения всех фигур
            Figures figures = getFigures();
            // Updating every layer's image comes before the drawing loop, so the drawing reads
            // images made in this same pass.
            for (Layer.LayerState childState : state.figures.childStates) {
                long guid = childState.idState.value;
                for (Layer layer : figures) {
                    if (layer.getId().get() == guid) {
                        layer.createChanges(childState);
                    }
                }
            }
            //---------- Конец блока

            //---------- Блок отрисовки всех фигур
            for (Layer.LayerState childState : state.figures.childStates) {
                // A layer whose size failed its own check keeps its previous image, or null. Null
                // images are skipped.
                BufferedImage loopImage = childState.getImage();
                if (loopImage != null) {
                    // Each layer is drawn at its truncated position, for example x 12.7 is drawn
                    // at 12, with later child states painted over earlier ones.
                    g2.drawImage(
                            loopImage,
                            (int) childState.layoutState.position.x,
                            (int) childState.layoutState.position.y,
                            null
                    );
                }
            }
            //---------- Конец блока

            g2.dispose();
        }

        // A selected panel gets a border even without a base image: a transparent ARGB image of
        // the panel's size is created for it.
        if (state.selectedState.value) {
            if (image == null) {
                image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            }

            drawBorder(image);
        }

        // This can store null when the panel is not selected and the subclass gave no image.
        state.setImage(image);
    }

    private PanelState lastState;

    public PanelState getLastMakeImageState() {
        return lastState;
    }

}
