/*
 * Registers two Source commands, each acting on the page selected at fire time. Template apply
 * calls stop on a Lifecycle page. Attach device passes the project and source of a SourceHolder
 * page to AttachDeviceDialog.attachDevice. For any other page both commands do nothing.
 */
package com.dradara.desktop.action;

import com.dradara.desktop.core.MainWindow;
import com.dradara.desktop.app.Lifecycle;
import com.dradara.desktop.app.SourceHolder;
import com.dradara.desktop.dialogs.AttachDeviceDialog;

import lombok.Getter;

@Getter
public final class SourceActions extends ActionRegistry {
    protected static final String SOURCE_PREFIX = ACTION_PREFIX + ".Source";
    public static final String TEMPLATE_APPLY_KEY = SOURCE_PREFIX + ".TemplateApply";
    public static final String ATTACH_DEVICE_KEY = SOURCE_PREFIX + ".AttachDevice";

    private final KeyedAction actionTemplateApply = register(TEMPLATE_APPLY_KEY, x -> {
        var page = getDradara().getPageSeedSelected();
        if (page instanceof Lifecycle decodable) {
            decodable.stop();
        }
    });

    private final KeyedAction actionAttachDevice = register(ATTACH_DEVICE_KEY, x -> {
        var page = getDradara().getPageSeedSelected();
        // Project and source are read from the same page just before the dialog call, so they
        // always belong together.
        if (page instanceof SourceHolder holder) {
            var project = holder.getProject();
            var source = holder.getSource();
            AttachDeviceDialog.attachDevice(project, source);
        }
    });

    public SourceActions(MainWindow dradara) {
        super(dradara);
    }
}
