/*
 * Rewrites each ${table:short} placeholder in SQL to the plugin's full table name, built by
 * PluginTableNames.tableName.
 */
package com.dradara.plugin.db;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TableNameTemplate {

    /**
     * Placeholders with other characters, such as ${table:a-b}, do not match and stay in the SQL
     * unchanged.
     */
    private static final Pattern PLACEHOLDER_PATTERN =
            Pattern.compile("\\$\\{table:([a-zA-Z0-9_]+)\\}");

    private TableNameTemplate() {
    }

    static String resolvePlaceholders(String sql, String pluginUid) {
        // Null SQL, or SQL without the marker, is returned as is without running the regex.
        if (sql == null || sql.indexOf("${table:") < 0) {
            return sql;
        }
        Matcher m = PLACEHOLDER_PATTERN.matcher(sql);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String shortName = m.group(1);
            String replacement = PluginTableNames.tableName(pluginUid, shortName);
            // quoteReplacement makes the name be inserted literally instead of being read for
            // group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
