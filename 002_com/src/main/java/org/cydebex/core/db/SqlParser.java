package org.cydebex.core.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SqlParser {

    /**
     * Returns null, not an empty list, when the resource is not found; the stream is closed even
     * if parsing throws.
     */
    public static List<String> parseSqlFile(String filePath) throws IOException {
        URL res = SqlParser.class.getClassLoader().getResource(filePath);
        if (res == null) {
            return null;
        }
        InputStream is = res.openStream();
        try {
            List<String> sql = parseSqlFile(is);
            return sql;

        } finally {
            is.close();
        }
    }

    public static List<String> parseSqlFile(InputStream is) throws IOException {
        String script = removeComments(is);
        return splitSqlScript(script, ';');
    }

    /**
     * Block comments are recognised only at the start of a trimmed line and end at the first line
     * that ends with the closer, so a line that opens and closes one is skipped alone. Each kept
     * line is prefixed with a space, so tokens on adjacent lines stay apart. The reader uses the
     * platform default charset.
     */
    private static String removeComments(InputStream is) throws IOException {
        StringBuilder script = new StringBuilder();
        String insideComment = null;
        InputStreamReader isReader = new InputStreamReader(is);
        try {
            BufferedReader bisReader = new BufferedReader(isReader);
            try {
                String line;
                while ((line = bisReader.readLine()) != null) {
                    line = line.trim();
                    if (insideComment == null) {
                        if (line.startsWith("/*")) {
                            if (!line.endsWith("*/")) {
                                insideComment = "/*";
                            }
                            continue;
                        }
                        if (line.startsWith("{")) {
                            if (!line.endsWith("}")) {
                                insideComment = "{";
                            }
                            continue;
                        }
                        // Whole-line -- comments and blank lines are dropped; a -- after SQL on
                        // the same line, outside a quoted literal, is removed before joining.
                        if (!line.startsWith("--") && !line.equals("")) {
                            script.append(" ").append(stripLineComment(line));
                        }
                    } else {
                        if (insideComment.equals("/*")) {
                            if (line.endsWith("*/")) {
                                insideComment = null;
                            }
                            continue;
                        }
                        if (insideComment.equals("{")) {
                            if (line.endsWith("}")) {
                                insideComment = null;
                            }
                        }
                    }
                }
            } finally {
                bisReader.close();
            }
        } finally {
            isReader.close();
        }
        return script.toString();
    }

    /**
     * Each quote toggles the literal flag, so doubled quotes leave it unchanged; SELECT 'a--b' --
     * note becomes SELECT 'a--b'. The loop stops one short of the end because a comment marker
     * needs two characters.
     */
    private static String stripLineComment(String line) {
        boolean inLiteral = false;
        for (int i = 0; i < line.length() - 1; i++) {
            char c = line.charAt(i);
            if (c == '\'') {
                inLiteral = !inLiteral;
            } else if (!inLiteral && c == '-' && line.charAt(i + 1) == '-') {
                return line.substring(0, i).trim();
            }
        }
        return line;
    }

    /**
     * Quotes are kept in the output and unquoted delimiters are dropped; " INSERT INTO t VALUES
     * ('a;b'); SELECT 1" yields two statements. Adjacent delimiters with nothing between add no
     * statement, and text after the last delimiter is still returned.
     */
    private static List<String> splitSqlScript(String script, char delim) {
        List<String> statements = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean inLiteral = false;
        char[] content = script.toCharArray();
        for (int i = 0; i < script.length(); i++) {
            if (content[i] == '\'') {
                inLiteral = !inLiteral;
            }
            if (content[i] == delim && !inLiteral) {
                if (sb.length() > 0) {
                    statements.add(sb.toString().trim());
                    sb = new StringBuilder();
                }
            } else {
                sb.append(content[i]);
            }
        }
        if (sb.length() > 0) {
            statements.add(sb.toString().trim());
        }
        return statements;
    }

}
