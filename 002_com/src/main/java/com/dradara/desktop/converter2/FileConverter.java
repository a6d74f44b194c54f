/*
 * Converts between File objects and path text for JavaFX controls, passing null through in both
 * directions and logging any failure to build a File before returning null.
 */
package com.dradara.desktop.converter2;

import java.io.File;

import javafx.util.StringConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileConverter extends StringConverter<File> {

    protected static final Logger log = LoggerFactory.getLogger(FileConverter.class);

    private static String fileToString(File file) {
        if (file == null) {
            return null;
        }

        return file.toString();
    }

    private static File stringToFile(String value) {
        if (value == null) {
            return null;
        }

        try {
            return new File(value);
        } catch (Exception e) {
            log.error("Could not parse file from " + value, e);
            return null;
        }
    }

    @Override
    public File fromString(String string) {
        return stringToFile(string);
    }

    @Override
    public String toString(File object) {
        return fileToString(object);
    }
}
