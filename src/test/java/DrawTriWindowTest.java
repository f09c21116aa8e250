import static org.junit.Assert.*;

import java.net.Socket;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import processing.core.PApplet;

/** Starts DrawTri in a window, sends records to port 5000 and reads what its frames show. */
public class DrawTriWindowTest {
  /** DrawTri that, after each frame, keeps the brightest value around each spot it is told to read. */
  static class Sketch extends DrawTri {
    /**
     * Written by the test thread and read on the animation thread, so volatile makes each new
     * array visible.
     */
    volatile int[][] spots = {};
    volatile int[] seen = {};

    public void draw() {
      super.draw();
      loadPixels();
      // Read once so one frame uses a single spots array even if the test replaces it.
      int[][] at = spots;
      int[] found = new int[at.length];
      for ( int i = 0; i < at.length; ++i ) {
        for ( int dx = -2; dx <= 2; ++dx ) {
          for ( int dy = -2; dy <= 2; ++dy ) {
            // A 5x5 window allows for a point or line landing a pixel or two off; pixels are
            // indexed as row * width + column.
            found[i] = max( found[i], (int) brightness( pixels[(at[i][1]+dy)*width + at[i][0]+dx] ) );
          }
        }
      }
      // A fresh array is published in one assignment, so the test never sees a half-filled result.
      seen = found;
    }
  }

  static Sketch sketch = new Sketch();

  // The front view puts unit point (x, y, 0) at (400 + 260x, 300 + 260y) on screen.
  static final int[] POINT = { 452, 404 }, BESIDE = { 492, 404 }, MIDWAY = { 504, 378 };

  @BeforeClass
  public static void start() throws Exception {
    DrawTriReceiveTest.awaitPortFree();
    PApplet.runSketch( new String[] { "DrawTri" }, sketch );
  }

  @AfterClass
  public static void stop() {
    // Frames stop before the Server does, so draw() no longer reads from a stopped Server.
    sketch.noLoop();
    sketch.s.stop();
  }

  /**
   * Sends point (0.2, 0.4, 0) and then 49 copies of other, so that whatever slot comes next the
   * ring holds only these two, next to each other; returns the brightness at each spot after
   * 30 frames have let the trail settle.
   */
  static int[] show( float[] other, int line, int rotate, int[]... spots ) throws Exception {
    float[][] records = new float[50][];
    // All 49 slots share one array, which is never modified.
    Arrays.fill( records, new float[] { other[0], other[1], other[2], line, rotate } );
    records[0] = new float[] { 0.2f, 0.4f, 0, line, rotate };
    while ( sketch.frameCount < 2 ) Thread.sleep( 20 );
    sketch.spots = spots;
    try ( Socket socket = new Socket( "127.0.0.1", 5000 ) ) {
      socket.getOutputStream().write( DrawTriReceiveTest.bytes( records ) );
      int from = sketch.frameCount;
      while ( sketch.frameCount < from + 30 ) Thread.sleep( 20 );
    }
    return sketch.seen;
  }

  static final float[] ORIGIN = { 0, 0, 0 };

  @Test(timeout = 60000)
  public void aPointIsDrawnAtItsPlaceAndNotBesideIt() throws Exception {
    int[] seen = show( ORIGIN, 0, 0, POINT, BESIDE );
    assertTrue( seen[0] > 50 );
    assertTrue( seen[1] < 30 );
  }

  @Test(timeout = 60000)
  public void lineFlagOneJoinsThePoints() throws Exception {
    float[] other = { 0.6f, 0.2f, 0 };
    assertTrue( show( other, 0, 0, MIDWAY )[0] < 30 );
    assertTrue( show( other, 1, 0, MIDWAY )[0] > 50 );
  }

  @Test(timeout = 60000)
  public void rotateFlagOneTurnsTheView() throws Exception {
    assertTrue( show( ORIGIN, 0, 0, POINT )[0] > 50 );
    // Once the view is turned, the origin point is no longer drawn at its front-view spot.
    assertTrue( show( ORIGIN, 0, 1, POINT )[0] < 30 );
  }
}
