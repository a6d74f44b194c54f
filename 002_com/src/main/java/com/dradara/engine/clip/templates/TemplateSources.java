package com.dradara.engine.clip.templates;

import java.nio.file.Path;

/**
 * Where templates are looked up: the user's directory, then the bundled one (null when absent).
 */
public record TemplateSources(Path userDir, Path systemDir) {
}
