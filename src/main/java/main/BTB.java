/*
 * MIDlet entry point. The first startApp builds a GameCanvas with an extra 0 argument and starts
 * its thread, while later calls show the canvas made by initialize. initialize also opens the
 * score store and records the instance that quitApp uses.
 */
package main;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class BTB extends MIDlet implements CommandListener {
	public Display display;

	private static BTB instance = null;

	public static GameCanvas canvas = null;

	public ScoreStore record;

	public static int startCount = 0;

	public void startApp() {
		if (startCount == 0) {
			GameCanvas splash = new GameCanvas(this, 0);
			splash.startThread();
			startCount++;
		} else {
			showGameScreen();
		}
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		ScoreStore.saveFlags(1);
	}

	/**
	 * initialize must have run first, since instance is set only there; destroyApp saves the stage
	 * flags before notifyDestroyed.
	 */
	public static final void quitApp() {
		GameCanvas.debugMode = true;
		GameCanvas.isVisible = false;
		GameCanvas.stopRequested = true;
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}

	public void commandAction(Command c, Displayable s) {

	}

	public void initialize() {
		display = null;

		record = null;
		record = new ScoreStore();
		canvas = new GameCanvas(this);
		display = Display.getDisplay(this);
		instance = this;
	}

	public void showGameScreen() {
		display.setCurrent(canvas);
	}

	public void reinitialize() {
		initialize();
	}

	public void showScreen() {
		showGameScreen();
	}
}
