package app.renverex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.Locale;

class CompassView extends SurfaceView  {
	// +--------------------------------------------------------------------+
    // | GLOBAL VARIABLES                                                   |
    // +--------------------------------------------------------------------+
	private Context context;
	private Rect surfaceFrame;
	private SurfaceHolder holder;
	private RenderThread renderThread;
	
	/**
	 * This is static, so every CompassView shares one state value.
	 */
	public static int state;
	private final int stateStopped = 0, stateReady = 1, stateBusy = 2, stateRedraw = 3;

	// Globals
	public static int heading; // The compass needle - rotation 
	private int size; // Of a side of the square that can fit the surrounding frame 
	private int radius; // Compass radius 
	private int labelSize; // Text size for the scale and marker labels 

	private int frameCounter; // Frames since the last marker update 
	private int frameLimit;
	private double rotationDeg;
	private double rotationRad;

	// Color schemes 
	private static final int[][] colorSchemes = {
		// {background, control lines, needle, markers} 
		{0xFF000000, 0xFF707070, 0xFF0080FF, 0xFFFFFF00 },
		{0xFF000060, 0xFF4040E0, 0xFFC0C000, 0xFFF0F0FF },
		{0xFF006000, 0xFF40E040, 0xFFFF80FF, 0xFFFFFFC0 },
		{0xFF00D0D0, 0xFF005050, 0xFFFF0080, 0xFFFFFF00 },
		{0xFF600000, 0xFFE04040, 0xFF00E0E0, 0xFFFFFFC0 },
		{0xFFFF00FF, 0xFF500050, 0xFF00E000, 0xFFFFFFFF },
		{0xFFE0E000, 0xFF606000, 0xFF3030FF, 0xFFFF4000 },
		{0xFFFFFFFF, 0xFF909090, 0xFFFF4000, 0xFF0000FF }
	};
	private int faceType, needleType, backgroundColor, tickColor, markerColor, needleColor;

	// Preferences
	private String northText, southText, eastText, westText;
	private Boolean showDegreeMarks, filledFlag;
	private boolean showCardinals;

	// Control panel 
	private Paint tickPaint; // Painting tool 
	private Paint needlePaint, labelPaint; 

	private Canvas dialCanvas, needleCanvas; // Canvases over the dial and needle bitmaps 
	private Bitmap dialBitmap, needleBitmap;
	private Path clipPath; // Clip path trims dial and needle to a circle 
	private Matrix baseMatrix, rotateMatrix; // Identity and rotation matrices 

	private Point center; // Center of the compass 

	// Scale values
	private double[] scaleValues = {
		0.1d, 0.12d, 0.16d, 0.2d, 0.24d, 0.28d, 0.32d, 0.36d, 0.4d, 0.48d, 0.6d, 0.8d, 
		1.0d, 1.2d, 1.6d, 2.0d, 2.4d, 2.8d, 3.2d, 3.6d, 4.0d, 4.8d, 6.0d, 8.0d,
        10.0d, 12.0d, 16.0d, 20.0d, 24.0d, 28.0d, 32.0d, 36.0d, 40.0d, 48.0d, 60.0d, 80.0d,
        100.0d, 120.0d, 160.0d, 200.0d, 240.0d, 280.0d, 320.0d, 360.0d, 400.0d, 480.0d, 600.0d, 800.0d,
        1000.0d, 1200.0d, 1600.0d, 2000.0d, 2400.0d, 2800.0d, 3200.0d, 3600.0d, 4000.0d, 4800.0d, 6000.0d, 8000.0d,
        10000.0d, 12000.0d, 16000.0d, 20000.0d
	};
	
	private int scaleIndex, nextScaleIndex;

	//Marks
	Label northLabel, eastLabel, southLabel, westLabel;
	private int markerIndex;
	private ArrayList<Label> markers;
	private int errorCount;

	/**
	 * For example, 90 becomes pi/2.
	 */
	private static Double toRadians(Double degrees) {
		return degrees * (Math.PI / 180);
	}

	// +--------------------------------------------------------------------+
	// | CONSTRUCTORS                                                       |
	// +--------------------------------------------------------------------+    
	public CompassView(Context context) {
		super(context);

		this.context = context;
		errorCount = 0;

		holder = getHolder();
		holder.addCallback(new SurfaceHolder.Callback() {
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				boolean retry = true;

				// The shared state is set before joining, so a frame already in progress also
				// stops the loop. The join is retried until the thread has really ended, and
				// interrupts are ignored.
				state = stateStopped; // Force a thread kill; this will be restored when the view is created again 
				renderThread.setRunning(false);
				while (retry) {
					try {
						renderThread.join();
						retry = false;
					} catch (InterruptedException e) {
					}
				}
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				// A Java Thread cannot be started twice, so every new surface gets a new render
				// thread. Preferences and the dial are reloaded at the same time, so changed
				// settings take effect only when the surface is recreated.
				renderThread = new RenderThread(CompassView.this);
				surfaceFrame = holder.getSurfaceFrame();
				CompassView.this.loadPreferences();
				CompassView.this.initDial();
				renderThread.setRunning(true);
				renderThread.start();
			}

			@Override
			public void surfaceChanged(SurfaceHolder holder,
					int format, int width, int height) {
			}
		});
	}

	@Override 
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {
			// The view is laid out again as a square whose side is the shorter of the two sides.
			int w = right - left; // The best size fit is the edge of the square that fits the surrounding square 
			int h = bottom - top;
			if (w > h)
				this.layout(left, top, left + h, top + h);
			else
				this.layout(left, top, left + w, top + w);
		}
	}

	private void initDial() {
		this.setFocusable(true); 
		this.setFocusableInTouchMode(true); 

		// Matrix initialization 
		rotateMatrix = new Matrix();
		baseMatrix = new Matrix();

		frameLimit = 30;

		// Global variables that depends on the style 
		markerColor = colorSchemes[faceType][3];
		needleColor = colorSchemes[faceType][2];
		tickColor = colorSchemes[faceType][1];
		backgroundColor = colorSchemes[faceType][0];

		// Size and center 
		center = new Point();
		center.x = surfaceFrame.width() / 2;
		center.y = surfaceFrame.height() / 2;

		if (surfaceFrame.height() < surfaceFrame.width()) {
			size = surfaceFrame.height();
		} else {
			size = surfaceFrame.width();
		}
		radius = size / 2;

		clipPath = new Path();
		// The circle is centered at (radius, radius) in bitmap coordinates, so it matches both
		// bitmaps, not the surface center.
		clipPath.addCircle(radius, radius, radius, Path.Direction.CW);

		// The needle paint is used first, then the tick paint, leaving the text paint for the end 
		labelSize = size / 25;
		int textHeight = size / 16;

		// The measured string holds all four cardinal letters plus "+", so the size fits the
		// tallest of them.
		String buf = "+" + northText + southText + eastText + westText;

		Rect textBounds = new Rect();

		// Needle canvas; drawn over the dial in drawFrame 
		needleBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		needleCanvas = new Canvas(needleBitmap);

		// Needle painting tool 
		needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		needlePaint.setStrokeWidth(2);
		needlePaint.setTextAlign(Paint.Align.CENTER);
		needlePaint.setColor(needleColor);

		if (filledFlag == true) {
			needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		} else {
			needlePaint.setStyle(Paint.Style.STROKE);
		}  

		// The loop starts at twice the target height and shrinks by 1 until the glyphs fit. It
		// always runs at least once. For example, size 480 gives textHeight 30, and the search
		// starts at 59.
		int ts = textHeight * 2;

		// First test letter, begin at maximum value  
		do {
			ts--;
			needlePaint.setTextSize(ts);
			needlePaint.getTextBounds(buf, 0, buf.length(), textBounds);
		} while (textBounds.height() > textHeight);

		// Build and fill the path from the polygon with the argument value for the type of the needle 
		needleCanvas.drawPath(buildNeedlePath(needleType), needlePaint);

		// NEEDLES AND MARKS 
		// Labels in four points 
		if (showCardinals == true) {       
			rotateMatrix.set(baseMatrix);
			needleCanvas.setMatrix(rotateMatrix);

			northLabel = new Label(northText, ts, needleColor, 0, 1);
			// The north label is drawn size/16 below the top edge. East, south and west reuse the
			// same spot, rotated about the bitmap center.
			needleCanvas.drawBitmap(northLabel.bitmap, (size / 2) - northLabel.center.x, 
					(size / 16) - northLabel.center.y, needlePaint);

			// Eastern Mark 
			rotateMatrix.preRotate(90, radius, radius);
			needleCanvas.setMatrix(rotateMatrix);
			eastLabel = new Label(eastText, ts, needleColor, 0, 1);
			needleCanvas.drawBitmap(eastLabel.bitmap, (size / 2) - eastLabel.center.x, 
					(size / 16) - eastLabel.center.y, needlePaint);

			// Southern Mark 
			rotateMatrix.set(baseMatrix);
			rotateMatrix.preRotate(180, radius, radius);
			needleCanvas.setMatrix(rotateMatrix);
			southLabel = new Label(southText, ts, needleColor, 0, 1);
			needleCanvas.drawBitmap(southLabel.bitmap, (size / 2) - southLabel.center.x, 
					(size / 16) - southLabel.center.y, needlePaint);

			// Western Mark 
			rotateMatrix.set(baseMatrix);
			rotateMatrix.preRotate(-90, radius, radius);
			needleCanvas.setMatrix(rotateMatrix);
			westLabel = new Label(westText, ts, needleColor, 0, 1);
			needleCanvas.drawBitmap(westLabel.bitmap, (size / 2) - westLabel.center.x, 
					(size / 16) - westLabel.center.y, needlePaint);
		}
		// END OF NEEDLES        
		rotateMatrix.set(baseMatrix);
		needleCanvas.setMatrix(rotateMatrix);

		// Paint Tool 
		tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tickPaint.setStrokeWidth(2);
		tickPaint.setStyle(Paint.Style.STROKE);
		tickPaint.setColor(tickColor);

		// The dial canvas 
		dialBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		dialCanvas = new Canvas(dialBitmap);

		// The scale starts at the largest value until the first full marker pass picks a tighter
		// one.
		scaleIndex = scaleValues.length - 1;

		nextScaleIndex = 0;

		// Fill in the label paint 
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setStrokeWidth(2);
		labelPaint.setStyle(Paint.Style.STROKE);
		labelPaint.setTextAlign(Paint.Align.CENTER);
		labelPaint.setColor(markerColor);

		// The first frame then draws the dial and builds the marker list.
		state = stateRedraw;
	}

	// +--------------------------------------------------------------------+
	// | CONTROL PANEL                                                        |
	// +--------------------------------------------------------------------+
	/* The drawn items are:

        Background
        Degree Marks
        Concentric Circles
        Axes
        Scale Values */
	private void drawDial() {
		// SHADOW BACKGROUND 
		dialCanvas.drawColor(0);

		// Clip (to remove the sawed edges when rotated) 
		dialCanvas.clipPath(clipPath);

		// Fill the whole frame with the background color 
		dialCanvas.drawColor(backgroundColor);

		// PROGRESSIVE MARKS 
		drawDegreeMarks();

		// CONCENTRIC CIRCLES + AXES 
		dialCanvas.drawCircle(radius, radius, radius / 4, tickPaint);
		dialCanvas.drawCircle(radius, radius, radius / 2, tickPaint);
		dialCanvas.drawCircle(radius, radius, radius * 3 / 4, tickPaint);
		// The ring is drawn one pixel in, so the stroke mostly stays inside the circular clip.
		dialCanvas.drawCircle(radius, radius, radius - 1, tickPaint);
		// Horizontal and vertical axes 
		dialCanvas.drawLine(0, radius, size, radius, tickPaint);
		dialCanvas.drawLine(radius, 0, radius, size, tickPaint);

        // Scale values of the circles, drawn as labels 
        String valorEscala = trimZeros(String.format(Locale.US, "%.03f", ( scaleValues[scaleIndex] / 4 ) ));
        Label l = new Label(valorEscala, labelSize, 
        		tickColor, backgroundColor, 1);
        dialCanvas.drawBitmap(l.bitmap, (size / 2) - l.center.x, 
                (size * 3/8) - l.center.y, tickPaint);
        dialCanvas.drawBitmap(l.bitmap, (size / 2) - l.center.x, 
                (size * 5/8) - l.center.y, tickPaint);
        valorEscala = trimZeros(String.format(Locale.US, "%.03f", ( scaleValues[scaleIndex] / 2 ) ));
        l = new Label(valorEscala, labelSize, 
        		tickColor, backgroundColor, 1);
        dialCanvas.drawBitmap(l.bitmap, (size / 4) - l.center.x, 
                (size / 2) - l.center.y, tickPaint);
        dialCanvas.drawBitmap(l.bitmap, (size * 3/4) - l.center.x, 
                (size / 2) - l.center.y, tickPaint);
        valorEscala = trimZeros(String.format(Locale.US, "%.03f", ( scaleValues[scaleIndex] * 3 / 4 ) ));
        l = new Label(valorEscala, labelSize, 
        		tickColor, backgroundColor, 1);
        dialCanvas.drawBitmap(l.bitmap, (size / 2) - l.center.x, 
                (size * 1/8) - l.center.y, tickPaint);
        dialCanvas.drawBitmap(l.bitmap, (size / 2) - l.center.x, 
                (size * 7/8) - l.center.y, tickPaint);

        // Reset frame and marker counters 
        markerIndex = 0;
        frameCounter = 0;
      }

	/*
   * Draws degree marks every 5 degrees (thicker every 30) as rotated axes,
   * then covers their inner part with the background color.
   */
  private void drawDegreeMarks() {
    if (showDegreeMarks == true) {

      // Each pass draws two lines through the center, at i and i+90 degrees, and each line marks
      // both ends. So 0 to 85 covers every 5 degrees around the circle. Angles that are multiples
      // of 30 get the thick stroke.
      for (int i = 0; i < 90; i += 5) {
        rotateMatrix.set(baseMatrix);
        rotateMatrix.preRotate(i, radius, radius);

        if (i % 30 == 0) {
          tickPaint.setStrokeWidth(6);
        } else {
          tickPaint.setStrokeWidth(2);
        }

        dialCanvas.setMatrix(rotateMatrix);

        // Horizontal and vertical axes 
        dialCanvas.drawLine(0, radius, size, radius, tickPaint);
        dialCanvas.drawLine(radius, 0, radius, size, tickPaint);
      }

      // The identity matrix is restored so the rest of the dial is drawn unrotated.
      rotateMatrix.set(baseMatrix);
      dialCanvas.setMatrix(baseMatrix);

      Path p = new Path();
      // Filling 95% of the radius with the background leaves only the outer ends of the lines as
      // tick marks.
      p.addCircle(radius, radius, (float) (radius * 0.95), Path.Direction.CW);

      Paint clearSpotlight = new Paint();
      clearSpotlight.set(tickPaint);
      clearSpotlight.setColor(backgroundColor);
      clearSpotlight.setStyle(Paint.Style.FILL);

      dialCanvas.drawPath(p, clearSpotlight);
    }
  }

  /*
   *  Remove excess zeros at the end of a float
   */
  private String trimZeros(String text) {
    // The length floor of 3 stops at one decimal. "0.600" becomes "0.6", "2.000" becomes "2.0",
    // and "15000.000" loses its trailing zeros and then the point, giving "15000".
    while (   text.endsWith("0")
           && text.length() > 3) {
      text = text.substring(0, text.length() - 1);
    }
    if (text.endsWith(".")) {
      text = text.substring(0, text.length() - 1);
    }
    return text;
  }
 
  // +--------------------------------------------------------------------+
  // | MARKS
  // +--------------------------------------------------------------------+
  private void resetMarkers() {
    state = stateBusy;
    markers = new ArrayList<Label>();

    loadMarkers();
    state = stateReady;
  }

  public int getLabelSize() {
    return labelSize;
  }

  public void setLabelSize(int value) {
    if (labelSize != value) {
      // The value is clamped to the range from 8 to size/16. The comparison above uses the value
      // before clamping.
      if (value < 8) {
        value = 8;
      } else if (value > (size / 16)) {
        value = size / 16;
      }
      labelSize = value;
      state = stateRedraw; // This triggers a redraw of the dial and markers 
    }
  }

  /**
   * This expects markers to exist already; resetMarkers creates the list. Only marked waypoints
   * get a label, in style 2 (label and dot).
   */
  public void loadMarkers() {
    state = stateBusy;
    markers.clear();

    for (int i = 0; i < Compass.favoritos.size(); i++) {
      if (Compass.favoritos.get(i).isMarked()) {
        Label label = new Label(Compass.favoritos.get(i), labelSize, markerColor, 0, 2);
        markers.add(label);
      }
    }
    state = stateReady;
  }

  protected void drawFrame(Canvas canvas) {
	try { // Catches drawing exceptions to try to recover 
	  switch (state) {
	  // A stopped state also ends the render loop from inside drawFrame. This covers the case
	  // where the state was set while a frame was pending.
	  case stateStopped: renderThread.setRunning(false);
	  break;
	  case stateBusy: break;
	  case stateRedraw:
		// Redraw the dial and reset the markers 
		drawDial();
		resetMarkers();
		state = stateReady;
		break;
	  default:
		if ( canvas != null ) {
		  frameCounter++;
		  // One marker is recomputed every third frame, to spread the work out.
		  if (frameCounter > 2) { // Update one marker every third frame 
			frameCounter = 0;

			// Counters, indexes and processing for next reference 
			markerIndex++;
			// The new scale is applied only when the marker cycle wraps, so the dial is redrawn at
			// most once per pass. With no markers it wraps every time, and the scale drops to
			// index 0 (0.1).
			if (markerIndex >= markers.size()) {
			  markerIndex = 0;

			  // Have we picked up a new scale? 
			  if (nextScaleIndex != scaleIndex) {
				scaleIndex = nextScaleIndex;
				drawDial(); // Redraw with new scale            
			  }
			  nextScaleIndex = 0;
			}
			if (markers.size() > 0) {
			  markers.get(markerIndex).computeDistance();
			  markers.get(markerIndex).computeAngle(); 
        markers.get(markerIndex).refreshScale();

			  // Need to change the scale, leaving a 5% margin 
			  double distance = markers.get(markerIndex).waypoint.getCachedDistance() * 1.05d; 
			  // Over one full pass of the markers this search only moves up from nextScaleIndex,
			  // so it ends at the smallest scale above the farthest marker. For example, cached
			  // distances of 3 and 7 give 7 * 1.05 = 7.35, which selects 8.0.
			  for (int i = nextScaleIndex; i < scaleValues.length; i++) {
				if (scaleValues[i] > distance) {
				  nextScaleIndex = i;
				  // Setting i to the array length ends the loop at the first scale value that
				  // fits.
				  i = scaleValues.length; 
				}
			  }
			}
		  }

		  // Rotate                         
		  rotationDeg = heading - 90;              
		  rotationRad = toRadians(rotationDeg);

		  rotateMatrix.set(baseMatrix);
		  // The needle bitmap turns by the heading about its own center.
		  rotateMatrix.preRotate(heading, radius, radius);

		  canvas.drawColor(0xFF202020);

		  canvas.clipPath(clipPath);

		  canvas.drawBitmap(dialBitmap, baseMatrix, labelPaint); 
		  canvas.drawBitmap(needleBitmap, rotateMatrix, labelPaint); 

		  // Markers
		  for(int i = 0; i < markers.size(); i++) {
			// Markers beyond the outer ring are not drawn. Bearing 0 with heading 0 gives angle
			// -90 degrees, so cos is 0 and sin is -1, and the marker is drawn straight above the
			// center, because canvas y grows downward.
			if (markers.get(i).distance <= radius) {
			  canvas.drawBitmap(markers.get(i).bitmap, 
			      (float) (radius + (markers.get(i).distance) * Math.cos(markers.get(i).angle + rotationRad)) 
			        - markers.get(i).center.x,
			      (float) (radius + (markers.get(i).distance) * Math.sin(markers.get(i).angle + rotationRad)) 
			        - markers.get(i).center.y, 
			      tickPaint);
			}
		  }
		}
		break;
	  } // End switch
      errorCount = 0;
    } catch (Exception e) {
      // Catches entry exceptions to try to restore everything 
      errorCount++;

      // The count is of consecutive failing frames, because any frame that completes resets it. A
      // redraw is requested at the third and sixth failure only if the state is ready. At the
      // tenth, the loop is stopped and the exception leaves drawFrame.
      if (errorCount == 3 || errorCount == 6) {
        // Re-draw the dial 
        if (state == stateReady) state = stateRedraw;
      }
      if (errorCount == 10) {
        renderThread.setRunning(false); 

        // Sacrificar una fila del stacktrace para avisar desde donde se originó 
        StackTraceElement[] originalStack = e.getStackTrace();
        // Adds a synthetic frame at index 0, so every original frame shifts down by one.
        StackTraceElement[] modifiedStack = new StackTraceElement[originalStack.length + 1];

        System.arraycopy(originalStack, 0, modifiedStack, 1, originalStack.length);
        modifiedStack[0] = new StackTraceElement("cps.mmxi.renverex.cps", "cps", "cps", 10);
        e.setStackTrace(modifiedStack);
        throw e; // Relanzar el error capturado
      }
    }
  }

  private Path buildNeedlePath(int needleType) {
    // Needle outline for the given needle type 
    Path path = new Path();
    switch (needleType) {
      // Arrow
      case 1: path.moveTo(center.x, center.y * 0.25f);  // Head
              path.lineTo(center.x * 0.95f, center.y);
              path.lineTo(center.x, center.y * 1.05f);
              path.lineTo(center.x * 1.05f, center.y);
              path.lineTo(center.x, center.y * 0.25f);
              path.close();
              break;

      // Arrow
      case 2: path.moveTo(center.x, center.y * 0.25f);  // Head
              path.lineTo(center.x * 0.95f, center.y);
              path.lineTo(center.x, center.y * 1.75f);
              path.lineTo(center.x * 1.05f, center.y);
              path.lineTo(center.x, center.y * 0.25f);
              path.close();
              break;

      // 4-way arrow
      case 3: path.moveTo(center.x, center.y * 0.25f);  // North direction
              path.lineTo(center.x * 0.95f, center.y * 0.95f);
              path.lineTo(center.x * 0.50f, center.y);  // West direction
              path.lineTo(center.x * 0.95f, center.y * 1.05f);
              path.lineTo(center.x, center.y * 1.5f);     // South direction
              path.lineTo(center.x * 1.05f, center.y * 1.05f);
              path.lineTo(center.x * 1.5f, center.y);     // East direction
              path.lineTo(center.x * 1.05f, center.y * 0.95f);
              path.lineTo(center.x, center.y * 0.25f);  // Return to north direction
              path.close();
              break;

      // Windrose
      case 4: path.moveTo(center.x, center.y * 0.25f);  // Head
          path.lineTo(center.x, center.y * 0.30f);
          path.lineTo(center.x * 0.90f, center.y * 0.50f);
          path.lineTo(center.x * 0.90f, center.y * 0.70f);
          path.lineTo(center.x * 0.50f, center.y * 1.10f);
          path.lineTo(center.x * 0.50f, center.y * 1.20f);
          path.lineTo(center.x * 0.90f, center.y * 1.10f);
          path.lineTo(center.x * 0.90f, center.y * 1.40f);
          path.lineTo(center.x * 0.80f, center.y * 1.50f);
          path.lineTo(center.x * 0.80f, center.y * 1.60f);
          path.lineTo(center.x, center.y * 1.55f);  // Tail
          path.lineTo(center.x * 1.20f, center.y * 1.60f);
          path.lineTo(center.x * 1.20f, center.y * 1.50f);
          path.lineTo(center.x * 1.10f, center.y * 1.40f);
          path.lineTo(center.x * 1.10f, center.y * 1.10f);
          path.lineTo(center.x * 1.50f, center.y * 1.20f);
          path.lineTo(center.x * 1.50f, center.y * 1.10f);
          path.lineTo(center.x * 1.10f, center.y * 0.70f);
          path.lineTo(center.x * 1.10f, center.y * 0.50f);
          path.lineTo(center.x, center.y * 0.30f); // Head
          path.close();
          break;

      // Standard needle
      default: path.moveTo(center.x, center.y * 0.25f);  // Head
          path.lineTo(center.x * 0.95f, center.y * 0.30f);
          path.lineTo(center.x * 0.95f, center.y * 1.75f);   // Tail
          path.lineTo(center.x, center.y * 1.70f);
          path.lineTo(center.x * 1.05f, center.y * 1.75f);   // Tail
          path.lineTo(center.x * 1.05f, center.y * 0.30f);
          path.lineTo(center.x, center.y * 0.25f);    // Head
          path.close();
          break;
    }
    return path;
  }

  /*
   * Loads units, appearance and cardinal point labels from the preferences.
   */
  private void loadPreferences() {     
    SharedPreferences settings = context.getSharedPreferences(
        context.getString(R.string.nombreFicheroPreferencias), Context.MODE_PRIVATE);

    //Waypoint
    Waypoint.setUnitMode(Integer.parseInt(settings.getString(
        context.getString(R.string.preferenciaUnidadesDistancia), "0")));

    switch (Waypoint.getUnitMode()) {
      case 1: Waypoint.setUnitLabel(context.getString(R.string.unidadesMillas));
        break;
      case 2: Waypoint.setUnitLabel(context.getString(R.string.unidadesMillasNauticas));
        break;
      default: Waypoint.setUnitLabel(context.getString(R.string.unidadesKilometros));
        break;
    }
    
    // Aspect 
    needleType = Integer.parseInt(settings.getString(
        context.getString(R.string.preferenciaTipoBrujula), "0"));
    filledFlag = settings.getBoolean(
    		context.getString(R.string.preferenciaRellenoAguja), false);
    faceType = Integer.parseInt(settings.getString(
        context.getString(R.string.preferenciaTipoFondo), "1"));

    showDegreeMarks = settings.getBoolean(
        context.getString(R.string.preferenciaMarcasGrados), true);
    showCardinals = settings.getBoolean(
        context.getString(R.string.preferenciaPuntosCardinales), true);

    // Labels are cut to a single letter
    northText = settings.getString(
            context.getString(R.string.preferenciaNorte),
            context.getString(R.string.valorPreferenciaNorte)
        );
    southText = settings.getString(
        context.getString(R.string.preferenciaSur),
        context.getString(R.string.valorPreferenciaSur)
        );
    eastText = settings.getString(
        context.getString(R.string.preferenciaEste),
        context.getString(R.string.valorPreferenciaEste)
        );
    westText = settings.getString(
        context.getString(R.string.preferenciaOeste),
        context.getString(R.string.valorPreferenciaOeste)
        );

    // Only the first character of each cardinal label is kept. An empty label stays empty.
    if (northText.length() > 1) northText = northText.substring(0, 1);
    if (southText.length() > 1) southText = southText.substring(0, 1);
    if (eastText.length() > 1)  eastText = eastText.substring(0, 1);
    if (westText.length() > 1)  westText = westText.substring(0, 1);

  }

  @Override
  public boolean performClick() {
      return super.performClick();
  }

  // +--------------------------------------------------------------------+
  // | INNER CLASSES                                                      |
  // +--------------------------------------------------------------------+

  // ----------------------------------------------------------------------
  private class Label {
    // ----------------------------------------------------------------------
    
    Point size, center;
    int textSize, textColor, background, style;
    Canvas canvas;
    Paint textPaint, backgroundPaint;
    Bitmap bitmap;
    
    // Extents (Distance and Angle)
    Double distance, angle;
    Waypoint waypoint; 
    
    // Bounds 
    Rect textBounds; 
    Rect baseBounds; 
    Rect sampleBounds;

    // Sample used to measure the space for the value
    private final String sampleText = "80000.0";
    
    /*
     * p es el waypoint cuyo nombre se despliega
     * textSize es el tamaño del texto y del punto
     * textColor es el color del texto y del punto
     * background es el color de fondo. Ya que el tamaño se ajusta al tamaño
     *   del texto, siempre queda fondo relleno alrededor del texto y eso lo controla
     *   esta variable.
     * Style controls if the values appears and its style 
     *   2 Label and dot
     *   3 Label, dot and value
     *   Any other, label only
     */
    protected Label(Waypoint p, int textSize, int textColor, int background, int labelStyle) {
      waypoint = new Waypoint();
      // A null waypoint gets the name " ", which gives it measurable bounds.
      if (p != null)
        waypoint.copyFrom(p);
      else
        waypoint.setName(" ");
      this.textSize = textSize;
      this.textColor = textColor;
      this.background = background;
      this.style = labelStyle;

      computeDistance();
      computeAngle();
      
      textBounds = new Rect();
      baseBounds = new Rect();
      sampleBounds = new Rect();
      
      center = new Point();
      size = new Point();
      
      backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      backgroundPaint.setColor(0);
      backgroundPaint.setStrokeWidth(1);
      backgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      
      textPaint = new Paint(Paint.ANTI_ALIAS_FLAG + Paint.SUBPIXEL_TEXT_FLAG);
      textPaint.setStrokeWidth(1);
      textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      textPaint.setTextAlign(Paint.Align.CENTER);
      textPaint.setColor(textColor);
      textPaint.setTextSize(this.textSize);
      
      textPaint.getTextBounds(waypoint.getName(), 0, waypoint.getName().length(), textBounds);
      textPaint.getTextBounds(sampleText, 0, sampleText.length(), sampleBounds);

      baseBounds.set(sampleBounds);
      
      size.x = this.textSize;
      size.y = 0;
      // Style 3 falls through to style 2 on purpose, so it adds room for the value on top of the
      // room for the dot.
      switch (style) {
        case 3:
          size.y = size.y + (sampleBounds.height()); // Need room for digits 
          size.x = sampleBounds.width();
        case 2:
          size.y = size.y + (baseBounds.height());
          break;
      }
      size.y = size.y + textBounds.height();
      if (size.x < textBounds.width()) {
        size.x = textBounds.width();
      }
      // This moves the value area to the bottom of the bitmap and centers it horizontally.
      sampleBounds.offset((size.x - sampleBounds.width()) / 2, size.y);
      
      // Bitmap.createBitmap rejects a zero width or height, so an empty name still gets a 1x1
      // bitmap.
      if (size.x <= 0) size.x = 1;
      if (size.y <= 0) size.y = 1;
      
      bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888); 

      canvas = new Canvas(bitmap);
      canvas.drawColor(this.background);
      
      center.x = size.x / 2;
      switch (style) {
        case 3:
          drawScaleValue(waypoint.getCachedDistance());
        case 2:
          // The dot sits below the name, at half the height of the measured sample.
          center.y = (textBounds.height() + baseBounds.height() / 2);
          canvas.drawCircle(center.x, center.y, this.textSize / 4, textPaint); 
          break;
        default: center.y = textBounds.height() / 2;
          break;
      }
      // Using -top as the baseline puts the top of the text on the first row of the bitmap.
      canvas.drawText(waypoint.getName(), center.x, -textBounds.top, textPaint);
    }
    
    // Recibe un string en vez de un waypoint
    protected Label(String s, int textSize, int textColor, int background, int style) {
      this(new Waypoint(s, 0d, 0d), textSize, textColor, background, style);
    }
    
    public double computeDistance() {
      // Converts the waypoint distance to pixels, with the current full scale mapped to the outer
      // ring. For example, radius 200, distance 3 and scale 4.0 give 150 px.
      distance = radius * waypoint.getDistance() / scaleValues[scaleIndex];
      return distance;
    }
    
    public double computeAngle() {
      angle = toRadians(waypoint.getBearing());
      return angle;
    }
    
    public void refreshScale() {
      drawScaleValue(waypoint.getCachedDistance());
    }
    
    // Draws the distance value at the bottom of the label (style 3 only)
    public void drawScaleValue(double value) {
      String valueText;
      
      if (style == 3) {
        // Fewer decimals are kept as the value grows, so the text stays within the width of
        // "80000.0". For example, 123.456 becomes "123.46" and 12345.6 becomes "12345".
        if (value < 100) {
          valueText = String.format(Locale.US, "%.03f", value);
        } else if (value < 1000) {
        	valueText = String.format(Locale.US, "%.02f", value);
        } else if (value < 10000) {
        	valueText = String.format(Locale.US, "%.01f", value);
        } else {
        	valueText = String.format(Locale.US, "%d", (int) value);
        }
      
        canvas.drawRect(sampleBounds, backgroundPaint);
        // sampleBounds.bottom was shifted by size.y, so this y puts the text's bottom at the
        // bitmap's bottom edge.
        canvas.drawText(valueText, center.x, size.y - (sampleBounds.bottom - size.y), 
                        textPaint);
      }      
    }
  }
}
