/*
 * Holds a clip region as an origin plus a list of rectangles, and splits a requested drawing area
 * into the pieces a callback should touch. forEach first clamps the area to the range zero to
 * maxWidth and maxHeight, then intersects it with each clip rectangle shifted by the origin. When
 * no rectangles are set, it passes the whole clamped area instead. forEachMissingSource builds on
 * forEach and reports the parts of each visible piece that fall outside a shifted source area.
 */
package com.caltania.xserver;

public final class GraphicsClip {
   private int originX;
   private int originY;
   // Flat list of (x, y, width, height) entries relative to the origin; width and height are unsigned.
   private short[] rectangles;

   public int getOriginX() {
      return this.originX;
   }

   public int getOriginY() {
      return this.originY;
   }

   public void setOriginX(int originX) {
      this.originX = originX;
   }

   public void setOriginY(int originY) {
      this.originY = originY;
   }

   public void clear() {
      this.rectangles = null;
   }

   public void copyFrom(GraphicsClip clip) {
      // Only the rectangles are copied; this clip's origin keeps its current values.
      this.rectangles = clip.rectangles == null ? null : clip.rectangles.clone();
   }

   public void setRectangles(int originX, int originY, short[] rectangles) {
      this.originX = originX;
      this.originY = originY;
      // The array is cloned, so later changes to the caller's array have no effect here; forEach
      // reads entries four at a time.
      this.rectangles = rectangles.clone();
   }

   public void forEach(int x, int y, int width, int height, int maxWidth, int maxHeight, GraphicsClip.RectangleConsumer consumer) {
      int startX = Math.max(0, x);
      int startY = Math.max(0, y);
      // For example, x = -5, width = 20 and maxWidth = 10 give startX = 0 and endX = 10.
      int endX = Math.min(maxWidth, x + width);
      int endY = Math.min(maxHeight, y + height);
      if (endX > startX && endY > startY) {
         // A null list means no clipping, so the clamped area is reported in a single call.
         if (this.rectangles == null) {
            consumer.accept(startX, startY, endX - startX, endY - startY);
         } else {
            int i = 0;

            while (i < this.rectangles.length) {
               int rectangleX = this.originX + this.rectangles[i];
               int rectangleY = this.originY + this.rectangles[i + 1];
               int visibleX = Math.max(startX, rectangleX);
               int visibleY = Math.max(startY, rectangleY);
               int visibleRight = Math.min(endX, rectangleX + Short.toUnsignedInt(this.rectangles[i + 2]));
               int visibleBottom = Math.min(endY, rectangleY + Short.toUnsignedInt(this.rectangles[i + 3]));
               if (visibleRight > visibleX && visibleBottom > visibleY) {
                  consumer.accept(visibleX, visibleY, visibleRight - visibleX, visibleBottom - visibleY);
               }

               i += 4;
            }
         }
      }
   }

   // Reports the parts of each visible destination rectangle that are not covered by the source area.
   public void forEachMissingSource(int sourceX, int sourceY, int x, int y, int width, int height, int sourceWidth, int sourceHeight, int maxWidth, int maxHeight, GraphicsClip.RectangleConsumer consumer) {
      // The source area, mapped into destination coordinates, spans x - sourceX to x - sourceX +
      // sourceWidth. For example, sourceX = 2, x = 5 and sourceWidth = 4 cover 3 to 7. A visible
      // piece from 0 to 10 then yields a left strip from 0 to 3 and a right strip from 7 to 10.
      this.forEach(x, y, width, height, maxWidth, maxHeight, (visibleX, visibleY, visibleWidth, visibleHeight) -> {
         int sourceHitX = Math.max(visibleX, x - sourceX);
         int sourceHitY = Math.max(visibleY, y - sourceY);
         int sourceHitRight = Math.min(visibleX + visibleWidth, x - sourceX + sourceWidth);
         int sourceHitBottom = Math.min(visibleY + visibleHeight, y - sourceY + sourceHeight);
         if (sourceHitRight > sourceHitX && sourceHitBottom > sourceHitY) {
            // The top and bottom strips span the full width, while the side strips cover only the
            // overlapping rows, so no point is reported twice.
            if (sourceHitY > visibleY) {
               consumer.accept(visibleX, visibleY, visibleWidth, sourceHitY - visibleY);
            }

            if (sourceHitBottom < visibleY + visibleHeight) {
               consumer.accept(visibleX, sourceHitBottom, visibleWidth, visibleY + visibleHeight - sourceHitBottom);
            }

            if (sourceHitX > visibleX) {
               consumer.accept(visibleX, sourceHitY, sourceHitX - visibleX, sourceHitBottom - sourceHitY);
            }

            if (sourceHitRight < visibleX + visibleWidth) {
               consumer.accept(sourceHitRight, sourceHitY, visibleX + visibleWidth - sourceHitRight, sourceHitBottom - sourceHitY);
            }
         } else {
            // With no overlap, the whole visible piece lacks source data.
            consumer.accept(visibleX, visibleY, visibleWidth, visibleHeight);
         }
      });
   }

   /**
    * Every call receives a positive width and height.
    */
   public interface RectangleConsumer {
      void accept(int x, int y, int width, int height);
   }
}
