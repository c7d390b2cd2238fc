/*
 * Reads one pixel row from the default framebuffer, at most once every 200 ms, and turns its 144
 * colour cells into a WrathRTGameState for the consumer. The row is read either through an
 * asynchronous readback, whose result a later sample or consumeCompleted call polls, or
 * synchronously when a request cannot be queued. Each request remembers the geometry it was made
 * with, and its result is dropped if that geometry changes or the request ages past 500 ms. When a
 * login consumer is present, decoded frames that show no world are also probed, at most every 500
 * ms, for border patterns that identify login screens. All GL calls assume the render thread's
 * current context.
 */
package com.caltania.wowmobile.touch;

import android.opengl.GLES20;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** Samples a marker row from rendered frames and decodes it into game state. */
public final class WrathRTFrameStateSampler {
  private static final String TAG = "ImitoMovement";
  private final Consumer<WrathRTGameState> consumer;
  /**
   * Optional. When null, login-screen probing in publish is skipped and consumeCompleted can
   * publish.
   */
  private final BiConsumer<Integer, Long> loginConsumer;
  private final WrathRTReadback readback;
  private final WrathRTStatusDecoder decoder = new WrathRTStatusDecoder();
  private final WrathRTBridgeDiagnostics diagnostics = new WrathRTBridgeDiagnostics();
  private final WrathRTLoginProfile loginProfile;
  /**
   * Holds one RGBA row of up to 8192 pixels (32768 / 4); sample rejects any wider region before
   * reading into this buffer.
   */
  private final ByteBuffer pixels = ByteBuffer.allocateDirect(32768).order(ByteOrder.nativeOrder());
  /**
   * One packed 0xRRGGBB colour per marker cell, taken at each cell's centre pixel.
   */
  private final int[] rgb = new int[144];
  /**
   * The same cells, except that a cell may take its left neighbour's colour. The decoder receives
   * this array only when at least one cell was replaced.
   */
  private final int[] spatialRgb = new int[144];
  private final int[] framebuffer = new int[1];
  /**
   * Volatile so that a close made on another thread is seen by the render thread's next sample
   * call.
   */
  private volatile boolean closed;
  /**
   * Starts 200 ms in the past so the first sample, at any uptime of zero or more, is not
   * throttled.
   */
  private long lastSampleAt = -200L;
  private long pendingAt;
  /**
   * Holds width, height, originX, originY, scaleX and scaleY of the outstanding request, in that
   * order, and is compared before that request's result is used.
   */
  private final int[] pendingGeometry = new int[6];
  /**
   * Each detector gets one raw border result per login probe, and their outputs feed
   * confirmedScreen.
   */
  private final WrathRTLoginDetector loginDetector = new WrathRTLoginDetector();
  private final WrathRTLoginDetector nameDetector = new WrathRTLoginDetector();
  private final WrathRTLoginDetector tokenDetector = new WrathRTLoginDetector();
  private final WrathRTLoginDetector memoryDetector = new WrathRTLoginDetector();
  /**
   * 65536 bytes hold 16384 RGBA pixels, matching borderRgb, so any band that passes the size
   * checks fits.
   */
  private final ByteBuffer borderPixels = ByteBuffer.allocateDirect(65536).order(ByteOrder.nativeOrder());
  private final int[] borderRgb = new int[16384];
  /**
   * Starts 500 ms in the past so the first published frame already runs a login probe.
   */
  private long lastLoginSampleAt = -500L;
  /**
   * Read once at construction, so changing the log level later does not affect this instance.
   */
  private final boolean traceMovement = Log.isLoggable(TAG, Log.DEBUG);
  private int previousMovementTrace = -1;

  public WrathRTFrameStateSampler(
      Consumer<WrathRTGameState> consumer,
      BiConsumer<Integer, Long> loginConsumer,
      WrathRTReadback readback,
      WrathRTLoginProfile loginProfile) {
    // Only loginConsumer may be null.
    if (consumer == null || readback == null || loginProfile == null)
      throw new IllegalArgumentException("State consumer, readback and login profile are required.");
    this.consumer = consumer;
    this.loginConsumer = loginConsumer;
    this.readback = readback;
    // Hands the shared diagnostics counters to the readback before any request is made.
    readback.diagnostics(diagnostics);
    this.loginProfile = loginProfile;
  }

  public WrathRTFrameStateSampler(
      Consumer<WrathRTGameState> consumer,
      BiConsumer<Integer, Long> loginConsumer,
      WrathRTReadback readback) {
    // Uses the WRATH login profile.
    this(consumer, loginConsumer, readback, WrathRTLoginProfile.WRATH);
  }

  public void close() {
    // Set before the readback is released, so later sample and consumeCompleted calls return at
    // once.
    closed = true;
    readback.close();
  }

  /**
   * After a new GL context, this counts the reset, lets the readback rebuild, clears the throttle
   * so the next sample requests at once, and publishes the decoder's no-frame observation.
   */
  public void contextCreated() {
    diagnostics.contextResets++;
    readback.contextCreated();
    lastSampleAt = -200L;
    consumer.accept(decoder.observe(null, SystemClock.uptimeMillis()));
  }

  /**
   * Must run on the render thread. Only the default framebuffer (binding zero) is sampled; any
   * other binding is rejected.
   */
  public void sample(int width, int height, int originX, int originY, int scaleX, int scaleY, boolean tracked) {
    if (closed) return;
    long now = SystemClock.uptimeMillis();
    diagnostics.frame(now);
    // Untracked or degenerate geometry counts a reject, drops any in-flight readback whose result
    // would no longer match, and publishes the decoder's no-frame observation.
    if (!tracked || scaleX <= 0 || scaleY <= 0 || width <= 0 || height <= 0) {
      diagnostics.geometryReject++;
      diagnostics.failure(100, now);
      if (readback.pending()) readback.cancel();
      consumer.accept(decoder.observe(null, now));
      return;
    }
    // The region runs from cell 0's centre minus radius to cell 143's centre plus radius, so
    // publish can look radius pixels to either side of every cell. Example: scaleX 1672 and
    // originX 0 give radius 2 and centres 4 and 1148, so first is 2, last is 1150 and regionWidth
    // is 1149.
    int radius = sampleRadius(scaleX);
    int first = cellX(0, originX, scaleX) - radius;
    int last = cellX(rgb.length - 1, originX, scaleX) + radius;
    // The row sits a fixed fraction of scaleY above originY, in GL's bottom-left window
    // coordinates.
    int y = originY + (int) Math.floor(scaleY * 0.0042508245f);
    int regionWidth = last - first + 1;
    // The region must lie inside the surface and fit the 8192-pixel row buffer.
    if (first < 0 || last >= width || y < 0 || y >= height || regionWidth <= 0
        || regionWidth * 4 > pixels.capacity()) {
      diagnostics.geometryReject++;
      diagnostics.failure(101, now);
      if (readback.pending()) readback.cancel();
      consumer.accept(decoder.observe(null, now));
      return;
    }
    // This cheap exit applies while idle and throttled, before any GL query. With a request
    // pending, execution continues so the request can be polled.
    if (!readback.pending() && now - lastSampleAt < 200L) return;
    // Any non-zero binding is treated as a failure, and the pending request is dropped.
    GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, framebuffer, 0);
    if (framebuffer[0] != 0) {
      diagnostics.framebufferReject++;
      diagnostics.failure(102, now);
      if (readback.pending()) readback.cancel();
      consumer.accept(decoder.observe(null, now));
      return;
    }
    if (readback.pending()) {
      // A pending result is only used for the exact geometry it was requested with.
      boolean geometryChanged = pendingGeometry[0] != width
          || pendingGeometry[1] != height
          || pendingGeometry[2] != originX
          || pendingGeometry[3] != originY
          || pendingGeometry[4] != scaleX
          || pendingGeometry[5] != scaleY;
      // Changed geometry cancels the request, while an unchanged request older than 500 ms goes
      // through timeout. Either way the decoder sees no frame, and execution falls through to a
      // possible new request.
      if (geometryChanged || now - pendingAt > 500L) {
        if (geometryChanged) {
          diagnostics.geometryReject++;
          diagnostics.failure(104, now);
          readback.cancel();
        } else {
          diagnostics.timeouts++;
          diagnostics.failure(103, now);
          readback.timeout();
        }
        consumer.accept(decoder.observe(null, now));
      } else {
        long started = diagnosticTime();
        // poll returns 0 while the copy is in flight (wait for a later frame) and 1 when pixels
        // holds the row. Any other value is a failure, which falls through to a new request.
        int poll = readback.poll(pixels);
        recordTime(diagnosticTime() - started);
        if (poll == 0) return;
        if (poll == 1) {
          diagnostics.ready++;
          // Publishes with pendingAt, the request time, as the sample time, so the state's age
          // reflects the capture rather than this poll.
          publish(pendingAt, now, first, width, height, originX, originY, scaleX, scaleY);
        } else {
          diagnostics.pollFailed++;
          diagnostics.failure(105, now);
        }
      }
    }
    // New requests are spaced 200 ms apart by request time. A result that completes sooner leaves
    // the next request to a later eligible frame.
    if (now - lastSampleAt < 200L) return;
    lastSampleAt = now;
    // The geometry and time recorded here are what the pending checks above and in
    // consumeCompleted compare against.
    pendingGeometry[0] = width;
    pendingGeometry[1] = height;
    pendingGeometry[2] = originX;
    pendingGeometry[3] = originY;
    pendingGeometry[4] = scaleX;
    pendingGeometry[5] = scaleY;
    pendingAt = now;
    if (readback instanceof WrathRTSurfaceReadback) {
      ((WrathRTSurfaceReadback) readback).setSurfaceHeight(height);
    }
    long requestedAt = diagnosticTime();
    boolean requested = readback.request(first, y, regionWidth);
    diagnostics.requests++;
    recordTime(diagnosticTime() - requestedAt);
    if (!requested) {
      // The readback could not be queued; read the row synchronously instead.
      readCurrentRow(first, y, regionWidth);
      // Synchronous data is current, so both the capture time and the publish time are now.
      publish(now, now, first, width, height, originX, originY, scaleX, scaleY);
    }
  }

  /**
   * Zeroes the used part of the buffer first, so that if glReadPixels writes nothing, publish
   * decodes black instead of the previous row.
   */
  private void readCurrentRow(int first, int y, int width) {
    diagnostics.syncReads++;
    pixels.clear();
    for (int i = 0; i < width * 4; i++) pixels.put(i, (byte) 0);
    long readAt = diagnosticTime();
    GLES20.glReadPixels(
        first, y, width, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
    recordTime(diagnosticTime() - readAt);
  }

  /** Publishes a completed surface copy when the sampled geometry is unchanged and still fresh. */
  public void consumeCompleted(
      int width,
      int height,
      int originX,
      int originY,
      int scaleX,
      int scaleY,
      boolean tracked) {
    // Runs only for surface readbacks when there is no login consumer. It polls a finished copy
    // without issuing a new request or checking the framebuffer binding.
    if (closed || loginConsumer != null || !(readback instanceof WrathRTSurfaceReadback)
        || !((WrathRTSurfaceReadback) readback).hasCompletedSurfaceCopy()) return;
    long now = SystemClock.uptimeMillis();
    boolean geometryChanged = !tracked
        || pendingGeometry[0] != width
        || pendingGeometry[1] != height
        || pendingGeometry[2] != originX
        || pendingGeometry[3] != originY
        || pendingGeometry[4] != scaleX
        || pendingGeometry[5] != scaleY;
    // A clock earlier than pendingAt is also treated as stale.
    if (geometryChanged || now < pendingAt || now - pendingAt > 500L) {
      if (geometryChanged) {
        diagnostics.geometryReject++;
        diagnostics.failure(104, now);
        readback.cancel();
      } else {
        diagnostics.timeouts++;
        diagnostics.failure(103, now);
        readback.timeout();
      }
      consumer.accept(decoder.observe(null, now));
      return;
    }
    // Unlike sample, a result of 0 (still pending) is ignored silently here, and only -1 counts as
    // a failure.
    int poll = readback.poll(pixels);
    if (poll == 1) {
      diagnostics.ready++;
      // first is recomputed exactly as sample computes it, so cell offsets line up with the
      // requested row.
      publish(pendingAt, now, cellX(0, originX, scaleX) - sampleRadius(scaleX),
          width, height, originX, originY, scaleX, scaleY);
    }
    else if (poll == -1) {
      diagnostics.pollFailed++;
      diagnostics.failure(105, now);
    }
  }

  private void publish(
      long sampledAt,
      long now,
      int first,
      int width,
      int height,
      int originX,
      int originY,
      int scaleX,
      int scaleY) {
    // This is a byte distance: radius pixels times 4 bytes per pixel. A value of zero disables the
    // neighbour test.
    int glyphRadius = sampleRadius(scaleX) * 4;
    boolean spatialEvidence = false;
    for (int cell = 0; cell < rgb.length; cell++) {
      // Offsets are relative to the row start, which lies radius pixels left of cell 0, so reads
      // at offset ± glyphRadius stay inside the row.
      int x = cellX(cell, originX, scaleX) - first;
      int offset = x * 4;
      int center = colorAt(offset);
      rgb[cell] = center;
      spatialRgb[cell] = center;
      // Prefer the left neighbour's colour when it is a known symbol that differs from the
      // centre and matches the right neighbour.
      if (glyphRadius > 0) {
        int left = colorAt(offset - glyphRadius);
        if (left != center) {
          int leftSymbol = WrathRTStatusDecoder.colorSymbol(left);
          if (leftSymbol >= 0
              && leftSymbol != WrathRTStatusDecoder.colorSymbol(center)
              && leftSymbol == WrathRTStatusDecoder.colorSymbol(colorAt(offset + glyphRadius))) {
            spatialRgb[cell] = left;
            spatialEvidence = true;
          }
        }
      }
    }
    WrathRTGameState state =
        decoder.observeRendered(rgb, spatialEvidence ? spatialRgb : null, sampledAt);
    // The readback is told the decode outcome before any early return below.
    readback.decoded(decoder.diagnosticReason(), decoder.hasWorldCarrier());
    diagnostics.decodeCount++;
    diagnostics.lastDecodeReason = decoder.diagnosticReason();
    // Reason 9 is recorded in diagnostics, but its state is neither published nor used for login
    // probing.
    if (decoder.diagnosticReason() == 9) return;
    if (!state.valid) {
      diagnostics.invalidDecode++;
      // Invalid decodes always count, but reason 7 is not reported as a failure.
      if (decoder.diagnosticReason() != 7) {
        diagnostics.failure(decoder.diagnosticReason(), now);
      }
    }
    if (traceMovement) {
      // Packs reason, flags, validity and movement into one int, so a line is logged only when one
      // of them changes.
      int trace = decoder.diagnosticReason() << 16
          | state.flags << 2
          | (state.valid ? 1 : 0)
          | (state.movementControls() ? 2 : 0);
      if (trace != previousMovementTrace) {
        previousMovementTrace = trace;
        Log.println(
            Log.DEBUG,
            TAG,
            "flags=" + state.flags
                + " movement=" + state.movementControls()
                + " reason=" + decoder.diagnosticReason()
                + " heartbeat=" + state.heartbeat
                + " ageMs=" + (now - sampledAt));
      }
    }
    consumer.accept(state);
    // Login probing runs after the state is published, at most every 500 ms.
    if (loginConsumer != null && now - lastLoginSampleAt >= 500L) {
      lastLoginSampleAt = now;
      long loginStarted = diagnosticTime();
      // Borders are searched only when the frame decoded as invalid and the decoder saw no world
      // carrier.
      boolean worldOpaque = !state.valid && !decoder.hasWorldCarrier();
      // Checks run in priority order (token, login, account list, name, memory), and each is
      // skipped once an earlier one matched. An account-list match also counts as login.
      boolean tokenBorders = worldOpaque
          && loginBorders(
              width, height, originX, originY, scaleX, scaleY, WrathRTLoginProfile.TOKEN_BORDERS);
      boolean loginBorders = worldOpaque
          && !tokenBorders
          && loginBorders(width, height, originX, originY, scaleX, scaleY, loginProfile.login);
      boolean accountBorders = loginProfile.accountList != null
          && worldOpaque
          && !tokenBorders
          && !loginBorders
          && loginBorders(
              width, height, originX, originY, scaleX, scaleY, loginProfile.accountList);
      loginBorders |= accountBorders;
      boolean nameBorders = worldOpaque
          && !tokenBorders
          && !loginBorders
          && loginBorders(width, height, originX, originY, scaleX, scaleY, loginProfile.name);
      // When the profile has a second name pattern, both name patterns must match.
      if (nameBorders && loginProfile.secondName != null) {
        nameBorders =
            loginBorders(
                width, height, originX, originY, scaleX, scaleY, loginProfile.secondName);
      }
      boolean memoryBorders = loginProfile.memoryDialog
          && worldOpaque
          && !tokenBorders
          && !loginBorders
          && !nameBorders
          && loginBorders(
              width, height, originX, originY, scaleX, scaleY, WrathRTLoginProfile.MEMORY_BORDERS);
      recordTime(diagnosticTime() - loginStarted);
      // Every detector is fed each probe, true or false, so their histories advance together.
      boolean login = loginDetector.observe(loginBorders, now);
      boolean name = nameDetector.observe(nameBorders, now);
      boolean token = tokenDetector.observe(tokenBorders, now);
      boolean memory = memoryDetector.observe(memoryBorders, now);
      // accountBorders reaches confirmedScreen raw, not through a detector.
      int screen =
          loginProfile.confirmedScreen(
              memory, token, login, accountBorders, name).id;
      loginConsumer.accept(screen, now);
    }
  }

  /**
   * Reads a horizontal band around each edge centre across the pattern's x range, and the pattern
   * matches only if every band matches. x positions are in a 1280-wide space scaled by scaleX, and
   * centred patterns are first mapped through memoryX with the aspect ratio.
   */
  private boolean loginBorders(
      int width,
      int height,
      int originX,
      int originY,
      int scaleX,
      int scaleY,
      WrathRTLoginProfile.Borders borders) {
    float[] edges = borders.edges;
    float renderedLeft = borders.centered
        ? WrathRTLoginProfile.memoryX(borders.left, scaleX / (float) scaleY) * 1280f
        : borders.left;
    float renderedRight = borders.centered
        ? WrathRTLoginProfile.memoryX(borders.right, scaleX / (float) scaleY) * 1280f
        : borders.right;
    // Using floor on the left and ceil on the right widens the span to whole pixels that cover the
    // pattern.
    int left = originX + (int) Math.floor(renderedLeft * scaleX / 1280f);
    int right = originX + (int) Math.ceil(renderedRight * scaleX / 1280f);
    int bandWidth = right - left;
    boolean passwordSeamMissing = false;
    for (int side = 0; side < edges.length; side++) {
      float centerY = edges[side];
      // Each edge is sampled as a band 3 logical units high around its centre line.
      int top = originY + (int) Math.floor(scaleY * (1f - (centerY + 1.5f) / 720f));
      // Example: originY 0, scaleY 720 and centre 100 give top about 618 and bottom about 622, a
      // band of about 4 rows. y is flipped because GL rows count from the bottom.
      int bottom = originY + (int) Math.ceil(scaleY * (1f - (centerY - 1.5f) / 720f));
      int edgeHeight = bottom - top;
      // Any band outside the surface fails the whole pattern. The long product keeps the size
      // check from overflowing.
      if (left < 0 || right > width || top < 0 || bottom > height || bandWidth <= 0
          || edgeHeight <= 0 || (long) bandWidth * edgeHeight > borderRgb.length) return false;
      borderPixels.clear();
      // Zeroed like the marker row, so a read that writes nothing cannot leave the previous band's
      // pixels to be matched.
      for (int i = 0; i < bandWidth * edgeHeight * 4; i++) borderPixels.put(i, (byte) 0);
      GLES20.glReadPixels(
          left,
          top,
          bandWidth,
          edgeHeight,
          GLES20.GL_RGBA,
          GLES20.GL_UNSIGNED_BYTE,
          borderPixels);
      for (int i = 0; i < bandWidth * edgeHeight; i++) {
        int offset = i * 4;
        borderRgb[i] = ((borderPixels.get(offset) & 255) << 16)
            | ((borderPixels.get(offset + 1) & 255) << 8)
            | (borderPixels.get(offset + 2) & 255);
      }
      if (!WrathRTLoginDetector.matchesEdge(borderRgb, bandWidth, edgeHeight)) {
        // Only edge index 2 may fail, and only for password-side patterns; two vertical side
        // checks then replace it. Such patterns need at least four edges, since edges[3] is read.
        if (side != 2 || !borders.passwordSides) return false;
        passwordSeamMissing = true;
      }
    }
    // The vertical probes sit at x 555 and 731, spanning from 6 units inside edge 2 to 6 units
    // inside edge 3.
    return !passwordSeamMissing
        || (loginSide(width, height, originX, originY, scaleX, scaleY,
            555f,
            edges[2] + 6f, edges[3] - 6f)
        && loginSide(width, height, originX, originY, scaleX, scaleY,
            731f,
            edges[2] + 6f, edges[3] - 6f));
  }

  /**
   * Reads a column 5 units wide centred on centerX. top and bottom are logical y values, flipped
   * so that bottom gives the upper GL row. A column shorter than 6 rows fails.
   */
  private boolean loginSide(
      int width, int height, int originX, int originY, int scaleX, int scaleY,
      float centerX, float top, float bottom) {
    int left = originX + (int) Math.floor((centerX - 2.5f) * scaleX / 1280f);
    int right = originX + (int) Math.ceil((centerX + 2.5f) * scaleX / 1280f);
    int upper = originY + (int) Math.floor(scaleY * (1f - bottom / 720f));
    int lower = originY + (int) Math.ceil(scaleY * (1f - top / 720f));
    int sideWidth = right - left;
    int sideHeight = lower - upper;
    if (left < 0 || right > width || upper < 0 || lower > height || sideWidth <= 0
        || sideHeight < 6
        || (long) sideWidth * sideHeight > borderRgb.length) return false;
    borderPixels.clear();
    GLES20.glReadPixels(
        left,
        upper,
        sideWidth,
        sideHeight,
        GLES20.GL_RGBA,
        GLES20.GL_UNSIGNED_BYTE,
        borderPixels);
    for (int i = 0; i < sideWidth * sideHeight; i++) {
      int offset = i * 4;
      borderRgb[i] = ((borderPixels.get(offset) & 255) << 16)
          | ((borderPixels.get(offset + 1) & 255) << 8)
          | (borderPixels.get(offset + 2) & 255);
    }
    return WrathRTLoginDetector.matchesEdge(borderRgb, sideWidth, sideHeight, true);
  }

  /**
   * Packs R, G and B of the pixel at a byte offset into 0xRRGGBB, dropping alpha. The & 255 undoes
   * byte sign extension.
   */
  private int colorAt(int offset) {
    return ((pixels.get(offset) & 255) << 16)
        | ((pixels.get(offset + 1) & 255) << 8)
        | (pixels.get(offset + 2) & 255);
  }

  /**
   * Example: 1672 gives glyphPx 8 and radius 2, and 627 gives exactly 3 and radius 1. Any scale
   * below 627 gives radius 0.
   */
  private static int sampleRadius(int scaleX) {
    float glyphPx = scaleX * 8f / 1672f;
    return glyphPx >= 3f ? Math.max(1, (int) (glyphPx / 4f)) : 0;
  }

  /**
   * The cell centre is at (cell + 0.5) * 8 units of a 1672-unit span scaled to scaleX. Example:
   * scaleX 1672 and originX 0 put cell 0 at 4 and cell 1 at 12.
   */
  private static int cellX(int cell, int originX, int scaleX) {
    return originX + (int) Math.floor(
        scaleX * ((cell + 0.5f) * 8f) / 1672f);
  }

  private static long diagnosticTime() {
    return 0;
  }

  private void recordTime(long nanos) {
  }
}
