package com.weldetra.eventclient;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.ui.CommandUI;

import unnamed.GameLoopCanvas;
import unnamed.NamedResource;
import unnamed.Page;

/**
 * Starts EventMidlet in headless MicroEmulator, its event server reached through the proxy port
 * given, and drives it as a user would.
 */
final class Phone {

	interface Job {
		void run() throws Exception;
	}

	/** What is printed, the stand-ins' output among it, while the job runs. */
	static String printed(Job job) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	interface Check {
		boolean ok() throws Exception;
	}

	/** What the MIDlet handed to the phone with platformRequest. */
	static final Vector requests = new Vector();
	static {
		Message.addListener((level, title, text, error) -> requests.addElement(text.substring(text.lastIndexOf(' ') + 1)));
	}

	final EventMidlet midlet;
	final GameLoopCanvas canvas;
	/** Kept: an ended MIDlet has no display to ask for. */
	final Display screen;

	Phone(int proxyPort, String jad) {
		this(proxyPort, jad, "memory");
	}

	/** rms "file" keeps the record stores from one start to the next. */
	Phone(int proxyPort, String jad, String rms) {
		System.setProperty("java.awt.headless", "true");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(proxyPort));
		Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", jad, "--rms", rms, EventMidlet.class.getName() });
		midlet = (EventMidlet)MIDletBridge.getCurrentMIDlet();
		screen = Display.getDisplay(midlet);
		waitFor("the canvas", () -> current() instanceof GameLoopCanvas);
		canvas = (GameLoopCanvas)current();
	}

	Phone(int proxyPort) {
		this(proxyPort, "eventclient.jad");
	}

	/** Starts on the main page, the way EventMidlet goes there. */
	static Phone onMain() {
		return onMain(1);
	}

	static Phone onMain(int proxyPort) {
		Phone phone = new Phone(proxyPort);
		phone.waitScene("connect");
		phone.midlet.handleAction((NamedResource)Page.cache.get("main"), phone.scene(), null);
		phone.waitScene("main");
		return phone;
	}

	static void waitFor(String what, Check check) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!check.ok()) {
				if (System.currentTimeMillis() > end) {
					fail("waited in vain for " + what);
				}
				Thread.sleep(20);
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	Displayable current() {
		return screen.getCurrent();
	}

	Page scene() {
		return canvas.getScene();
	}

	Page waitScene(String name) {
		waitFor("page " + name, () -> current() == canvas && scene() != null && name.equals(scene().name));
		return scene();
	}

	Alert waitAlert(String text) {
		waitFor("alert " + text, () -> current() instanceof Alert && text.equals(((Alert)current()).getString()));
		return (Alert)current();
	}

	boolean ended() {
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	void key(int gameAction) {
		press(canvas.getKeyCode(gameAction));
	}

	void press(int keyCode) {
		display().keyPressed(keyCode);
		sync();
	}

	void tap(int x, int y) {
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		sync();
	}

	/** Waits until the events sent so far have been handled. */
	void sync() {
		boolean[] done = new boolean[1];
		screen.callSerially(() -> done[0] = true);
		waitFor("the events", () -> done[0] || ended());
	}

	void command(String label) {
		Vector commands = display().getCurrentUI().getCommandsUI();
		for (int i = 0; i < commands.size(); i++) {
			Command command = ((CommandUI)commands.elementAt(i)).getCommand();
			if (command.getLabel().equals(label)) {
				display().commandAction(command, current());
				return;
			}
		}
		fail("no command " + label);
	}

	int focus() {
		return scene().getFocusIndex();
	}

	/** From main, the second page of the news section. */
	Page newsPage2() {
		open(0, "news-1");
		key(Canvas.RIGHT);
		return waitScene("news-2");
	}

	/** Runs the action of the main page's item at index. */
	Page open(int index, String page) {
		scene().setFocusIndex(index);
		key(Canvas.FIRE);
		return waitScene(page);
	}
}
