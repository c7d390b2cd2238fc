/*
 * Holds the fixed core of a decoded frame (validity, flag bits, heartbeat with capture time, and
 * battery and editor rectangles) plus public mutable fields set after construction. Its predicates
 * combine these to decide which touch controls apply. Every flag test goes through has, so an
 * invalid state reports no flags at all.
 */
package com.caltania.wowmobile.touch;

/** Wrath UI state decoded from a rendered frame. */
public final class WrathRTGameState {
  /** Invalid state with no flags and no heartbeat. */
  public static final WrathRTGameState UNKNOWN =
      new WrathRTGameState(false, 0, -1, 0L);

  public final boolean valid;
  public final int flags;
  public final int heartbeat;
  /** Capture time of the frame that produced this state. */
  public final long heartbeatAt;
  public final float[] batteryRect;
  public final float[] editorRect;
  public final boolean multilineEditor;
  public boolean expandedSpells;
  public boolean layoutEditing;
  public boolean mapControl;
  public boolean sheathControl;
  public int touchScalePercent = 100;
  public int actionBank = 1;
  public int diagnosticKind;
  public int[] diagnosticValues;
  public float[][] controlPositions;
  /**
   * controlsReady and movementReady default to true, so control predicates pass unless whoever
   * builds the state clears them.
   */
  public boolean controlsReady = true;
  public boolean walkControl;
  public boolean fourWayMovement;
  public boolean movementReady = true;
  public float[] menuRect;
  public boolean menuRectSupported;
  public boolean tutorialActive;
  public boolean lootWindow;
  public float[] lootRect;
  public float[] craftingRect;
  public float[] tutorialRect;
  public boolean touchPreview;
  public boolean layoutPacket;
  public int stripCells = 23;

  public WrathRTGameState(
      boolean valid, int flags, int heartbeat, long heartbeatAt, float[] batteryRect) {
    this(valid, flags, heartbeat, heartbeatAt, batteryRect, null, false);
  }

  public WrathRTGameState(
      boolean valid,
      int flags,
      int heartbeat,
      long heartbeatAt,
      float[] batteryRect,
      float[] editorRect,
      boolean multilineEditor) {
    this.valid = valid;
    this.flags = flags;
    this.heartbeat = heartbeat;
    this.heartbeatAt = heartbeatAt;
    this.batteryRect = batteryRect;
    this.editorRect = editorRect;
    this.multilineEditor = multilineEditor;
  }

  public WrathRTGameState(boolean valid, int flags, int heartbeat, long heartbeatAt) {
    this(valid, flags, heartbeat, heartbeatAt, null);
  }

  public boolean has(int bit) {
    // Returns true if any bit of the mask is set, so a mask such as 42 matches when any one of its
    // bits is present.
    return valid && (flags & bit) != 0;
  }

  public boolean world() {
    return has(1);
  }

  /** Returns this state's battery bounds, the given fallback, or null. */
  public float[] retainBatteryBounds(float[] fallback) {
    // Outside the world, or with bit 256 set, nothing is kept even if batteryRect exists. The
    // fallback is returned only when this state carries other layout evidence, so a bare world
    // frame yields null.
    if (!world() || has(256)) return null;
    if (batteryRect != null) return batteryRect;
    if ((editorRect != null && has(32))
        || diagnosticKind != 0
        || layoutPacket
        || controlPositions != null
        || tutorialActive) {
      return fallback;
    }
    return null;
  }

  public boolean interfaceOpen() { return has(42); }

  public boolean movementControls() {
    // Example: flags 3 sets bit 2, which is part of 42, so movement also needs bit 2048, and flags
    // 2051 passes if nothing else blocks it. An open loot window blocks movement unless lootRect
    // is known.
    return movementReady && (!lootWindow || lootRect != null)
        && !layoutEditing
        && world()
        && !has(812)
        && (!interfaceOpen() || has(2048));
  }

  public boolean hasControlPosition(int id) {
    // ids are 1-based, and while controlsReady is true every id counts as present.
    return controlsReady
        || (controlPositions != null
        && id > 0
        && id <= controlPositions.length
        && controlPositions[id - 1] != null);
  }

  public boolean jumpControls() {
    // Uses the same per-slot test as hasControlPosition with id 11.
    return world()
        && !layoutEditing
        && !interfaceOpen()
        && !has(772)
        && (controlsReady || (controlPositions != null
        && controlPositions.length > 10
        && controlPositions[10] != null));
  }

  public boolean targetControls() {
    // Uses the same per-slot test as hasControlPosition with id 10.
    return world()
        && !layoutEditing
        && !interfaceOpen()
        && !has(772)
        && (controlsReady || (controlPositions != null
        && controlPositions.length > 9
        && controlPositions[9] != null));
  }

  public boolean inventoryControls() {
    // Unlike movementControls, this requires bit 2048 outright and has no per-slot fallback when
    // controlsReady is false.
    return controlsReady
        && !layoutEditing
        && world()
        && has(2048)
        && !has(812);
  }

  /** True when the state is valid and was captured no more than 1200 ms before the given time. */
  public boolean fresh(long uptimeMillis) {
    // Example: with heartbeatAt 1000, the state is fresh from 1000 to 2200 inclusive, and times
    // before the capture are not fresh.
    return valid && uptimeMillis >= heartbeatAt && uptimeMillis - heartbeatAt <= 1_200L;
  }
}
