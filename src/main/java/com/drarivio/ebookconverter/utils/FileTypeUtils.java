package com.drarivio.ebookconverter.utils;

import com.drarivio.ebookconverter.R;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The kind of a file manager entry, with its icon and its description: a folder, an e-book (the
 * output formats FragmentMain offers, and PDF and TXT) or any other file.
 */
public class FileTypeUtils {

    public enum FileType {
        DIRECTORY(R.drawable.ic_folder, R.string.type_directory),
        EBOOK(R.drawable.ic_book, R.string.type_ebook),
        OTHER(R.drawable.ic_file, R.string.type_file);

        private final int icon;
        private final int description;

        FileType(int icon, int description) {
            this.icon = icon;
            this.description = description;
        }

        public int getIcon() {
            return icon;
        }

        public int getDescription() {
            return description;
        }
    }

    private static final List<String> EBOOK_EXTENSIONS = Arrays.asList(
            "fb2", "azw3", "lrf", "snb", "rb", "pdb", "oeb", "mobi", "lit", "epub", "pdf", "txt");

    public static FileType getFileType(File file) {
        if (file.isDirectory()) {
            return FileType.DIRECTORY;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot > 0 && EBOOK_EXTENSIONS.contains(name.substring(dot + 1).toLowerCase(Locale.ROOT))) {
            return FileType.EBOOK;
        }
        return FileType.OTHER;
    }
}
