/*
 * Maps touch-control positions from a 1672x941 reference layout onto a viewport of another aspect
 * ratio, then hit-tests screen points against them. The constructor derives per-axis factors x and
 * y: the axis that limits the fit keeps the clamped user scale, and the other axis is compressed
 * by the aspect difference. Unless a control has a custom entry in positions, its default centre
 * is scaled toward the nearest horizontal edge and the bottom edge. A custom entry stores
 * reference-relative coordinates times 1672 and 941, plus an optional size. Hit tests undo the
 * per-axis factors so that each region keeps its reference shape.
 */
package com.caltania.wowmobile.touch;

public final class WrathRTControlGeometry {
    public final float x;
    public final float y;
    public final float uiScale;

    public final float[][] positions;
    private final int actionCount;

    public WrathRTControlGeometry(float width, float height) {
        this(width, height, 1f);
    }

    public WrathRTControlGeometry(float width, float height, float scale) {
        this(width, height, scale, null);
    }

    public WrathRTControlGeometry(float width, float height, float scale,
                                  float[][] positions) {
        this(width, height, scale, positions, true);
    }

    public WrathRTControlGeometry(float width, float height, float scale,
                                  float[][] positions, boolean expandedSpells) {
        float fit = width / 1672f;
        float fitY = height / 941f;
        // The negated comparisons also reject NaN, which fails every comparison.
        if (!(fit > 0f) || !(fitY > 0f) || !Float.isFinite(fit) || !Float.isFinite(fitY)) {
            throw new IllegalArgumentException("Invalid viewport");
        }
        float source = Math.min(fit, fitY);
        float normalized = Float.isFinite(scale)
                ? Math.max(0.5f, Math.min(1.25f, scale))
                : 1f;
        this.uiScale = normalized;
        // For width 2000 and height 941 at scale 1: fit is about 1.196, fitY is 1, source is 1, so
        // x is about 0.836 and y is 1.
        x = source / fit * normalized;
        y = source / fitY * normalized;
        this.positions = positions;
        this.actionCount = expandedSpells ? 14 : 9;
    }

    /**
     * Maps reference coordinates to a control index. Action slots match within a 0.02 tolerance,
     * other controls only on exact float equality with these literals, so callers must pass
     * exactly the same constants; returns -1 otherwise.
     */
    private int control(float sourceX, float sourceY) {
        for (int i = 0; i < actionCount; i++) {
            if (Math.abs(sourceX - WrathRTTouchLayout.actionX(i)) < .020f &&
                Math.abs(sourceY - WrathRTTouchLayout.actionY(i)) < .020f)
                return WrathRTTouchLayout.actionControlIndex(i);
        }
        if (sourceX == 1614f && sourceY == 510f) return 9;
        if (sourceX == 1614f && sourceY == 620f) return 10;
        if (sourceX == 1370.0002f && sourceY == 905f) return 11;
        if (sourceX == 36f && sourceY == 653.1902f) return 12;
        if (sourceX == 36f && sourceY == 570.37634f) return 13;
        if (sourceX == 56f && sourceY == 664f) return 14;
        if (sourceX == 36.000004f && sourceY == 738.0196f) return 15;
        if (sourceX == 243.00409f && sourceY == 704.3653f) return 16;
        if (sourceX == 31.16805f && sourceY == 830.01935f) return 17;
        if (sourceX == 415.98358f && sourceY == 900.54443f) return 30;
        if (sourceX == 480.75693f && sourceY == 900.71533f) return 32;
        if (sourceX == 36f && sourceY == 488.7154f) return 33;
        return -1;
    }

    public float centerX(float sourceX, float sourceY) {
        int control = positions == null ? -1 : control(sourceX, sourceY);
        if (control >= 0 && control < positions.length && positions[control] != null)
            return positions[control][0] * 1672f;
        return centerX(sourceX);
    }

    public float centerY(float sourceX, float sourceY) {
        int control = positions == null ? -1 : control(sourceX, sourceY);
        if (control >= 0 && control < positions.length && positions[control] != null)
            return positions[control][1] * 941f;
        return centerY(sourceY);
    }

    public float stickCenterX() {
        // When positions is non-null it needs at least 17 entries here, since index 16 is read
        // without a range check.
        if (positions != null && positions[16] != null) return positions[16][0] * 1672f;
        // Dividing by uiScale leaves only the aspect factor, so the user scale never moves the
        // default stick position.
        return 243.00409f * x / uiScale;
    }

    public float stickCenterY() {
        if (positions != null && positions[16] != null) return positions[16][1] * 941f;
        // 941 minus 236.6347 equals 704.3653, the stick's reference y, so this anchors it to the
        // bottom edge.
        return 941f - 236.6347f * y / uiScale;
    }

    public float centerX(float sourceX) {
        // Points right of the midline scale toward the right edge; with x about 0.836, reference
        // 1614 maps to about 1623.5 and 243 maps to about 203.1.
        float reference = sourceX > 836f ? 1672f : 0f;
        return reference + (sourceX - reference) * x;
    }

    public float centerY(float sourceY) {
        return 941f + (sourceY - 941f) * y;
    }

    public boolean circle(float screenX, float screenY, float sourceX, float sourceY, float radius) {
        float scaled = radius * controlScale(sourceX, sourceY);
        // Dividing by x and y turns the offset back into reference units, so the test is a true
        // circle of radius times size.
        float dx = (screenX - centerX(sourceX, sourceY)) / x, dy = (screenY - centerY(
                sourceX, sourceY)) / y;
        return dx * dx + dy * dy <= scaled * scaled;
    }

    public float size(int control) {
        if (positions == null || control < 0 || control >= positions.length ||
            positions[control] == null || positions[control].length < 3) return 1f;
        float size = positions[control][2];
        // Sizes are clamped to 0.5..2, and missing, short or non-finite entries fall back to 1.
        return Float.isFinite(size) ? Math.max(.5f, Math.min(2f, size)) : 1f;
    }

    public float controlScale(float sourceX, float sourceY) {
        return size(control(sourceX, sourceY));
    }

    public float stickScaleX() { return x / uiScale * size(16); }
    public float stickScaleY() { return y / uiScale * size(16); }

    public boolean stick(float screenX, float screenY) {
        float dx = (screenX - stickCenterX()) / stickScaleX();
        float dy = (screenY - stickCenterY()) / stickScaleY();
        // The radius is 102 reference units, stretched per axis by the aspect factor and the
        // stick's size but not by the user scale.
        return dx * dx + dy * dy <= 102f * 102f;
    }

    public int actionAt(float screenX, float screenY) {
        // Returns the action slot index, not the control index, of the first slot that hits, so
        // earlier slots win where circles overlap.
        for (int i = 0; i < actionCount; i++) {
            if (circle(screenX, screenY, WrathRTTouchLayout.actionX(i),
                    WrathRTTouchLayout.actionY(i), WrathRTTouchLayout.actionRadius(i)))
                return i;
        }
        return -1;
    }

    public boolean bank(float screenX, float screenY) {
        return Math.abs(screenX - centerX(1370.0002f, 905f)) <= 80f * x * size(11) &&
               Math.abs(screenY - centerY(1370.0002f, 905f)) <= 36f * y * size(11);
    }

    public boolean experience(float screenX, float screenY) {
        float uniform = x / uiScale, aspect = y / uiScale;
        float radiusX = 170f * uniform, radiusY = 18f * aspect;
        // The default centre puts the bar's left edge at x 0 and its centre 28 units above the
        // bottom; positions needs at least 19 entries when set.
        float centerX = radiusX, centerY = 941f - 28f * aspect;
        if (positions != null && positions[18] != null) {
            centerX = positions[18][0] * 1672f;
            centerY = positions[18][1] * 941f;
        }
        return Math.abs(screenX - centerX) <= radiusX * size(18) &&
               Math.abs(screenY - centerY) <= radiusY * size(18);
    }

    public boolean popup(float screenX, float screenY) {
        float originalX = centerX(112f), originalY = centerY(260f);
        // This is 1 at scale 1 or above and 1/uiScale below it, so the popup never shrinks below
        // its aspect-only size; at uiScale 0.5 it is 2.
        float popupScale = Math.max(1f, uiScale) / uiScale;
        float popupWidth = 360f * x * popupScale;
        float popupHeight = 540f * y * popupScale;
        float margin = 12f * x / uiScale;
        float marginY = 12f * y / uiScale;
        float maxX = 1672f - popupWidth;
        float maxY = 941f - popupHeight;
        float left = Math.max(margin, Math.min(maxX - margin, originalX));
        float top = Math.max(marginY, Math.min(maxY - marginY, originalY));
        if (positions != null && positions[13] != null) {
            // A moved control 13 shifts the popup by that control's offset from its default spot,
            // then clamps it to the screen with no margin.
            left += centerX(36f, 570.37634f) - centerX(36f);
            top += centerY(36f, 570.37634f) - centerY(570.37634f);
            left = Math.max(0f, Math.min(maxX, left));
            top = Math.max(0f, Math.min(maxY, top));
        }
        return WrathRTTouchLayout.rect(screenX, screenY, left, top, left + popupWidth, top + popupHeight);
    }
}
