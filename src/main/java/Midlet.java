/*
 * MIDlet entry point that creates one GameCanvas, shows it and starts its thread on first launch,
 * then stops that thread when destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {
	private GameCanvas screen = null;

	public Midlet() {
		screen = new GameCanvas(this);	
	}

	public void startApp() {
		// startApp runs again after a pause, so this check keeps a resume from starting a second
		// thread.
		if (Display.getDisplay(this).getCurrent() == null) {
			Display.getDisplay(this).setCurrent(screen);
			screen.startThread();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		screen.stopThread();
	}
}
