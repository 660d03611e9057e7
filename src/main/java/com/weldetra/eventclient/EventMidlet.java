/*
 * Runs a phone application that shows server-described pages on a full-screen canvas, and switches
 * to standard screens for text entry, invites and alerts. startApp compares the download id saved
 * by the previous launch and picks the first page, either directly or through continueStartup.
 * Page actions come back through handleAction, which dispatches on the action's name. Network
 * posts, SMS invites, the ad timer and video keep-alive all run on a worker thread, whose job is
 * chosen by requestType, set just before that thread starts. HTTP replies go to handleResponse,
 * which can rebuild the ad page, set an update URL or load feed items.
 */
package com.weldetra.eventclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import unnamed.Choice;
import unnamed.Transition;
import unnamed.Page;
import unnamed.Question;
import unnamed.Feed;
import unnamed.Item;
import unnamed.Element;
import unnamed.FeedData;
import unnamed.UiLoader;
import unnamed.Style;
import unnamed.Container;
import unnamed.QuizContainer;
import unnamed.NamedResource;
import unnamed.GameLoopCanvas;

/**
 * Acts as its own command listener, player listener and worker Runnable, so every callback reads
 * and writes the same fields.
 */
public class EventMidlet
extends MIDlet
implements Runnable, CommandListener, PlayerListener {
	
	/**
	 * Set true only after a first startApp that throws nothing; later startApp calls just restart
	 * the canvas.
	 */
	private boolean started = false;
	private UiLoader pageStore;
	/**
	 * Whatever showPage, showScreen or commandAction last made current; alerts return to it, and
	 * showPage animates only when it is the canvas.
	 */
	private Displayable currentScreen;
	/**
	 * Name of the scene shown before the last showPage; the "back" action reloads it.
	 */
	private String previousPage;
	private Thread worker;
	private GameLoopCanvas canvas;
	/**
	 * Bytes that the worker posts for request types 1 and 2, built by sendFeedRequest, submitQuiz
	 * or sendSyncRequest just before the thread starts.
	 */
	private byte[] requestBody;
	private Command quitCommand;
	/**
	 * Both come from application properties and stay 0 when missing or not numeric; downloadId is
	 * also replaced by each quiz reply.
	 */
	private int downloadId, appId;
	/**
	 * Set by chunk type 3 of a sync reply and cleared at the start of each such reply or by
	 * "updateno"; when it is non-null, continueStartup shows the update page.
	 */
	private String updateUrl;
	/**
	 * Focus index saved when leaving the "main" page and restored when it is shown again.
	 */
	private int scrollPos;
	private NamedResource afterAdAction;
	private NamedResource adClickAction;
	private NamedResource mainAction;

	/**
	 * Job code for the next worker thread: 1 feed or quiz post, 2 sync post, 3 ad timer, 4 SMS
	 * invite, 5 video keep-alive.
	 */
	private int requestType;

	private NamedResource selectAction;

	private NamedResource quitAction;

	private TextBox editBox;

	private Command okCommand;

	private Question editingQuestion;

	/**
	 * Logo page loaded at startup, or the ad page built by parseAds; when it is null,
	 * continueStartup goes straight to main.
	 */
	private Page ownLogoPage;

	private Player player;

	/**
	 * Item whose audio action started the current player; playerUpdate relabels it.
	 */
	private Item playingItem;

	/**
	 * Feed whose type 103 reply is stored and loaded into the scene.
	 */
	private Feed selectedFeed;

	private Form inviteForm;

	private TextField phoneField;

	private Command cancelCommand;

	private Gauge progressGauge;

	/**
	 * Page names taken from the main page's link: items, in item order, built once by goMain;
	 * navigate steps through them past a section's last page.
	 */
	private String[] linkUrls;
	
	public EventMidlet() {
		super();

		this.okCommand = new Command("OK", Command.OK, 1);
		this.quitCommand = new Command("Quit", Command.EXIT, 1);
		this.cancelCommand = new Command("Cancel", Command.CANCEL, 2);
		this.pageStore = new UiLoader();
		this.canvas = new GameLoopCanvas(Display.getDisplay(this));
		this.requestBody = null;
		this.started = false;
		this.currentScreen = null;
		this.previousPage = null;
		this.worker = null;
		this.editingQuestion = null;
		this.player = null;
		this.playingItem = null;
		
		this.downloadId = 0;
		this.appId = 0;
		this.scrollPos = 0;
		
		this.afterAdAction = new NamedResource();
		this.afterAdAction.name = "afterad";
		this.afterAdAction.label = "Continue";
		
		this.adClickAction = new NamedResource();
		this.adClickAction.name = "adclick";
		this.adClickAction.label = "Read More";

		this.mainAction = new NamedResource();
		this.mainAction.name = "main"; 
		this.mainAction.label = "Continue";
		
		this.selectAction = new NamedResource();
		this.selectAction.name = "select";
		this.selectAction.label = "Select";
		
		this.quitAction = new NamedResource();
		this.quitAction.name = "quit";
		this.quitAction.label = "Quit";

		// Each built-in action is put into the shared Page.cache under its own name.
		Page.cache.put("select", this.selectAction);
		Page.cache.put("quit", this.quitAction);
		Page.cache.put("main", this.mainAction);
		Page.cache.put("afterad", this.afterAdAction);
		Page.cache.put("adclick", this.adClickAction);

		// A missing or non-numeric property leaves the id at 0; for example, "abc" gives 0.
		String prop = this.getAppProperty("downloadid");
		if (prop != null) {
			try {
				this.downloadId = Integer.parseInt(prop);
			} catch (NumberFormatException nfe) {
			}
		}

		prop = this.getAppProperty("magmitoappid");
		if (prop != null) {
			try {
				this.appId = Integer.parseInt(prop);
			} catch (NumberFormatException nfe) {
			}
		}
	}

	protected void destroyApp(boolean cleanup) {
	}

	protected void pauseApp() {
		// Only the canvas loop stops; the started flag makes the next startApp restart it instead
		// of starting over.
		this.canvas.stop();
	}

	protected void startApp() {
		if (started)
		{
			this.canvas.start();
			return;
		}

		try
		{
			System.out.println("Invite is enabled!");
			Display display = Display.getDisplay(this);

			// Page caching is enabled only on displays with more than two alpha levels; debug mode
			// is on when the JTWI version property is non-empty.
			Page.useCache = display.numAlphaLevels() > 2;
			Page.debugMode = System.getProperty("microedition.jtwi.version") != null &&
							 System.getProperty("microedition.jtwi.version").length() > 0;

			this.canvas.setFullScreenMode(true);
			// Screen size is read after full-screen mode is set, so pages get the whole display.
			Page.screenHeight = this.canvas.getHeight();
			Page.screenWidth = this.canvas.getWidth();

			this.pageStore.loadStyles();

			String name = null;
			this.ownLogoPage = this.pageStore.loadUi("ownlogo");

			// With no logo page and skip-logo unset, "connect" is shown. Otherwise skip-logo drops
			// the logo, and "askupdate" is shown when the saved id equals downloadId and
			// skip-update is unset. If neither page is picked, continueStartup runs. Example:
			// saved id 7 and downloadid 7 give "askupdate".
			boolean skipLogo = this.getAppProperty("magmito-skiplogo") != null && this.getAppProperty("magmito-skiplogo").equals("yes");
			if (this.ownLogoPage == null && !skipLogo)
			{
				name = "connect";
			} 
			else
			{
				if (skipLogo) {
					this.ownLogoPage = null;
				}

				boolean skipUpdate = this.getAppProperty("magmito-skipupdate") != null && this.getAppProperty("magmito-skipupdate").equals("yes");
				boolean askUpdate = false;

				try
				{
					// Opened without create, so on a first launch this throws, the catch swallows
					// it, and askUpdate stays false.
					RecordStore store = RecordStore.openRecordStore("magmi", false);
					if (store.getNumRecords() > 0) {
						byte[] data = store.getRecord(1);
						DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

						int prev = in.readInt();
						if (prev == this.downloadId && !skipUpdate) {
							askUpdate = true;
						}
					}
					store.closeRecordStore();
				} catch (Exception e) {
				}

				if (askUpdate) {
					name = "askupdate";
				}
			}

			// The main action gives the logo page a way on to the main page.
			if (this.ownLogoPage != null)
				this.ownLogoPage.addAction(this.mainAction);

			if (name == null)
			{
				this.continueStartup();
			}
			else
			{
				Page page = this.pageStore.loadUi(name);
				page.setMidlet(this);
				showPage(page, 1);
			}

			// Runs after the first page is chosen, so this launch compared against the previous id
			// before overwriting record 1 with the current one.
			try
			{
				RecordStore store = RecordStore.openRecordStore("magmi", true);
				ByteArrayOutputStream bous = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bous);

				out.writeInt(this.downloadId);
				out.close();

				byte[] data = bous.toByteArray();
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}

				store.closeRecordStore();
			} catch (Exception e) {
			}

			this.started = true; 
		}
		catch (Exception e)
		{
			// Reached only when startup threw; started stays false, and the Quit command on the
			// alert exits through commandAction.
			Alert alert = new Alert("Error", "The application could not be started.", null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			alert.setCommandListener(this);
			alert.addCommand(this.quitCommand);
			this.showScreen(alert);
		}
	}

	/**
	 * Animates with a Transition in the given direction (1 forward, -1 back) when the canvas is
	 * already current. Otherwise it makes the canvas current and sets the scene directly.
	 */
	private void showPage(Page page, int direction) {
		if (page == null) {
			return;
		}

		System.gc();

		// Captured before the switch. Leaving main saves its focus, and entering main restores it:
		// leave main at focus 4, open a link, come back, and focus is 4 again.
		this.previousPage = this.canvas.getScene() == null ? null : this.canvas.getScene().name;
		if (this.previousPage != null && this.previousPage.equals("main")) {
			this.scrollPos = this.canvas.getScene().getFocusIndex();
		}

		if (page.name.equals("main")) {
			page.setFocusIndex(this.scrollPos);
		}
		
		if (this.currentScreen == this.canvas) {
			this.canvas.changeScene(page, new Transition(direction));
		} else {
			if (this.currentScreen != this.canvas) {
				this.currentScreen = this.canvas;
				this.canvas.start();
				Display.getDisplay(this).setCurrent(this.canvas);
			}

			this.canvas.setScene(page);
		}

		// The loader's cache is cleared after every switch.
		this.pageStore.clearCache();
	}
	
	private void showScreen(Screen screen) {
		if (screen == null) {
			return;
		}
		
		// The canvas loop is stopped while a standard screen is showing; showPage or commandAction
		// restart it.
		this.canvas.stop();
		this.currentScreen = screen;
		Display.getDisplay(this).setCurrent(screen);
	}
	
	/**
	 * Identity checks for the left and right resources come first, then checks on the name's
	 * prefix or the whole name. Unmatched names do nothing. An OutOfMemoryError shows an alert
	 * over currentScreen, and any other exception ends the action with no message.
	 */
	public final void handleAction(NamedResource action, Page source, Element element) {
		try {
			if (action == Page.leftResource) {
				this.navigate(-1, source);
				return;
			} else if (action == Page.rightResource) {
				this.navigate(1, source);
				return;
			} else if (action.name.startsWith("togglevis:")) {
				// The first 10 characters, "togglevis:", are dropped to get the element's name;
				// the scene is relaid out and then scrolled to the element that was tapped.
				String name = action.name.substring(10);
				Element it = this.canvas.getScene().root.findItem(name);
				
				if (this.selectedFeed != null) {
					this.selectedFeed.reset();
				}
				it.hidden = !it.hidden;
				this.canvas.getScene().relayout();
				this.canvas.getScene().scrollToItem(element);
				return;
			} else if (action.name.startsWith("link:")) {
				// "link:tellafriend" opens the invite form instead of loading a page.
				String p = action.name.substring(5);
				if (p.equals("tellafriend")) {
					this.showInviteForm();
					return;
				}
				
				// The page loads on this thread, so the busy indicator shows and idle help is off
				// until it returns.
				this.canvas.showBusyIndicator(true);
				this.canvas.idleHelpEnabled = false;
				Page page = this.pageStore.loadUi(p);
				this.canvas.showBusyIndicator(false);
				this.canvas.resetIdleTimer();
				this.canvas.idleHelpEnabled = true;
				
				page.setMidlet(this);
				showPage(page, 1);
				
				return;
			} else if (action.name.startsWith("browse:")) {
				// "browse:" passes the rest of the name to the platform, and "call:" passes it
				// with a "tel:" prefix.
				this.platformRequest(action.name.substring(7));
				return;
			} else if (action.name.startsWith("call:")) {
				String number = action.name.substring(5);
				this.platformRequest("tel:" + number);
				return;
			} else if (action.name.startsWith("submit:")) {
				String name = action.name.substring(7);
				// The name after "submit:" must find a QuizContainer in the current scene.
				QuizContainer cont = (QuizContainer)this.canvas.getScene().root.findItem(name);
				if (cont == null) {
					System.out.println("Could not find quiz");
					return;
				}

				System.out.println("Found quiz with id " + cont.questionIndex);
				this.submitQuiz(cont);
				return;
			} else if (action.name.equals("tellafriend")) {
				this.showInviteForm();
				return;
			} else if (action.name.startsWith("audio:")) {
				try {
					// The element must be an Item. It stays marked playing, with the scene
					// loading, until playerUpdate sees STARTED; a MediaException undoes both.
					this.playingItem = (Item)element;
					this.playingItem.playing = true;
					source.setLoading(true);
					
					this.closePlayer();
					this.player = Manager.createPlayer(action.name.substring(6));
					this.player.addPlayerListener(this);
					this.player.prefetch();
					this.player.realize();
					this.player.start();
				} catch (MediaException me) {
					this.playingItem.playing = false;
					source.setLoading(false);
					this.showError("We're sorry, but playback could not be started. Please check that your phones internet connection is working.");
				}
				
				return;
			} else if (action.name.startsWith("video:")) {
				// videoActive keeps the type 5 worker looping. The stream address is built from
				// the text after "video:".
				this.canvas.getScene().videoActive = true;
				
				String file = action.name.substring(6);
				String vurl = "rtsp://eventapp.example/" + file + ".3gp";
				
				this.canvas.showBusyIndicator(true);
				
				try {
					this.closePlayer();
					this.player = Manager.createPlayer(vurl);
					this.player.realize();

					VideoControl control = (VideoControl)this.player.getControl("VideoControl");
					// Video is drawn directly on the canvas in full screen, and the canvas loop is
					// stopped before playback starts.
					control.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this.canvas);
					control.setVisible(true);
					control.setDisplayFullScreen(true);

					this.player.prefetch();

					this.canvas.showBusyIndicator(false);
					this.canvas.stop();

					this.player.start();

					this.worker = new Thread(this);
					this.requestType = 5;
					this.worker.start();
				} catch (MediaException exc) {
					this.canvas.getScene().videoActive = false;
					this.canvas.showBusyIndicator(false);
					this.canvas.start();
					this.showError("Unable to start playback. Check your network settings.");
				}

				return;
			} else if (action.name.equals("stopvideo")) {
				this.player.stop();
				this.player.close();
				this.player = null;
				this.canvas.getScene().videoActive = false;
				this.canvas.start();
				return;
			} else if (action.name.equals("back")) {
				Page page = this.pageStore.loadUi(this.previousPage);
				page.setMidlet(this);
				this.showPage(page, -1);
				return;
			} else if (action.name.equals("main")) {
				this.goMain(-1);
				return;
			} else if (action.name.equals("quit")) {
				this.notifyDestroyed();
				return;
			} else if (action.name.equals("synchronize")) {
				this.sendSyncRequest();
				return;
			} else if (action.name.equals("afterad")) {
				this.canvas.getScene().openList();
				return;
			} else if (action.name.equals("edit")) {
				// The input constraint follows the question type: 2 is email, 4 numeric, 3 phone
				// number, anything else 0 (any text), with at most 255 characters.
				this.editingQuestion = (Question) element;
				
				int type = 0;
				if (this.editingQuestion.type == 2) {
					type = TextField.EMAILADDR;
				} else if (this.editingQuestion.type == 4) {
					type = TextField.NUMERIC;
				} else if (this.editingQuestion.type == 3) {
					type = TextField.PHONENUMBER;
				}

				this.editBox = new TextBox("Enter text", "", 255, type);
				this.editBox.addCommand(this.okCommand);
				this.editBox.setCommandListener(this);
				this.showScreen(this.editBox);
				return;
			} else if (action.name.equals("updateyes")) {
				// "updateyes" opens updateUrl and exits. "updateno" clears it, so continueStartup
				// no longer shows the update page.
				this.platformRequest(this.updateUrl);
				this.notifyDestroyed();
				return;
			} else if (action.name.equals("updateno")) {
				this.updateUrl = null;
				this.continueStartup();
				return;
			} else if (action.name.equals("rss")) {
				// The Feed to fetch travels in the action's data field.
				Feed feed = (Feed)action.data;
				this.sendFeedRequest(feed);
				return;
			}
		} catch (OutOfMemoryError oome) {
			Alert alert = new Alert("Error", "There is not enough memory available on your phone to display the requested page.", null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(alert, currentScreen);
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Page names take the form "section-n". Stepping to index 0 goes to main, below that does
	 * nothing, within pageCount changes the number, and past pageCount moves to the next section.
	 */
	private void navigate(int direction, Page current) {
		int index = current.pageIndex + direction;
		if (index == 0) {
			this.goMain(direction);
			return;
		}

		String name = null;
		if (index < 1) {
			return;
		}

		// Example: linkUrls {"news", "events-1"} on "news-3" of 3 pages, going right, gives index
		// 4. The base "news" matches entry 0, so "events-1" loads. Off the last entry or with no
		// match, no page loads.
		if (index > current.pageCount)
		{
			String page = current.name;
			int dash = page.indexOf('-');
			if (dash != -1) {
				page = page.substring(0, dash);
			}

			int cp = 0;
			for (cp = 0; cp < this.linkUrls.length; ++cp) {
				if (this.linkUrls[cp].equals(page) || this.linkUrls[cp].startsWith(page + "-")) {
					break;
				}
			}

			++cp;
			if (cp < this.linkUrls.length) {
				name = this.linkUrls[cp];
			}
		}
		else
		{
			// Example: "news-2" going right becomes "news-3".
			name = current.name.substring(0, current.name.lastIndexOf('-') + 1) + index;
		}

		if (name != null) {
			Page nextPage = this.pageStore.loadUi(name);
			nextPage.setMidlet(this);
			this.showPage(nextPage, direction);
		}		
	}

	/**
	 * The first call scans the main page's items twice, once to count link: actions and once to
	 * fill linkUrls, so the array is exactly that size. Every item is cast to Item and needs an
	 * action.
	 */
	private void goMain(int direction) {
		Page page = this.pageStore.loadUi("main");
		Container cont = (Container)page.root;

		if (this.linkUrls == null) {
			int numLinks = 0;
			for (int i = 0; i < cont.getItemCount(); ++i) {
				Item it = (Item)cont.getItem(i);
				if (it.action.name.startsWith("link:")) {
					numLinks++;
				}
			}

			this.linkUrls = new String[numLinks];
			int index = 0;

			for (int i = 0; i < cont.getItemCount(); ++i) {
				Item it = (Item)cont.getItem(i);
				if (it.action.name.startsWith("link:")) {
					String p = it.action.name.substring(5);
					this.linkUrls[index++] = p;
				}
			}
		}

		page.setMidlet(this);
		this.canvas.idleHelpEnabled = true;
		showPage(page, direction);
	}

	// A new playback takes the place of the one before, which is closed.
	private void closePlayer() {
		if (this.player != null) {
			this.player.close();
		}
	}

	/**
	 * The alert returns to currentScreen when dismissed.
	 */
	private void showError(String text) {
		Alert alert = new Alert("Error", text, null, AlertType.ERROR);
		alert.setTimeout(Alert.FOREVER);
		Display.getDisplay(this).setCurrent(alert, currentScreen);
	}
		
	// MicroEmulator queues setCurrent(Displayable) but shows an alert at once: the alert queues behind it.
	private void showAfterQueuedScreen(final Alert alert) {
		final Display display = Display.getDisplay(this);
		display.callSerially(new Runnable() {
			public void run() {
				display.setCurrent(alert, currentScreen);
			}
		});
	}

	/**
	 * A new form is made each time, with a phone field of up to 12 characters. OK starts the type
	 * 4 worker, and Cancel goes to main.
	 */
	private void showInviteForm() {
		this.inviteForm = new Form("Invite");
		this.phoneField = new TextField("Enter phone number: ", null, 12, TextField.PHONENUMBER);
		this.inviteForm.append(this.phoneField);
		this.inviteForm.addCommand(this.okCommand);
		this.inviteForm.addCommand(this.cancelCommand);
		this.inviteForm.setCommandListener(this);
		this.showScreen(this.inviteForm);
	}

	/**
	 * Body: the fixed leading int 43981, int 1, byte 4, the feed URL as UTF, downloadId. It is
	 * sent as type 1, so failures show the generic error through showQuizResult.
	 */
	private void sendFeedRequest(Feed feed) {
		this.selectedFeed = feed;
		this.canvas.getScene().setLoading(true);

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);

		try {
			out.writeInt(43981);
			out.writeInt(1);
			out.writeByte(4);
			out.writeUTF(feed.url);
			out.writeInt(this.downloadId);
		} catch (IOException e) {
		}

		this.requestBody = bos.toByteArray();
		this.requestType = 1;
		this.worker = new Thread(this);
		this.worker.start();
	}
	
	/**
	 * Body: leading int, int 2, appId, byte 2, the container's questionIndex, downloadId, a byte
	 * question count, then each question's number and answer. Type 5 writes an int, type 6 a byte
	 * count of selected choice ids, and other types the text as UTF.
	 */
	private void submitQuiz(QuizContainer cont) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);

		try {
			this.canvas.getScene().setLoading(true);
			
			out.writeInt(43981);
			out.writeInt(2);

			out.writeInt(this.appId);
			out.writeByte(2);
			out.writeInt(cont.questionIndex);
			out.writeInt(this.downloadId);

			int numQuestions = cont.getQuestionCount();
			out.writeByte(numQuestions);
			for (int i = 0; i < numQuestions; ++i) {
				Question q = cont.getQuestion(i);

				out.writeInt(q.number);

				switch (q.type) {
					case 5:
						out.writeInt(q.getIntValue());
						break;
					case 6:
						// Example: selections {true, false, true} write count 2, then the ids of
						// choices 0 and 2.
						boolean[] sel = q.getSelections();
						int numSel = 0;
						for (int j = 0; j < sel.length; ++j) { if (sel[j]) { numSel++; } }

						out.writeByte(numSel);
						for (int j = 0; j < sel.length; ++j) {
							if (sel[j]) {
								Choice ch = (Choice)q.choices.get(j);
								out.writeInt(ch.id);
							}
						}
						break;
					default:
						out.writeUTF(q.getText());
						break;
				}
			}

			out.close();
			this.requestBody = bos.toByteArray();

			this.requestType = 1;
			this.worker = new Thread(this);
			this.worker.start();
		} catch (Exception err) {
			Alert alert = new Alert("Error", "Error communicating with server, please check your connection or contact support.", null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			this.canvas.getScene().setLoading(false);
			Display.getDisplay(this).setCurrent(alert, currentScreen);
		}
	}

	/**
	 * Body: leading int, int 1, byte 1, downloadId, int 1, int 10, then an info block with its
	 * length in front. The block is built in its own buffer so its byte length is known before it
	 * is written.
	 */
	private void sendSyncRequest() {
		Page scene = this.canvas.getScene();
		scene.setLoading(true);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bos);

		try {
			out.writeInt(43981);
			out.writeInt(1);
			out.writeByte(1);

			out.writeInt(this.downloadId);
			out.writeInt(1);
			out.writeInt(10);

			// Example: on a 240x320 screen with no streamable.contents, the block is 9 bytes: two
			// shorts, a flag, an empty UTF string of 2 bytes and two more flags.
			int width = this.currentScreen.getWidth();
			int height = this.currentScreen.getHeight();

			ByteArrayOutputStream bos2 = new ByteArrayOutputStream();
			DataOutputStream infoOut = new DataOutputStream(bos2);

			infoOut.writeShort(width);
			infoOut.writeShort(height);
			infoOut.writeBoolean(Page.debugMode);

			String streams = System.getProperty("streamable.contents");
			if (streams == null) {
				streams = "";
			}

			infoOut.writeUTF(streams);
			boolean filesEnabled = System.getProperty("microedition.io.file.FileConnection.version") != null;
			boolean pimEnabled = System.getProperty("microedition.pim.version") != null;

			infoOut.writeBoolean(filesEnabled);
			infoOut.writeBoolean(pimEnabled);

			infoOut.close();
			byte[] info = bos2.toByteArray();

			out.writeInt(info.length);
			out.write(info);

			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		this.requestBody = bos.toByteArray();
		// Type 2: most failures carry on with startup, and a SecurityException shows the fatal
		// sync error.
		this.requestType = 2;
		this.worker = new Thread(this);
		this.worker.start();
	}

	/**
	 * The checks run in order: the emulator applet property jumps straight to "afterad", a pending
	 * updateUrl shows the update page, no logo or ad page goes to main, and otherwise the ad page
	 * is shown.
	 */
	private void continueStartup() {
		if (this.getAppProperty("microemu.applet") != null)
		{
			this.handleAction(this.afterAdAction, null, null);
			return;
		}

		if (this.updateUrl != null) 
		{
			Page page = pageStore.loadUi("update");
			page.setMidlet(this);
			showPage(page, 1);
			return;
		}

		Page ad = this.ownLogoPage;
		if (ad == null) {
			this.goMain(1);
			return;
		}

		// The type 3 worker sleeps 6000 ms and then opens the list on whatever scene is current,
		// which also happens when the back action fires.
		ad.backAction = this.afterAdAction;
		this.requestType = 3;
		this.worker = new Thread(this);
		this.worker.start();

		ad.setMidlet(this);
		showPage(ad, 1);
	}

	private void showSyncError() {
		// Only Quit is offered, and this class handles it, so the application ends there.
		Alert alert = new Alert("Error", "Error synchronizing with server. The program cannot continue.", null, AlertType.INFO);
		alert.setTimeout(Alert.FOREVER);
		alert.setCommandListener(this);
		alert.addCommand(this.quitCommand);
		this.showScreen(alert);
	}

	public void run() {
		// The type this worker was started for; the UI thread may start another before it ends.
		int requestType = this.requestType;
		if (requestType == 3) {
			try {
				Thread.sleep(6000);
			} catch (InterruptedException ex) {
			}

			this.canvas.getScene().openList();
			return;
		} else if (requestType == 5) {
			
			// While video plays, the backlight flashes for 10 ms about once a second.
			while (this.canvas.getScene().videoActive) {
				Display.getDisplay(this).flashBacklight(10);
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			
			return;
		} else if (requestType == 4) {
			try {
				// The phone number is read before item 0, the field, is removed, and OK is removed
				// as well, leaving only Cancel while the SMS goes out.
				this.progressGauge = new Gauge("Progress", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_IDLE);
				this.progressGauge.setValue(2);
				this.inviteForm.append(this.progressGauge);
				this.progressGauge.setValue(3);
				
				String number = this.phoneField.getString();
				this.inviteForm.delete(0);
				this.inviteForm.removeCommand(this.okCommand);
				
				// The connection is closed in finally even when send throws.
				MessageConnection mc = (MessageConnection)Connector.open("sms://" + number);
				try {
					TextMessage tm = (TextMessage)mc.newMessage(MessageConnection.TEXT_MESSAGE);
					
					String url = "http://m.eventapp.example/invi/" + this.appId;
					tm.setPayloadText("You are invited to download an application from: " + url);
					
					mc.send(tm);
				} finally {
					mc.close();
				}
				
				// Both outcomes return to main and queue the alert behind it; the form and field
				// are then dropped.
				this.goMain(1);
				
				Alert alert = new Alert("Success", "Invitation successfully sent!", null, AlertType.CONFIRMATION);
				alert.setTimeout(Alert.FOREVER);
				this.showAfterQueuedScreen(alert);
			} catch (Exception ex) {
				this.goMain(1);

				Alert alert = new Alert("Error", "Could not send SMS, please check the phone number.", null, AlertType.ERROR);
				alert.setTimeout(Alert.FOREVER);
				this.showAfterQueuedScreen(alert);
			}
			
			this.inviteForm = null;
			this.phoneField = null;
			return;
		}
		
		HttpConnection hc = null;
		OutputStream os = null;
		InputStream dis = null;
		try {
			// The scene's hint text follows the request stages.
			this.canvas.getScene().hint = "Connecting...";
			hc = (HttpConnection)Connector.open("http://eventapp.example/eventserver/mu.do");
			hc.setRequestMethod(HttpConnection.POST);

			os = hc.openOutputStream();
			os.write(this.requestBody);
			os.flush();

			this.canvas.getScene().hint = "Please wait...";

			// Any status other than 200 throws, so it is handled like a lost connection.
			if (hc.getResponseCode() != HttpConnection.HTTP_OK) {
				throw new IOException("Not 200 OK");
			}

			dis = hc.openInputStream();
			// A known length is read exactly, in chunks of at most 1024 bytes, and a stream that
			// ends early throws. For example, 2500 reads as 1024, 1024, 452. A length of -1 reads
			// to end of stream.
			int len = (int)hc.getLength();
			System.out.println("len=" + len);

			byte[] data = null;
			if (len != -1) {
				byte[] b = new byte[1024];
				ByteArrayOutputStream bous = new ByteArrayOutputStream();
				int read = 0;
				while (read < len)
				{
					int count = dis.read(b, 0, Math.min(b.length, len - read));
					if (count < 0) {
						throw new IOException("Unexpected end of stream");
					}
					bous.write(b, 0, count);
					read += count;
				}

				data = bous.toByteArray();
			}
			else {
				byte[] b = new byte[1024];
				int bytesRead = 0;
				ByteArrayOutputStream bous = new ByteArrayOutputStream();
				while ((bytesRead = dis.read(b, 0, b.length)) != -1)
				{
					bous.write(b, 0, bytesRead);
				}

				data = bous.toByteArray();		
			}

			this.handleResponse(data, true);
		} catch (SecurityException se) {
			if (requestType != 2) {
				this.showQuizResult(0);
			} else {
				this.showSyncError();
			}
		} catch (Throwable e) {
			// Other failures: sync carries on with startup offline, and type 1 shows the generic
			// error.
			if (requestType == 2) {
				this.continueStartup();
			} else if (requestType == 1) {
				this.showQuizResult(0);
			}
		} finally {
			// Closed on every path, so no failed request keeps its socket.
			try {
				if (os != null) {
					os.close();
				}
				if (dis != null) {
					dis.close();
				}
				if (hc != null) {
					hc.close();
				}
			} catch (IOException e) {
			}
		}
	}

	private void handleResponse(byte[] bytes, boolean handleEvents) throws IOException {
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
		// magic number, not checked
		dis.readInt();

		// Type 101 is the sync reply, 102 a quiz result, 103 a feed, -1 does nothing and -2 is
		// fatal.
		byte messageType = dis.readByte();
		if (messageType == 101) {
			int pages = dis.readInt();
			this.canvas.getScene().progressMax = pages;

			boolean isExpired = false;
			this.updateUrl = null;

			for (int i = 0; i < pages; ++i)
			{
				this.canvas.getScene().progressValue = i;

				// Chunk types 1 to 3 read their own content; only unknown types use the size,
				// skipping in a loop because skip may return less. Example: type 9 with size 300
				// skips until 300 bytes are gone.
				int chunkType = dis.readInt();
				int chunkSize = dis.readInt();

				switch (chunkType)
				{
					case 1: this.parseAds(dis); break;
					case 2: isExpired = true; break;
					case 3: this.updateUrl = dis.readUTF(); break;
					default: {
						long skipped = 0;
						while (skipped < chunkSize) {
							long count = dis.skip(chunkSize - skipped);
							if (count <= 0) {
								throw new IOException("Unexpected end of stream");
							}
							skipped += count;
						}
					}
				}
			}

			// An expired chunk stops startup at an alert whose only way out is Quit.
			if (!isExpired)
			{
				this.continueStartup();
			}
			else
			{
				Alert alert = new Alert("Expired", "This application has expired", null, AlertType.INFO);
				alert.setTimeout(Alert.FOREVER);
				alert.setCommandListener(this);
				alert.addCommand(this.quitCommand);
				this.showScreen(alert);
			}
		} else if (messageType == 102) {
			// quiz submission result
			int quizCode = dis.readInt();
			// The reply replaces downloadId before its result code is shown.
			this.downloadId = dis.readInt();
			this.showQuizResult(quizCode);
		} else if (messageType == 103) {
			// The raw reply is saved under the feed's URL before parsing.
			this.saveRecords(bytes, "feedstore", this.selectedFeed.url);

			// Drawing stops while the feed items are loaded and the scene is relaid out, then it
			// resumes.
			this.canvas.stop();
			Thread.yield();
			
			FeedData data = this.pageStore.loadItems(dis, this.canvas.getScene());
			this.selectedFeed.setItems(data);
			this.canvas.getScene().relayout();

			this.canvas.start();
			this.canvas.getScene().setLoading(false);
		} else if (messageType == -1) {
		} else if (messageType == -2) {
			// server error, quit
			this.showSyncError();
		}
	}
	
	/**
	 * Empty records are added until two exist, so ids 1 and 2 can be set. Record 1 holds the key
	 * and record 2 the bytes, and each save overwrites the last. Failures are ignored.
	 */
	private static void saveRecords(byte[] bytes, String recordStore, String key) {
		try {
			RecordStore rs = RecordStore.openRecordStore(recordStore, true);
			byte[] kbytes = key.getBytes();

			while (rs.getNumRecords() < 2) {
				rs.addRecord(new byte[0], 0, 0);
			}

			rs.setRecord(1, kbytes, 0, kbytes.length);
			rs.setRecord(2, bytes, 0, bytes.length);

			rs.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Code 1 means success and 3 an expired quiz; any other code, including the 0 that failure
	 * paths pass, shows the generic error.
	 */
	private void showQuizResult(int quizCode) {
		this.canvas.getScene().setLoading(false);

		if (quizCode == 1)
		{	
			Alert alert = new Alert("Success", "Your answer has been sent!", null, AlertType.CONFIRMATION);
			alert.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(alert, currentScreen);
		}
		else
		{
			String msg = "Error communicating with server, please check your connection or contact support.";
			if (quizCode == 3)
				msg = "The quiz has expired!";

			Alert alert = new Alert("Error", msg, null, AlertType.ERROR);
			alert.setTimeout(Alert.FOREVER);
			Display.getDisplay(this).setCurrent(alert, currentScreen);
		}
	}

	/**
	 * Replaces ownLogoPage with a new "frontad" page. Each ad reads text, a URL and an image
	 * length, plus a file name and image bytes when the length is above 0. It adds an image item,
	 * a white text item if the text is non-empty, and a visit action if the URL is non-empty.
	 */
	private void parseAds(DataInputStream dis) throws IOException {
		this.ownLogoPage = new Page();
		this.ownLogoPage.name = "frontad";
		this.ownLogoPage.backgroundColor = 0;

		Container con = new Container(this.ownLogoPage);

		byte num = dis.readByte();
		for (int i = 0; i < num; ++i) {
			String adText = dis.readUTF();
			String url = dis.readUTF();

			int imageLen = dis.readInt();
			Image adImage = null;
			if (imageLen > 0) {
				String fileName = dis.readUTF();

				// A length larger than the bytes left fails before the array is allocated; for
				// example, 5000 with 1200 left throws.
				if (imageLen > dis.available()) {
					throw new IOException("Image data truncated");
				}

				byte[] imageData = new byte[imageLen];
				dis.readFully(imageData);
				adImage = Image.createImage(imageData, 0, imageData.length);
			}

			if (adImage != null) {
				Item it = new Item(this.ownLogoPage, null, adImage, new Style(), new Style());
				it.clickable = false;
				con.addItem(it);
			}

			Style textStyle = new Style();
			textStyle.color = 0xFFFFFF;

			if (adText.length() > 0) {
				Item it2 = new Item(this.ownLogoPage, adText, null, textStyle, new Style());
				it2.clickable = false;
				con.addItem(it2);
			}

			if (url.length() > 0) {
				NamedResource rs = new NamedResource();
				rs.name = "browse:" + url;
				// Actions are numbered from 1; the second ad gets "Visit Advertisement #2".
				rs.label = "Visit Advertisement #" + (i + 1);
				this.ownLogoPage.addAction(rs);
			}
		}

		this.ownLogoPage.addAction(this.mainAction);
		this.ownLogoPage.setSelectedIndex(num);
		this.ownLogoPage.setRoot(con);
	}

	public void commandAction(Command cmd, Displayable displayable) {
		// Quit exits from any screen that has it.
		if (cmd == this.quitCommand) {
			this.notifyDestroyed();
		} else {
			// OK copies the text into the question, and any other command discards it. Both
			// restart the canvas and make it current again, because showScreen stopped it.
			if (displayable == this.editBox) {
				if (cmd == this.okCommand) {
					this.editingQuestion.setText(this.editBox.getString());
				}

				this.canvas.start();
				Display.getDisplay(this).setCurrent(this.canvas);
				this.currentScreen = this.canvas;
				return;
			} else if (displayable == this.inviteForm) {
				if (cmd == this.okCommand) {
					this.requestType = 4;
					this.worker = new Thread(this);
					this.worker.start();
					return;
				} else {
					this.goMain(1);
				}
			}
		}
	}

	public void playerUpdate(Player player, String event, Object eventData) {
		// STARTED relabels the item and clears loading; END_OF_MEDIA closes the player.
		if (event.equals(PlayerListener.STARTED)) {
			this.playingItem.setText("Stop Playback");
			this.canvas.getScene().setLoading(false);
		} else if (event.equals(PlayerListener.END_OF_MEDIA)) {
			player.close();
		}
	}
}
