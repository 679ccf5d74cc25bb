/*
 * Pairs a file name with its output format in two public fields.
 */
package com.drarivio.ebookconverter;

public class TaskConvert {

    public String filename;
    public String output_format;

    public TaskConvert() {
    }

}
