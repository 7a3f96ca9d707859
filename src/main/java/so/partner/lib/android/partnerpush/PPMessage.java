/*
 * Serializable holder for a raw message payload, so it can travel as an Intent extra; getContent
 * decodes the bytes as UTF-8 into a new map under the single key "text".
 */
package so.partner.lib.android.partnerpush;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PPMessage implements Serializable {

	private final byte[] mBinary;

	PPMessage(byte[] binary) {

		mBinary = binary;
	}

	public byte[] getBinary() {

		return mBinary;
	}

	public Map<String, Object> getContent() {

		final Map<String, Object> content = new HashMap<String, Object>();
		content.put("text", new String(mBinary, StandardCharsets.UTF_8));
		return content;
	}
}
