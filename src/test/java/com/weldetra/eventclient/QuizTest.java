/*
 * Sends quiz answers to a local event server that writes each submission to a file, deleted before
 * every test so the check reads one line. The tests check that typed, single-choice and
 * multi-choice answers arrive as entered, that a closed quiz brings the expiry alert, and that
 * with no server the connection error shows and loading ends.
 */
package com.weldetra.eventclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import eventserver.EventServer;
import unnamed.Container;
import unnamed.Page;

public class QuizTest {

	private File kept = new File("target/quiz-test-submissions.txt");
	private EventServer server;

	@Before
	public void startServer() throws Exception {
		kept.delete();
		server = new EventServer(0, new File("stubs/eventserver/data"), kept);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void answersReachTheServerAsEntered() throws Exception {
		Phone phone = Phone.onMain(server.getPort());
		Page page = phone.open(1, "quiz");
		Container quiz = (Container)page.root.findItem("quiz3");
		phone.key(Canvas.FIRE);
		// FIRE on the text question opens a text box; OK returns to the quiz page with the answer
		// set.
		Phone.waitFor("the text box", () -> phone.current() instanceof TextBox);
		((TextBox)phone.current()).setString("Ada");
		phone.command("OK");
		phone.waitScene("quiz");
		quiz.setFocusIndex(1);
		// FIRE marks the first choice; DOWN and FIRE mark the second and, being single choice,
		// clear the first, so 322 is sent.
		phone.key(Canvas.FIRE);
		phone.key(Canvas.DOWN);
		phone.key(Canvas.FIRE);
		quiz.setFocusIndex(2);
		// FIRE marks the first, two DOWNs and FIRE the third, UP and two FIREs check and uncheck
		// the second, leaving 331 and 333.
		phone.key(Canvas.FIRE);
		phone.key(Canvas.DOWN);
		phone.key(Canvas.DOWN);
		phone.key(Canvas.FIRE);
		phone.key(Canvas.UP);
		phone.key(Canvas.FIRE);
		phone.key(Canvas.FIRE);
		quiz.setFocusIndex(3);
		// Item 3 of the quiz sends the answers.
		phone.key(Canvas.FIRE);
		phone.waitAlert("Your answer has been sent!");
		assertFalse(page.isLoading());
		assertEquals("quiz 3 download 1001: 31=\"Ada\" 32=322 33=[331,333]",
				new String(Files.readAllBytes(kept.toPath()), "UTF-8").trim());
	}

	@Test
	public void closedQuizHasExpired() {
		Phone phone = Phone.onMain(server.getPort());
		Page page = phone.open(2, "oldquiz");
		phone.key(Canvas.FIRE);
		((Container)page.root.findItem("quiz4")).setFocusIndex(1);
		// The server reports this quiz as expired.
		phone.key(Canvas.FIRE);
		phone.waitAlert("The quiz has expired!");
		assertFalse(page.isLoading());
	}

	@Test
	public void unreachableServerShowsTheError() {
		Phone phone = Phone.onMain();
		Page page = phone.open(2, "oldquiz");
		((Container)page.root.findItem("quiz4")).setFocusIndex(1);
		// With the proxy on port 1 the send fails, and the page must leave its loading state.
		phone.key(Canvas.FIRE);
		phone.waitAlert("Error communicating with server, please check your connection or contact support.");
		assertFalse(page.isLoading());
	}
}
