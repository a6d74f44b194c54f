/*
 * Loads an SVG text resource once and turns it into a Batik DOM document after swapping
 * placeholder strings for values. An optional JSON resource with the same base name supplies a
 * "keys" object that maps value keys to placeholder text. setValue and its color and number
 * variants look a key up there, record the replacement, and drop the cached document so the next
 * getSVGDocument call rebuilds it from the untouched source. renderImage feeds that document to a
 * PixelTranscoder at a given pixel size and returns the resulting image, or null when the size is
 * not positive or rendering fails.
 */
package com.dradara.desktop.svg;

import com.dradara.sdk.state.ColorState;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.cydebex.core.state.DoubleState;
import org.apache.batik.anim.dom.SAXSVGDocumentFactory;
import org.apache.batik.anim.dom.SVGOMDocument;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.util.XMLResourceDescriptor;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

public class SvgTemplate {

    protected static final Logger LOG = LoggerFactory.getLogger(SvgTemplate.class);

    /**
     * Reads a classpath resource as UTF-8 and joins its lines with no separators, so the returned
     * text holds no line breaks. A missing resource throws FileNotFoundException before anything
     * is read. The path is resolved by Class.getResourceAsStream, so a name without a leading
     * slash is relative to this class's package.
     */
    private static String readResource(String resource) throws IOException {
        InputStream iStream;
        if ((iStream =  SvgTemplate.class.getResourceAsStream(resource)) == null) {
            throw new FileNotFoundException(resource);
        }

        StringBuilder sb = new StringBuilder();
        try {
            InputStreamReader isr = new InputStreamReader(iStream, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);

            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            iStream.close();
        }
        return sb.toString();
    }

    /**
     * Looks the name up through the class loader, which treats it as an absolute classpath path,
     * unlike readResource, which resolves it through the class.
     */
    private static boolean resourceExists(String resource) {
        URL url = SvgTemplate.class.getClassLoader().getResource(resource);
        return url != null;
    }

    /**
     * Raw SVG text as read; replacements are applied to a copy, so every rebuild starts from the
     * original placeholders.
     */
    private final String svgSource;

    /**
     * Parsed result cached by getSVGDocument; null means the next call parses again.
     */
    private SVGOMDocument document;
    /**
     * Placeholder text mapped to its replacement value; HashMap iteration order decides the order
     * in which placeholders are replaced.
     */
    private final HashMap<String, String> replacements = new HashMap<>();
    /**
     * Value key mapped to placeholder text, filled from the JSON "keys" object; setValue ignores
     * any key that is not here.
     */
    private final HashMap<String, String> keyMap = new HashMap<>();

    private SvgTemplate(String svgFile) throws IOException {
        svgSource = readResource(svgFile);

        // An optional .json beside the .svg maps value keys to the placeholders in the SVG text.
        String keysFile = svgFile.replace(".svg", ".json");
        // String.replace swaps every ".svg" occurrence, e.g. "/icons/gauge.svg" looks for
        // "/icons/gauge.json".
        if (SvgTemplate.class.getResource(keysFile) != null){
            String json = readResource(keysFile);
            JSONObject o = null;
            try {
                o = new JSONObject(json);
            } catch (Exception e) {
                LOG.error(e.getMessage(), e);
            }

            if (o.has("keys")) {
                Object oKeys = o.get("keys");

                // Only an object-valued "keys" entry is read, and each of its values is taken with
                // getString.
                if (oKeys instanceof JSONObject) {
                    JSONObject oj = (JSONObject) oKeys;

                    String key;

                    Iterator<String> keys = oj.keys();
                    while (keys.hasNext()) {
                        key = keys.next();
                        String value = oj.getString(key);
                        keyMap.put(key, value);
                    }
                }
            }
        }

    }

    public Document getSVGDocument() {
        if (document != null){
            return document;
        }

        String svg = svgSource;
        // Each placeholder is replaced everywhere it occurs, e.g. with the entry "#LEVEL#" to
        // "42.0", every "#LEVEL#" in the text becomes "42.0".
        for(Map.Entry<String, String> entry: replacements.entrySet()) {
            svg = svg.replace(entry.getKey(), entry.getValue());
        }

        StringReader reader = new StringReader(svg);

        try {
            // Получение имени класса для XML-парсера.
            String parser = XMLResourceDescriptor.getXMLParserClassName();

            // Создаём фабрику с использованием класса парсера.
            SAXSVGDocumentFactory factory = new SAXSVGDocumentFactory(parser);

            // Создание SVG-документа из строки.
            document = (SVGOMDocument) factory.createDocument(
                    "http://www.w3.org/2000/svg",
                    reader
            );

        } catch (IOException e) {
            // On a parse failure the error is logged and document stays null, so this call returns
            // null and the next call tries to parse again.
            System.getLogger(SvgTemplate.class.getName()).log(
                    System.Logger.Level.ERROR,
                    (String) null,
                    e
            );
        }

        return document;
    }

    private void setValue(String key, String val) {
        String id = keyMap.get(key);
        // A key that no JSON entry maps is ignored.
        if (id == null) {
            return;
        }

        String oldValue = replacements.get(id);
        // An unchanged value keeps the cached document instead of forcing a reparse.
        if (oldValue != null && oldValue.equals(val)){
            return;
        }

        replacements.put(id, val);
        // The cached document is rebuilt with the new value on next access.
        document = null;
    }

    private void setColor(String key, ColorState colorState) {
        setValue(key, colorState.getWebColor());
    }

    private void setNumber(String key, Double value) {
        // A null value becomes "0"; any other value goes through Double.toString, so 3 becomes
        // "3.0" and 0.5 becomes "0.5".
        var val = value == null ? "0" : Double.toString(value);
        setValue(key, val);
    }

    private void setNumberState(String key, DoubleState state) {
        // Same conversion as setNumber, applied to the state's current value.
        var value = state.get();
        var val = value == null ? "0" : Double.toString(value);
        setValue(key, val);
    }

    private BufferedImage renderImage(int width, int height) {
        // A non-positive width or height returns null without building or parsing the document.
        if (width <= 0 || height <= 0) {
            return null;
        }

        TranscoderInput transcoderInput = new TranscoderInput(getSVGDocument());

        PixelTranscoder transcoder = new PixelTranscoder();
        transcoder.setSize(width, height);

        try {
            // No output target is given; the image is taken from the transcoder afterwards. Any
            // exception is logged and gives null.
            transcoder.transcode(transcoderInput, null);
        } catch (Exception e) {
            LOG.error(e.getMessage(), e);
            return null;
        }

        return transcoder.getBufferedImage();
    }


}
