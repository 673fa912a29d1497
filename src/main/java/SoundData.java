/**
 * The bytes of one sound.
 */
public final class SoundData {
	public byte[] data;
	public int length;

	public SoundData(byte[] data, int length) {
		this.data = data;
		this.length = length;
	}
}
