/*
 * Fills the UserInfo returned by UserInfo.getInstances() from a response object. ERRNO gives the
 * error code. DATA gives the sid, the uid, the upload and upgrade URLs and a list of download
 * URLs. Keys that match nothing, if their values are plain, are read and skipped.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.UserInfo;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * @ClassName: UserInfoParser
 * @Description: 获取用户基础信息
 */
public class UserInfoParser extends AbstractParser<UserInfo> {

	/**
	 * Create an instance of {@link UserInfoParser}.
	 */
	public UserInfoParser() {
	}

	@Override
	protected UserInfo parseInner(JsonParser parser) throws IOException, NornevikErrorException,
			NornevikParseException {
		UserInfo info = UserInfo.getInstances();
		// Only the error code is reset, to -1, so a reply without ERRNO reads as -1. The other
		// fields keep whatever the instance held unless DATA sets them again.
		info.setErrno(-1);
		parser.nextToken();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			final String skeyname = parser.getCurrentName();
			if (skeyname == null) {
				break;
			}
			parser.nextToken();// 取本行值
			if (skeyname.equals("ERRNO")) {// 错误代码
				info.setErrno(Integer.parseInt(parser.getText()));
				continue;
			}
			if (skeyname.equals("DATA")) {// 数据区
				while (parser.nextToken() != JsonToken.END_OBJECT) {
					final String skeyData = parser.getCurrentName();
					if (skeyData == null) {
						break;
					}
					// Moves onto the value, so each branch below reads that value's text.
					parser.nextToken();
					if (skeyData.equals("sid")) {
						info.setSid(parser.getText());
						continue;
					}
					if (skeyData.equals("uid")) {// 用户id
						info.setUid(parser.getText());
						continue;
					}
					if (skeyData.equals("upUrl")) {// 上传地址
						info.setUpUrl(parser.getText());
						continue;
					}
					if (skeyData.equals("upgradeUrl")) {// 升级地址
						info.setUpgradeUrl(parser.getText());
						continue;
					}
					if (skeyData.equals("dlList")) {// 下载地址
						ArrayList<String> al = new ArrayList<String>();
						// Each element up to the end of the array is taken as text, and an empty
						// array gives a String array of length zero.
						while (parser.nextToken() != JsonToken.END_ARRAY) {// 循环处理dlList地址
							al.add(parser.getText());
						}
						info.setDownLoadUrl(al.toArray(new String[0]));
					}
				}
				continue;
			}
		}
		return info;
	}
}
