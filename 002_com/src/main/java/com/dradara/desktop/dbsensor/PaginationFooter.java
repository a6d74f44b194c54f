/*
 * Builds a footer row with a localized record count, a page-position label, four navigation
 * buttons and a page-size selector, and passes user actions to callbacks the owner installs. The
 * owner calls update after each data change. update recomputes the page count, rewrites both
 * labels, syncs the combo box without firing the page-size callback, and disables navigation at
 * either end. A size picked by the user is saved in the ContextHolder context before the callback
 * is notified.
 */
package com.dradara.desktop.dbsensor;

import com.dradara.desktop.app.BasePage;
import com.dradara.desktop.dbeditor.ContextHolder;

import java.util.List;
import java.util.Objects;

import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

/**
 * Нижняя панель таблицы: «Всего записей: N» слева и блок пагинации справа.
 * Состояние:
 *  - кнопки перехода («, ‹, ›, ») — стрелки всегда видны, но при первой/последней странице неактивны;
 *  - текст номера страницы с подстановкой {k} и {n};
 *  - ComboBox с размерами страницы из PAGE_SIZES, дефолт — сохранённое значение ContextHolder.
 */
public final class PaginationFooter extends HBox {

    /**
     * The text behind TOTAL_KEY should contain {count}, and the text behind PAGE_KEY should
     * contain {k} and {n}; update substitutes these placeholders.
     */
    public static final String TOTAL_KEY = "DbSensorTable.footer.total";
    public static final String PAGE_KEY  = "DbSensorTable.footer.page";
    /**
     * The sizes offered in the list; setValue in the constructor and in update does not check
     * values against it.
     */
    private static final List<Integer> PAGE_SIZES = List.of(25, 50, 100, 200, 500);

    private final Label totalLabel  = new Label();
    private final Button firstBtn   = new Button("«");
    private final Button prevBtn    = new Button("‹");
    private final Label pageLabel   = new Label();
    private final Button nextBtn    = new Button("›");
    private final Button lastBtn    = new Button("»");
    private final ComboBox<Integer> pageSizeBox = new ComboBox<>();

    private Runnable onFirst;
    private Runnable onPrev;
    private Runnable onNext;
    private Runnable onLast;
    private java.util.function.IntConsumer onPageSizeChanged;

    // Защита от event-loop'а при программной установке значения
    private boolean suppressPageSizeEvent;

    public PaginationFooter() {
        super(8);
        getStyleClass().add("dbe-footer");
        setPadding(new Insets(6, 8, 6, 8));
        setAlignment(Pos.CENTER_LEFT);

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        totalLabel.getStyleClass().add("dbe-footer-total");

        firstBtn.getStyleClass().add("dbe-pagination-btn");
        prevBtn.getStyleClass().add("dbe-pagination-btn");
        nextBtn.getStyleClass().add("dbe-pagination-btn");
        lastBtn.getStyleClass().add("dbe-pagination-btn");

        // Each button looks up its callback at click time, so callbacks can be set after
        // construction or left unset.
        firstBtn.setOnAction(e -> { if (onFirst != null) onFirst.run(); });
        prevBtn.setOnAction(e -> { if (onPrev != null) onPrev.run(); });
        nextBtn.setOnAction(e -> { if (onNext != null) onNext.run(); });
        lastBtn.setOnAction(e -> { if (onLast != null) onLast.run(); });

        pageLabel.getStyleClass().add("dbe-pagination-label");

        pageSizeBox.getStyleClass().add("dbe-pagination-pagesize");
        pageSizeBox.setItems(FXCollections.observableArrayList(PAGE_SIZES));
        pageSizeBox.setValue(ContextHolder.get().getPageSize());
        // Only the display direction is implemented. fromString yields null, which the value
        // listener below ignores.
        pageSizeBox.setConverter(new javafx.util.StringConverter<>() {
            @Override public String toString(Integer v) { return v == null ? "" : v + " / стр"; }
            @Override public Integer fromString(String s) { return null; }
        });
        // This listener is added after the initial setValue, so restoring the saved size does not
        // fire it.
        pageSizeBox.valueProperty().addListener((obs, prev, v) -> {
            // Programmatic changes from update and null values are skipped, so the saved size and
            // the callback only see the user's choices.
            if (suppressPageSizeEvent || v == null) return;
            ContextHolder.get().setPageSize(v);
            if (onPageSizeChanged != null) onPageSizeChanged.accept(v);
        });

        getChildren().addAll(
                totalLabel, spacer,
                firstBtn, prevBtn, pageLabel, nextBtn, lastBtn,
                pageSizeBox);
        // Zeros give "page 1 of 1" with all four buttons disabled. A pageSize of 0 leaves the
        // combo box untouched.
        update(0, 0, 0);
    }

    public void setOnFirst(Runnable r) { onFirst = r; }
    public void setOnPrev(Runnable r) { onPrev = r; }
    public void setOnNext(Runnable r) { onNext = r; }
    public void setOnLast(Runnable r) { onLast = r; }
    public void setOnPageSizeChanged(java.util.function.IntConsumer c) { onPageSizeChanged = c; }

    /**
     * @param total     общее число записей
     * @param pageIndex текущий 0-based индекс страницы
     * @param pageSize  размер страницы
     */
    public void update(int total, int pageIndex, int pageSize) {
        // Example: 101 records at 25 per page gives ceil(4.04) = 5 pages. Zero records gives 0
        // pages, which is raised to 1.
        int pages = pageSize <= 0 ? 0 : (int) Math.ceil(total / (double) pageSize);
        if (pages == 0) pages = 1;
        int humanIdx = pageIndex + 1;

        totalLabel.setText(localize(TOTAL_KEY).replace("{count}", String.valueOf(total)));
        pageLabel.setText(localize(PAGE_KEY)
                .replace("{k}", String.valueOf(humanIdx))
                .replace("{n}", String.valueOf(pages)));

        // The value is pushed only when it is positive and differs from the current one. The
        // try/finally clears the flag even if a listener throws.
        if (pageSize > 0 && !Objects.equals(pageSizeBox.getValue(), pageSize)) {
            suppressPageSizeEvent = true;
            try { pageSizeBox.setValue(pageSize); } finally { suppressPageSizeEvent = false; }
        }

        // With 5 pages, index 4 disables next and last, and index 0 disables first and prev. A
        // single page disables all four.
        boolean atFirst = pageIndex <= 0;
        boolean atLast  = pageIndex >= pages - 1;
        firstBtn.setDisable(atFirst);
        prevBtn.setDisable(atFirst);
        nextBtn.setDisable(atLast);
        lastBtn.setDisable(atLast);
    }

    /**
     * Each lookup goes through the application-wide localized bundle reached via BasePage.
     */
    private static String localize(String key) {
        return BasePage.getDradara().getLocalized().getString(key);
    }
}
