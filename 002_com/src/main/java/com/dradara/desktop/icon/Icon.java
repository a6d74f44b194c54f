package com.dradara.desktop.icon;

/**
 * Icons drawn by {@link IconFactory} from an SVG path on a 24×24 grid. The art is missing, so
 * each icon is a blank placeholder of that size.
 */
public enum Icon {
    LAYERS, SETTINGS, FOLDER, FOLDER_OPEN, SAVE, PLAY, PAUSE, X, WINDOW_CLOSE,
    STEP_FORWARD, STEP_BACK, SKIP_FORWARD, SKIP_BACK, INFO,
    FILE, FILE_VIDEO, FILE_PLUS, FILE_IMAGE, DOWNLOAD;

    /** An unstroked 24×24 square: takes the icon's room and draws nothing. */
    private static final String PLACEHOLDER = "M0 0H24V24H0Z";

    public String getPath() {
        // Every constant returns this same path, so all icons look alike.
        return PLACEHOLDER;
    }
}
