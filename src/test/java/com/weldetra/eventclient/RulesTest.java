/*
 * Checks page rules in the running client. Each test gets a phone on the main scene from
 * Phone.onMain, then either presses keys or calls pages, containers and text panels directly, and
 * asserts on the focus index, visible rows, page index, wrapped lines or measured width.
 */
package com.weldetra.eventclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.Container;
import unnamed.Element;
import unnamed.Item;
import unnamed.ListPanel;
import unnamed.Page;
import unnamed.Style;

/** The rules that pages follow: focus, scrolling, paging, wrapping and text rows. */
public class RulesTest {

	@Test
	public void focusSkipsTextAndHiddenItems() {
		Phone phone = Phone.onMain();
		Page news = phone.newsPage2();
		phone.key(Canvas.DOWN);
		// A single DOWN must land the focus on index 4, so any item between the start and index 4
		// is passed over.
		assertEquals(4, news.getFocusIndex());
		phone.press(Canvas.KEY_NUM1);
		phone.waitScene("main");
		Page options = phone.open(6, "options");
		options.setFocusIndex(1);
		phone.key(Canvas.FIRE);
		phone.key(Canvas.DOWN);
		// Focus starts at 1, and after FIRE one DOWN reaches 3, so index 2 is passed over.
		assertEquals(3, options.getFocusIndex());
	}

	@Test
	public void scrollingStopsAtTheEndsOfTheContent() throws Exception {
		Phone phone = Phone.onMain();
		Page page = phone.newsPage2();
		Element root = page.root;
		// end is the first y below the root's content, so end - 1 is its last row.
		int end = root.y + root.getHeight();
		// The last row starts out of view, so the content is taller than the screen and scrolling
		// has room to move.
		assertFalse(page.isYVisible(end - 1));
		for (int i = 0; i < 30; i++) {
			phone.key(Canvas.DOWN);
		}
		// Thirty presses are more than the page needs, and the pause gives it time to settle
		// before visibility is checked.
		Thread.sleep(1000);
		assertTrue(page.isYVisible(end - 1));
		// A row 30 below the content staying hidden shows scrolling stopped at the end instead of
		// running past it.
		assertFalse(page.isYVisible(end + 30));
		for (int i = 0; i < 30; i++) {
			phone.key(Canvas.UP);
		}
		Thread.sleep(1000);
		assertTrue(page.isYVisible(root.y));
	}

	@Test
	public void leftFromALaterPageGoesBackOnePage() {
		Phone phone = Phone.onMain();
		phone.newsPage2();
		phone.key(Canvas.LEFT);
		// LEFT on news page 2 must bring up the "news-1" scene with page index 1.
		assertEquals(1, phone.waitScene("news-1").pageIndex);
	}

	@Test
	public void wrappingFillsTheFirstLineThenTheWidth() {
		Phone.onMain();
		Font font = Font.getDefaultFont();
		int word = font.stringWidth("word ");
		// With w the width of "word ", the first line allows w + 1, which fits one "word " and
		// gives "word". Later lines allow 2w, which fits "word word". The trailing newline stays
		// on the last line.
		String[] lines = Item.wrapText("word word word word\n", font, word + 1, word * 2);
		assertArrayEquals(new String[] { "word", "word word", "word\n" }, lines);
		assertArrayEquals(new String[] { "", "word" }, Item.wrapText("word", font, 1, word));
	}

	@Test
	public void removingAnItemLeavesTheFocusOnTheFocusedOne() {
		Page page = Phone.onMain().scene();
		Container list = new Container(page);
		Item[] items = new Item[3];
		for (int i = 0; i < items.length; i++) {
			items[i] = new Item(page, "item", null, new Style(), new Style());
			list.addItem(items[i]);
		}
		list.setFocusIndex(2);
		list.removeItem(items[1]);
		assertEquals(2, list.getItemCount());
		assertEquals(items[2], list.getItem(1));
		// Removing item 1 shifts item 2 down to index 1, and the focus follows it from 2 to 1.
		assertEquals(1, list.getFocusIndex());
	}

	@Test
	public void centredTextKeepsALabelOnTheRowWhereTheWrapEndedAndSkipsAnEmptyOne() {
		Page page = Phone.onMain().scene();
		Style style = new Style();
		style.font = Font.getDefaultFont();
		String word = "m";
		// The word grows until it is wider than half the content width, so "word word" cannot
		// share a row.
		while (style.font.stringWidth(word) <= page.getContentWidth() / 2) {
			word += "m";
		}
		ListPanel text = new ListPanel(page);
		text.setLines(new String[] { word + " " + word, "y", "\n" }, new Style[] { style, style, style });
		text.setAlignment(2);
		page.setRoot(text);
		// The width is expected to be one word plus "y", so "y" joins the row where the wrap ended
		// and the "\n" line adds no width.
		assertEquals(style.font.stringWidth(word) + style.font.stringWidth("y"), text.getWidth());
		// This only has to paint without throwing.
		text.paint(0, Image.createImage(1, 1).getGraphics());
	}
}
