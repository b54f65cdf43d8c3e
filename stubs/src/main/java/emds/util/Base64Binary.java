// Stand-in for the platform's emds.util.Base64Binary: binary content (an xs:base64Binary value);
// its text form is Base64.
package emds.util;

import java.util.Base64;

public class Base64Binary {

	private final byte[] content;

	public Base64Binary(byte[] content) {
		this.content = content;
	}

	public int getLength() {
		return content.length;
	}

	public byte[] getContentBytes() {
		return content;
	}

	@Override
	public String toString() {
		return Base64.getEncoder().encodeToString(content);
	}
}
