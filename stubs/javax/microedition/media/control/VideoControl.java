/*
 * Stand-in for JSR-135's VideoControl, which no registry serves: only the members that
 * EventMidlet calls.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object arg);

	void setVisible(boolean visible);

	void setDisplayFullScreen(boolean fullScreen) throws MediaException;
}
