package com.weldetra.eventclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

import org.junit.Test;

import unnamed.Element;
import unnamed.Item;
import unnamed.Page;

/** The rules that the jobs rest on: focus, scrolling, paging and wrapping. */
public class RulesTest {

	@Test
	public void focusSkipsTextAndHiddenItems() {
		Phone phone = Phone.onMain();
		Page news = phone.newsPage2();
		phone.key(Canvas.DOWN);
		assertEquals(4, news.getFocusIndex());
		phone.press(Canvas.KEY_NUM1);
		phone.waitScene("main");
		Page options = phone.open(6, "options");
		options.setFocusIndex(1);
		phone.key(Canvas.FIRE);
		phone.key(Canvas.DOWN);
		assertEquals(3, options.getFocusIndex());
	}

	@Test
	public void scrollingStopsAtTheEndsOfTheContent() throws Exception {
		Phone phone = Phone.onMain();
		Page page = phone.newsPage2();
		Element root = page.root;
		int end = root.y + root.getHeight();
		assertFalse(page.isYVisible(end - 1));
		for (int i = 0; i < 30; i++) {
			phone.key(Canvas.DOWN);
		}
		Thread.sleep(1000);
		assertTrue(page.isYVisible(end - 1));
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
		assertEquals(1, phone.waitScene("news-1").pageIndex);
	}

	@Test
	public void wrappingFillsTheFirstLineThenTheWidth() {
		Phone.onMain();
		Font font = Font.getDefaultFont();
		int word = font.stringWidth("word ");
		String[] lines = Item.wrapText("word word word word\n", font, word + 1, word * 2);
		assertArrayEquals(new String[] { "word", "word word", "word\n" }, lines);
		assertArrayEquals(new String[] { "", "word" }, Item.wrapText("word", font, 1, word));
	}
}
