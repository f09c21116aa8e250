/*
 * A Processing sketch that listens on TCP port 5000 for records of 4-byte big-endian values and
 * keeps the last 50 received xyz points in a ring buffer. Each frame, draw() first calls
 * loadClientData to take in waiting records, then renders every slot into the offscreen P3D buffer
 * pg and copies it to the screen. Each point is drawn as a spinning triangle ringed by random
 * dots. Flags in each record can join the points with lines and switch on an orbiting camera.
 */
import processing.core.PApplet;
import processing.core.PGraphics;
import processing.net.Client;
import processing.net.Server;

public class DrawTri extends PApplet {
  Server s;
  Client c;
  int pointCnt = 0;
  int maxPoint = 50;
  byte[] buf = new byte[4];
  /**
   * Flat array of maxPoint xyz triples: slot i occupies indices i*3 to i*3+2. Every slot starts at
   * zero, so unfilled slots draw at the origin.
   */
  float targetPt[] = new float[3], linePts[] = new float[maxPoint*3];
  float newPt[] = new float[3], lastPt[] = new float[3];

  PGraphics pg;
  
  boolean isLineEnable = false;
  boolean isRotateEnable = false;
  float cameraRot = 0;
  float triangleRot = 0.f;

  public void settings() {
    size( 800, 600, P3D );
  }

  public void setup() {
    background( 0 );
    frameRate(24);
    s = new Server( this, 5000 );
    resetPt();
    background( 0.f, 0.f, 0.f );
    pg = createGraphics( width, height, P3D );
  }

  public void draw() {
    loadClientData();
    lights();
    pg.beginDraw();
    pg.background( 0.f, 0.f, 0.f, 30 );
    // With each HSB channel ranging to 2, a coordinate in [-1,1] plus 1 fills the whole channel,
    // so hue follows x and saturation follows z.
    pg.colorMode( HSB, 2.f, 2.f, 2.f );
    if ( isRotateEnable == true ) {
      pg.camera( cos(cameraRot) * 500, -250, sin(cameraRot) * 500, 0, 0, 0, 0, 1, 0 );
      cameraRot += 0.003f;
    } else {
      pg.camera( 0, 0, 500, 0, 0, 0, 0, 1, 0 );
    }
    triangleRot += 0.06f;
    pg.pushMatrix();
    pg.scale( 250.f, 250.f, 250.f );
    // Dividing by the scale of 250 keeps strokes about one pixel wide after scaling.
    pg.strokeWeight( 1.f / 250.f );
    pg.stroke( 2.f, 0.f, 2.f, 80 );
    pg.line( -1, 0, 0, 1, 0, 0 );
    pg.line( 0, -1, 0, 0, 1, 0 );
    pg.line( 0, 0, -1, 0, 0, 1 );

    // Seeding lastPt with slot 0 makes the first segment zero-length.
    lastPt[0] = linePts[0];
    lastPt[1] = linePts[0+1];
    lastPt[2] = linePts[0+2];

    // Consecutive slots are joined, so the newest point (pointCnt-1) also connects to the oldest
    // (pointCnt).
    for ( int i = 0; i < maxPoint; ++i ) {
      int idx = i*3;
      newPt[0] = linePts[idx];
      newPt[1] = linePts[idx+1];
      newPt[2] = linePts[idx+2];
      if ( isLineEnable == true ) {
        pg.stroke( newPt[0] + 1.0f, newPt[2] + 1.0f, 2.f, 220 );

        pg.line( newPt[0], newPt[1], newPt[2], lastPt[0], lastPt[1], lastPt[2] );
      }
      lastPt[0] = newPt[0];
      lastPt[1] = newPt[1];
      lastPt[2] = newPt[2];

      pg.fill( newPt[0] + 1.0f, newPt[2] + 1.0f, 2.f, 90 );
      pg.noStroke();

      pg.beginShape();
      float tsize = 0.04f;
      pg.pushMatrix();
      // Translating to the point, rotating, then translating back spins the triangle about its own
      // x,y.
      pg.translate(newPt[0],newPt[1],0);
      pg.rotateZ(triangleRot);
      pg.translate(-newPt[0],-newPt[1],0);
      // Vertices lie at radius 0.04, 120 degrees apart, forming an equilateral triangle.
      pg.vertex( newPt[0]+(tsize*0.866f), newPt[1]-(tsize*0.5f), newPt[2] );  //-Sin(30d) , +-Cos(30d)
      pg.vertex( newPt[0]-(tsize*0.866f), newPt[1]-(tsize*0.5f), newPt[2] );  //-Sin(30d) , +-Cos(30d)
      pg.vertex( newPt[0], newPt[1]+tsize, newPt[2] );  //+Sin(90d) , +-Cos(90d)
      pg.endShape(CLOSE);
      pg.popMatrix();

      pg.stroke( newPt[0] + 1.0f, newPt[2] + 1.0f, 2.f );
      for (int j = 0; j < 20; ++j) {
        float rnd = random(TWO_PI);
        pg.point( newPt[0] + cos(rnd) * 0.08f, newPt[1] + sin(rnd) * 0.08f, newPt[2] );
        pg.point( newPt[0] + cos(rnd) * 0.1f, newPt[1] + sin(rnd) * 0.1f, newPt[2] );
      }
    }
    pg.popMatrix();
    pg.endDraw();

    image( pg, 0, 0 );
  }

  public void loadClientData() {
    c = s.available();
    if (c != null) {
      // Each record is five 4-byte values: x, y, z floats, then the line flag and the rotate flag.
      while (c.available () > 0) { // recieve loop
        for ( int i = 0; i < 3; ++i ) { // x,y,z loop
          c.readBytes( buf );
          float tempDataValue = parseFloatByByte( buf );
          // A component outside [-1,1] keeps the slot's old value, yet pointCnt still advances.
          if ( checkFloatRange(tempDataValue) == true ) {
            targetPt[i] = tempDataValue;
            linePts[pointCnt*3+i] = tempDataValue;
          }
        }

        pointCnt++;
        if (pointCnt == maxPoint) pointCnt = 0;

        c.readBytes( buf );
        // Only exactly 1 enables; any other value disables.
        isLineEnable = parseIntByByte( buf ) == 1 ? true : false;

        c.readBytes( buf );
        isRotateEnable = parseIntByByte( buf ) == 1 ? true : false;
      }
      // Drops any bytes left in the client's buffer.
      c.clear();
    }
  }

  public float parseFloatByByte( byte[] bufs ) {
    return Float.intBitsToFloat( parseIntByByte(bufs) );
  }

  public int parseIntByByte( byte[] bufs ) {
    int result = 0;
    for ( int i = 0; i < 4; ++i ) {
      // Big-endian: bytes 3F 80 00 00 give 0x3F800000, which parseFloatByByte turns into 1.0f.
      result += (bufs[i] & 0xff) << 8 * (3-i);
    }
    return result;
  }

  /**
   * Clears targetPt only; linePts is left untouched.
   */
  public void resetPt() {
    float tvec[] = {
      0, 0, 0
    };
    for ( int i = 0; i < 3; ++i ) {
      targetPt[i] = tvec[i];
    }
  }

  public boolean checkFloatRange( float floatValue ) {
    boolean result = true;
    // NaN fails every comparison, so it needs its own check.
    if ( Float.isNaN(floatValue) ) {
      result = false;
    }
    if ( Float.isInfinite(floatValue) ) {
      result = false;
    }
    if ( floatValue > 1.f ) {
      result = false;
    }
    if ( floatValue < -1.f ) {
      result = false;
    }
    return result;
  }

  public void serverEvent(Server someServer, Client someClient) {
    println("We have a new client: " + someClient.ip());
  }

  static public void main(String args[]) {
    PApplet.main(new String[] { "--bgcolor=#FFFFFF", "DrawTri" });
  }
}
