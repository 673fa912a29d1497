import java.io.InputStream;

/**
 * Reads the game's data resources: bytes, big-endian ints and length-prefixed strings of
 * one-byte ISO-8859-2 chars. No exception leaves it; past the end readByte gives -1.
 */
public final class DataReader {
	private final InputStream in;

	public DataReader(InputStream in) {
		this.in = in;
	}

	public byte readByte() {
		try {
			return (byte) this.in.read();
		} catch (Exception ex) {
			return -1;
		}
	}

	public int readInt() {
		return ((this.readByte() & 0xFF) << 24) | ((this.readByte() & 0xFF) << 16) | ((this.readByte() & 0xFF) << 8)
				| (this.readByte() & 0xFF);
	}

	/** An unsigned 16-bit length, then that many chars 0..255. */
	public String readString() {
		int length = ((this.readByte() & 0xFF) << 8) | (this.readByte() & 0xFF);
		StringBuffer text = new StringBuffer(length);
		for (int k = 0; k < length; k++) {
			text.append((char) (this.readByte() & 0xFF));
		}
		return text.toString();
	}
}
