package com.drarivio.ebookconverter.utils;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The image flavour's output formats and, per format, the settings rows {name, value} that an
 * upload sends; also the resize flag and the resize rows sent after them.
 */
public class ImageConverter {

    private static final String[] FORMATS = {"JPG", "PNG", "BMP", "GIF", "PDF", "ICO", "SVG", "DDS"};

    private final Map<String, String[][]> settings = new HashMap<>();
    // 0 keeps the source's width and height
    private final String[][] resize = {{"width", "0"}, {"height", "0"}};
    private boolean en_resize = false;

    public ImageConverter(Context context) {
        // BMP's rows in the order the bmp screen edits them: bit depth, row order, quant, dithering
        settings.put("BMP", new String[][]{{"bpp", "24"}, {"rows_order", "bottom_top"}, {"quant", "8"}, {"dithering", "no"}});
        // ICO's rows as ConverterHTTP reads them: the colour depth, then each icon size on or off
        settings.put("ICO", new String[][]{{"Color", "1"}, {"16", "1"}, {"32", "1"}, {"48", "1"},
                {"64", "0"}, {"128", "0"}, {"256", "0"}});
    }

    public String[] getFormats() {
        return FORMATS;
    }

    /**
     * Null for a format that has no settings.
     */
    public String[][] getSettings(String format) {
        return settings.get(format);
    }

    public void setSettings(String format, String[][] rows) {
        settings.put(format, rows);
    }

    public boolean isResize() {
        return en_resize;
    }

    public void setEn_resize(boolean en_resize) {
        this.en_resize = en_resize;
    }

    public String[][] Resize() {
        return resize;
    }
}
