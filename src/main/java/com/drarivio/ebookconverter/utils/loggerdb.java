/*
 * Holds one conversion's record as six string fields and flattens it for a database write: toMap
 * puts each field under a key spelled exactly like the field.
 */
package com.drarivio.ebookconverter.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * One conversion result as ConvertIntentService writes it to the database.
 */
public class loggerdb {

    private String app_id;
    private String filename;
    private String output_format;
    private String result;
    private String id_converter;
    private String step_converter;

    public loggerdb(String app_id, String filename, String output_format, String result,
                    String id_converter, String step_converter) {
        this.app_id = app_id;
        this.filename = filename;
        this.output_format = output_format;
        this.result = result;
        this.id_converter = id_converter;
        this.step_converter = step_converter;
    }

    /**
     * Builds a new HashMap on each call, so a caller may change it freely; a null field is kept as
     * a null value rather than dropped.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("app_id", app_id);
        map.put("filename", filename);
        map.put("output_format", output_format);
        map.put("result", result);
        map.put("id_converter", id_converter);
        map.put("step_converter", step_converter);
        return map;
    }
}
