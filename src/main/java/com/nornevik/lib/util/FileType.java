/*
 * Maps file name extensions to a coarse category label and to a MIME type through two static
 * tables, both filled by the same static initializer. Each lookup takes the text from the last dot
 * to the end of the name, lowercases it, and reads one table. A name with no dot or an extension
 * not in the table gets that lookup's fallback value instead of null. addExtIconMimetypeMap writes
 * both tables together and is the only code that adds entries.
 */
package com.nornevik.lib.util;

import java.io.File;
import java.util.HashMap;

public class FileType {
	/**
	 * Same empty value that getFileType returns when no category is known, including for a null
	 * name.
	 */
	public static final String MIMETYPE_UNKNOWN = "";
	/**
	 * Category labels stored in extToType and returned by getFileType; they are short labels
	 * rather than MIME types, so ".txt" gets "text" and ".java" gets "code" although both have the
	 * MIME type text/plain.
	 */
	public static final String MIMETYPE_TEXT = "text";
	public static final String MIMETYPE_IMAGE = "image";
	public static final String MIMETYPE_AUDIO = "audio";
	public static final String MIMETYPE_VIDEO = "video";
	public static final String MIMETYPE_ZIP = "zip";
	public static final String MIMETYPE_PDF = "pdf";
	public static final String MIMETYPE_DOC = "doc";
	public static final String MIMETYPE_XLS = "xls";
	public static final String MIMETYPE_PPT = "ppt";
	public static final String MIMETYPE_HTML = "html";
	public static final String MIMETYPE_CODE = "code";
	public static final String MIMETYPE_OCTET = "octet";
	public static final String MIMETYPE_APK = "apk";
	public static final String MIMETYPE_EXE = "exe";
	public static final String MIMETYPE_EBOOK = "ebook";

	/**
	 * Keys are lowercase extensions with their leading dot, for example ".jpg"; lookups lowercase
	 * the name before reading, so a key containing uppercase letters would never match.
	 */
	private static HashMap<String, String> extToType = new HashMap<String, String>();
	/**
	 * Uses the same keys as extToType, each mapped to a full MIME type string.
	 */
	private static HashMap<String, String> extToMime = new HashMap<String, String>();

	static {
		// Each call replaces any earlier value for the same key, so a later duplicate would win in
		// both tables. Category and MIME type are chosen separately for each entry: ".rm" is filed
		// under video with MIME type audio/x-pn-realaudio, and ".exe" has its own category while
		// sharing application/octet-stream with ".bin".
		addExtIconMimetypeMap(".3gp", MIMETYPE_VIDEO, "video/3gpp");
		addExtIconMimetypeMap(".7z", MIMETYPE_ZIP, "application/x-7z-compressed");
		addExtIconMimetypeMap(".aac", MIMETYPE_AUDIO, "audio/aac");
		addExtIconMimetypeMap(".ac3", MIMETYPE_AUDIO, "audio/ac3");
		addExtIconMimetypeMap(".amr", MIMETYPE_AUDIO, "audio/amr");
		addExtIconMimetypeMap(".ape", MIMETYPE_AUDIO, "audio/x-ape");
		addExtIconMimetypeMap(".apk", MIMETYPE_APK, "application/vnd.android.package-archive");
		addExtIconMimetypeMap(".asf", MIMETYPE_VIDEO, "video/x-ms-asf");
		addExtIconMimetypeMap(".avi", MIMETYPE_VIDEO, "video/x-msvideo");
		addExtIconMimetypeMap(".bin", MIMETYPE_OCTET, "application/octet-stream");
		addExtIconMimetypeMap(".bmp", MIMETYPE_IMAGE, "image/bmp");
		addExtIconMimetypeMap(".c", MIMETYPE_CODE, "text/plain");
		addExtIconMimetypeMap(".class", MIMETYPE_OCTET, "application/octet-stream");
		addExtIconMimetypeMap(".conf", MIMETYPE_TEXT, "text/plain");
		addExtIconMimetypeMap(".cpp", MIMETYPE_CODE, "text/plain");
		addExtIconMimetypeMap(".doc", MIMETYPE_DOC, "application/msword");
		addExtIconMimetypeMap(".docm", MIMETYPE_DOC, "application/vnd.ms-word.document.macroEnabled.12");
		addExtIconMimetypeMap(".docx", MIMETYPE_DOC, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		addExtIconMimetypeMap(".dot", MIMETYPE_DOC, "application/msword");
		addExtIconMimetypeMap(".dotm", MIMETYPE_DOC, "application/vnd.ms-word.template.macroEnabled.12");
		addExtIconMimetypeMap(".dotx", MIMETYPE_DOC, "application/vnd.openxmlformats-officedocument.wordprocessingml.template");
		addExtIconMimetypeMap(".exe", MIMETYPE_EXE, "application/octet-stream");
		addExtIconMimetypeMap(".epub", MIMETYPE_EBOOK, "application/epub+zip");
		addExtIconMimetypeMap(".flv", MIMETYPE_VIDEO, "video/x-flv");
		addExtIconMimetypeMap(".gif", MIMETYPE_IMAGE, "image/gif");
		addExtIconMimetypeMap(".gtar", MIMETYPE_ZIP, "application/x-gtar");
		addExtIconMimetypeMap(".gz", MIMETYPE_ZIP, "application/x-gzip");
		addExtIconMimetypeMap(".h", MIMETYPE_CODE, "text/plain");
		addExtIconMimetypeMap(".htm", MIMETYPE_HTML, "text/html");
		addExtIconMimetypeMap(".html", MIMETYPE_HTML, "text/html");
		addExtIconMimetypeMap(".jar", MIMETYPE_ZIP, "application/java-archive");
		addExtIconMimetypeMap(".java", MIMETYPE_CODE, "text/plain");
		addExtIconMimetypeMap(".jpeg", MIMETYPE_IMAGE, "image/jpeg");
		addExtIconMimetypeMap(".jpg", MIMETYPE_IMAGE, "image/jpeg");
		addExtIconMimetypeMap(".js", MIMETYPE_CODE, "application/x-javascript");
		addExtIconMimetypeMap(".log", MIMETYPE_TEXT, "text/plain");
		addExtIconMimetypeMap(".m3u", MIMETYPE_AUDIO, "audio/x-mpegurl");
		addExtIconMimetypeMap(".m4a", MIMETYPE_AUDIO, "audio/mp4a-latm");
		addExtIconMimetypeMap(".m4b", MIMETYPE_AUDIO, "audio/mp4a-latm");
		addExtIconMimetypeMap(".m4p", MIMETYPE_AUDIO, "audio/mp4a-latm");
		addExtIconMimetypeMap(".m4u", MIMETYPE_VIDEO, "video/vnd.mpegurl");
		addExtIconMimetypeMap(".m4v", MIMETYPE_VIDEO, "video/x-m4v");
		addExtIconMimetypeMap(".mkv", MIMETYPE_VIDEO, "video/x-matroska");
		addExtIconMimetypeMap(".mov", MIMETYPE_VIDEO, "video/quicktime");
		addExtIconMimetypeMap(".mp2", MIMETYPE_AUDIO, "audio/x-mpeg");
		addExtIconMimetypeMap(".mp3", MIMETYPE_AUDIO, "audio/x-mpeg");
		addExtIconMimetypeMap(".mp4", MIMETYPE_VIDEO, "video/mp4");
		addExtIconMimetypeMap(".mpe", MIMETYPE_VIDEO, "video/mpeg");
		addExtIconMimetypeMap(".mpeg", MIMETYPE_VIDEO, "video/mpeg");
		addExtIconMimetypeMap(".mpg", MIMETYPE_VIDEO, "video/mpeg");
		addExtIconMimetypeMap(".mpg4", MIMETYPE_VIDEO, "video/mp4");
		addExtIconMimetypeMap(".mpga", MIMETYPE_AUDIO, "audio/mpeg");
		addExtIconMimetypeMap(".ogg", MIMETYPE_AUDIO, "audio/ogg");
		addExtIconMimetypeMap(".pdf", MIMETYPE_PDF, "application/pdf");
		addExtIconMimetypeMap(".png", MIMETYPE_IMAGE, "image/png");
		addExtIconMimetypeMap(".pot", MIMETYPE_PPT, "application/vnd.ms-powerpoint");
		addExtIconMimetypeMap(".potm", MIMETYPE_PPT, "application/vnd.ms-powerpoint.template.macroEnabled.12");
		addExtIconMimetypeMap(".pptx", MIMETYPE_PPT, "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		addExtIconMimetypeMap(".potx", MIMETYPE_PPT, "application/vnd.openxmlformats-officedocument.presentationml.template");
		addExtIconMimetypeMap(".ppa", MIMETYPE_PPT, "application/vnd.ms-powerpoint");
		addExtIconMimetypeMap(".ppam", MIMETYPE_PPT, "application/vnd.ms-powerpoint.addin.macroEnabled.12");
		addExtIconMimetypeMap(".pps", MIMETYPE_PPT, "application/vnd.ms-powerpoint");
		addExtIconMimetypeMap(".ppsm", MIMETYPE_PPT, "application/vnd.ms-powerpoint.slideshow.macroEnabled.12");
		addExtIconMimetypeMap(".ppsx", MIMETYPE_PPT, "application/vnd.openxmlformats-officedocument.presentationml.slideshow");
		addExtIconMimetypeMap(".ppt", MIMETYPE_PPT, "application/vnd.ms-powerpoint");
		addExtIconMimetypeMap(".pptm", MIMETYPE_PPT, "application/vnd.ms-powerpoint.presentation.macroEnabled.12");
		addExtIconMimetypeMap(".prop", MIMETYPE_TEXT, "text/plain");
		addExtIconMimetypeMap(".rar", MIMETYPE_ZIP, "application/x-rar-compressed");
		addExtIconMimetypeMap(".rm", MIMETYPE_VIDEO, "audio/x-pn-realaudio");
		addExtIconMimetypeMap(".rmvb", MIMETYPE_VIDEO, "audio/x-pn-realaudio");
		addExtIconMimetypeMap(".rtf", MIMETYPE_TEXT, "application/rtf");
		addExtIconMimetypeMap(".sh", MIMETYPE_CODE, "text/plain");
		addExtIconMimetypeMap(".swf", MIMETYPE_VIDEO, "application/x-shockwave-flash");
		addExtIconMimetypeMap(".tar", MIMETYPE_ZIP, "application/x-tar");
		addExtIconMimetypeMap(".tgz", MIMETYPE_ZIP, "application/x-compressed");
		addExtIconMimetypeMap(".tif", MIMETYPE_IMAGE, "image/tiff");
		addExtIconMimetypeMap(".tiff", MIMETYPE_IMAGE, "image/tiff");
		addExtIconMimetypeMap(".txt", MIMETYPE_TEXT, "text/plain");
		addExtIconMimetypeMap(".wav", MIMETYPE_AUDIO, "audio/x-wav");
		addExtIconMimetypeMap(".wma", MIMETYPE_AUDIO, "audio/x-ms-wma");
		addExtIconMimetypeMap(".wmv", MIMETYPE_VIDEO, "video/x-ms-wmv");
		addExtIconMimetypeMap(".wps", MIMETYPE_DOC, "application/vnd.ms-works");
		addExtIconMimetypeMap(".xml", MIMETYPE_TEXT, "text/xml");
		addExtIconMimetypeMap(".xls", MIMETYPE_XLS, "application/vnd.ms-excel");
		addExtIconMimetypeMap(".xlt", MIMETYPE_XLS, "application/vnd.ms-excel");
		addExtIconMimetypeMap(".xlsx", MIMETYPE_XLS, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		addExtIconMimetypeMap(".xltx", MIMETYPE_XLS, "application/vnd.openxmlformats-officedocument.spreadsheetml.template");
		addExtIconMimetypeMap(".xlsm", MIMETYPE_XLS, "application/vnd.ms-excel.sheet.macroEnabled.12");
		addExtIconMimetypeMap(".xltm", MIMETYPE_XLS, "application/vnd.ms-excel.template.macroEnabled.12");
		addExtIconMimetypeMap(".xlam", MIMETYPE_XLS, "application/vnd.ms-excel.addin.macroEnabled.12");
		addExtIconMimetypeMap(".xlsb", MIMETYPE_XLS, "application/vnd.ms-excel.sheet.binary.macroEnabled.12");
		addExtIconMimetypeMap(".z", MIMETYPE_ZIP, "application/x-compress");
		addExtIconMimetypeMap(".zip", MIMETYPE_ZIP, "application/zip");
	}

	/**
	 * Only the name is used; the file is not opened or checked, so a directory named "x.txt" gets
	 * text/plain.
	 */
	public static String getMIMEType(File f) {
		return getMIMEType(f.getName());
	}

	public static String getMIMEType(String name) {
		String type = "*/*";
		int dotIndex = name.lastIndexOf(".");
		if (dotIndex < 0) {
			return type;
		}
		String suffix = name.substring(dotIndex, name.length()).toLowerCase();
		if (suffix == "") {
			return type;
		} else {
			type = extToMime.get(suffix);
			if (type == null) {
				return "*/*";
			}
			return type;
		}
	}

	/**
	 * Parses the extension the same way as getMIMEType, but reads extToType, falls back to the
	 * empty string and accepts null. For example, "song.MP3" gives "audio" and "notes" gives "".
	 */
	public static String getFileType(String name) {
		String type = "";
		if (name == null) {
			return type;
		} else {
			int dotIndex = name.lastIndexOf(".");
			if (dotIndex < 0) {
				return type;
			}
			String suffix = name.substring(dotIndex, name.length()).toLowerCase();
			if (suffix == "") {
				return type;
			} else {
				type = extToType.get(suffix);
				if (type == null) {
					return "";
				}
				return type;
			}
		}
	}

	/**
	 * Writes the same key into both tables, so getFileType and getMIMEType always agree on which
	 * extensions are known. The key is stored exactly as given, so a caller must pass a lowercase
	 * extension with its leading dot for lookups to find it.
	 */
	public static void addExtIconMimetypeMap(String ext, String category,
											 String mimePrefix) {
		extToType.put(ext, category);
		extToMime.put(ext, mimePrefix);
	}
}
