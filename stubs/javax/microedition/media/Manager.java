/*
 * Stand-in for the phone's media player. MicroEmulator's Manager.createPlayer(String) returns
 * null; this class comes first on the class path and hands out a StandInPlayer instead.
 */
package javax.microedition.media;

public final class Manager {

	private Manager() {
	}

	public static Player createPlayer(String locator) throws MediaException {
		if (locator == null) {
			throw new IllegalArgumentException("locator");
		}
		return new StandInPlayer(locator);
	}
}
