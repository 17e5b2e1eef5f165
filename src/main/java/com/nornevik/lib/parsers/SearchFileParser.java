/*
 * Reads a search response object into a SearchFile. ERRNO gives the error code, and DATA gives the
 * total count and the file list. The list goes to a GroupParser built over a FileInfoParser set to
 * search mode, and that GroupParser is registered with the NornevikController only while it
 * parses.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.entity.Group;
import com.nornevik.lib.entity.SearchFile;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * @ClassName: SearchFileParser
 * @Description: 搜索文件解析器
 */
public class SearchFileParser extends AbstractParser<SearchFile> {

	/**
	 * Create an instance of {@link SearchFileParser}.
	 */
	public SearchFileParser() {
	}

	@Override
	protected SearchFile parseInner(JsonParser parser) throws IOException, NornevikErrorException,
			NornevikParseException {
		SearchFile file = new SearchFile();
		// Steps past the opening brace so that the loop starts on field names.
		parser.nextToken();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			final String skeyname = parser.getCurrentName();
			// A token with no field name ends the loop early instead of failing.
			if (skeyname == null) {
				break;
			}
			// The value token is read before the key is checked, so a key that matches nothing has
			// its plain value skipped.
			parser.nextToken();// 取本行值
			if (skeyname.equals("ERRNO")) {// 错误代码
				file.setErrno(Integer.parseInt(parser.getText()));
				continue;
			}
			if (skeyname.equals("DATA")) {// 数据区
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					final String skeyData = parser.getCurrentName();
					if (skeyData == null) {
						break;
					}
					parser.nextToken();
					if (skeyData.equals("totalNum")) {// 目录或者文件总数目。
						file.setTotalNumber(Integer.parseInt(parser.getText()));
						continue;
					}
					if (skeyData.equals("fList")) {// 搜索的目录，和含有文件列表的目录。
						FileInfoParser sFileParser = new FileInfoParser();
						sFileParser.setType(FileInfoParser.FILE_SEARCHFILE);
						GroupParser sGroupParser = new GroupParser(sFileParser);
						// Removal sits in the finally block, so the listener is dropped even when
						// parsing throws.
						NornevikController.getInstance().addNornevikControllerListener(sGroupParser);
						try {
							file.setSearchFile((Group) sGroupParser.parse(parser));
						} finally {
							NornevikController.getInstance().removeNornevikControllerListener(sGroupParser);
						}
						continue;
					}
				}
				continue;
			}
		}
		return file;
	}

}
