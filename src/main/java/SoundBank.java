/**
 * Holds the clip that is playing, so that starting one clip stops the other, and loads the sounds.
 */
public final class SoundBank {
	public SoundClip currentClip;

	/** The bytes of the resource "/" + name + ".wav". */
	public SoundData loadSound(String name) {
		byte[] data = BaseScreen.readResource("/" + name + ".wav");
		return new SoundData(data, data.length);
	}
}
