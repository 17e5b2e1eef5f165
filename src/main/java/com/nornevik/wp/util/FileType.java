/*
 * Maps file-type category names to drawable icon resource ids. It extends the library FileType,
 * whose getFileType turns a path into the category looked up here. The empty-string key maps to
 * the unknown icon.
 */
package com.nornevik.wp.util;

import com.nornevik.wp.R;

import java.util.HashMap;

public class FileType extends com.nornevik.lib.util.FileType {
    private static HashMap<String, Integer> iconMap;

    static {
        iconMap = new HashMap<String, Integer>();
        iconMap.put("apk", R.drawable.apk);
        iconMap.put("audio", R.drawable.audio);
        iconMap.put("code", R.drawable.code);
        iconMap.put("doc", R.drawable.doc);
        iconMap.put("ebook", R.drawable.ebook);
        iconMap.put("exe", R.drawable.exe);
        iconMap.put("html", R.drawable.html);
        iconMap.put("image", R.drawable.image);
        iconMap.put("octet", R.drawable.octet);
        iconMap.put("pdf", R.drawable.pdf);
        iconMap.put("ppt", R.drawable.ppt);
        iconMap.put("text", R.drawable.text);
        iconMap.put("video", R.drawable.video);
        iconMap.put("xls", R.drawable.xls);
        iconMap.put("zip", R.drawable.zip);
        iconMap.put("", R.drawable.unknown);
    }

    public static int getIconFromFileType(String fileType) {
        // The map holds Integer values that are unboxed to int, so a type with no entry returns
        // null and unboxing it throws NullPointerException.
        return iconMap.get(fileType);
    }

    public static int getIconFromFileName(String filePath) {
        // Only categories present in iconMap give an icon; any other result from getFileType fails
        // the same way.
        String fileType = getFileType(filePath);
        return iconMap.get(fileType);
    }
}
