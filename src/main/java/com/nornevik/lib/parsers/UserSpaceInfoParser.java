/*
 * Fills the UserSpaceInfo returned by UserSpaceInfo.getInstances() from a space-info response.
 * ERRNO comes first. Inside DATA come the nested acInfo totals, the status, the modification time,
 * a text hint and a file list. The file list goes to a GroupParser over a FileInfoParser in its
 * default listing mode, and that GroupParser is registered with the NornevikController only while
 * it runs.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.controller.NornevikController;
import com.nornevik.lib.entity.Group;
import com.nornevik.lib.entity.UserSpaceInfo;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * @ClassName: UserSpaceInfoParser
 * @Description: 用户空间信息解析器
 */
public class UserSpaceInfoParser extends AbstractParser<UserSpaceInfo> {

	/**
	 * Create an instance of {@link UserSpaceInfoParser}.
	 */
	public UserSpaceInfoParser() {
	}

	@Override
	protected UserSpaceInfo parseInner(JsonParser parser) throws IOException, NornevikErrorException,
			NornevikParseException {
		UserSpaceInfo info = UserSpaceInfo.getInstances();
		// The list, status, modification time and error code are reset first, so none of them
		// carries over from an earlier reply. Total, used and verify are not reset, so they keep
		// their old values when acInfo is absent.
		info.setFileInfo(null);
		info.setStatus(-1);
		info.setModiTime(0L);
		info.setErrno(-1);
		parser.nextToken();
		while (parser.nextToken() != JsonToken.END_OBJECT) {
			final String skeyname = parser.getCurrentName();
			if (skeyname == null)
			{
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
					if (skeyData == null)
					{
						break;
					}
					parser.nextToken();
					if (skeyData.equals("acInfo")) {// total:空间总大小,used:已用空间大小,active:实名验证标志
						// Walks the acInfo object to its closing brace, reading and ignoring any
						// other keys inside it.
						while (parser.nextToken() != JsonToken.END_OBJECT) {
							final String skeyAcountInfo = parser.getCurrentName();
							if (skeyAcountInfo == null)
							{
								break;
							}
							parser.nextToken();
							if (skeyAcountInfo.equals("total"))// 总空间
							{
								info.setTotal(Long.parseLong(parser.getText()));
								continue;
							}
							if (skeyAcountInfo.equals("used"))// 已用空间
							{
								info.setUsed(Long.parseLong(parser.getText()));
								continue;
							}
							if (skeyAcountInfo.equals("active"))// 实名验证标志
							{
								info.setVerify(Integer.parseInt(parser.getText()));
								continue;
							}
						}
						continue;
					}
					if (skeyData.equals("status")) {// 状态
						info.setStatus(Integer.parseInt(parser.getText()));
						continue;
					}
					if (skeyData.equals("modiTime")) {// 最后修改时间
						info.setModiTime(Long.parseLong(parser.getText()));
						continue;
					}
					if (skeyData.equals("fList")) {// 目录或者文件列表
						GroupParser sGroupParser = new GroupParser(new FileInfoParser());
						// Removal sits in the finally block, so the listener is dropped even when
						// parsing throws.
						NornevikController.getInstance().addNornevikControllerListener(sGroupParser);
						try {
							info.setFileInfo((Group) sGroupParser.parse(parser));
						} finally {
							NornevikController.getInstance().removeNornevikControllerListener(sGroupParser);
						}
						continue;
					}
					if (skeyData.equals("msg")) {// 纯文本提示
						// The message text itself is not kept. Its presence alone sets status to
						// 0, and a status key that comes after it overwrites that value.
						info.setStatus(0);
						continue;
					}

				}
			}
		}
		return info;
	}
}
