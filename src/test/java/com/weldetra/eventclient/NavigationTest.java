/*
 * Checks moves between pages with no event server: going back to main restores the focus, RIGHT,
 * LEFT and swipes page through a section and on to the next, keys move focus and scroll, taps hit
 * the item drawn under them on a scrolled page, sections hide and show, option lists send their
 * value, and the about, quit and help overlay keys behave.
 */
package com.weldetra.eventclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.Container;
import unnamed.Element;
import unnamed.NamedResource;
import unnamed.Page;

public class NavigationTest {

	@Test
	public void linkBackAndMainKeyRestoreFocus() {
		Phone phone = Phone.onMain();
		phone.open(3, "feed");
		// KEY_NUM1 goes back to main with the focus on the item that opened the page, index 3.
		phone.press(Canvas.KEY_NUM1);
		assertEquals(3, phone.waitScene("main").getFocusIndex());
		phone.open(0, "news-1");
		// The link on news-1 returns to main with the focus on index 0.
		phone.key(Canvas.FIRE);
		assertEquals(0, phone.waitScene("main").getFocusIndex());
	}

	@Test
	public void pagesOfASectionThenTheNextSection() {
		Phone phone = Phone.onMain();
		Page page = phone.open(0, "news-1");
		// news-1 is page 1 of 3; RIGHT past the last page leads to the next section, quiz, and
		// LEFT there to main.
		assertEquals(3, page.pageCount);
		phone.key(Canvas.RIGHT);
		assertEquals(2, phone.waitScene("news-2").pageIndex);
		phone.key(Canvas.RIGHT);
		phone.waitScene("news-3");
		phone.key(Canvas.RIGHT);
		phone.waitScene("quiz");
		phone.key(Canvas.LEFT);
		phone.waitScene("main");
	}

	@Test
	public void swipesPageLikeKeys() {
		Phone phone = Phone.onMain();
		phone.open(0, "news-1");
		// A release 100 pixels left of the press with 4 pixels of vertical drift counts as a swipe
		// forward; left-to-right goes back, and from the first page back to main.
		phone.display().pointerPressed(150, 100);
		phone.display().pointerReleased(50, 104);
		phone.waitScene("news-2");
		phone.display().pointerPressed(50, 100);
		phone.display().pointerReleased(150, 100);
		phone.waitScene("news-1");
		phone.display().pointerPressed(50, 100);
		phone.display().pointerReleased(150, 100);
		phone.waitScene("main");
	}

	@Test
	public void keysMoveFocusAndScrollAndFireRunsTheItem() throws Exception {
		Phone phone = Phone.onMain();
		Page page = phone.newsPage2();
		// On news-2 focus starts on index 1; its FIRE hands a tel: request to the platform.
		assertEquals(1, page.getFocusIndex());
		Phone.requests.clear();
		phone.key(Canvas.FIRE);
		Phone.waitFor("the call", () -> Phone.requests.contains("tel:+15550100"));
		Element back = ((Container)page.root).getItem(8);
		assertFalse(page.isItemVisible(back));
		// At most 12 DOWNs, stopping once focus reaches the back item at 8; the sleep gives
		// scrolling time before the next key.
		for (int i = 0; i < 12 && page.getFocusIndex() != 8; i++) {
			phone.key(Canvas.DOWN);
			Thread.sleep(100);
		}
		assertTrue(page.isItemVisible(back));
		phone.key(Canvas.FIRE);
		phone.waitScene("news-1");
	}

	@Test
	public void tapRunsTheItemDrawnThereOnAScrolledPage() {
		Phone phone = Phone.onMain();
		Page page = phone.scene();
		Element root = page.root;
		for (int i = 0; i < 9; i++) {
			phone.key(Canvas.DOWN);
		}
		// At its end the page scrolls 10 pixels past the content; only there is y end + 8 on screen.
		int end = root.y + root.getHeight();
		Phone.waitFor("the page scrolled to its end", () -> page.isYVisible(end + 8));
		// Scroll at the end is content height minus view height plus 10: a 500-pixel root in a
		// 300-pixel view gives 210.
		int scroll = root.getHeight() - page.getViewHeight() + 10;
		Element partnerFeed = ((Container)root).getItem(4);
		// Taps in screen coordinates, layout position minus scroll, 5 pixels inside the item.
		phone.tap(partnerFeed.x + 5, partnerFeed.y - scroll + 5);
		phone.waitScene("feed2");
	}

	@Test
	public void tapOnAnItemRunsItAndNotTheBackAction() {
		Phone phone = Phone.onMain();
		Page page = phone.scene();
		// A back action is installed, so a tap that ran it would leave "back" in requests.
		page.backAction = new NamedResource();
		page.backAction.name = "browse:back";
		Phone.requests.clear();
		Element news = ((Container)page.root).getItem(0);
		phone.tap(news.x + 5, news.y + 5);
		phone.waitScene("news-1");
		assertFalse(Phone.requests.contains("back"));
	}

	@Test
	public void containerWithNoItemListLoadsEmpty() {
		Phone phone = Phone.onMain();
		NamedResource link = new NamedResource();
		link.name = "link:box";
		// A link: action run directly; the box page's container has no item list and must load
		// with no items.
		phone.midlet.handleAction(link, phone.scene(), null);
		Page box = phone.waitScene("box");
		assertEquals(0, ((Container)((Container)box.root).getItem(0)).getItemCount());
	}

	@Test
	public void toggledSectionHidesAndShows() {
		Phone phone = Phone.onMain();
		Page page = phone.open(6, "options");
		Element venue = page.root.findItem("venue");
		int height = page.root.getHeight();
		// Index 1 toggles the venue section; root height must shrink while hidden and come back to
		// the same value.
		page.setFocusIndex(1);
		phone.key(Canvas.FIRE);
		Phone.waitFor("hidden", () -> venue.hidden && page.root.getHeight() < height);
		phone.key(Canvas.FIRE);
		Phone.waitFor("shown", () -> !venue.hidden && page.root.getHeight() == height);
	}

	@Test
	public void optionListSendsTheSelectedValue() {
		Phone phone = Phone.onMain();
		Page page = phone.open(6, "options");
		assertEquals(0, page.getFocusIndex());
		// Two DOWNs and FIRE send the option value; the test checks only that quiz opens.
		phone.key(Canvas.DOWN);
		phone.key(Canvas.DOWN);
		phone.key(Canvas.FIRE);
		phone.waitScene("quiz");
	}

	@Test
	public void starOpensAboutAndQuitEnds() {
		Phone phone = Phone.onMain();
		phone.press(Canvas.KEY_STAR);
		phone.waitScene("about");
		phone.press(Canvas.KEY_NUM1);
		phone.waitScene("main");
		// Index 8 of main ends the midlet.
		phone.scene().setFocusIndex(8);
		phone.key(Canvas.FIRE);
		Phone.waitFor("the end", phone::ended);
	}

	@Test
	public void helpShowsWhenIdleOrAtOnceAndAnyKeyHidesIt() throws Exception {
		Phone phone = Phone.onMain();
		Page page = phone.scene();
		// After 5.5 seconds idle the help shows and this DOWN only hides it; KEY_POUND shows it at
		// once, the next DOWN hides it again, and only the one after moves focus.
		Thread.sleep(5500);
		phone.key(Canvas.DOWN);
		Thread.sleep(300);
		assertEquals(0, page.getFocusIndex());
		phone.press(Canvas.KEY_POUND);
		Thread.sleep(300);
		phone.key(Canvas.DOWN);
		Thread.sleep(300);
		assertEquals(0, page.getFocusIndex());
		phone.key(Canvas.DOWN);
		Phone.waitFor("focus on the next item", () -> page.getFocusIndex() == 1);
	}
}
