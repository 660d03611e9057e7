package com.weldetra.eventclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import eventserver.EventServer;
import unnamed.Page;

public class StartupTest {

	@Test
	public void expiredApplicationQuits() throws Exception {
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
		Phone phone = new Phone(1);
		phone.waitScene("connect");
		phone.key(Canvas.FIRE);
		assertEquals("main", phone.waitScene("main").name);
		assertTrue(phone.focus() >= 0);
	}
}
