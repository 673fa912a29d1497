import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animation whose frames are stacked top to bottom in one image, shown centred in an area of
 * width x height.
 */
public final class SplashScreen {
	public Image image;
	public int frame;
	public int width;
	public int height;
	private final int frames;
	private boolean loop;

	public SplashScreen(Image image, int width, int height, int frames) {
		this.image = image;
		this.width = width;
		this.height = height;
		this.frames = frames;
	}

	public void start(boolean loop) {
		this.loop = loop;
		this.frame = 0;
	}

	public void advance() {
		this.frame++;
	}

	/** Without loop the last frame stays. */
	public void paint(Graphics g, int x, int y) {
		int shown = this.loop ? this.frame % this.frames : Math.min(this.frame, this.frames - 1);
		int frameHeight = this.image.getHeight() / this.frames;
		int left = x + (this.width - this.image.getWidth() >> 1);
		int top = y + (this.height - frameHeight >> 1);
		g.setClip(left, top, this.image.getWidth(), frameHeight);
		g.drawImage(this.image, left, top - shown * frameHeight, Graphics.TOP | Graphics.LEFT);
	}
}
