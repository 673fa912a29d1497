import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class GameTest {
	@Test
	public void probe() throws Exception {
		System.setProperty("user.home", new java.io.File("target/home").getAbsolutePath());
		Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "GameMIDlet", "--propertiesjad", "target/game.jad" });
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		System.out.println("rms " + MIDletBridge.getRecordStoreManager().getClass());
		GameScreen s = (GameScreen) Display.getDisplay(m).getCurrent();
		for (int i = 0; i < 30; i++) { Thread.sleep(250); System.out.print(s.screenState + " "); }
		java.lang.reflect.Field f = GameScreen.class.getDeclaredField("anims"); f.setAccessible(true);
		SoundClip[] a = (SoundClip[]) f.get(s);
		System.out.println("player " + a[0].player);
	}
}
