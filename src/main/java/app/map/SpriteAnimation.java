/*
 * Loads a sprite's per-frame metadata and its animation sequences from the packed /IMGZ resource,
 * then places or draws the parts that make up one row of a sequence. load fills the per-frame
 * arrays and flat per-part arrays; sequenceStarts and rowStarts turn a (sequence, row, part)
 * triple into an index into those flat arrays. For layered sequences, setTime stores the tick that
 * getPartPosition and paintFrame use to interpolate each part toward its place in the next row, so
 * setTime should come first. Pixel output is left to overridable hooks (drawPart,
 * drawPartMirrored, onImageLoaded) that do nothing here, and painting uses the static Graphics
 * given to setGraphics.
 */
package app.map;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteAnimation {
   protected static Graphics graphics;
   protected int flags;
   public int frameCount;
   public int[] xOffsets;
   public int[] yOffsets;
   public int[] widths;
   public int[] heights;
   public int[] xAdvances;
   public int[] yAdvances;
   public int[] frameFlags;
   protected static final int[] transformOrder = new int[]{0, 2, 5, 7, 3, 1, 6, 4};
   public int sequenceCount;
   private boolean[] loops;
   private boolean[] layered;
   private boolean[] hasExtra;
   private boolean[] flipped;
   private int[] cycleTicks;
   private int[] ticksPerFrame;
   public int[] durations;
   public int[] partCount;
   public int[] rowCount;
   public short[] partFrameIds;
   private short[] partX;
   private short[] partY;
   private short[] extraX;
   private short[] extraY;
   public int[] sequenceStarts;
   private int[] extraStarts;
   public int[][] rowStarts;
   private int[][] extraRowStarts;
   private int tick;

   /**
    * Shares the other object's sequence tables by reference, so both objects read the same arrays
    * afterwards. Frame arrays, flags, frameCount and tick are not taken over. When partFrameIds is
    * already the same array, nothing is assigned.
    */
   public final void copyFrom(SpriteAnimation other) {
      if (this.partFrameIds != other.partFrameIds) {
         this.sequenceCount = other.sequenceCount;
         this.loops = other.loops;
         this.layered = other.layered;
         this.flipped = other.flipped;
         this.hasExtra = other.hasExtra;
         this.cycleTicks = other.cycleTicks;
         this.ticksPerFrame = other.ticksPerFrame;
         this.durations = other.durations;
         this.partCount = other.partCount;
         this.rowCount = other.rowCount;
         this.partFrameIds = other.partFrameIds;
         this.partX = other.partX;
         this.partY = other.partY;
         this.extraX = other.extraX;
         this.extraY = other.extraY;
         this.sequenceStarts = other.sequenceStarts;
         this.extraStarts = other.extraStarts;
         this.rowStarts = other.rowStarts;
         this.extraRowStarts = other.extraRowStarts;
      }
   }

   // Reads the frame and sequence description from the /IMGZ resource; any failure leaves the object partly loaded.
   public final void load(int kind, Image pattern, int variant) {
      try {
         Image image = pattern;
         // With no image passed in, one is loaded through ImageUtil by kind; an
         // IllegalArgumentException is printed and rethrown, then swallowed by the outer catch, so
         // nothing is read.
         if (pattern == null) {
            try {
               image = ImageUtil.loadImage(ImageUtil.pngIds[kind], variant);
            } catch (IllegalArgumentException e) {
               System.out.println("id> " + ImageUtil.pngIds[kind]);
               throw e;
            }
         }

         // The hook sees the image before any metadata is parsed.
         this.onImageLoaded(image);
         StringBuffer buffer = new StringBuffer();
         DataInputStream stream;
         (stream = new DataInputStream(buffer.getClass().getResourceAsStream("/IMGZ"))).skipBytes(ImageUtil.entryOffsets[kind]);
         // Bit 1 stores attributes 1 to 6 as shorts, bit 2 includes the frame-flag attribute, bit
         // 4 includes the two advance attributes.
         int flags = stream.readUnsignedByte();
         this.flags = flags;
         this.frameCount = stream.readUnsignedByte();
         this.widths = new int[this.frameCount];
         this.yOffsets = new int[this.frameCount];
         this.xOffsets = new int[this.frameCount];
         this.heights = new int[this.frameCount];
         this.xAdvances = new int[this.frameCount];
         this.yAdvances = new int[this.frameCount];
         this.frameFlags = new int[this.frameCount];

         // Attribute 0 is stored only with flag 2, attributes 5 and 6 only with flag 4.
         for (int attribute = 0; attribute < 7 && ((flags & 4) != 0 || attribute < 5); attribute++) {
            // Values are stored attribute by attribute, with all frames of one attribute before
            // the next. Without flag 2, frameFlags stays all zero.
            if ((flags & 2) != 0 || attribute != 0) {
               for (int i = 0; i < this.frameCount; i++) {
                  int value;
                  // Attribute 0 is always an unsigned byte. Without flag 1, attributes 1 to 4 are
                  // unsigned bytes and 5 to 6 are signed bytes. Example: flags 5 skips attribute 0
                  // and reads attributes 1 to 6 as shorts.
                  if ((flags & 1) != 0 && attribute != 0) {
                     value = stream.readShort();
                  } else if (attribute < 5) {
                     value = stream.readUnsignedByte();
                  } else {
                     value = stream.readByte();
                  }

                  if (attribute == 0) {
                     this.frameFlags[i] = value;
                  } else if (attribute == 1) {
                     this.xOffsets[i] = value;
                  } else if (attribute == 2) {
                     this.yOffsets[i] = value;
                  } else if (attribute == 3) {
                     this.widths[i] = value;
                  } else if (attribute == 4) {
                     this.heights[i] = value;
                  } else if (attribute == 5) {
                     this.xAdvances[i] = value;
                  } else if (attribute == 6) {
                     this.yAdvances[i] = value;
                  }
               }
            }
         }

         // This byte is read only to move past it.
         stream.readUnsignedByte();
         this.sequenceCount = stream.readUnsignedByte();
         // These totals size the flat part arrays; they must cover the sum of rowCount times
         // partCount over all sequences, or an index error ends loading silently.
         int totalParts = stream.readInt();
         int totalExtra = stream.readInt();
         this.loops = new boolean[this.sequenceCount];
         this.layered = new boolean[this.sequenceCount];
         this.flipped = new boolean[this.sequenceCount];
         this.hasExtra = new boolean[this.sequenceCount];
         this.cycleTicks = new int[this.sequenceCount];
         this.ticksPerFrame = new int[this.sequenceCount];
         this.durations = new int[this.sequenceCount];
         this.partCount = new int[this.sequenceCount];
         this.rowCount = new int[this.sequenceCount];
         this.partFrameIds = new short[totalParts];
         this.partX = new short[totalParts];
         this.partY = new short[totalParts];
         this.extraX = new short[totalExtra];
         this.extraY = new short[totalExtra];
         this.sequenceStarts = new int[this.sequenceCount];
         this.rowStarts = new int[this.sequenceCount][];
         int partIndex = 0;
         int extraIndex = 0;

         for (int seq = 0; seq < this.sequenceCount; seq++) {
            int seqFlags;
            // Bit 0: part coordinates are stored as shorts instead of bytes.
            int wideCoords = (seqFlags = stream.readUnsignedByte()) & 1;
            // Sequence flag bits: 2 loops, 4 mirrors, 8 interpolates between rows, 32 adds
            // per-part extra offsets.
            this.loops[seq] = (seqFlags & 2) != 0;
            this.flipped[seq] = (seqFlags & 4) != 0;
            this.layered[seq] = (seqFlags & 8) != 0;
            this.hasExtra[seq] = (seqFlags & 32) != 0;
            this.durations[seq] = stream.readUnsignedShort();
            this.partCount[seq] = stream.readUnsignedByte();
            this.rowCount[seq] = stream.readUnsignedByte();
            // The +1 keeps the divisor nonzero and keeps time / ticksPerFrame below rowCount.
            // Example: duration 30, 4 rows gives 8, and the last time 29 maps to row 3. A rowCount
            // of 0 throws and ends loading.
            this.ticksPerFrame[seq] = this.durations[seq] / this.rowCount[seq] + 1;
            // Extra tables exist only once some sequence has extras; they stay null when none
            // does.
            if (this.extraStarts == null && this.hasExtra[seq]) {
               this.extraStarts = new int[this.sequenceCount];
               this.extraRowStarts = new int[this.sequenceCount][];
            }

            // Entry 0 stays 0. Each entry is an offset relative to the sequence's start, so row r
            // begins r * partCount parts in.
            this.rowStarts[seq] = new int[this.rowCount[seq]];
            if (this.hasExtra[seq]) {
               this.extraRowStarts[seq] = new int[this.rowCount[seq]];
            }

            int rowPart = 0;
            int rowExtra = 0;

            // Each part record is a frame id byte, then x and y, then two signed extra bytes when
            // the sequence has extras.
            for (int row = 0; row < this.rowCount[seq]; row++) {
               for (int col = 0; col < this.partCount[seq]; col++) {
                  this.partFrameIds[partIndex] = (short)stream.readUnsignedByte();
                  this.partX[partIndex] = wideCoords != 0 ? stream.readShort() : stream.readByte();
                  this.partY[partIndex] = wideCoords != 0 ? stream.readShort() : stream.readByte();
                  partIndex++;
                  rowPart++;
                  if (this.hasExtra[seq]) {
                     this.extraX[extraIndex] = stream.readByte();
                     this.extraY[extraIndex] = stream.readByte();
                     extraIndex++;
                     rowExtra++;
                  }
               }

               // The start of the next row is its running count once this row is done, so no entry
               // is written past the last row.
               if (row < this.rowCount[seq] - 1) {
                  this.rowStarts[seq][row + 1] = rowPart;
                  if (this.hasExtra[seq]) {
                     this.extraRowStarts[seq][row + 1] = rowExtra;
                  }
               }
            }

            // sequenceStarts[0] stays 0; later sequences start where the previous one's parts
            // ended.
            if (seq < this.sequenceCount - 1) {
               this.sequenceStarts[seq + 1] = partIndex;
               if (this.extraStarts != null) {
                  this.extraStarts[seq + 1] = extraIndex;
               }
            }
         }

         // The stream is closed only when parsing finishes; a failure leaves it to the catch.
         stream.close();
      } catch (Exception e) {
      }
   }

   /**
    * Frame flag bit 2 swaps the stored width and height, so the displayed width is the stored
    * height.
    */
   public final int getWidth(int frame) {
      return (this.frameFlags[frame] & 2) != 0 ? this.heights[frame] : this.widths[frame];
   }

   public final int getHeight(int frame) {
      return (this.frameFlags[frame] & 2) == 0 ? this.heights[frame] : this.widths[frame];
   }

   /**
    * Flat index into partFrameIds, partX and partY for one part of one row.
    */
   public final int getPartIndex(int seq, int row, int index) {
      return this.sequenceStarts[seq] + this.rowStarts[seq][row] + index;
   }

   /**
    * Returns {x, y} of one part relative to the sprite origin, with x negated for mirrored
    * sequences. Non-layered sequences use the stored position as is.
    */
   public final int[] getPartPosition(int seq, int row, int part, int time) {
      boolean flip = this.flipped[seq];
      int partIndex = this.sequenceStarts[seq] + this.rowStarts[seq][row] + part;
      if (this.layered[seq]) {
         boolean hasExtra = this.hasExtra[seq];
         int extraIndex = 0;
         if (hasExtra) {
            extraIndex = this.extraStarts[seq] + this.extraRowStarts[seq][row];
         }

         // partCount steps to the same part in the next row. On the last row, a looping sequence
         // steps back to row 0, and a non-looping one adds 0 and holds still. Example: 3 parts, 4
         // rows, row 3 gives an offset of -9.
         int rowOffset = this.partCount[seq];
         if (row + 1 >= this.rowCount[seq]) {
            if (this.loops[seq]) {
               rowOffset = -row * rowOffset;
            } else {
               rowOffset = 0;
            }
         }

         // Fraction of the way to the next row. Example: partX 10 then 20, ticksPerFrame 8, tick
         // 12: localTick 4, so x = 10 + 10*4/8 = 15.
         int localTick = this.tick % this.ticksPerFrame[seq];
         if (flip) {
            if (hasExtra) {
               return new int[]{
                  -this.extraX[extraIndex] - this.partX[partIndex] - (this.partX[partIndex + rowOffset] - this.partX[partIndex]) * localTick / this.ticksPerFrame[seq],
                  this.extraY[extraIndex] + this.partY[partIndex] + (this.partY[partIndex + rowOffset] - this.partY[partIndex]) * localTick / this.ticksPerFrame[seq]
               };
            } else {
               return new int[]{
                  -(this.partX[partIndex] + (this.partX[partIndex + rowOffset] - this.partX[partIndex]) * localTick / this.ticksPerFrame[seq]),
                  this.partY[partIndex] + (this.partY[partIndex + rowOffset] - this.partY[partIndex]) * localTick / this.ticksPerFrame[seq]
               };
            }
         } else if (hasExtra) {
            return new int[]{
               this.extraX[extraIndex] + (this.partX[partIndex] + (this.partX[partIndex + rowOffset] - this.partX[partIndex]) * localTick / this.ticksPerFrame[seq]),
               this.extraY[extraIndex] + (this.partY[partIndex] + (this.partY[partIndex + rowOffset] - this.partY[partIndex]) * localTick / this.ticksPerFrame[seq])
            };
         } else {
            return new int[]{
               this.partX[partIndex] + (this.partX[partIndex + rowOffset] - this.partX[partIndex]) * localTick / this.ticksPerFrame[seq],
               this.partY[partIndex] + (this.partY[partIndex + rowOffset] - this.partY[partIndex]) * localTick / this.ticksPerFrame[seq]
            };
         }
      } else if (flip) {
         return new int[]{-this.partX[partIndex], this.partY[partIndex]};
      } else {
         return new int[]{this.partX[partIndex], this.partY[partIndex]};
      }
   }

   /**
    * Returns {minX, minY, maxX, maxY} over the row's parts from stored positions only, ignoring
    * interpolation, mirroring and extras. Frames with flag bit 2 use swapped extents.
    */
   public final int[] getBounds(int seq, int row) {
      // Sentinel extremes; a row with zero parts returns them unchanged.
      int[] bounds = new int[]{16777215, 16777215, -16777215, -16777215};
      int partIndex = this.sequenceStarts[seq] + this.rowStarts[seq][row];

      for (int partIdx = 0; partIdx < this.partCount[seq]; partIdx++) {
         int frameId = this.partFrameIds[partIndex];
         if ((this.frameFlags[frameId] & 2) == 0) {
            if (this.partX[partIndex] < bounds[0]) {
               bounds[0] = this.partX[partIndex];
            }

            if (this.partY[partIndex] < bounds[1]) {
               bounds[1] = this.partY[partIndex];
            }

            if (this.partX[partIndex] + this.widths[frameId] > bounds[2]) {
               bounds[2] = this.partX[partIndex] + this.widths[frameId];
            }

            if (this.partY[partIndex] + this.heights[frameId] > bounds[3]) {
               bounds[3] = this.partY[partIndex] + this.heights[frameId];
            }
         } else {
            if (this.partX[partIndex] < bounds[0]) {
               bounds[0] = this.partX[partIndex];
            }

            if (this.partY[partIndex] < bounds[1]) {
               bounds[1] = this.partY[partIndex];
            }

            if (this.partX[partIndex] + this.heights[frameId] > bounds[2]) {
               bounds[2] = this.partX[partIndex] + this.heights[frameId];
            }

            if (this.partY[partIndex] + this.widths[frameId] > bounds[3]) {
               bounds[3] = this.partY[partIndex] + this.widths[frameId];
            }
         }

         partIndex++;
      }

      return bounds;
   }

   /**
    * Hook called by load with the image before parsing; the base does nothing.
    */
   protected void onImageLoaded(Image image) {
   }

   /**
    * The base keeps no image, so it returns null.
    */
   public Image getImage() {
      return null;
   }

   /**
    * Shared by every instance; paintFrame calls through it, so it must be set before painting.
    */
   public static void setGraphics(Graphics g) {
      graphics = g;
   }

   /**
    * Wraps time for looping sequences and clamps it to the last tick otherwise, stores it as the
    * interpolation tick, and returns the row. Example: duration 30, 4 rows, request 35 gives row 0
    * when looping (time 5) and row 3 otherwise (time 29).
    */
   public final int setTime(int seq, int requested) {
      try {
         int time = requested;
         if (requested >= this.durations[seq]) {
            if (this.loops[seq]) {
               time = requested % this.durations[seq];
            } else {
               time = this.durations[seq] - 1;
            }
         }

         this.tick = time;
         return time / this.ticksPerFrame[seq];
      } catch (Exception e) {
         // A bad sequence index or zero duration returns row 0. If the failure comes before the
         // assignment, tick keeps its old value.
         return 0;
      }
   }

   public void drawFrame(int x, int y, int frame) {
   }

   public void drawFrameInClip(int x, int y, int frame) {
   }

   /**
    * Resets the clip and keeps the sequence's own mirroring.
    */
   public final void paint(int x, int y, int seq, int row) {
      this.paintFrame(x, y, seq, row, 0);
   }

   // Flag 1 keeps the current clip, flag 2 inverts the sequence's mirroring.
   public final void paintFrame(int x, int y, int seq, int row, int flags) {
      boolean flip = this.flipped[seq];
      if ((flags & 1) == 0) {
         // The clip starts at device position 0,0 whatever the current translation, covering a
         // 4095 by 4095 area.
         graphics.setClip(-graphics.getTranslateX(), -graphics.getTranslateY(), 4095, 4095);
      }

      if ((flags & 2) != 0) {
         flip = !flip;
      }

      // Parts of the row are drawn in storage order, each through a hook with its frame id.
      int partIndex = this.sequenceStarts[seq] + this.rowStarts[seq][row];
      if (this.layered[seq]) {
         boolean hasExtra = this.hasExtra[seq];
         int extraIndex = 0;
         if (hasExtra) {
            extraIndex = this.extraStarts[seq] + this.extraRowStarts[seq][row];
         }

         // Same next-row stepping as in getPartPosition, including the wrap to row 0 and the hold
         // on the last row.
         int rowOffset = this.partCount[seq];
         if (row + 1 >= this.rowCount[seq]) {
            if (this.loops[seq]) {
               rowOffset = -row * rowOffset;
            } else {
               rowOffset = 0;
            }
         }

         int localTick = this.tick % this.ticksPerFrame[seq];
         int partIdx;
         if (flip) {
            if (hasExtra) {
               // The counter only counts partCount draws; partIndex and extraIndex advance
               // together so each part is paired with its own extra offset.
               for (partIdx = this.partCount[seq]; --partIdx >= 0; extraIndex++) {
                  // Offsets are subtracted from x so the whole row is mirrored around the given x;
                  // the hook is expected to mirror the frame image itself.
                  this.drawPartMirrored(
                     x - this.extraX[extraIndex] - this.partX[partIndex]
                        - (this.partX[partIndex + rowOffset] - this.partX[partIndex]) * localTick / this.ticksPerFrame[seq],
                     y
                        + this.extraY[extraIndex]
                        + this.partY[partIndex]
                        + (this.partY[partIndex + rowOffset] - this.partY[partIndex]) * localTick / this.ticksPerFrame[seq],
                     this.partFrameIds[partIndex]
                  );
                  partIndex++;
               }
            } else {
               // Same interpolation as above, without extras.
               for (partIdx = this.partCount[seq]; --partIdx >= 0; partIndex++) {
                  this.drawPartMirrored(
                     x
                        - (
                           this.partX[partIndex]
                              + (this.partX[partIndex + rowOffset] - this.partX[partIndex]) * localTick / this.ticksPerFrame[seq]
                        ),
                     y
                        + (
                           this.partY[partIndex]
                              + (this.partY[partIndex + rowOffset] - this.partY[partIndex]) * localTick / this.ticksPerFrame[seq]
                        ),
                     this.partFrameIds[partIndex]
                  );
               }
            }
         } else if (hasExtra) {
            // Extra offsets are added on top of the interpolated part position.
            for (partIdx = this.partCount[seq]; --partIdx >= 0; extraIndex++) {
               this.drawPart(
                  x + this.extraX[extraIndex]
                     + (this.partX[partIndex] + (this.partX[partIndex + rowOffset] - this.partX[partIndex]) * localTick / this.ticksPerFrame[seq]),
                  y + this.extraY[extraIndex]
                     + (this.partY[partIndex] + (this.partY[partIndex + rowOffset] - this.partY[partIndex]) * localTick / this.ticksPerFrame[seq]),
                  this.partFrameIds[partIndex]
               );
               partIndex++;
            }
         } else {
            for (partIdx = this.partCount[seq]; --partIdx >= 0; partIndex++) {
               this.drawPart(
                  x + (this.partX[partIndex] + (this.partX[partIndex + rowOffset] - this.partX[partIndex]) * localTick / this.ticksPerFrame[seq]),
                  y + (this.partY[partIndex] + (this.partY[partIndex + rowOffset] - this.partY[partIndex]) * localTick / this.ticksPerFrame[seq]),
                  this.partFrameIds[partIndex]
               );
            }
         }
      } else if (flip) {
         // Non-layered sequences draw stored positions and ignore tick.
         for (int partIdx = this.partCount[seq]; --partIdx >= 0; partIndex++) {
            this.drawPartMirrored(x - this.partX[partIndex], y + this.partY[partIndex], this.partFrameIds[partIndex]);
         }
      } else {
         for (int partIdx = this.partCount[seq]; --partIdx >= 0; partIndex++) {
            this.drawPart(x + this.partX[partIndex], y + this.partY[partIndex], this.partFrameIds[partIndex]);
         }
      }
   }

   public void drawFrameByClip(int x, int y, int frame) {
   }

   /**
    * Draw hook for one unmirrored part at the computed screen position; the base draws nothing.
    */
   public void drawPart(int x, int y, int frame) {
   }

   /**
    * Draw hook for one mirrored part; the base draws nothing.
    */
   public void drawPartMirrored(int x, int y, int frame) {
   }
}
