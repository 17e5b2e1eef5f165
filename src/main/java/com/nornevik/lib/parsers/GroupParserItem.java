/*
 * Callback that receives each row right after GroupParser parses it.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.NornevikType;

/**
 * 逐条接收 GroupParser 解析出的对象
 */
public interface GroupParserItem {
	void ParserItem(NornevikType item);
}
