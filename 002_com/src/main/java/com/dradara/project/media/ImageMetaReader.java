/*
 * Reads an image source's pixel size from the first image in its file through an ImageIO reader,
 * then stores that size, the file's modification time as the period start and a fixed one-minute
 * duration on the source. Failures to open or recognize the file throw IOException before anything
 * is written to the source.
 */
package com.dradara.project.media;

import com.dradara.project.Project;
import com.dradara.project.devices.SourceTask;
import com.dradara.sensor.ImageSource2;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Читает размер изображения через ImageIO и записывает размер,
 * время изменения файла и длительность в {@link ImageSource2}.
 */
public final class ImageMetaReader extends SourceTask {

    /** Длительность по умолчанию для фото — 1 минута на кадр. */
    public static final long DEFAULT_DURATION = 60_000L;

    public ImageMetaReader(Project project, ImageSource2 source) {
        super(project, source);
    }

    @Override
    public ImageSource2 getSource() {
        return (ImageSource2) super.getSource();
    }

    /** Читает размер/время, записывает результат в источник. */
    public void readMetadata() throws IOException {
        ImageSource2 source = getSource();
        File file = source.getPath().toFile();
        int width;
        int height;
        // The stream is closed by try-with-resources and the reader is disposed in finally, even
        // when reading the size fails.
        try (ImageInputStream iis = ImageIO.createImageInputStream(file)) {
            // createImageInputStream returns null when no stream provider can handle the file.
            if (iis == null) {
                throw new IOException("Cannot open image stream: " + file);
            }
            Iterator<ImageReader> it = ImageIO.getImageReaders(iis);
            if (!it.hasNext()) {
                throw new IOException("No image reader for: " + file);
            }
            ImageReader reader = it.next();
            try {
                // Seek-forward-only with metadata ignored is enough, since only the width and
                // height of image 0 are read.
                reader.setInput(iis, true, true);
                width = reader.getWidth(0);
                height = reader.getHeight(0);
            } finally {
                reader.dispose();
            }
        }
        source.getImageSize().set(width, height);
        long mtime = file.lastModified();
        // lastModified returns 0 when the time is unavailable; the start is then left unchanged,
        // while the duration is still set.
        if (mtime > 0) {
            source.getDateTime().getRawPeriod().getStart().set(mtime);
        }
        source.getDateTime().getRawPeriod().getDuration().set(DEFAULT_DURATION);
    }
}
