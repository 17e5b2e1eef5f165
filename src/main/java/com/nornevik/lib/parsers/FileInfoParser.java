/*
 * Turns one file entry into a FileInfo. The entry is a JSON array whose fields are known only by
 * their position. The value given to setType, FILE_GETFILEINFO by default, picks one of two
 * layouts. In the plain listing layout the name is Base64 text and slots 2 and 3 are skipped. In
 * the search layout the name is plain text and a Base64 path sits in the last slot. Both readers
 * read up to the closing bracket and build a new object on each call.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.FileInfo;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;
import android.util.Base64;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * @ClassName: FileInfoParser
 * @Description: 文件信息解析器
 */
public class FileInfoParser extends AbstractParser<FileInfo> {
	public static final int FILE_GETFILEINFO = 0;
	public static final int FILE_SEARCHFILE = 1;

	/**
	 * Create an instance of {@link FileInfoParser}.
	 */
	protected FileInfoParser() {
		mType = FILE_GETFILEINFO;
	}

	@Override
	protected FileInfo parseInner(JsonParser parser) throws IOException, NornevikErrorException,
			NornevikParseException {
		// Any type other than the two constants gives null, not an error.
		switch (mType) {
		case FILE_GETFILEINFO:
			return getFileInfo(parser);
		case FILE_SEARCHFILE:
			return getSearchFileInfo(parser);
		default:
			return null;
		}
	}

	/**
	 * getFileInfo 获取文件信息
	 */
	private FileInfo getFileInfo(JsonParser parser) throws IOException {
		int index = 0;
		FileInfo fInfo = new FileInfo();
		// The array's opening token must already be consumed. Each token up to END_ARRAY is one
		// field, picked by the running index, and slots past 8 are read and ignored.
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			switch (index++) {
			case 0:// 文件名
				// The name is decoded with Android's default Base64 flags, then turned into text
				// with the platform charset.
				fInfo.setFileName(new String(Base64.decode(parser.getText(), 0)));
				break;
			case 1:// 文件类型
				fInfo.setFileType(Integer.parseInt(parser.getText()));
				break;
			case 2:
				break;
			case 3:
				break;
			case 4:// gcid
				fInfo.setGcid(parser.getText());
				break;
			case 5:// 大小
				fInfo.setFileLength(Long.parseLong(parser.getText()));
				break;
			case 6:// 最后修改时间
				// This relies on slot 1 being read first. For a directory the date is stored as 0,
				// but its token is still consumed so the positions stay aligned.
				fInfo.setLastModifyDate(fInfo.getFileType() == FileInfo.DIR ? 0
						: Long.parseLong(parser.getText()));
				break;
			case 7:
				fInfo.setShareId(Integer.parseInt(parser.getText()));
				break;
			case 8:
				fInfo.setHostId(Integer.parseInt(parser.getText()));
			}
		}
		return fInfo;
	}

	/**
	 * getSearchFileInfo 获取搜索文件信息
	 */
	private FileInfo getSearchFileInfo(JsonParser parser) throws IOException {
		int index = 0;
		FileInfo fInfo = new FileInfo();
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			switch (index++) {
			case 0:// 文件名
				fInfo.setFileName(parser.getText());
				break;
			case 1:// 文件类型
				fInfo.setFileType(Integer.parseInt(parser.getText()));
				break;
			case 2:
				break;
			case 3:// gcid
				fInfo.setGcid(parser.getText());
				break;
			case 4:// 大小
				fInfo.setFileLength(Long.parseLong(parser.getText()));
				break;
			case 5:// 最后修改时间
				fInfo.setLastModifyDate(Long.parseLong(parser.getText()));
				break;
			case 6:
				fInfo.setShareId(Integer.parseInt(parser.getText()));
				break;
			case 7:
				fInfo.setHostId(Integer.parseInt(parser.getText()));
				break;
			case 8:// 文件路径
				// Whitespace around the decoded path is trimmed, while the name in slot 0 is used
				// as is.
				fInfo.setFilePath(new String(Base64.decode(parser.getText(), 0)).trim());
				break;
			}
		}
		return fInfo;
	}
}
