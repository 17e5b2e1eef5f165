/*
 * Turns a Jackson JSON stream into a NornevikType; setType and getType pair an int type with the
 * parser.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;

import org.codehaus.jackson.JsonParser;

/**
 * 把 JSON 流解析成应答对象
 */
public interface Parser<T extends NornevikType> {
	T parse(JsonParser parser) throws NornevikParseException, NornevikErrorException;

	void setType(int type);

	int getType();
}
