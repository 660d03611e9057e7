package com.weldetra.eventclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import eventserver.EventServer;
import unnamed.GameLoopCanvas;
import unnamed.Page;

public class StartupTest {

	@Test
	public void expiredApplicationQuits() throws Exception {
		// Port 0 lets the server pick a free port, which the phone then gets from getPort.
		EventServer server = new EventServer(0, new File("stubs/eventserver/data"), new File("target/submissions.txt"));
		try {
			Phone phone = new Phone(server.getPort());
			Page connect = phone.waitScene("connect");
			phone.key(Canvas.FIRE);
			phone.waitAlert("This application has expired");
			assertTrue(connect.isLoading());
			phone.command("Quit");
			Phone.waitFor("the end", phone::ended);
		} finally {
			server.stop();
		}
	}

	@Test
	public void unreachableServerGoesOnToMain() {
		// Port 1 is taken as one with no server, so the sync fails and the client is expected to
		// go on to main.
		Phone phone = new Phone(1);
		phone.waitScene("connect");
		phone.key(Canvas.FIRE);
		assertEquals("main", phone.waitScene("main").name);
		assertTrue(phone.focus() >= 0);
	}

	@Test
	public void pauseThenResumeKeepsOneGameLoop() throws Exception {
		Phone phone = Phone.onMain();
		int loops = gameLoops();
		MIDletAccess access = MIDletBridge.getMIDletAccess(phone.midlet);
		access.pauseApp();
		access.startApp();
		// After pause and start, the count must come back to the count taken before the pause,
		// meaning the paused loop ended and only one replaced it.
		Phone.waitFor("the paused loop to end", () -> gameLoops() == loops);
	}

	/** Game loops running in this JVM, those of earlier tests' phones among them. */
	private static int gameLoops() {
		int loops = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				// A thread counts once for each GameLoopCanvas.run frame on its stack, not once
				// per thread.
				if (frame.getClassName().equals(GameLoopCanvas.class.getName()) && frame.getMethodName().equals("run")) {
					loops++;
				}
			}
		}
		return loops;
	}
}
