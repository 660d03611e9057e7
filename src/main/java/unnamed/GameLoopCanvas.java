package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameLoopCanvas extends GameCanvas implements Runnable {
	private volatile Thread gameThread = null;
	private boolean running = false;

	private Page scene = null;
	private ScreenTransition transition;
	private Page nextScene;

	private int frameTime;

	private Image helpImage = null;

	private int idleTimeout = 5000;
	private long idleDeadline;

	// 0: normal, 2: help screen shown
	private byte state = 0;
	private int helpY;
	private int timeoutMultiplier = 1;

	public boolean idleHelpEnabled = false;

	// draws a spinning busy indicator in the middle of the screen
	private boolean busyIndicatorShown = false;

	// FPS diagnostic
	private byte frameCountdown = 50;
	private static final int TICK_BLOCK = 50;
	private long fpsWindowStart = 0L;

	private int fps = -1;

	private int slowFrames = 0;

	// set on RIM platforms: frames are painted after a Display.callSerially round trip
	private boolean useSerialPaint = false;

	private Display display;

	private boolean hidden = false;

	/**
	 * Reduced effects mode, set on RIM platforms or when the frame rate stays low.
	 */
	public static boolean simpleMode = false;

    public GameLoopCanvas(Display display) {
        super(false);

        try {
            helpImage = Image.createImage("/helpscreen.png");
        } catch (IOException e) {
        }

        String p;
        if ((p = System.getProperty("microedition.platform")) != null && p.indexOf("RIM") != -1) {
            useSerialPaint = true;
            simpleMode = true;
        }

        this.display = display;
    }

    /**
     * Starts the game loop. Can be used to resume the game too.
     */
	public final void start() {
		// Restarts the FPS window so time spent stopped is not counted.
		frameCountdown = TICK_BLOCK;
		fpsWindowStart = System.currentTimeMillis();
		resetIdleTimer();

		// Only one loop thread at a time; an existing thread is left running.
		if (gameThread == null) {
			gameThread = new Thread(this);
			running = true;
			gameThread.start();
		}
	}

	/**
	 * Stops the game if it's running.
	 */
	public final void stop() {
		if (gameThread != null) {
			// The thread exits after finishing its current frame.
			running = false;
			gameThread = null;
		}
	}

	public final void setScene(Page scene) {
		this.scene = scene;

		// Full-screen mode is set before the size is read, so the stored sizes are the full-screen
		// ones.
		setFullScreenMode(true);

		Page.screenHeight = getHeight();
		Page.screenWidth = getWidth();

		if (this.scene != null) {
			this.scene.resetScroll();
		}

		resetIdleTimer();
	}

	/**
	 * Returns the current scene.
	 * 
	 * @return Current scene.
	 */
	public final Page getScene() {
		return scene;
	}

	public final void changeScene(Page next, ScreenTransition st) {
		if (simpleMode) {
			setScene(next);
		} else {
            st.renderTransition(scene, next);
			nextScene = next;
			nextScene.resetScroll();
			transition = st;
			// With scene null, run drives the transition and input is ignored until setScene
			// installs nextScene.
			scene = null;
		}

		System.gc();
	}

	protected final void hideNotify() {
		hidden = true;
		super.hideNotify();
	}

	protected final void showNotify() {
		hidden = false;
		super.showNotify();
	}

	private static int[] SINE_TABLE = {
		255, 255, 254, 253, 251, 248, 244, 241, 236, 231,
		225, 219, 212, 205, 197, 189, 181, 171, 162, 152,
		142, 131, 120, 109, 97, 86, 74, 62, 49, 37,
		25, 12, 0, -12, -25, -37, -49, -62, -74, -86,
		-97, -109, -120, -131, -142, -152, -162, -171, -181, -189,
		-197, -205, -212, -219, -225, -231, -236, -241, -244, -248,
		-251, -253, -254, -255, -256, -255, -254, -253, -251, -248,
		-244, -241, -236, -231, -225, -219, -212, -205, -197, -189,
		-181, -171, -162, -152, -142, -131, -120, -109, -97, -86,
		-74, -62, -49, -37, -25, -12, 0, 12, 25, 37,
		49, 62, 74, 86, 97, 109, 120, 131, 142, 152,
		162, 171, 181, 189, 197, 205, 212, 219, 225, 231,
		236, 241, 244, 248, 251, 253, 254, 255
	};

	private ScrollTracker motion = new ScrollTracker();

	public final void run() {
		long last = System.currentTimeMillis();

		// Starts helpY at the screen height, where renderFrame skips the help image.
		motion.start(0, 1, getHeight(), getHeight());

		// Any exception, including an interrupted sleep, ends the loop.
		try {
			// A loop that stop() left and start() replaced ends, even though running is true again.
			while(running && gameThread == Thread.currentThread()) {
				long now = System.currentTimeMillis();
				// time elapsed since the loop started
				frameTime = (int)(now - last);
				if (transition != null) {
					if (!transition.update(frameTime)) {
						transition = null;
						setScene(nextScene);
						nextScene = null;
						System.gc();
					}
				} else if (scene != null) {
					scene.update(frameTime);

					if (idleHelpEnabled && now > idleDeadline) {
						if (state == 0 && scene != null && !scene.isLoading()) {
							timeoutMultiplier++;
							// Each showing lengthens the next wait: 5000 becomes 10000, then
							// 30000, then is capped at 60000.
							idleTimeout = Math.min(idleTimeout * timeoutMultiplier, 60000);
							state = 2;

							if (!simpleMode) {
								// The target puts the image's bottom edge on the screen's bottom;
								// dismissHelp moves it back to getHeight().
								motion.start(frameTime, 500, helpY, getHeight() - helpImage.getHeight());
							} else {
								motion.start(frameTime, 1, helpY, getHeight() - helpImage.getHeight());
							}
						}
					}

					helpY = motion.valueAt(frameTime);
				}

				if (!useSerialPaint) {
					renderFrame(getGraphics());
					flushGraphics();
				} else {
					// only paint while the canvas is visible
					if (!hidden) {
						// Drawing waits until PaintSync has run on the event thread, polling every
						// 50 ms.
						syncDone = false;
						display.callSerially(new PaintSync(this));
						while(!syncDone) {
							Thread.sleep(50);
						}

						renderFrame(getGraphics());
						flushGraphics();
					} else {
						// While hidden, nothing is drawn and the loop ticks only once a second.
						Thread.sleep(1000);
					}
				}

				Thread.yield();
			}
		} catch (Exception e) {
		}
	}

	/**
     * Resets the idle timer.
     */
	public final void resetIdleTimer() {
		idleDeadline = System.currentTimeMillis() + idleTimeout;
	}

	private void dismissHelp() {
		resetIdleTimer();
		state = 0;
		motion.start(frameTime, 500, helpY, getHeight());
	}

	private volatile boolean syncDone;

    public final void paint(Graphics g) {
        super.paint(g);

        // On the serial path, system repaints redraw the frame too.
        if (useSerialPaint && !hidden) {
            renderFrame(g);
        }
    }

	private void renderFrame(Graphics g) {
		if (!simpleMode && frameCountdown == 0) {
			// This checks the previous window's rate, so the first check sees -1 and counts as
			// slow; the fourth slow check in a row switches to simple mode, and nothing here
			// clears it.
			if (fps < 10) {
				if (slowFrames < 3) {
					slowFrames++;
				} else {
					simpleMode = true;
				}
			} else {
				slowFrames = 0;
			}

			int windowTime;
			// Rate is 50 frames × 1000 / window ms, so 2500 ms gives 20 fps; windows of 5000 ms or
			// more, such as after a pause, leave fps unchanged.
			if ((windowTime = (int)(System.currentTimeMillis() - fpsWindowStart)) < TICK_BLOCK * 10 * 10) {
				fps = (TICK_BLOCK * 1000) / Math.max(windowTime, 1);
			}

			frameCountdown = TICK_BLOCK;
			fpsWindowStart = System.currentTimeMillis();
		}

		frameCountdown--;

		if (transition != null) {
			transition.paint(g);
		} else if (scene != null) {
			scene.paint(g);
		}
		// Resets any clip a scene left behind, so the help image and indicator can draw anywhere.
		g.setClip(0, 0, getWidth(), getHeight());
		if (helpY < getHeight()) {
			g.drawImage(helpImage, getWidth() >>1, helpY, Graphics.TOP | Graphics.HCENTER);
		}

		if (busyIndicatorShown) {
			int x1, x2, y1, y2;

			int phase = (frameTime/10) & 127;
			int cx = Page.screenWidth >> 1;
			int cy = Page.screenHeight >> 1;

			// draw a nice box in middle
			g.setColor(0);
			g.fillRect(cx - 20, cy - 20, 40, 40);

			for (int spoke = 0; spoke<10; spoke++) {
				// The table is one full turn in 128 steps, scaled by 256; this maps -256..255 to
				// 0..255. Each spoke is 10 steps out of phase, and phase advances one step per 10
				// ms.
				int col = ((SINE_TABLE[(phase + spoke*10)&127] + 256) >>1) & 255;
		        g.setColor(col, col, col);
		        // Spoke length grows with brightness, from 10 to 17 pixels.
		        int rad = 10 + (col>>5);
		        // Spreads the 10 spokes over the 128 steps; indexes 32 apart are a quarter turn,
		        // giving the x and y parts.
		        int angle = (spoke<<7)/10;
		        x1 = ( 10 * SINE_TABLE[angle]) >>8;
		        x2 = (rad * SINE_TABLE[angle]) >>8;
		        y1 = ( 10 * SINE_TABLE[(angle+32)&127]) >>8;
		        y2 = (rad * SINE_TABLE[(angle+32)&127]) >>8;
		        g.drawLine(x1 + cx, y1 + cy, x2 + cx, y2 + cy);
			}
		}
	}

	protected final void keyPressed(int keyCode) {
		if (scene != null) {
			if (state == 0) {
				if (keyCode == Canvas.KEY_POUND) {
					// puts the idle deadline in the past so the help screen shows at once
					idleDeadline = frameTime;
				} else {
					scene.handleKey(keyCode, getGameAction(keyCode));
					resetIdleTimer();
				}
			} else if (state == 2) {
				dismissHelp();
			}
		}
	}

	protected final void keyRepeated(int keyCode) {
		if (scene != null) {
			resetIdleTimer();
			scene.handleKeyRepeat(keyCode, getGameAction(keyCode));
		}
	}

	protected final void pointerDragged(int x, int y) {
		if (scene != null) {
			scene.handleScroll(y);
		}
	}

	protected final void pointerPressed(int x, int y) {
		if (state == 2) {
			dismissHelp();
		} else if (scene != null) {
			resetIdleTimer();
			scene.handlePress(x, y);
		}
	}

	protected final void pointerReleased(int x, int y) {
		if (scene != null) {
			scene.handleRelease(x, y);
		}
	}

	/**
	 * Shows or hides the busy indicator; idle help is enabled only while it is hidden.
	 * 
	 * @param value Enabled? Value.
	 */
	public final void showBusyIndicator(boolean value) {
		busyIndicatorShown = value;
		idleHelpEnabled = !value;
	}

	// called by PaintSync once the serial call has run
	static void markSyncDone(GameLoopCanvas canvas) {
		canvas.syncDone = true;
	}

}
