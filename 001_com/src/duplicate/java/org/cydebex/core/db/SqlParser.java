package org.cydebex.core.db;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SqlParser {

    public static List<String> parseSqlFile(String filename) throws IOException{
        URL url = SqlParser.class.getClassLoader().getResource(filename);
        if(url == null){
            return null;
        }
        // The stream is closed in finally even when parsing throws.
        InputStream instream = url.openStream();
        try{
            return parseSqlFile(instream);
        }finally{
            instream.close();
        }
    }

    public static List<String> parseSqlFile(InputStream stream) throws IOException{
        String text = readSqlText(stream);
        return splitStatements(text, ';');
    }

    private static String readSqlText(InputStream stream) throws IOException{
        StringBuilder result = new StringBuilder();
        // No charset is given, so the platform default encoding decodes the script.
        InputStreamReader reader = new InputStreamReader(stream);
        try{
            BufferedReader bReader = new BufferedReader(reader);
            try{
                String lastBlockChars = null;
                for(String line; (line = bReader.readLine()) != null; ){
                    line = line.trim();

                    // A null lastBlockChars means the reader is outside any block. Otherwise it
                    // holds the opener whose closing line is awaited.
                    if(lastBlockChars == null){
                        if(line.startsWith("/*")){
                            if(!line.endsWith("*/")){
                                lastBlockChars = "/*";
                            }
                            continue;
                        }

                        if(line.startsWith("{")){
                            if(!line.endsWith("}")){
                                lastBlockChars = "{";
                            }
                            continue;
                        }

                        // Kept lines are joined with one space, so line breaks disappear. A --
                        // comment after SQL on the same line, outside a quoted literal, is removed
                        // before joining.
                        if(!line.startsWith("--") && !line.equals("")){
                            result.append(" ").append(stripLineComment(line));
                        }
                        continue;
                    }

                    if(lastBlockChars.equals("/*")){
                        if(line.endsWith("*/")){
                            lastBlockChars = null;
                        }
                        continue;
                    }

                    if(lastBlockChars.equals("{")){
                        if(line.endsWith("}")){
                            lastBlockChars = null;
                        }
                    }
                }
            }finally{
                bReader.close();
            }
        }finally{
            reader.close();
        }

        return result.toString();
    }

    private static String stripLineComment(String line){
        boolean quoted = false;
        // Stops one character early so charAt(i + 1) stays in bounds. Each quote flips the quoted
        // flag, so "SELECT '--x' -- note" becomes "SELECT '--x'".
        for(int i = 0; i < line.length() - 1; i++){
            char c = line.charAt(i);
            if(c == '\''){
                quoted = !quoted;
            }else if(!quoted && c == '-' && line.charAt(i + 1) == '-'){
                return line.substring(0, i).trim();
            }
        }
        return line;
    }

    /**
     * A delimiter inside quotes is kept as text, so "INSERT INTO t VALUES ('a;b'); SELECT 1" gives
     * two statements, the first still holding 'a;b'. A doubled quote flips the flag twice and
     * leaves it unchanged.
     */
    private static List<String> splitStatements(String text, char delimiter){

        List<String> result = new ArrayList<String>();
        StringBuilder buf = new StringBuilder();
        boolean textStatement = false;

        char[] chars = text.toCharArray();
        for(int i = 0; i < text.length(); i++){

            if(chars[i] == '\''){
                textStatement = !textStatement;
            }

            if(chars[i] == delimiter && !textStatement){
                // Consecutive delimiters produce no empty statement, because the buffer is still
                // empty when the second one arrives.
                if(buf.length() > 0){
                    result.add(buf.toString().trim());
                    buf = new StringBuilder();
                }
            }else{
                buf.append(chars[i]);
            }
        }
        // Text after the last delimiter is kept as a final statement, so a script without a
        // trailing semicolon still yields its last statement.
        if(buf.length() > 0){
            result.add(buf.toString().trim());
        }

        return result;
    }

}
