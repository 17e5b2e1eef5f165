/*
 * Parses an array of rows into a Group, passing each row to the sub-parser and announcing it
 * through GroupParserMonitor once it is added. cancel(true) stops the loop before the next row,
 * and the rows read so far are returned.
 */
package com.nornevik.lib.parsers;

import com.nornevik.lib.controller.NornevikControllerListener;
import com.nornevik.lib.entity.Group;
import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;

import java.io.IOException;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

/**
 * 解析一个数组 (当前 token 为数组开始), 每一行交给子解析器, 并逐条通知 GroupParserMonitor. 被取消时停止, 返回已解析的部分.
 */
public class GroupParser extends AbstractParser<Group<NornevikType>> implements NornevikControllerListener {
	private final Parser<? extends NornevikType> mSubParser;

	private volatile boolean mcancel;

	public GroupParser(Parser<? extends NornevikType> subParser) {
		mSubParser = subParser;
	}

	@Override
	protected Group<NornevikType> parseInner(JsonParser parser) throws IOException, NornevikErrorException,
			NornevikParseException {
		Group<NornevikType> group = new Group<NornevikType>();
		// Returns an empty group when the stream is not positioned on an array start.
		if (parser.getCurrentToken() != JsonToken.START_ARRAY) {
			return group;
		}
		// Each row must itself begin with an array start; the loop ends at the first token that is
		// not one, such as the outer END_ARRAY.
		while (!mcancel && parser.nextToken() == JsonToken.START_ARRAY) {
			NornevikType item = mSubParser.parse(parser);
			group.add(item);
			GroupParserMonitor.getInstance().notification(item);
		}
		return group;
	}

	@Override
	public void cancel(boolean cancel) {
		mcancel = cancel;
	}
}
