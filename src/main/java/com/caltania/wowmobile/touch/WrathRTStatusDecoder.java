/*
 * Turns a strip of sampled RGB colours into a WrathRTGameState. Each colour becomes a 3-bit
 * symbol, and the symbols are then checked layer by layer: the nine-cell base packet, an optional
 * extension record, and an optional batch. State carries over between calls. A heartbeat must keep
 * changing, and must be seen changing twice, before a state counts as valid. Control positions are
 * gathered over several frames into a table indexed by id until the expected number of controls
 * has arrived. Any failed check goes through reset, which drops layout progress and returns
 * UNKNOWN with a numbered reason.
 */
package com.caltania.wowmobile.touch;

/**
 * Decodes the in-game status carrier from sampled colour cells.
 * The nine-symbol base packet holds magic, version, kind, three flag
 * symbols, two heartbeat symbols and an XOR checksum. Strips of 23 cells add
 * an XOR-checked extension record; strips of 144 cells add a CRC-checked
 * layout batch with up to eight control records.
 */
public final class WrathRTStatusDecoder {
    /**
     * These control ids are published before the full layout is complete. Ids 17, 18 and 31 are
     * also the ids that can make movementReady true without a complete layout.
     */
    private static final int[] PARTIAL_IDS = {10, 11, 17, 18, 31, 33, 34};
    /**
     * observations counts heartbeat changes that arrived with no gap above 1200 ms, and the state
     * is valid only from two onward. lastHeartbeat stays -1 until a base packet passes.
     * touchScalePercent and actionBank keep their values across reset.
     */
    private int observations, lastHeartbeat = -1, touchScalePercent = 100,
            actionBank = 1;
    /**
     * Time of the last heartbeat change. Staleness is measured from this time, not from the latest
     * frame.
     */
    private long heartbeatAt;
    /**
     * batchMode is set by the first accepted batch and is never cleared in this class, not even by
     * reset. After that, every strip must be an intact batch, or it fails with reason 8.
     */
    private boolean touchPreview, fourWayMovement, walkControl,
            xpControl, sheathControl, mapControl, batchMode, worldCarrier;
    private int diagnosticReason;
    private boolean tutorialActive, layoutEditing, layoutHeaderSeen,
            expandedSpells;
    private WrathRTGameState state = WrathRTGameState.UNKNOWN;
    /**
     * Work buffers chosen by strip length and overwritten on every call, so two decodes on one
     * instance must not overlap.
     */
    private final int[] baseCells = new int[9], legacyCells = new int[23],
            batchCells = new int[144];
    private float[] tutorialRect;
    /**
     * batchEpoch and batchGeneration stay -1 until a batch is applied. A layoutRevision of 0 means
     * no layout is being collected.
     */
    private int layoutRevision, batchEpoch = -1, batchGeneration = -1;
    /**
     * Ring of the last four replaced epochs. validBatch rejects a strip whose new epoch is in this
     * ring, so an earlier epoch cannot become active again.
     */
    private final int[] retiredEpochs = {-1, -1, -1, -1};
    private int retiredEpochIndex;
    private long lastBatchAt = -1L;
    private int receivedControls, cachedRevision, cachedScale;
    /**
     * Each table has 34 slots indexed by control id minus one, and each entry is {x, y, scale}.
     * controlPositions is what gets published. pendingControls collects records until the count is
     * complete. cachedControls is the last complete world layout, reused when the same settings
     * return quickly.
     */
    private float[][] controlPositions, pendingControls, cachedControls;
    private long cachedAt;
    private boolean cachedExpandedSpells, cachedWalkControl, cachedXpControl,
            cachedSheathControl, cachedMapControl;
    /**
     * Cells 0..63 of the last applied batch, used by repeatsWorldLayout as the reference.
     */
    private final int[] verifiedHeader = new int[64];

    /**
     * Computed from the raw symbols before any other validation, so it can be true on a frame that
     * then ends in reset.
     */
    boolean hasWorldCarrier() { return worldCarrier; }

    /** 1 no carrier, 2 unreadable symbol, 3 header, 4 checksum, 5 flag semantics, 6 stale heartbeat, 7 insufficient evidence, 8 invalid or stale batch, 9 repeated world layout. */
    public int diagnosticReason() { return diagnosticReason; }

    /**
     * Behaves as the three-argument form with no fallback sample and without the rendered-strip
     * recovery.
     */
    public WrathRTGameState observe(int[] colors, long nowMillis) {
        return observe(colors, null, nowMillis);
    }

    /** Accepts a damaged batch strip that repeats the last verified world
     *  header within 600 ms. */
    private boolean repeatsWorldLayout(int[] cells, long nowMillis) {
        // After reset the state is UNKNOWN, so a repeat is refused until a batch has decoded
        // normally again.
        if (cells.length != 144 || !batchMode || !state.world()) return false;
        long age = nowMillis - lastBatchAt;
        if (nowMillis < lastBatchAt || age > 600L
                || !state.fresh(nowMillis)) return false;
        boolean primary = checkedBase(cells, 0);
        boolean mirror = hasDuplicateBase(cells);
        if (!primary && !mirror) return false;
        // Cells 2..5 hold the kind and the three flag symbols. Every readable copy must match
        // them, and the mirror copy sits 52 cells later.
        for (int index = 2; index <= 5; index++) {
            if (primary && cells[index] != verifiedHeader[index]) return false;
            if (mirror && cells[index + 52] != verifiedHeader[index]) {
                return false;
            }
        }
        // Cells 9..22 are compared only while an interface or some rectangle is showing.
        if (state.interfaceOpen() || state.editorRect != null
                || state.menuRect != null || state.lootRect != null) {
            for (int index = 9; index <= 22; index++) {
                if (cells[index] != verifiedHeader[index]) return false;
            }
        }
        // The secondary rectangle is compared only when either copy has a
        // non-zero height.
        if (value(cells, 61, 3) != 0 || value(verifiedHeader, 61, 3) != 0) {
            for (int index = 52; index < 64; index++) {
                if (cells[index] != verifiedHeader[index]) return false;
            }
        }
        // Covers the batch markers, epoch, revision, generation, scale, settings and action bank.
        // The record count in cells 50..51 and the records from cell 64 onward are not compared.
        for (int index = 23; index < 50; index++) {
            // Cells 35 and 36 carry the heartbeat, which may advance between
            // repeats.
            if (index == 35 || index == 36) continue;
            if (cells[index] != verifiedHeader[index]) return false;
        }
        return true;
    }

    /**
     * Returns true only when cells offset and offset+1 hold 5 and 6, the kind is 1..7, cells 2..7
     * are readable, and 5 XOR cells 2..7 equals cell 8. Example: kind 1, flags 1,0,0 and heartbeat
     * 2,0 give 5^1^1^0^0^2^0 = 7.
     */
    private static boolean checkedBase(int[] cells, int offset) {
        if (cells[offset] != 5 || cells[offset + 1] != 6
                || cells[offset + 2] < 1 || cells[offset + 2] > 7) return false;
        int sum = 5;
        for (int index = 2; index <= 7; index++) {
            if (cells[offset + index] < 0) return false;
            sum ^= cells[offset + index];
        }
        return cells[offset + 8] == sum;
    }

    /**
     * Cells 52..63 normally carry a rectangle. They count as a second base packet only when the
     * height cells 61..63 are zero and cells 52..60 pass checkedBase.
     */
    private static boolean hasDuplicateBase(int[] cells) {
        return cells.length == 144 && cells[61] == 0 && cells[62] == 0
                && cells[63] == 0 && checkedBase(cells, 52);
    }

    /**
     * Plain decode. The fallback sample is used only when the preferred sample fails the batch
     * CRC.
     */
    WrathRTGameState observe(int[] preferredColors, int[] fallbackColors,
                             long nowMillis) {
        return decode(preferredColors, fallbackColors, nowMillis, false);
    }

    /**
     * Same decode, but it also allows the mirror base packet at cell 52 and the repeated-layout
     * acceptance.
     */
    WrathRTGameState observeRendered(int[] preferredColors,
                                     int[] fallbackColors, long nowMillis) {
        return decode(preferredColors, fallbackColors, nowMillis, true);
    }

    /** Decodes the preferred colours, falling back to the second sample when
     *  the batch CRC fails. Rendered strips may also use the duplicate base
     *  packet at cell 52 or repeat the verified world layout. */
    private WrathRTGameState decode(int[] preferredColors,
                                    int[] fallbackColors, long nowMillis,
                                    boolean rendered) {
        // Both fields are cleared first, so a returned state never shows a reason or carrier flag
        // left over from an earlier call.
        diagnosticReason = 0;
        worldCarrier = false;
        // Because && binds tighter than ||, this rejects a null strip or any length other than 9,
        // 23 or 144.
        if (preferredColors == null || preferredColors.length != 9
                && preferredColors.length != 23
                && preferredColors.length != 144) {
            return reset(1);
        }
        int[] cells = preferredColors.length == 9 ? baseCells
                : preferredColors.length == 23 ? legacyCells : batchCells;
        decodeColors(preferredColors, cells);
        // intactBatch is always false for 9- and 23-cell strips. With a fallback present, those
        // strips are decoded three times and end with the preferred symbols.
        boolean batchIntact = intactBatch(cells);
        if (fallbackColors != null && !batchIntact) {
            decodeColors(fallbackColors, cells);
            batchIntact = intactBatch(cells);
            // Restoring the preferred sample makes later reasons describe that sample rather than
            // the fallback.
            if (!batchIntact) decodeColors(preferredColors, cells);
        }
        // Bit 0 of the first flag symbol in either base copy that passes its check.
        worldCarrier = checkedBase(cells, 0) && (cells[3] & 1) != 0
                || hasDuplicateBase(cells) && (cells[55] & 1) != 0;
        if (rendered && !batchIntact) {
            // The CRC covers cells 0..135, so copying the mirror over cells 0..8 can make the
            // batch intact again.
            if (!checkedBase(cells, 0) && hasDuplicateBase(cells)) {
                System.arraycopy(cells, 52, cells, 0, 9);
                batchIntact = intactBatch(cells);
            }
            // An accepted repeat returns the previous state object unchanged and skips all
            // heartbeat bookkeeping.
            if (!batchIntact && repeatsWorldLayout(cells, nowMillis)) {
                diagnosticReason = 9;
                return state;
            }
        }
        // The same base checks are repeated here so each failure gets its own reason, checked in
        // the order 2, then 3, then 4.
        for (int i = 0; i < 9; i++) if (cells[i] < 0) return reset(2);
        if (cells[0] != 5 || cells[1] != 6 || cells[2] < 1 || cells[2] > 7) {
            return reset(3);
        }
        int checksum = 5;
        for (int i = 2; i <= 7; i++) checksum ^= cells[i];
        if (checksum != cells[8]) return reset(4);
        // The three flag symbols form a 9-bit value, and the kind in cell 2 adds higher bits.
        // Kinds 2 and 3 add 0x200, 3 also adds 0x400, 5 and 7 add 0x1200, 7 also adds 0x2000, and
        // 4 and 6 add 0x800. Example: flag symbols 3,0,0 with kind 7 give 0x3203.
        int flags = cells[3] | cells[4] << 3 | cells[5] << 6;
        // The cache is dropped whenever bit 0 is clear, even if this frame later fails.
        if ((flags & 1) == 0) cachedControls = null;
        if (cells[2] == 2 || cells[2] == 3) flags |= 0x200;
        if (cells[2] == 5 || cells[2] == 7) flags |= 0x1200;
        if (cells[2] == 7) {
            // For kind 7, 0x12f masks bits 0, 1, 2, 3, 5 and 8, so only bits 0 and 1 may be set.
            // Kinds 4 and 6 below enforce the same rule in two tests.
            if ((flags & 0x12f) != 3) return reset(5);
            flags |= 0x2000;
        }
        if (cells[2] == 3) flags |= 0x400;
        if (cells[2] == 4 || cells[2] == 6) {
            if ((flags & 3) != 3 || (flags & 0x12c) != 0) return reset(5);
            flags |= 0x800;
        }
        // Bit 8 is accepted only together with bits 0 and 1.
        if ((flags & 0x100) != 0 && (flags & 3) != 3) {
            return reset(5);
        }
        // A 6-bit value from 0 to 63. Example: changes at 0 ms and 500 ms give observations 2 and
        // a valid state. A next change at 2000 ms restarts the count at 1.
        int heartbeat = cells[6] | cells[7] << 3;
        if (heartbeat != lastHeartbeat) {
            if (lastHeartbeat >= 0 && nowMillis - heartbeatAt > 1200L) {
                observations = 0;
            }
            observations++;
            heartbeatAt = nowMillis;
            lastHeartbeat = heartbeat;
        }
        // A heartbeat unchanged for over 1200 ms, or a clock earlier than the last change, gives
        // reason 6. Reset sets lastHeartbeat to -1, so counting starts afresh on the next frame.
        if (nowMillis < heartbeatAt || nowMillis - heartbeatAt > 1200L) {
            return reset(6);
        }

        // The header markers alone switch batch mode on. From then on, each strip must pass both
        // the CRC and validBatch.
        boolean header = cells.length == 144 && cells[23] == 2
                && cells[24] == 5 && cells[25] == 3;
        if (batchMode || header) {
            if (!batchIntact || !validBatch(cells, heartbeat, nowMillis)) {
                return reset(8);
            }
            batchMode = true;
            // batchEpoch is updated later in applyBatch. A new epoch therefore restarts the count
            // at 1, and the state turns valid only after another heartbeat change.
            if (value(cells, 27, 8) != batchEpoch) observations = 1;
        }
        float[] extensionRect = extensionRect(cells);
        // 9-cell strips use kind 0, and extensionRect returns null for them.
        int kind = cells.length >= 23 ? cells[9] : 0;
        // Each rectangle lands in at most one slot. Kinds 3 and 4 with flag bit 5 use the
        // menu-chrome slot. Kind 2 goes to menuRect when the batch version in cell 26 is at least
        // 2 and flag bit 2 is set. It goes to lootRect when the base kind is 6, and otherwise to
        // the constructor's first rectangle.
        boolean menuChrome = (kind == 3 || kind == 4) && (flags & 32) != 0;
        boolean menuRectSupported = batchMode && cells[26] >= 2;
        boolean menuPanel = menuRectSupported && (flags & 4) != 0 && kind == 2;
        boolean lootWindow = cells[2] == 6;
        state = new WrathRTGameState(observations >= 2, flags, heartbeat,
                heartbeatAt, kind == 2 && !menuPanel && !lootWindow
                        ? extensionRect : null,
                menuChrome ? extensionRect : null, menuChrome && kind == 4);
        state.lootWindow = lootWindow;
        state.lootRect = lootWindow && batchMode && kind == 2
                ? extensionRect : null;
        state.menuRectSupported = menuRectSupported;
        state.menuRect = menuPanel ? extensionRect : null;
        // The state is still returned, marked with reason 7, until two heartbeat changes have been
        // seen.
        if (!state.valid) diagnosticReason = 7;
        // Kinds 1 and 7 are read only outside batch mode, because batches carry the same data in
        // cells 37..135. Kinds 5 and 6 are read in both modes. The check is 3 XOR cells 9..21
        // equal to cell 22.
        if (cells.length >= 23 && (!batchMode && (kind == 1 || kind == 7)
                || kind == 5 || kind == 6)) {
            int crc = 3;
            boolean present = true;
            for (int i = 9; i < 22; i++) {
                if (cells[i] < 0) present = false;
                crc ^= cells[i];
            }
            if (present && crc == cells[22]) {
                // Four 9-bit fields, each built from three cells: 10..12, 13..15, 16..18 and
                // 19..21.
                int[] record = new int[4];
                for (int j = 0; j < 4; j++) {
                    record[j] = cells[10 + j * 3]
                            | cells[11 + j * 3] << 3
                            | cells[12 + j * 3] << 6;
                }
                if (kind == 1) {
                    // Settings bits: 0..1 mode (0 off, 1 preview, 2 editing), 2 map, 3 expanded, 4
                    // four-way, 5 walk, 6 tutorial, 7 xp, 8 sheath. Batch cells 46..48 use the
                    // same layout.
                    int mode = record[2] & 3;
                    boolean expanded = (record[2] & 8) != 0;
                    boolean walkControl = (record[2] & 32) != 0;
                    boolean xpControl = (record[2] & 128) != 0;
                    boolean sheathControl = (record[2] & 256) != 0;
                    boolean mapControl = (record[2] & 4) != 0;
                    // The whole header is ignored if the scale is outside 50..125, the bank is
                    // outside 1..3, any bit above 8 is set, or the mode is 3.
                    if (record[0] >= 50 && record[0] <= 125
                            && record[1] >= 1 && record[1] <= 3
                            && (record[2] & ~0x1ff) == 0 && mode <= 2) {
                        tutorialActive = (record[2] & 64) != 0;
                        if (!tutorialActive) tutorialRect = null;
                        touchScalePercent = record[0];
                        actionBank = record[1];
                        state.layoutPacket = true;
                        layoutHeaderSeen = true;
                        fourWayMovement = (record[2] & 16) != 0;
                        touchPreview = mode != 0;
                        layoutEditing = mode == 2;
                        boolean controlSetChanged =
                                expandedSpells != expanded
                                || walkControl != this.walkControl
                                || xpControl != this.xpControl
                                || sheathControl != this.sheathControl
                                || mapControl != this.mapControl;
                        expandedSpells = expanded;
                        this.walkControl = walkControl;
                        this.xpControl = xpControl;
                        this.sheathControl = sheathControl;
                        this.mapControl = mapControl;
                        // Collection restarts when the revision or the control set changes.
                        // Revision 0 leaves nothing pending, and outside batch mode controlsReady
                        // is then true with no positions.
                        if (layoutRevision != record[3] || controlSetChanged) {
                            layoutRevision = record[3];
                            receivedControls = 0;
                            // The cache is reused only for the same non-zero revision, scale and
                            // control set, and only if it is at most 1000 ms old. The cached table
                            // is then published at once and nothing stays pending.
                            boolean useCache = layoutRevision != 0
                                    && cachedControls != null
                                    && cachedRevision == layoutRevision
                                    && cachedScale == record[0]
                                    && cachedExpandedSpells == expanded
                                    && cachedWalkControl == walkControl
                                    && cachedXpControl == xpControl
                                    && cachedSheathControl == sheathControl
                                    && cachedMapControl == mapControl && nowMillis >= cachedAt && nowMillis - cachedAt <= 1000L;
                            controlPositions = useCache ? cachedControls : null;
                            pendingControls = layoutRevision == 0 || useCache
                                    ? null : new float[34][];
                            if (!useCache) cachedControls = null;
                        }
                    }
                } else if (kind == 7) {
                    // The low 6 bits hold the id and the higher bits the scale index. Positions
                    // are divided by 511, so 511 maps to exactly 1.0. Example: record[0] = 81
                    // gives id 17 and scale index 1.
                    int id = record[0] & 63;
                    int preset = id - 1;
                    int scale = record[0] >> 6;
                    // A record counts only while a collection for this revision is pending and the
                    // id is active for the current control set.
                    if (pendingControls != null && record[1] == layoutRevision
                            && preset >= 0
                            && scale < WrathRTTouchContract.scaleCount()
                            && activeControl(id, expandedSpells,
                                    walkControl, xpControl, sheathControl,
                                    mapControl)) {
                        float x = record[2] / 511f;
                        float y = record[3] / 511f;
                        float controlScale =
                                WrathRTTouchContract.controlScale(scale);
                        float[] current = pendingControls[preset];
                        // Each id is counted once. Resending an id with new values replaces its
                        // entry without raising the count. Identical values keep the same array
                        // object, so publishPartialControls does not publish again.
                        if (current == null) receivedControls++;
                        if (current == null || current[0] != x
                                || current[1] != y
                                || current[2] != controlScale) {
                            pendingControls[preset] = new float[] {
                                x, y, controlScale};
                        }
                        // 18 base ids, plus 5 more (26..30) when expanded, plus one for each
                        // optional control, matching activeControl. Example: expanded with walk
                        // gives 24.
                        int expected = (expandedSpells ? 23 : 18)
                                + (walkControl ? 1 : 0)
                                + (xpControl ? 1 : 0)
                                + (sheathControl ? 1 : 0)
                                + (mapControl ? 1 : 0);
                        if (receivedControls == expected) {
                            controlPositions = pendingControls;
                            pendingControls = null;
                        } else {
                            publishPartialControls();
                        }
                    }
                    state.layoutPacket = true;
                } else {
                    state.diagnosticKind = kind;
                    state.diagnosticValues = record;
                }
            }
        }
        // Batch data is applied after the base and extension records, so it overrides header
        // settings. applyBatch reads flags from the state just built.
        if (batchMode) applyBatch(cells, nowMillis);
        state.touchScalePercent = touchScalePercent;
        state.actionBank = actionBank;
        // The tutorial is dropped when flag bit 0 is clear or when the kind added 0x200.
        if ((flags & 1) == 0 || (flags & 512) != 0) {
            tutorialActive = false;
            tutorialRect = null;
        }
        // Outside batch mode, the tutorial rectangle comes from a kind-0 extension record and is
        // kept until cleared.
        if (!batchMode && tutorialActive && kind == 0 && extensionRect != null) {
            tutorialRect = extensionRect;
        }
        state.tutorialActive = tutorialActive;
        state.tutorialRect = tutorialActive ? tutorialRect : null;
        // Preview is published only when flag bit 1 is set and 0x200 is not.
        state.touchPreview = touchPreview && state.has(0x2)
                && !state.has(0x200);
        state.layoutEditing = layoutEditing;
        state.expandedSpells = expandedSpells;
        state.fourWayMovement = fourWayMovement;
        state.walkControl = walkControl;
        state.sheathControl = sheathControl;
        state.mapControl = mapControl;
        // In batch mode, an active tutorial without its rectangle blocks both readiness and
        // positions.
        boolean rectMissing = batchMode && tutorialActive && tutorialRect == null;
        // Ready needs a header since the last reset, or a bare 9-cell strip. It also needs either
        // no layout outside batch mode, or a complete table with nothing pending.
        state.controlsReady = !rectMissing && (layoutHeaderSeen || cells.length == 9) && (!batchMode && layoutRevision == 0 || controlPositions != null && pendingControls == null);
        state.controlPositions = rectMissing ? null : controlPositions;
        // Movement can be ready early when partial positions include id 17 or 18, or id 31 with
        // walk enabled.
        state.movementReady = state.controlsReady || state.controlPositions != null && (
                state.hasControlPosition(17)
                || state.hasControlPosition(18)
                || walkControl && state.hasControlPosition(31));
        if (batchMode) state.stripCells = 144;
        // An edited layout is never cached. Otherwise each complete world frame refreshes the
        // cache, so cachedAt holds the last time the layout was complete.
        if (layoutEditing) cachedControls = null;
        if (controlPositions != null && pendingControls == null
                && state.world() && !layoutEditing) {
            cachedControls = controlPositions;
            cachedRevision = layoutRevision;
            cachedScale = touchScalePercent;
            cachedAt = nowMillis;
            cachedExpandedSpells = expandedSpells;
            cachedWalkControl = walkControl;
            cachedXpControl = xpControl;
            cachedSheathControl = sheathControl;
            cachedMapControl = mapControl;
        }
        return state;
    }

    /**
     * Packs a number of 3-bit cells, lowest cell first. The third argument counts cells, not bits.
     * Example: cells 1,2,0 give 1 + 2*8 = 17, and 8 cells give a 24-bit value.
     */
    private static int value(int[] cells, int offset, int cellCount) {
        int result = 0;
        for (int cell = 0; cell < cellCount; cell++) result |= cells[offset + cell] << cell * 3;
        return result;
    }

    private static void decodeColors(int[] colors, int[] cells) {
        for (int i = 0; i < cells.length; i++) cells[i] = colorSymbol(colors[i]);
    }

    /** Maps an RGB colour to a 3-bit symbol, or -1 when a channel is
     *  neither clearly dark nor clearly bright. */
    static int colorSymbol(int rgb) {
        // Each channel becomes one bit: red is bit 0, green bit 1, blue bit 2. Example: 0xFF0000
        // gives 1 and 0x00FFFF gives 6, while any channel of 128 gives -1.
        int red = channel((rgb >> 16) & 0xff);
        int green = channel((rgb >> 8) & 0xff);
        int blue = channel(rgb & 0xff);
        return red < 0 || green < 0 || blue < 0 ? -1
                : red | green << 1 | blue << 2;
    }

    /** Checks the batch markers and the CRC-16 over the first 136 cells. */
    private static boolean intactBatch(int[] cells) {
        // The markers and version come first. Then every symbol must be in 0..7, which also
        // rejects the -1 used for unreadable cells.
        if (cells.length != 144 || cells[23] != 2 || cells[24] != 5
                || cells[25] != 3 || (cells[26] != 1 && cells[26] != 2)
                || cells[142] != 6 || cells[143] != 1) return false;
        for (int value : cells) if (value < 0 || value >= 8) return false;
        // CRC-16 with polynomial 0x1021, initial value 0xFFFF and no final XOR. Each symbol is fed
        // as a byte into the high half. The stored value spans 18 bits in cells 136..141, so its
        // top two bits must be zero to match.
        int crc = 0xffff;
        for (int i = 0; i < 136; i++) {
            crc ^= cells[i] << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
                crc &= 0xffff;
            }
        }
        return value(cells, 136, 6) == crc;
    }

    private boolean validBatch(int[] cells, int heartbeat, long nowMillis) {
        // The heartbeat copy in cells 35..36 must equal the base heartbeat, which ties this batch
        // to this exact packet.
        if (nowMillis < lastBatchAt || value(cells, 35, 2) != heartbeat) {
            return false;
        }
        int epoch = value(cells, 27, 8);
        // An unchanged epoch skips this test. A new epoch is refused if it is one of the last four
        // retired epochs.
        if (epoch != batchEpoch) {
            for (int old : retiredEpochs) if (epoch == old) return false;
        }
        int generation = value(cells, 40, 3);
        int scale = value(cells, 43, 3);
        int settings = value(cells, 46, 3), count = value(cells, 50, 2);
        boolean expanded = (settings & 8) != 0,
                walk = (settings & 32) != 0, xp = (settings & 128) != 0,
                sheath = (settings & 256) != 0, map = (settings & 4) != 0;
        // The same settings rules as a kind-1 header apply here. In addition, generation must be
        // non-zero and there may be at most 8 records.
        if ((settings & ~0x1ff) != 0 || (settings & 3) > 2
                || scale < 50 || scale > 125
                || cells[49] < 1 || cells[49] > 3 || generation == 0
                || count > 8) {
            return false;
        }
        // Within the same epoch and within 1200 ms, the generation may not move backwards, using
        // distance mod 511. Example: from 10 to 9 gives 510, which is rejected, while 10 to 12
        // gives 2, which is accepted.
        if (epoch == batchEpoch && batchGeneration > 0
                && nowMillis - lastBatchAt <= 1200L
                && (generation - batchGeneration + 511) % 511 > 255) {
            return false;
        }
        long seen = 0;
        // Records sit at 64 + 9i: three cells for id and scale, then three for x and three for y.
        // Each record must be active, use a valid scale index, and not repeat an id. The seen mask
        // is a long because ids reach 34.
        for (int i = 0; i < 8; i++) {
            int base = 64 + i * 9;
            int value = value(cells, base, 3), id = value & 63;
            if (i < count) {
                int presetScale = value / 64;
                int bit = id - 1;
                if (!activeControl(id, expanded, walk, xp, sheath, map)
                        || presetScale >= WrathRTTouchContract.scaleCount()
                        || (seen & 1L << bit) != 0) return false;
                seen |= 1L << bit;
                // When every part of the layout matches what is held, a record must equal the
                // position already pending or published. A conflicting record rejects the whole
                // batch.
                if (epoch == batchEpoch
                        && value(cells, 40, 3) == batchGeneration
                        && layoutRevision == value(cells, 37, 3)
                        && touchScalePercent == scale
                        && expandedSpells == expanded
                        && walkControl == walk && xpControl == xp
                        && sheathControl == sheath && mapControl == map) {
                    float[] current = pendingControls != null
                            ? pendingControls[bit] : controlPositions != null
                            ? controlPositions[bit] : null;
                    if (current != null && (current[0] != value(cells,
                            base + 3, 3) / 511f || current[1] != value(cells,
                            base + 6, 3) / 511f || current[2]
                            != WrathRTTouchContract.controlScale(
                            presetScale))) {
                        return false;
                    }
                }
            } else {
                // Unused record slots must be entirely zero.
                for (int bit = 0; bit < 9; bit++) {
                    if (cells[base + bit] != 0) return false;
                }
            }
        }
        return true;
    }

    private void applyBatch(int[] cells, long nowMillis) {
        System.arraycopy(cells, 0, verifiedHeader, 0, verifiedHeader.length);
        int epoch = value(cells, 27, 8);
        int revision = value(cells, 37, 3), generation = value(cells, 40, 3),
                scale = value(cells, 43, 3), settings = value(cells, 46, 3),
                count = value(cells, 50, 2);
        boolean expanded = (settings & 8) != 0,
                walk = (settings & 32) != 0, xp = (settings & 128) != 0,
                sheath = (settings & 256) != 0, map = (settings & 4) != 0;
        // Besides any field change, a header not seen since the last reset, or a gap of more than
        // 1200 ms since the last batch, also counts as a change.
        boolean contractChanged = epoch != batchEpoch || generation != batchGeneration || revision != layoutRevision || scale != touchScalePercent || expanded != expandedSpells || walk != walkControl || xp != xpControl || sheath != sheathControl || map != mapControl || !layoutHeaderSeen || nowMillis - lastBatchAt > 1200L;
        // A changed contract can resume from the cache only under these conditions. Epoch and
        // generation must be unchanged, and the cache must match revision, scale and settings.
        // Flag bit 0 must be set, editing must be off, the cache must be at most 1200 ms old, and
        // every record in the strip must equal its cached entry.
        boolean cachedDelta = contractChanged && count > 0
                && cachedControls != null && epoch == batchEpoch
                && generation == batchGeneration
                && revision == cachedRevision && scale == cachedScale
                && expanded == cachedExpandedSpells
                && walk == cachedWalkControl && xp == cachedXpControl
                && sheath == cachedSheathControl
                && map == cachedMapControl && (state.flags & 1) != 0
                && (settings & 3) != 2 && nowMillis >= cachedAt
                && nowMillis - cachedAt <= 1200L
                && matchesCachedBatchRecords(cells, count);
        // The replaced epoch enters the ring, overwriting the oldest of four.
        if (epoch != batchEpoch) {
            if (batchEpoch >= 0) {
                retiredEpochs[retiredEpochIndex] = batchEpoch;
                retiredEpochIndex =
                        (retiredEpochIndex + 1) % retiredEpochs.length;
            }
            batchEpoch = epoch;
        }
        // Collection restarts on a contract change. It also restarts on an empty batch, unless an
        // untouched empty collection is already waiting. With cachedDelta, the cached table is
        // published at once and nothing stays pending.
        if (contractChanged || count == 0
                && (pendingControls == null || receivedControls != 0
                || controlPositions != null)) {
            pendingControls = cachedDelta ? null : new float[34][];
            controlPositions = cachedDelta ? cachedControls : null;
            receivedControls = 0;
            if (!cachedDelta) cachedControls = null;
        }
        batchGeneration = generation;
        layoutRevision = revision;
        touchScalePercent = scale;
        expandedSpells = expanded;
        walkControl = walk;
        xpControl = xp;
        sheathControl = sheath;
        mapControl = map;
        layoutHeaderSeen = true;
        actionBank = cells[49];
        fourWayMovement = (settings & 16) != 0;
        touchPreview = (settings & 3) != 0;
        layoutEditing = (settings & 3) == 2;
        tutorialActive = (settings & 64) != 0;
        tutorialRect = null;
        // The rectangle in cells 52..63 is read as craftingRect only under these conditions. The
        // tutorial and editing must be off, the state must be world, flag bit 1 must be set, and
        // none of bits 2, 3 and 8, 0x200 or 0x2000 may be set.
        boolean craftingRectPresent = !tutorialActive && !layoutEditing
                && state.world() && state.has(0x2)
                && !state.has(0x230c);
        if (tutorialActive || craftingRectPresent) {
            // Rectangles divide by 512, unlike positions, which divide by 511. A rectangle with
            // zero size or ending past 1.01 is dropped.
            float rectX = value(cells, 52, 3) / 512f;
            float rectY = value(cells, 55, 3) / 512f;
            float rectWidth = value(cells, 58, 3) / 512f;
            float rectHeight = value(cells, 61, 3) / 512f;
            if (rectWidth > 0 && rectHeight > 0 && rectX + rectWidth <= 1.01f
                    && rectY + rectHeight <= 1.01f) {
                if (tutorialActive) tutorialRect = new float[] {
                    rectX, rectY, rectWidth, rectHeight};
                else state.craftingRect = new float[] {
                    rectX, rectY, rectWidth, rectHeight};
            }
        }
        // Only empty slots are filled, so the first value seen for an id is kept. validBatch
        // already rejects conflicting values while the contract is unchanged.
        if (pendingControls != null) {
            for (int i = 0; i < count; i++) {
                int base = 64 + i * 9, value = value(cells, base, 3);
                int preset = (value & 63) - 1;
                if (pendingControls[preset] != null) continue;
                pendingControls[preset] = new float[] {
                    value(cells, base + 3, 3) / 511f,
                    value(cells, base + 6, 3) / 511f,
                    WrathRTTouchContract.controlScale(value / 64)};
                receivedControls++;
            }
            int expected = (expanded ? 23 : 18) + (walk ? 1 : 0)
                    + (xp ? 1 : 0) + (sheath ? 1 : 0) + (map ? 1 : 0);
            // Completion follows the same expected-count rule as kind-7 records.
            if (receivedControls == expected) {
                controlPositions = pendingControls;
                pendingControls = null;
            } else {
                publishPartialControls();
            }
        }
        state.layoutPacket = true;
        lastBatchAt = nowMillis;
    }

    /**
     * Fails as soon as a record's cached entry is missing or differs in x, y or scale.
     */
    private boolean matchesCachedBatchRecords(int[] cells, int count) {
        for (int i = 0; i < count; i++) {
            int base = 64 + i * 9;
            int value = value(cells, base, 3);
            float[] position = cachedControls[(value & 63) - 1];
            if (position == null || position[0] != value(cells, base + 3, 3)
                    / 511f || position[1] != value(cells, base + 6, 3)
                    / 511f || position[2]
                    != WrathRTTouchContract.controlScale(value / 64)) return false;
        }
        return true;
    }

    /** While the full layout is pending, publishes only the PARTIAL_IDS
     *  controls whenever one of them differs from the published positions. */
    private void publishPartialControls() {
        // Uses reference comparison. Once published, each partial entry is the same array object
        // as its pending slot, so nothing is published again until a new array arrives for one of
        // these ids.
        for (int id : PARTIAL_IDS) {
            int preset = id - 1;
            float[] pending = pendingControls[preset];
            float[] current = controlPositions == null ? null
                    : controlPositions[preset];
            if (pending == current) continue;
            // The new table holds only these seven ids, and every other slot is null.
            float[][] partial = new float[34][];
            for (int required : PARTIAL_IDS) {
                int requiredPreset = required - 1;
                partial[requiredPreset] = pendingControls[requiredPreset];
            }
            controlPositions = partial;
            return;
        }
    }

    /**
     * Keeps batchMode, epoch, generation, the retired ring, the cache, scale, bank, lastBatchAt
     * and verifiedHeader. A batch stream can therefore resume after a single failed frame.
     */
    private WrathRTGameState reset(int reason) {
        diagnosticReason = reason;
        touchPreview = false;
        fourWayMovement = false;
        walkControl = false;
        xpControl = false;
        sheathControl = false;
        mapControl = false;
        tutorialActive = false;
        tutorialRect = null;
        layoutEditing = false;
        layoutHeaderSeen = false;
        expandedSpells = false;
        layoutRevision = 0;
        receivedControls = 0;
        pendingControls = null;
        controlPositions = null;
        lastHeartbeat = -1;
        observations = 0;
        state = WrathRTGameState.UNKNOWN;
        return state;
    }

    /**
     * Accepts only kinds 0 and 2..4 that pass the same XOR check used for extension records. Each
     * of the four fields is 9 bits divided by 512, so 256 gives 0.5. The 1.01 limit allows for
     * rounding at the edge.
     */
    private static float[] extensionRect(int[] cells) {
        if (cells.length < 23
                || cells[9] != 0 && (cells[9] < 2 || cells[9] > 4)) {
            return null;
        }
        int crc = 3;
        for (int index = 9; index < 22; index++) {
            if (cells[index] < 0) return null;
            crc ^= cells[index];
        }
        if (crc != cells[22]) return null;
        float[] rect = new float[4];
        int cell = 10;
        for (int value = 0; value < rect.length; value++) {
            int encoded = 0;
            for (int bit = 0; bit < 3; bit++) {
                encoded |= cells[cell++] << bit * 3;
            }
            rect[value] = encoded / 512f;
        }
        if (rect[2] <= 0 || rect[3] <= 0 || rect[0] + rect[2] > 1.01f
                || rect[1] + rect[3] > 1.01f) return null;
        return rect;
    }

    /**
     * Ids 1..18 are always active. Id 19 needs xp, 26..30 need expanded, 31 needs walk, 33 needs
     * sheath and 34 needs map. Ids 20..25 and 32 are never active.
     */
    private static boolean activeControl(int id, boolean expanded, boolean walk, boolean xp, boolean sheath, boolean map) {
        return id >= 1 && (id <= 18 || xp && id == 19
                || expanded && id >= 26 && id <= 30 || walk && id == 31
                || sheath && id == 33 || map && id == 34);
    }

    /**
     * A value up to 63 reads as 0 and a value of 192 or more reads as 1. Anything in between is
     * unreadable and gives -1.
     */
    private static int channel(int value) { return value <= 63 ? 0 : value >= 192 ? 1 : -1; }
}
