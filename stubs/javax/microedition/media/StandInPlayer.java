/*
 * Stand-in for the phone's media player: it plays nothing, but goes through the player states,
 * tells its listeners, prints what it does, and answers "VideoControl" with a control that takes
 * the display calls.
 */
package javax.microedition.media;

import java.util.Vector;

import javax.microedition.media.control.VideoControl;

final class StandInPlayer implements Player, VideoControl {

	private String locator;
	private int state = UNREALIZED;
	private Vector listeners = new Vector();

	StandInPlayer(String locator) {
		this.locator = locator;
	}

	private void checkOpen() {
		if (state == CLOSED) {
			throw new IllegalStateException("closed");
		}
	}

	/**
	 * Listeners get null event data here, while JSR-135 gives STARTED and STOPPED events a Long
	 * media time.
	 */
	private void tell(String event) {
		System.out.println("player " + event + ": " + locator);
		for (int i = 0; i < listeners.size(); i++) {
			((PlayerListener)listeners.elementAt(i)).playerUpdate(this, event, null);
		}
	}

	public void realize() {
		checkOpen();
		if (state == UNREALIZED) {
			state = REALIZED;
		}
	}

	public void prefetch() {
		realize();
		if (state == REALIZED) {
			state = PREFETCHED;
		}
	}

	public void start() {
		prefetch();
		if (state == PREFETCHED) {
			state = STARTED;
			tell(PlayerListener.STARTED);
		}
	}

	public void stop() {
		checkOpen();
		if (state == STARTED) {
			state = PREFETCHED;
			tell(PlayerListener.STOPPED);
		}
	}

	/**
	 * A started player drops to REALIZED here without a STOPPED event, while JSR-135 has
	 * deallocate call stop first.
	 */
	public void deallocate() {
		checkOpen();
		if (state > REALIZED) {
			state = REALIZED;
		}
	}

	public void close() {
		if (state != CLOSED) {
			state = CLOSED;
			tell(PlayerListener.CLOSED);
		}
	}

	public long setMediaTime(long time) {
		return 0;
	}

	public long getMediaTime() {
		return 0;
	}

	public int getState() {
		return state;
	}

	public long getDuration() {
		return TIME_UNKNOWN;
	}

	public String getContentType() {
		return locator.endsWith(".3gp") ? "video/3gpp" : "audio/mpeg";
	}

	public void setLoopCount(int count) {
	}

	public void addPlayerListener(PlayerListener listener) {
		listeners.addElement(listener);
	}

	public void removePlayerListener(PlayerListener listener) {
		listeners.removeElement(listener);
	}

	public Control[] getControls() {
		return new Control[] { this };
	}

	public Control getControl(String type) {
		return type.equals("VideoControl") || type.endsWith(".VideoControl") ? this : null;
	}

	public Object initDisplayMode(int mode, Object arg) {
		return null;
	}

	public void setVisible(boolean visible) {
	}

	public void setDisplayFullScreen(boolean fullScreen) {
		System.out.println("player full screen: " + locator);
	}
}
