/*
 * Runs the client against a local event server on a free port serving the stub data, opens the
 * feed page from main and loads it with FIRE. The tests check the entries from the server's RSS
 * file and their link, that a kept feed shows again with the server stopped, and that an unknown
 * feed shows the error alert and leaves the page usable.
 */
package com.weldetra.eventclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import eventserver.EventServer;
import unnamed.Container;
import unnamed.Item;
import unnamed.Page;

public class FeedTest {

	private EventServer server;

	@Before
	public void startServer() throws Exception {
		server = new EventServer(0, new File("stubs/eventserver/data"), new File("target/submissions.txt"));
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private static Container feed(Page page) {
		// The feed container is the page root's first item; its item 0 is the header, so entries
		// start at index 1.
		return (Container)((Container)page.root).getItem(0);
	}

	private static void assertEntries(Container feed) {
		assertEquals(3, feed.getItemCount());
		Item first = (Item)feed.getItem(1);
		assertEquals("Keynote moved to hall B", first.caption);
		assertEquals("browse:http://eventapp.example/news/keynote", first.action.name);
		assertEquals("Free coffee at the foyer", ((Item)feed.getItem(2)).caption);
	}

	/** Opens the feed page and loads the feed from the server. */
	private static Page loadFeed(Phone phone) {
		Page page = phone.open(3, "feed");
		phone.key(Canvas.FIRE);
		// Waits for entries and for loading to end, so later keys are not taken by a running load.
		Phone.waitFor("the entries", () -> feed(page).getItemCount() > 1 && !page.isLoading());
		return page;
	}

	@Test
	public void loadedFeedShowsTheEntriesOfTheRssFile() {
		Phone phone = Phone.onMain(server.getPort());
		Page page = loadFeed(phone);
		assertEntries(feed(page));
		Phone.requests.clear();
		phone.key(Canvas.DOWN);
		// DOWN moves from the header to the first entry; FIRE hands its link to the platform.
		phone.key(Canvas.FIRE);
		Phone.waitFor("the link", () -> Phone.requests.contains("http://eventapp.example/news/keynote"));
	}

	@Test
	public void keptFeedIsShownAgainAtOnce() {
		Phone phone = Phone.onMain(server.getPort());
		Page page = loadFeed(phone);
		// With the server gone, the reopened page can only show entries kept from the earlier
		// load.
		server.stop();
		phone.press(Canvas.KEY_NUM1);
		phone.waitScene("main");
		assertEntries(feed(phone.open(3, "feed")));
	}

	@Test
	public void unknownFeedShowsTheErrorAndThePageStaysUsable() {
		Phone phone = Phone.onMain(server.getPort());
		Page page = phone.open(4, "feed2");
		phone.key(Canvas.FIRE);
		phone.waitAlert("Error communicating with server, please check your connection or contact support.");
		assertFalse(page.isLoading());
		// After the failed load only the header remains.
		assertEquals(1, feed(page).getItemCount());
		phone.command("OK");
		phone.waitScene("feed2");
		// The page still takes keys after the alert: DOWN and FIRE run the next item, which leads
		// to main.
		phone.key(Canvas.DOWN);
		phone.key(Canvas.FIRE);
		phone.waitScene("main");
	}
}
