/*
 * Reads flat key/value pairs into an UpgradeInfo, using packageName, packageLen and version and
 * passing over other keys with plain values. It stops at the closing brace or at a token with no
 * name.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.UpgradeInfo;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * @ClassName: UpgradeInfoParser
 * @Description: 升级信息解析器
 */
public class UpgradeInfoParser extends AbstractParser<UpgradeInfo> {

	public UpgradeInfoParser() {
	}

	@Override
	protected UpgradeInfo parseInner(JsonParser parser) throws IOException, NornevikErrorException,
			NornevikParseException {
		UpgradeInfo info = new UpgradeInfo();
		// Skips one token before the field loop starts.
		parser.nextToken();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			final String skeyname = parser.getCurrentName();
			if (skeyname == null) {
				break;
			}
			parser.nextToken();// 取本行值
			if (skeyname.equals("packageName")) {// 安装包文件名
				info.setPackageName(parser.getText());
			} else if (skeyname.equals("packageLen")) {// 安装包大小
				// Numbers are parsed from text, so "2048" and 2048 both give 2048; a non-numeric
				// value throws NumberFormatException.
				info.setPackageLen(Long.parseLong(parser.getText()));
			} else if (skeyname.equals("version")) {// 版本号
				info.setVersion(Integer.parseInt(parser.getText()));
			}
		}
		return info;
	}
}
