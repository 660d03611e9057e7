/*
 * Runs a local HTTP server on a free port that answers each request to the sync path with the
 * bytes in answer. It then starts a phone against that server and checks the scenes that follow:
 * the front ad and its action list, an update offer, a second start that asks before syncing, and
 * a server error. answerSync or a test sets answer before the phone connects, because the handler
 * reads it only when a request arrives.
 */
package com.weldetra.eventclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import unnamed.Page;

/**
 * What a sync answer with no expiry chunk leads to: this test answers the sync itself.
 */
public class SyncAnswerTest {

	private HttpServer server;
	private byte[] answer;

	@Before
	public void startServer() throws Exception {
		// Port 0 picks a free port, and connect reads it back from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/eventserver/mu.do", exchange -> {
			InputStream in = exchange.getRequestBody();
			// The request body is read to its end before the answer is sent.
			while (in.read() != -1) {
			}
			exchange.sendResponseHeaders(200, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	/** A 101 answer with an ads chunk (two ads, the first with an image) and, when given, an update chunk. */
	private void answerSync(String updateUrl) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// readFully needs at least 72 bytes from the resource, or it throws EOFException.
		byte[] image = new byte[72];
		new java.io.DataInputStream(getClass().getResourceAsStream("/dot.png")).readFully(image);
		// Same magic number as EventServer.MAGIC, so the client accepts the answer.
		out.writeInt(43981);
		out.writeByte(101);
		// The chunk count is 1 for ads alone, or 2 when an update chunk follows.
		out.writeInt(updateUrl == null ? 1 : 2);
		out.writeInt(1);
		out.writeInt(0);
		// This byte is the ad count, and the two ad records below fill it.
		out.writeByte(2);
		out.writeUTF("Visit the expo");
		out.writeUTF("http://ads.example/expo");
		// An image length comes before the image's name and bytes.
		out.writeInt(image.length);
		out.writeUTF("expo.png");
		out.write(image);
		out.writeUTF("Coffee for all");
		out.writeUTF("http://ads.example/coffee");
		// A length of 0 gives the second ad no image, so no name or bytes follow.
		out.writeInt(0);
		if (updateUrl != null) {
			// This update chunk is the second chunk counted above, and it ends with the update
			// URL.
			out.writeInt(3);
			out.writeInt(0);
			out.writeUTF(updateUrl);
		}
		answer = bytes.toByteArray();
	}

	private Phone connect(String jad) {
		// The default jad uses memory storage and starts at the connect scene. Any other jad uses
		// file storage and, as connect waits here, starts at the askupdate scene.
		Phone phone = new Phone(server.getAddress().getPort(), jad, jad.equals("eventclient.jad") ? "memory" : "file");
		phone.waitScene(jad.equals("eventclient.jad") ? "connect" : "askupdate");
		phone.key(Canvas.FIRE);
		return phone;
	}

	@Test
	public void adPageThenItsActionList() throws Exception {
		answerSync(null);
		Phone phone = connect("eventclient.jad");
		Page ad = phone.waitScene("frontad");
		assertEquals(0, ad.backgroundColor);
		// The ad page has a black background and three items in its root container.
		assertEquals(3, ((unnamed.Container)ad.root).getItemCount());
		phone.key(Canvas.DOWN);
		phone.key(Canvas.UP);
		// Clearing the requests lets the wait below see only the request that FIRE causes.
		Phone.requests.clear();
		phone.key(Canvas.FIRE);
		// After DOWN then UP, FIRE must visit the second ad's link.
		Phone.waitFor("the visit", () -> Phone.requests.contains("http://ads.example/coffee"));
		int row = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM).getHeight() + 4;
		// The tap lands one text row (font height plus 4) below the screen centre and is expected
		// to reach main.
		phone.tap(Page.screenWidth / 2, Page.screenHeight / 2 + row);
		phone.waitScene("main");
	}

	@Test
	public void actionListOpensAfterSixSecondsWithContinueSelected() throws Exception {
		answerSync(null);
		Phone phone = connect("eventclient.jad");
		phone.waitScene("frontad");
		// 6.5 seconds passes the six-second mark, so the action list is open and FIRE on its
		// selection reaches main.
		Thread.sleep(6500);
		phone.key(Canvas.FIRE);
		phone.waitScene("main");
	}

	@Test
	public void updateLaterGoesOnToTheAds() throws Exception {
		answerSync("http://eventapp.example/update.jad");
		Phone phone = connect("eventclient.jad");
		Page update = phone.waitScene("update");
		// Focus index 2 on the update page is taken as "later", so the ads follow.
		update.setFocusIndex(2);
		phone.key(Canvas.FIRE);
		phone.waitScene("frontad");
	}

	@Test
	public void updateNowHandsTheUrlOnAndEnds() throws Exception {
		answerSync("http://eventapp.example/update.jad");
		Phone phone = connect("eventclient.jad");
		phone.waitScene("update");
		Phone.requests.clear();
		phone.key(Canvas.FIRE);
		Phone.waitFor("the end", phone::ended);
		// The ended phone must have asked for the update URL.
		assertTrue(Phone.requests.contains("http://eventapp.example/update.jad"));
	}

	@Test
	public void laterStartAsksAndSynchronizes() throws Exception {
		answerSync(null);
		// Clearing MicroEmulator's home folder makes the first phone start with empty file
		// storage.
		deleteAll(new File(System.getProperty("user.home"), ".microemulator"));
		// Port 1 has no server, so this start reaches main without a sync, and the second phone
		// then begins at askupdate.
		Phone first = new Phone(1, "src/test/skiplogo.jad", "file");
		first.waitScene("main");
		Phone phone = connect("src/test/skiplogo.jad");
		phone.waitScene("frontad");
	}

	private static void deleteAll(File file) {
		File[] files = file.listFiles();
		// listFiles gives null for a plain file, which ends the recursion, and file.delete's
		// result is ignored.
		for (int i = 0; files != null && i < files.length; i++) {
			deleteAll(files[i]);
		}
		file.delete();
	}

	@Test
	public void serverErrorQuits() throws Exception {
		// The first four bytes are 43981 big-endian (0xABCD), and -2 is the error byte that
		// EventServer also sends.
		answer = new byte[] { 0, 0, (byte)0xAB, (byte)0xCD, -2 };
		Phone phone = connect("eventclient.jad");
		phone.waitAlert("Error synchronizing with server. The program cannot continue.");
		phone.command("Quit");
		Phone.waitFor("the end", phone::ended);
	}
}
