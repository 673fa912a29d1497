import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: makes the GameScreen, shows it and runs its tick loop on a thread of its own.
 */
public final class GameMIDlet extends MIDlet {
	private GameScreen screen;

	protected void startApp() {
		if (this.screen == null) {
			BaseScreen.version = this.getAppProperty("MIDlet-Version");
			this.screen = new GameScreen();
			this.screen.midlet = this;
			Display.getDisplay(this).setCurrent(this.screen);
			this.screen.start();
			new Thread(this.screen).start();
		} else {
			Display.getDisplay(this).setCurrent(this.screen);
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		this.screen.commitSettings();
	}
}
