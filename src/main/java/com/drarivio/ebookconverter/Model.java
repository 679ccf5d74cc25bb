/*
 * Holds the state of one conversion entry: the source path and its display name, list flags for
 * selection, deletion and disabling, and the converter's outcome, such as result path, id, error
 * text, step, numeric state and file sizes. The constructor inspects the path once on the file
 * system. After that, every field changes only through plain get/set calls, so callers must keep
 * the values consistent with each other.
 */
package com.drarivio.ebookconverter;

import java.io.File;

public class Model {

    private String fullname;
    private String name;
    public int cnt_try;
    private boolean selected;
    private boolean deleted;
    private boolean disabled;
    private String result_fullname;
    private boolean converter_success;
    private boolean state_connect;  // connect state
    private String id_converter;
    private String error_string;
    private int state_converter;
    private String output_format;
    private long filesize_source;
    private long filesize_result;
    private String step_converter;

    /**
     * Reads the path once. A directory becomes a disabled entry with its source size left at 0,
     * while a file stays enabled and records its length in bytes, which is 0 if the path does not
     * exist. Result path, converter id, step and output format start as null, while error_string
     * starts empty.
     */
    public Model(String fullname_in) {
        error_string = "";
        fullname = fullname_in;
        state_converter = 0;
        cnt_try = 0;
        File f = new File(fullname_in);
        if (f.isDirectory()) {
            disabled = true;
        } else {
            disabled = false;
            filesize_source = f.length();
        }

        // getName gives the last path segment, so "/sdcard/books/a.epub" yields "a.epub".
        name = f.getName();
        converter_success = false;
        deleted = false;
        selected = false;
        state_connect = true;
    }

    public String getFullName() {
        return fullname;
    }

    public String getName() {
        return name;
    }

    /**
     * Changes only the display name; getFullName still returns the path given to the constructor.
     */
    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getResult_fullname() {
        return result_fullname;
    }

    public void setResult_fullname(String result_fullname) {
        this.result_fullname = result_fullname;
    }

    /**
     * Reads converter_success, which the constructor sets to false.
     */
    public boolean isSuccessConvert() {
        return converter_success;
    }

    public void setSuccessConvert(boolean successConvert) {
        this.converter_success = successConvert;
    }

    public int getState_converter() {
        return state_converter;
    }

    public void setState_converter(int state_converter) {
        this.state_converter = state_converter;
    }

    public String getOutput_format() {
        return output_format;
    }

    public void setOutput_format(String output_format) {
        this.output_format = output_format;
    }

    public long getFilesize_source() {
        return filesize_source;
    }

    public void setFilesize_source(long filesize_source) {
        this.filesize_source = filesize_source;
    }

    public long getFilesize_result() {
        return filesize_result;
    }

    public void setFilesize_result(long filesize_result) {
        this.filesize_result = filesize_result;
    }

    public boolean isState_connect() {
        return state_connect;
    }

    public void setState_connect(boolean state_connect) {
        this.state_connect = state_connect;
    }

    public String getId_converter() {
        return id_converter;
    }

    public void setId_converter(String id_converter) {
        this.id_converter = id_converter;
    }

    public String getError_string() {
        return error_string;
    }

    public void setError_string(String error_string) {
        this.error_string = error_string;
    }

    public String getStep_converter() {
        return step_converter;
    }

    public void setStep_converter(String step_converter) {
        this.step_converter = step_converter;
    }
}
