import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import processing.net.Client;
import processing.net.Server;

/** Sends real records to a DrawTri's Server on port 5000 and reads them as draw() does. */
public class DrawTriReceiveTest {
  DrawTri sketch = new DrawTri();
  Socket socket;
  PrintStream stdout = System.out;
  ByteArrayOutputStream printed = new ByteArrayOutputStream();

  @Before
  public void connect() throws Exception {
    // Output is captured before the client connects, so the new-client message can be checked
    // later; autoflush keeps it from sitting in the stream.
    System.setOut( new PrintStream( printed, true ) );
    // Each test binds a fresh Server to 5000, which fails while the previous test's socket still
    // holds the port.
    awaitPortFree();
    sketch.s = new Server( sketch, 5000 );
    socket = new Socket( "127.0.0.1", 5000 );
  }

  @After
  public void close() throws Exception {
    socket.close();
    sketch.s.stop();
    System.setOut( stdout );
  }

  /** Waits until a Server stopped by an earlier test has let go of port 5000. */
  static void awaitPortFree() throws Exception {
    while ( true ) {
      // The probe socket is closed at once by try-with-resources, so the port is free again for
      // the Server.
      try ( ServerSocket free = new ServerSocket( 5000 ) ) {
        return;
      } catch ( BindException e ) {
        Thread.sleep( 5 );
      }
    }
  }

  /** Packs records of x, y, z, line flag and rotate flag in the 20-byte wire format. */
  static byte[] bytes( float[]... records ) {
    // Each record is three floats and two ints of 4 bytes, big-endian as ByteBuffer writes by
    // default; 51 records take 1020 bytes.
    ByteBuffer out = ByteBuffer.allocate( records.length * 20 );
    for ( float[] r : records ) {
      // Flags go as whole ints, so 257 is sent as bytes 00 00 01 01.
      out.putFloat( r[0] ).putFloat( r[1] ).putFloat( r[2] ).putInt( (int) r[3] ).putInt( (int) r[4] );
    }
    return out.array();
  }

  /** Writes the records in one write, then reads them once as draw() does. */
  void send( float[]... records ) throws Exception {
    socket.getOutputStream().write( bytes( records ) );
    Client c;
    while ( (c = sketch.s.available()) == null || c.available() < records.length * 20 ) Thread.sleep( 5 );
    sketch.loadClientData();
  }

  @Test(timeout = 10000)
  public void recordsFillTheRingInOrderAndTheFiftyFirstOverwritesSlotZero() throws Exception {
    float[][] records = new float[51][];
    float[] expected = new float[150];
    for ( int i = 0; i < 51; ++i ) {
      // Negative values put bytes above 0x7f in every record, so sign extension would show.
      records[i] = new float[] { i / 51.f, -i / 51.f, -0.37f, 0, 0 };
      // Record i goes to slot i % 50, so record 50 lands at offset 0 over record 0.
      System.arraycopy( records[i], 0, expected, i % 50 * 3, 3 );
    }
    send( records );
    assertTrue( printed.toString().contains( "We have a new client: 127.0.0.1" ) );
    assertArrayEquals( expected, sketch.linePts, 0 );
    // After 51 records the next slot is 51 % 50 = 1.
    assertEquals( 1, sketch.pointCnt );
  }

  @Test(timeout = 10000)
  public void aBadCoordinateKeepsTheOldValueWhileTheSlotAdvances() throws Exception {
    send( new float[] { Float.NaN, Float.POSITIVE_INFINITY, 1.01f, 0, 0 },
          new float[] { -1.01f, Float.NEGATIVE_INFINITY, 1, 0, 0 },
          new float[] { -1, 0.5f, 0.25f, 0, 0 } );
    // A NaN, infinite or out-of-range value such as 1.01 leaves that coordinate at 0, while -1 and
    // 1 are kept.
    assertArrayEquals( new float[] { 0, 0, 0, 0, 0, 1, -1, 0.5f, 0.25f }, Arrays.copyOf( sketch.linePts, 9 ), 0 );
    assertEquals( 3, sketch.pointCnt );
  }

  @Test(timeout = 10000)
  public void onlyAFlagOfOneTurnsItsModeOn() throws Exception {
    send( new float[] { 0, 0, 0, 1, 1 } );
    assertTrue( sketch.isLineEnable && sketch.isRotateEnable );
    // 257 has a low byte of 1, so reading only that byte would wrongly turn the mode on.
    send( new float[] { 0, 0, 0, 2, 257 } );
    assertFalse( sketch.isLineEnable || sketch.isRotateEnable );
  }
}
