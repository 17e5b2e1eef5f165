package com.nornevik.lib.parsers;

import com.nornevik.lib.entity.NornevikType;
import com.nornevik.lib.exception.NornevikErrorException;
import com.nornevik.lib.exception.NornevikParseException;

import java.io.IOException;
import java.io.InputStream;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;

/**
 * Base parser that wraps Jackson parse errors in {@link NornevikParseException}.
 */
public abstract class AbstractParser<T extends NornevikType> implements Parser<T> {
	protected int mType;

	/**
	 * Final so every result passes through the same error mapping. Only JsonParseException and
	 * IOException become NornevikParseException, carrying the message alone. Runtime errors such as
	 * NumberFormatException from subclasses pass through unchanged.
	 */
	@Override
	public final T parse(JsonParser parser) throws NornevikParseException, NornevikErrorException {
		try {
			return parseInner(parser);
		} catch (JsonParseException e) {
			throw new NornevikParseException(e.getMessage());
		} catch (IOException e) {
			throw new NornevikParseException(e.getMessage());
		} finally {
		}
	}

	@Override
	public void setType(int type) {
		mType = type;
	}

	@Override
	public int getType() {
		return mType;
	}

	protected abstract T parseInner(JsonParser parser) throws IOException, NornevikErrorException,
			NornevikParseException;

	/**
	 * Creates a JSON parser over the given stream.
	 */
	public static final JsonParser createJsonParser(InputStream value) throws JsonParseException,
			IOException {
		try {
			// A new factory is built on every call, so no factory is shared between streams.
			return new JsonFactory().createJsonParser(value);
		} finally {
		}
	}
}
