package unnamed;

/**
 * Runs on the event thread through Display.callSerially and tells the loop that it may paint.
 */
final class PaintSync implements Runnable {

  private GameLoopCanvas canvas;

  PaintSync(GameLoopCanvas canvas) {
    this.canvas = canvas;
  }

  public final void run() {
    GameLoopCanvas.markSyncDone(canvas);
  }

}
