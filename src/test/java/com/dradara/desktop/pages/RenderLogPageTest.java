/*
 * Stores one successful and one failed render in a new project's render log and opens the Render
 * log page on it. By default the page must list only the successful render and show its duration
 * as hours, minutes and seconds. Once the status filter is cleared and the page is refreshed, it
 * must list both renders.
 */
package com.dradara.desktop.pages;

import static org.junit.jupiter.api.Assertions.*;

import com.dradara.desktop.renderlog.RenderLogPage;
import com.dradara.preview.PreviewRequest;
import com.dradara.project.Project;

import java.nio.file.Path;

import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tools › Render log: successful renders by default, every render with the status filter cleared. */
class RenderLogPageTest {

    @Test
    void listsTheRendersOfTheChosenStatus(@TempDir Path dir) throws Exception {
        Project project = new Project(dir.resolve("t.vtproj").toString());
        project.validate();
        var log = project.getRenderLogDb();
        // Both renders share the same parameters and differ only in the status stored by
        // updateFinished, which uses the id returned by insert.
        for (var status : new PreviewRequest.RenderStatus[] {PreviewRequest.RenderStatus.SUCCESS, PreviewRequest.RenderStatus.FAILED}) {
            var r = PreviewRequest.create(1, "uid", "Speed", "Speed 1", dir.resolve(status + ".mov").toString(),
                    640, 360, 25, "qtrle", false, 1920, 1080, 0, 0, 1_000, 3_725_000);
            log.updateFinished(r.withId(log.insert(r)).withResult(status, 10L, null));
        }
        RenderLogPage[] page = new RenderLogPage[1];
        // The page is built in one runLater call and checked in a later one. Because runLater
        // keeps order, any FX updates queued while building the page run before the checks.
        PluginPagesTest.fx(() -> page[0] = new RenderLogPage(project));
        PluginPagesTest.fx(() -> {
            @SuppressWarnings("unchecked")
            TableView<PreviewRequest> table = (TableView<PreviewRequest>) ((VBox) page[0].getPane().getCenter()).getChildren().get(1);
            assertEquals(1, table.getItems().size());
            assertEquals("01:02:05", table.getColumns().get(3).getCellData(0));
            // A null status filter means no filtering, and onRefresh reloads the rows that the
            // next block checks.
            page[0].getState().statusFilterProperty().set(null);
            page[0].onRefresh();
        });
        PluginPagesTest.fx(() -> {
            @SuppressWarnings("unchecked")
            TableView<PreviewRequest> table = (TableView<PreviewRequest>) ((VBox) page[0].getPane().getCenter()).getChildren().get(1);
            assertEquals(2, table.getItems().size());
            // Column 1 holds the render title passed to create, so it is "Speed" in both rows.
            assertEquals("Speed", table.getColumns().get(1).getCellData(0));
        });
    }
}
