/*
 * Drives the media page and the main page's invite item with the proxy set to port 1, so no event
 * server answers. The checks read what the player and SMS code print while a key or command is
 * handled: audio toggles between playing and stopped on FIRE, video plays full screen until any
 * key, and the invite form sends a message or refuses an empty number.
 */
package com.weldetra.eventclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

import unnamed.Container;
import unnamed.Item;
import unnamed.Page;

public class MediaTest {

	@Test
	public void audioPlaysStopsAndGivesWayToTheVideo() throws Exception {
		Phone phone = Phone.onMain();
		Page page = phone.open(5, "media");
		phone.key(Canvas.FIRE);
		Item item = (Item)((Container)page.root).getItem(0);
		assertEquals("Stop Playback", item.caption);
		assertTrue(item.playing);
		assertFalse(page.isLoading());
		// Only output from this FIRE is captured; on a playing item it must close the player and
		// start no new one.
		String printed = Phone.printed(() -> phone.key(Canvas.FIRE));
		assertTrue(printed, printed.contains("player closed: http://eventapp.example/opening.mp3"));
		assertFalse(printed, printed.contains("player started"));
		assertEquals("Listen to the opening", item.caption);
		assertFalse(item.playing);
		// Plays again; then DOWN moves to the video item, whose FIRE first closes the playing
		// audio.
		phone.key(Canvas.FIRE);
		assertEquals("Stop Playback", item.caption);
		phone.key(Canvas.DOWN);
		assertEquals(1, page.getFocusIndex());
		printed = Phone.printed(() -> phone.key(Canvas.FIRE));
		assertTrue(printed, printed.contains("player closed: http://eventapp.example/opening.mp3"));
	}

	@Test
	public void videoPlaysUntilAnyKey() throws Exception {
		Phone phone = Phone.onMain();
		Page page = phone.open(5, "media");
		// Focus goes straight to the video item at index 1.
		page.setFocusIndex(1);
		String printed = Phone.printed(() -> phone.key(Canvas.FIRE));
		assertTrue(printed, printed.contains("player full screen: rtsp://eventapp.example/keynote.3gp"));
		assertTrue(page.videoActive);
		// The first key only ends the video and leaves focus at 1; the next DOWN moves it to 2.
		phone.key(Canvas.DOWN);
		assertFalse(page.videoActive);
		assertEquals(1, page.getFocusIndex());
		phone.key(Canvas.DOWN);
		assertEquals(2, page.getFocusIndex());
	}

	private static String invite(Phone phone, String number) throws Exception {
		// Index 7 of main is the invite item.
		phone.scene().setFocusIndex(7);
		phone.key(Canvas.FIRE);
		Phone.waitFor("the invite form", () -> phone.current() instanceof Form);
		((TextField)((Form)phone.current()).get(0)).setString(number);
		// OK and the wait for the alert run inside printed so the SMS line is captured.
		return Phone.printed(() -> {
			phone.command("OK");
			Phone.waitFor("the answer", () -> phone.current() instanceof Alert);
			phone.sync(); // a screen change queued before the answer must not replace it
		});
	}

	@Test
	public void tellAFriendSendsTheInvitation() throws Exception {
		Phone phone = Phone.onMain();
		String printed = invite(phone, "5550123");
		phone.waitAlert("Invitation successfully sent!");
		assertTrue(printed, printed.contains("SMS to 5550123: You are invited to download an application from: http://m.eventapp.example/invi/42"));
		phone.command("OK");
		phone.waitScene("main");
	}

	@Test
	public void emptyNumberIsRefused() throws Exception {
		Phone phone = Phone.onMain();
		String printed = invite(phone, "");
		phone.waitAlert("Could not send SMS, please check the phone number.");
		// An empty number must print no SMS at all.
		assertFalse(printed, printed.contains("SMS to"));
	}

	@Test
	public void cancelReturnsToMain() {
		Phone phone = Phone.onMain();
		phone.scene().setFocusIndex(7);
		phone.key(Canvas.FIRE);
		Phone.waitFor("the invite form", () -> phone.current() instanceof Form);
		phone.command("Cancel");
		phone.waitScene("main");
	}
}
