/*
 * Fills an image clip's pixel size and time span from its file, reading only the header through
 * the first ImageIO reader that claims the stream. readSize throws IOException when the file
 * cannot be opened as a stream or no reader matches. In that case the clip's fields are left
 * unchanged, because all writes happen after the reader and stream are closed.
 */
package com.dradara.desktop.project.image;

import com.dradara.project.Project;
import com.dradara.device.SourceHolder;
import com.dradara.sensor.ImageSource2;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class ImageFileLoader extends SourceHolder {
    public static final long DEFAULT_DURATION = 60_000L;

    public ImageFileLoader(Project repository, ImageSource2 image) {
        super(repository, image);
    }

    private ImageSource2 getItem() {
        return (ImageSource2) super.getSource();
    }

    public final void readSize() throws IOException {
        ImageSource2 image = (ImageSource2) super.getSource();
        File file = image.getPath().toFile();

        int w, h;
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            if (iis == null) throw new IOException("Cannot open image stream: " + file);
            Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
            if (!it.hasNext()) throw new IOException("No image reader for: " + file);
            ImageReader reader = it.next();
            try {
                reader.setInput(iis, true, true);
                w = reader.getWidth(0);
                h = reader.getHeight(0);
            } finally {
                reader.dispose();
            }
        }

        image.getImageSize().set(w, h);
        long mtime = file.lastModified();
        // lastModified returns 0 when the time is unavailable, so the start is then left as it
        // was; the duration is set in either case.
        if (mtime > 0) image.getDateTime().getRawPeriod().getStart().set(mtime);
        image.getDateTime().getRawPeriod().getDuration().set(DEFAULT_DURATION);
    }
}
