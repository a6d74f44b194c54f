/*
 * Reads and writes line-based key=value localization files in UTF-8 as lists of AbstractEntry; the
 * annotation processor uses writeEntries to emit its generated bundles.
 */
package org.cydebex.core.localization;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;

import org.cydebex.core.localization.entries.AbstractEntry;
import org.cydebex.core.localization.entries.BadEntry;
import org.cydebex.core.localization.entries.CommentEntry;
import org.cydebex.core.localization.entries.Entry;

public class LocalizationFiles {

  static ArrayList<AbstractEntry> readEntries(InputStream inputStream) throws IOException {
    var entries = new ArrayList<AbstractEntry>();

    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {

      String line;
      while ((line = reader.readLine()) != null) {
        String trimmed = line.trim();

        // Blank lines are dropped, and lines starting with # become a CommentEntry holding the
        // text after # trimmed.
        if (trimmed.isEmpty()) {
          continue;
        }

        if (trimmed.startsWith("#")) {
          String text = trimmed.length() > 1 ? trimmed.substring(1).trim() : "";
          entries.add(new CommentEntry(text));
          continue;
        }

        // [^=]+ stops at the first '=', so "a=b=c" gives key "a" and value "b=c"; a line with no
        // '=' does not match, which leaves both key and value as the whole line.
        String key = trimmed.replaceFirst("([^=]+)=(.*)", "$1").trim();
        String value = trimmed.replaceFirst("([^=]+)=(.*)", "$2").trim();

        if (key.isEmpty()) {
          entries.add(new BadEntry(trimmed));
          continue;
        }

        entries.add(new Entry(key, value));
      }

      return entries;
    }
  }

  static void writeEntries(ArrayList<AbstractEntry> entries, OutputStream out)
      throws IOException {
    // Each entry is written as its toLine text plus a newline; closing the writer also closes the
    // given stream.
    Writer writer = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));

    Iterator<AbstractEntry> it = entries.iterator();
    while (it.hasNext()) {
      AbstractEntry entry = it.next();
      writer.write(entry.toLine());
      writer.write('\n');
    }

    writer.flush();
    writer.close();
  }
}
