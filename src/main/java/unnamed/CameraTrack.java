/*
 * Runs the in-play snooker screen. It turns key events into changes of camera, cue offset and shot
 * state, draws the table scene and soft-key bar each frame, and saves or restores a match in
 * progress. Painting goes paint2 → drawScene, which applies the camera for aimMode, draws
 * background images, overlay paths, an optional target ring and then the balls. Nearly all state
 * is static and shared with SnookerGame and SnookerGame2, and values are 16.16 fixed point, so
 * 65536 stands for 1.0. saveState and loadState must write and read the same fields in the same
 * order.
 */
package unnamed;

import com.slg.j2me.game.GameApp;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CameraTrack extends GameScreen implements Handler {
   public static SnookerGame state;
   public static boolean conceded = false;
   public static boolean hasSelection = false;
   public static int currentChoice = 0;
   public static int gameMode = -1;
   public static int[] aimDelta = new int[2];
   public static int frameTotal = 1;
   /**
    * Stepped by 11946 per key press in state 2; on key release mulDivFixed snaps it to a multiple
    * of one third of a unit.
    */
   public static int cueOffsetX = 0;
   public static int cueOffsetY = 0;
   /**
    * 16.16 fixed point, so the start value 32768 is 0.5; state 3 keys step it by 512 and release
    * snaps it to a multiple of 1/28.
    */
   public static int fixedOne = 32768;
   public static Image aimImage;
   public static Image ballImage;
   /**
    * Indexed through SnookerGame.clampIndex(ball); drawBalls picks each sprite's frame from the
    * ball's projected depth.
    */
   private static Sprite2[] ballSprites = new Sprite2[8];
   private static Sprite2 cueSprite;
   private static Sprite2 layerA;
   private static Sprite2 cueSprite2;
   private static Sprite2[] markerSprites = new Sprite2[2];
   public static final String[] gameModeNames = new String[]{"", "practice", "time", "trick", "talent", "venue"};
   public static MenuGroup dialog = null;
   public static boolean dialogOpen = false;
   public static boolean dialogClosing = false;
   private boolean highlightFlag = false;
   /**
    * Kept between 0 and 2 by the up and down keys in state 1.
    */
   public static int cameraMode = 0;
   /**
    * 0 draws every ball at one fixed depth, in ball order, with clipped layerA underlays; 1 to 14
    * index cameraMatrices and modeLevels and draw balls sorted by depth.
    */
   public static int aimMode = 0;
   /**
    * Holds the last non-zero aimMode while aimMode is 0, so the keyFlags 8 press can return to it.
    */
   public static int attemptState = 1;
   /**
    * 0 while aimMode is 0 and 1 while a numbered camera is shown; camera cycling in keyPressed2
    * works only at 1.
    */
   public static int ballAnimState = 0;
   public static int activeBall = 0;
   private static int overlayOffsetX;
   private static int overlayHeight;
   public static int gamePhase = 1;
   public static int aimAngle = 0;
   public static boolean autoRetry = false;
   public static byte[] frameData;
   public static int maxFrame = 0;
   public static byte[] currentSnapshot;
   public static Vector currentReplay = new Vector();
   public static Vector bestBreak = new Vector();
   private static boolean idleFlag = false;
   public static int clipTimer = 0;
   private static int[] baseVec = new int[2];
   private static int[] rightKeys = new int[2];
   public static int cameraY;
   public static int cameraRange;
   public static int bottomOffset;
   public static int[][][] cameraMatrices;
   public static final int[] modeLevels;
   public static final int[] axisC;
   public static int[] ballRowIndex;
   private static int labelOffset;
   public static int[] anchorPoint;
   public static int[] arcTo;
   public static int[] anchorPos;
   public static boolean aimLocked;
   private static int[] projectedCorners;
   private static final int[][] outerRing;
   private static int[][] innerRing;
   private static int[][] cornerPoints;
   private static int[][] ballPoints;
   private static int[] drawOrder;
   /**
    * One bit per ball, set when its projection succeeded and it passed the distance test in
    * drawBalls.
    */
   private static int visibleMask;
   /**
    * While true, drawBalls resets drawOrder and reprojects every active ball, not only those whose
    * bit is set in SnookerGame.hitCount.
    */
   public static boolean isDirty;
   /**
    * Clip rectangle as x, y, width, height in pixels, rebuilt in aimMode 0 from the projected
    * GeometryUtil.points[0] and [1].
    */
   private static int[] labelOffsets;
   public static String leftLabel;
   public static String rightLabel;
   public static int leftIcon;
   public static int rightIcon;
   /**
    * Set when a new label text differs from the one shown; drawLabels clears it and
    * playerTwoBounce once bounceAmount reaches 65536.
    */
   public static boolean leftLabelChanged;
   public static boolean playerTwoBounce;
   /**
    * Slide-in amount for changed labels, from 0 to 65536.
    */
   private static int bounceAmount;

   /**
    * Centres text with half the spare width: text 60 wide on a 240-pixel screen starts at x 90.
    * The measured rect is reused as the draw rect.
    */
   private static void drawCenteredLabel(Graphics graphics, BitmapFont font, String text, int top) {
      Rect bounds;
      (bounds = font.measure(text)).x = (short)(screenWidth - bounds.width >> 1);
      bounds.y = (short)top;
      font.draw(graphics, text, bounds.x, bounds.y, bounds);
   }

   // Precomputes the points of the arc drawn by drawOverlays.
   private static void buildInnerRing() {
      // radius 753664 is 11.5 and step works out to 1048576 (16.0), so point i uses a sine
      // argument of 16*i plus a fixed offset.
      int radius = 753664;
      int step = (int)(549755813888L / (8 << 16));
      int offsetY = -2703644;

      // Index runs 0 to 8 inclusive, so innerRing needs at least nine rows.
      for(int index = 0; index <= 8; ++index) {
         int angle = index < 0?-(-index << 16):index << 16;
         // 64-bit fixed multiply shifted right 16. When bit 27 of the two operands differs, it
         // shifts the magnitude and negates it, so such products round toward zero.
         int scaled = ((angle ^ step) & 134217728) != 0?-((int)((long)(-angle) * (long)step >> 16)):(int)((long)angle * (long)step >> 16);
         int first = BitIndex.sin(scaled + 4194304);
         // The second argument is offset by a further 4194304. x comes from first and y from
         // second, both scaled by radius, with y moved by offsetY; z stays 0.
         int second = BitIndex.sin(scaled + 4194304 + 4194304);
         innerRing[index][0] = (((first ^ radius) & 134217728) != 0?-((int)((long)(-first) * (long)radius >> 16)):(int)((long)first * (long)radius >> 16)) + 0;
         innerRing[index][1] = (((second ^ radius) & 134217728) != 0?-((int)((long)(-second) * (long)radius >> 16)):(int)((long)second * (long)radius >> 16)) + offsetY;
         innerRing[index][2] = 0;
      }

   }

   /**
    * Draws both rings over their full length, then three dots on x 0 at fixed y positions.
    */
   private void drawOverlays(Graphics graphics) {
      drawOutlinedPath(graphics, outerRing, 0, outerRing.length);
      drawOutlinedPath(graphics, innerRing, 0, innerRing.length);
      drawDot(graphics, 0, 0);
      drawDot(graphics, 0, 2378206);
      drawDot(graphics, 0, 3768604);
   }

   // Sorts the draw order by depth, largest depth first.
   private static void sortDrawOrder(int[] order, int[][] points) {
      // Bubble sort on index 2 of each point, over the first SnookerGame.ballCount entries only.
      int low = 0;
      int high = SnookerGame.ballCount - 1;

      while(low < high) {
         int end = high;
         int start = low;
         // low starts each pass at order.length, so a pass with no swaps leaves low ≥ high and
         // ends the loop. Otherwise the first swap pulls low back to one before it, and the next
         // pass starts there. Depths 1,3,2 become 3,1,2 then 3,2,1, and a clean pass ends it.
         low = order.length;

         for(int pos = start; pos < end; ++pos) {
            // Strict < keeps equal depths in their current order.
            if(points[order[pos]][2] < points[order[pos + 1]][2]) {
               int swap = order[pos];
               order[pos] = order[pos + 1];
               order[pos + 1] = swap;
               if(pos < low) {
                  if((low = pos - 1) < 0) {
                     low = 0;
                  }
               } else if(pos > high) {
                  high = pos + 1;
               }
            }
         }
      }

   }

   private static void drawBalls(Graphics graphics) {
      // A dirty pass rebuilds visibility from scratch and resets drawOrder to 0..ballCount-1.
      if(isDirty) {
         visibleMask = 0;
      }

      int newlyVisible = 0;

      for(int ball = 0; ball < SnookerGame.ballCount; ++ball) {
         if(isDirty) {
            drawOrder[ball] = ball;
         }

         if((SnookerGame.activeMask & 1 << ball) != 0) {
            // Only balls flagged in SnookerGame.hitCount are reprojected on a clean pass; the rest
            // keep their last projected point.
            if(isDirty || (SnookerGame.hitCount & 1 << ball) != 0) {
               // Large default depth for the case where project fails; such a ball stays hidden.
               ballPoints[ball][2] = 16777216;
               visibleMask &= ~(1 << ball);
               if(MathUtil2.project(ballPoints[ball], SnookerGame.ballPos[ball])) {
                  visibleMask |= 1 << ball;
                  ++newlyVisible;
               }

               // aimMode 0 overwrites the depth with one constant, so every ball uses the same
               // sprite frame.
               if(aimMode == 0) {
                  ballPoints[ball][2] = 54067;
               } else if(SnookerGame.ballPos[ball][2] < 0) {
                  int dx = SnookerGame.ballPos[ball][0] - cameraMatrices[aimMode][3][0] < 0?-(SnookerGame.ballPos[ball][0] - cameraMatrices[aimMode][3][0]):SnookerGame.ballPos[ball][0] - cameraMatrices[aimMode][3][0];
                  int dy = SnookerGame.ballPos[ball][1] - cameraMatrices[aimMode][3][1] < 0?-(SnookerGame.ballPos[ball][1] - cameraMatrices[aimMode][3][1]):SnookerGame.ballPos[ball][1] - cameraMatrices[aimMode][3][1];
                  // A ball whose z is below 0 is hidden when the larger of its x and y distances
                  // from row 3 of the current camera matrix exceeds 2359296 (36.0).
                  if((dx > dy?dx:dy) > 2359296) {
                     visibleMask &= ~(1 << ball);
                     --newlyVisible;
                  }
               }
            }
         } else {
            ballPoints[ball][2] = 16777216;
            visibleMask &= ~(1 << ball);
         }
      }

      // aimMode 0 never clears isDirty here, so every frame in that mode reprojects all active
      // balls and skips the sort.
      if(aimMode == 0) {
         projectedCorners[0] = GeometryUtil.points[0][0];
         projectedCorners[1] = GeometryUtil.points[0][1];
         projectedCorners[2] = 73728;
         MathUtil2.project(cornerPoints[0], projectedCorners);
         projectedCorners[0] = GeometryUtil.points[1][0];
         projectedCorners[1] = GeometryUtil.points[1][1];
         projectedCorners[2] = 73728;
         MathUtil2.project(cornerPoints[1], projectedCorners);
         // Pixel values truncate toward zero; the rect spans the two projected corners, grown by 2
         // pixels on each side (hence -2 and +4).
         labelOffsets[0] = (cornerPoints[0][0] < 0?-(-cornerPoints[0][0] >> 16):cornerPoints[0][0] >> 16) - 2;
         labelOffsets[1] = (cornerPoints[1][1] < 0?-(-cornerPoints[1][1] >> 16):cornerPoints[1][1] >> 16) - 2;
         labelOffsets[2] = (cornerPoints[1][0] - cornerPoints[0][0] < 0?-(-(cornerPoints[1][0] - cornerPoints[0][0]) >> 16):cornerPoints[1][0] - cornerPoints[0][0] >> 16) + 4;
         labelOffsets[3] = (cornerPoints[0][1] - cornerPoints[1][1] < 0?-(-(cornerPoints[0][1] - cornerPoints[1][1]) >> 16):cornerPoints[0][1] - cornerPoints[1][1] >> 16) + 4;
      } else if(isDirty || newlyVisible > 0) {
         sortDrawOrder(drawOrder, ballPoints);
         isDirty = false;
      }

      // This pass runs before the ball pass, so cueSprite and layerA images end up beneath the
      // balls.
      if(cueSprite != null) {
         for(int slot = 0; slot < SnookerGame.ballCount; ++slot) {
            int ball = aimMode == 0?slot:drawOrder[slot];
            if((visibleMask & 1 << ball) != 0) {
               // 16.16 to pixels, truncating toward zero: -98304 (-1.5) gives -1.
               int screenX = ballPoints[ball][0] < 0?-(-ballPoints[ball][0] >> 16):ballPoints[ball][0] >> 16;
               int screenY = ballPoints[ball][1] < 0?-(-ballPoints[ball][1] >> 16):ballPoints[ball][1] >> 16;
               if(aimMode != 0) {
                  // Only balls whose z equals 73728 get a cueSprite image, shifted down by half
                  // the height gap between ball frame and cueSprite frame.
                  if(SnookerGame.ballPos[ball][2] == 73728) {
                     // Depth maps to a frame index: with 8 frames, depth 54067 gives 54067*8>>16 =
                     // 6, clamped to 0..7, and frame 7-6 = 1. Larger depth gives a lower frame.
                     int scaledDepth = ballPoints[ball][2] * cueSprite.frameCount;
                     int depthFrame = scaledDepth < 0?-(-scaledDepth >> 16):scaledDepth >> 16;
                     int clamped = depthFrame < 0?0:(depthFrame > cueSprite.frameCount - 1?cueSprite.frameCount - 1:depthFrame);
                     int frame = cueSprite.frameCount - 1 - clamped;
                     int drawX = screenX - (cueSprite.frameWidth(frame) >> 1);
                     int drawY = screenY + (ballSprites[0].frameHeight(frame) - cueSprite.frameHeight(frame) >> 1);
                     cueSprite.draw(graphics, frame, drawX, drawY);
                  }
               } else {
                  // In aimMode 0 the layerA image moves with world position, by x/12 right and
                  // y/18 up in pixels, and is clipped to labelOffsets.
                  int drawX = screenX + ((SnookerGame.ballPos[ball][0] < 0?-(-SnookerGame.ballPos[ball][0] >> 16):SnookerGame.ballPos[ball][0] >> 16) / 12 - (layerA.frameWidth(0) >> 1));
                  int drawY = screenY + (-(SnookerGame.ballPos[ball][1] < 0?-(-SnookerGame.ballPos[ball][1] >> 16):SnookerGame.ballPos[ball][1] >> 16) / 18 - (layerA.frameHeight(0) >> 1));
                  layerA.drawClipped(graphics, 0, drawX, drawY, labelOffsets);
               }
            }
         }
      }

      // Second pass draws the balls themselves in the same order, centred on their projected
      // point.
      for(int slot = 0; slot < SnookerGame.ballCount; ++slot) {
         int ball = aimMode == 0?slot:drawOrder[slot];
         if((visibleMask & 1 << ball) != 0) {
            int spriteIndex = SnookerGame.clampIndex(ball);
            int screenX = ballPoints[ball][0] < 0?-(-ballPoints[ball][0] >> 16):ballPoints[ball][0] >> 16;
            int screenY = ballPoints[ball][1] < 0?-(-ballPoints[ball][1] >> 16):ballPoints[ball][1] >> 16;
            int scaledDepth = ballPoints[ball][2] * ballSprites[spriteIndex].frameCount;
            int depthFrame = scaledDepth < 0?-(-scaledDepth >> 16):scaledDepth >> 16;
            int clamped = depthFrame < 0?0:(depthFrame > ballSprites[spriteIndex].frameCount - 1?ballSprites[spriteIndex].frameCount - 1:depthFrame);
            int frame = ballSprites[spriteIndex].frameCount - 1 - clamped;
            ballSprites[spriteIndex].draw(graphics, frame, screenX - (ballSprites[spriteIndex].frameWidth(frame) >> 1), screenY - (ballSprites[spriteIndex].frameHeight(frame) >> 1));
         }
      }

   }

   /**
    * Draws the scene, then cueSprite2 at toScreenX(4) for both coordinates when highlightFlag is
    * set.
    */
   private void drawFrame2(Graphics graphics) {
      this.drawScene(graphics);
      if(this.highlightFlag) {
         cueSprite2.draw(graphics, 0, toScreenX(4), toScreenX(4));
      }

   }

   private void drawScene(Graphics graphics) {
      // The camera is applied before anything is projected, and the aim is frozen while a dialog
      // is open.
      this.applyCamera(aimMode);
      if(!dialogOpen) {
         this.updateAim();
      }

      if(Sprite2.clipDirty) {
         // Resets the clip to twice the screen size so that a clip left by Sprite2 drawing does
         // not cut off the frame.
         graphics.setClip(0, 0, screenWidth * 2, screenHeight * 2);
         Sprite2.clipDirty = false;
      }

      if(aimMode != 0) {
         // Transform 2 is the MIDP mirror transform, applied when modeLevels is 0 for this camera;
         // anchor 20 is TOP|LEFT.
         int transform = modeLevels[aimMode] == 0?2:0;
         if(aimImage != null) {
            graphics.drawRegion(aimImage, 0, 0, aimImage.getWidth(), aimImage.getHeight(), transform, 0, 0, 20);
         } else {
            // Without aimImage, black fills the area above the overlay band.
            ColorUtil.setColor(graphics, 0);
            graphics.fillRect(0, 0, screenWidth, screenHeight - overlayHeight);
         }

         if(ballImage != null) {
            graphics.drawRegion(ballImage, 0, 0, screenWidth, overlayHeight, transform, 0, overlayOffsetX, 20);
         }
      } else if(ballImage != null) {
         // Scrolls the image with the camera. For example, cameraRange 100, cameraY 20 and
         // bottomOffset 0 put it at y -80; with overlayHeight 300 it ends at 220, so black fills
         // from 220 down on a 320-high screen.
         int imageY = -cameraRange + cameraY + bottomOffset;
         graphics.drawImage(ballImage, 0, imageY, 20);
         if(imageY + overlayHeight < screenHeight) {
            ColorUtil.setColor(graphics, 0);
            graphics.fillRect(0, imageY + overlayHeight, screenWidth, screenHeight);
         }
      }

      this.drawOverlays(graphics);
      // For shot type 4 in states 5 and 12, a ring marks savedPos. It is green (0x00FF00) while
      // ball 0 lies within aimTolerance of that point and red (0xFF0000) otherwise.
      if(SnookerGame.shotType == 4 && SnookerGame.aimTolerance > 0 && (state.state == 5 || state.state == 12)) {
         // Squares are shifted back to 16.16 before summing, then square-rooted.
         int distance = BitIndex.sqrt((int)((long)(SnookerGame.savedPos[0] - SnookerGame.ballPos[0][0]) * (SnookerGame.savedPos[0] - SnookerGame.ballPos[0][0]) >> 16) + (int)((long)(SnookerGame.savedPos[1] - SnookerGame.ballPos[0][1]) * (SnookerGame.savedPos[1] - SnookerGame.ballPos[0][1]) >> 16));
         int color = distance < SnookerGame.aimTolerance?65280:16711680;
         drawRing(graphics, SnookerGame.savedPos[0], SnookerGame.savedPos[1], 73728, SnookerGame.aimTolerance, color);
      }

      // Balls are drawn after the background and overlays, and before paintShape and drawFrame.
      drawBalls(graphics);
      this.paintShape(graphics);
      this.drawFrame(graphics);
   }

   /**
    * Chooses the soft-key texts and icons for a state. Labels left null hide that button, and
    * icons keep their old value when a label is null.
    */
   private static void setButtonLabels(int mode) {
      String leftText = null;
      String rightText = null;
      switch(mode) {
      case -1:
         rightText = "CLOSE";
         rightIcon = 1;
         break;
      case 1:
      case 2:
      case 3:
         leftText = "VIEW";
         leftIcon = 5;
         // This tests state.state, not the mode argument, to choose MENU or BACK.
         if(state.state <= 1 && !SnookerGame.placeMode) {
            rightText = "MENU";
            rightIcon = 4;
            break;
         }

         rightText = "BACK";
         rightIcon = 2;
         break;
      case 4:
         rightText = "MENU";
         rightIcon = 4;
         break;
      case 5:
         leftText = "OK";
         leftIcon = 0;
         if(SnookerGame2.gameMode != 4) {
            rightText = "REPLAY";
            rightIcon = 3;
         }
         break;
      case 6:
         // SKIP is hidden only for shot types 3 and 4 while replayPhase is 0.
         if(SnookerGame.shotType != 3 && SnookerGame.shotType != 4 || SnookerGame.replayPhase != 0) {
            leftText = "SKIP";
            leftIcon = 6;
         }

         rightText = "MENU";
         rightIcon = 4;
         break;
      case 8:
         leftText = "SHOOT";
         leftIcon = 0;
         rightText = "MENU";
         rightIcon = 4;
         break;
      case 9:
      case 10:
         leftText = "VIEW";
         leftIcon = 5;
         rightText = "MENU";
         rightIcon = 4;
         break;
      case 12:
         leftText = "OK";
         leftIcon = 0;
         rightText = "REPLAY";
         rightIcon = 3;
         break;
      // Unlisted states clear both labels.
      default:
         break;
      }

      // A null label never starts a bounce; a change to new text does.
      if(leftText != null && !leftText.equals(leftLabel)) {
         leftLabelChanged = true;
      }

      if(rightText != null && !rightText.equals(rightLabel)) {
         playerTwoBounce = true;
      }

      leftLabel = leftText;
      rightLabel = rightText;
   }

   private static void drawLabels(Graphics graphics) {
      // Buttons sit one font band above the bottom of the screen.
      int labelY = screenHeight - Assets.buttonFont.bandHeight(0);
      SnookerGame2.barSprite.draw(graphics, 0, 0, SnookerGame2.barTop);
      if(dialogOpen) {
         // With a dialog open, only the right button shows, drawn with bounce 0.
         bounceAmount = 0;
         Assets.drawButton(graphics, 1, rightLabel, labelY, 0, rightIcon);
         return;
      }

      // Before stateTicks passes 196608 (3.0), the bounce follows 65536 - aimAngle. After that it
      // ramps with stateTicks: at 229376 (3.5) it is 32768, and it is capped at 65536, which ends
      // the bounce.
      bounceAmount = 65536 - aimAngle;
      if(state.stateTicks > 196608) {
         bounceAmount = state.stateTicks - 196608 < 0?0:(state.stateTicks - 196608 > 65536?65536:state.stateTicks - 196608);
         if(bounceAmount == 65536) {
            leftLabelChanged = false;
            playerTwoBounce = false;
         }
      }

      if(leftLabel != null) {
         // Only a label that changed uses the bounce value; an unchanged one draws fully placed at
         // 65536.
         Assets.drawButton(graphics, 0, leftLabel, labelY, leftLabelChanged?bounceAmount:65536, leftIcon);
      }

      if(rightLabel != null) {
         Assets.drawButton(graphics, 1, rightLabel, labelY, playerTwoBounce?bounceAmount:65536, rightIcon);
      }

   }

   public final void paint2(Graphics graphics) {
      if(state.state == 6 && !SnookerGame.firstTurn) {
         this.drawFrame2(graphics);
      } else {
         this.drawScene(graphics);
      }

      // Any dialog is painted after the scene, so it sits on top.
      if(dialogOpen) {
         SnookerGame2.paintMenu(graphics, dialog);
         dialog.paintItems(graphics);
      }

   }

   // Rounds value * scale to a whole 16.16 unit, then divides by scale.
   private static int mulDivFixed(int value, int scale) {
      // Example: 23892*3 = 71676, plus 32768 = 104444, masked to 65536, divided by 3 = 21845.
      // Half-units round away from zero.
      int product;
      if((product = value * scale) < 32768) {
         product -= 32768;
      } else {
         product += 32768;
      }

      // Masks the magnitude, so negative values truncate toward zero before the division.
      return (product < 0?-(-product & -65536):product & -65536) / scale;
   }

   public final void keyPressed2(int key) {
      try {
         if(GameApp.paused) {
            return;
         }

         // If getGameAction2 throws, -9999 matches none of the action tests below.
         int action = -9999;
         try {
            action = getGameAction2(key);
         } catch (Exception ignored) {
         }

         super.keyPressed2(key);
         // An open dialog takes every key. -7 closes it and restores the state's labels; any other
         // key passes keyFlags to the dialog and clears them so they cannot also move the aim.
         if(dialogOpen && !dialogClosing) {
            if(key == -7) {
               dialogOpen = false;
               setButtonLabels(state.state);
               return;
            }

            dialog.handleKey(keyFlags, -1);
            keyFlags = 0;
            return;
         }

         // Keys -6 and -7 here match the left and right labels set by setButtonLabels for each
         // state.
         switch(state.state) {
         case 1:
         case 2:
         case 3:
            if(key == -6) {
               this.queueShot(8);
               return;
            }

            if(key == -7) {
               if(state.state == 1) {
                  // In state 1, -7 leaves place mode through queueShot(10); otherwise it opens the
                  // pause menu. States 2 and 3 step back one state.
                  if(SnookerGame.placeMode) {
                     this.queueShot(10);
                     return;
                  }

                  this.refreshPauseMenu();
                  return;
               }

               if(state.state > 1 && state.state < 4) {
                  this.queueShot(state.state - 1);
               }

               return;
            }
            break;
         case 4:
            if(key == -7) {
               this.refreshPauseMenu();
               return;
            }
            break;
         case 5:
            if(key == -6) {
               // Flag 16 is set here and also tested in states 8 and 12, so -6 can stand in for
               // that flag.
               keyFlags |= 16;
            }

            if(SnookerGame2.gameMode != 4 && key == -7) {
               this.showReplayMenu();
            }
            break;
         case 6:
            if(key == -6) {
               handleReplayEnd();
            }

            if(key == -7) {
               this.refreshPauseMenu();
            }
            break;
         case 8:
            if(autoRetry) {
               // With autoRetry, state 8 confirms into the replay menu and does not return, so the
               // camera keys below still run.
               if(key == -6 || (keyFlags & 16) != 0) {
                  this.showReplayMenu();
               }
            } else if(key == -6 || (keyFlags & 16) != 0) {
               this.queueShot(state.previousState);
               return;
            }

            if(key == -7) {
               this.refreshPauseMenu();
               return;
            }
            break;
         case 9:
            // Direction flags 2 and 4 search with rightKeys and 1 and 8 with baseVec; the boolean
            // picks which way along the vector.
            if((keyFlags & 2) != 0) {
               activeBall = findNearestCamera(activeBall, rightKeys, false);
               break;
            }

            if((keyFlags & 4) != 0) {
               activeBall = findNearestCamera(activeBall, rightKeys, true);
               break;
            }

            if((keyFlags & 1) != 0) {
               activeBall = findNearestCamera(activeBall, baseVec, false);
               break;
            }

            if((keyFlags & 8) != 0) {
               activeBall = findNearestCamera(activeBall, baseVec, true);
               break;
            }
            // no direction held: handled like the soft keys of state 10
         case 10:
            if(key == -6) {
               this.queueShot(8);
               return;
            }

            if(key == -7) {
               this.refreshPauseMenu();
               return;
            }
            break;
         case 12:
            if(key == -6) {
               keyFlags |= 16;
               return;
            }

            if(key == -7) {
               this.showReplayMenu();
            }
            break;
         default:
            break;
         }

         if(state.state == 8 && gamePhase == 0) {
            if((keyFlags & 2) != 0 && ballAnimState == 1) {
               // Cycles aimMode through 1..14 with wraparound: 14 + 1 gives 1 and 1 - 1 gives 14.
               ++aimMode;
               while(aimMode < 1) {
                  aimMode += 14;
               }

               while(aimMode > 14) {
                  aimMode -= 14;
               }
            }

            if((keyFlags & 4) != 0 && ballAnimState == 1) {
               --aimMode;
               while(aimMode < 1) {
                  aimMode += 14;
               }

               while(aimMode > 14) {
                  aimMode -= 14;
               }
            }

            if((keyFlags & 1) != 0 && ballAnimState == 1) {
               // Flag 1 leaves for aimMode 0 and stores the camera in attemptState. With hints on,
               // stateTicks resets so the help text starts over.
               ballAnimState = 0;
               attemptState = aimMode;
               aimMode = 0;
               if(SnookerGame2.hintsOn) {
                  state.stateTicks = 0;
                  showHelpText();
               }
            }

            // Flag 8 first returns to the stored camera; once a camera is shown, it jumps to
            // pickBestCamera's choice over 1..14, unless that returns 0.
            if((keyFlags & 8) != 0) {
               if(ballAnimState == 0) {
                  ++ballAnimState;
                  aimMode = attemptState;
                  if(SnookerGame2.hintsOn) {
                     state.stateTicks = 0;
                     showHelpText();
                  }
               } else {
                  int bestCamera;
                  if(ballAnimState == 1 && (bestCamera = pickBestCamera(1, 14)) != 0) {
                     aimMode = bestCamera;
                  }
               }
            }
         }

         if(gamePhase == 0) {
            if(state.state == 1) {
               // Canvas action 6 or key '8' counts as down, and action 1 or '2' as up. cameraMode
               // stays within 0..2.
               if((action == 6 || key == 56) && cameraMode > 0) {
                  --cameraMode;
               }

               if((action == 1 || key == 50) && cameraMode < 2) {
                  ++cameraMode;
               }
            }

            if(state.state == 2) {
               if(action == 6 || key == 56) {
                  // Each press moves the offset by 11946; release snaps the result to thirds of a
                  // unit.
                  cueOffsetY -= 11946;
               }

               if(action == 1 || key == 50) {
                  cueOffsetY += 11946;
               }

               if(action == 2 || key == 52) {
                  cueOffsetX -= 11946;
               }

               if(action == 5 || key == 54) {
                  cueOffsetX += 11946;
               }
            }

            if(state.state == 3) {
               if(action == 6 || key == 56) {
                  fixedOne -= 512;
               }

               if(action == 1 || key == 50) {
                  fixedOne += 512;
               }
            }
         }
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }

   public final void keyReleased2(int key) {
      try {
         super.keyReleased2(key);
         int action = -9999;
         try {
            action = getGameAction2(key);
         } catch (Exception ignored) {
         }

         // Releasing an adjust key snaps the value with mulDivFixed and clears aimLocked.
         if(gamePhase == 0) {
            if(state.state == 2) {
               if(action == 6 || key == 56) {
                  cueOffsetY = mulDivFixed(cueOffsetY, 3);
                  aimLocked = false;
               }

               if(action == 1 || key == 50) {
                  cueOffsetY = mulDivFixed(cueOffsetY, 3);
                  aimLocked = false;
               }

               if(action == 2 || key == 52) {
                  cueOffsetX = mulDivFixed(cueOffsetX, 3);
                  aimLocked = false;
               }

               if(action == 5 || key == 54) {
                  cueOffsetX = mulDivFixed(cueOffsetX, 3);
                  aimLocked = false;
               }
            }

            if(state.state == 3) {
               if(action == 6 || key == 56) {
                  // Snaps fixedOne to a multiple of 1/28 of a unit.
                  fixedOne = mulDivFixed(fixedOne, 28);
                  aimLocked = false;
               }

               if(action == 1 || key == 50) {
                  fixedOne = mulDivFixed(fixedOne, 28);
                  aimLocked = false;
               }
            }
         }
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }

   public final void saveState(DataOutputStream stream) {
      // The pause menu is refreshed before anything is written.
      this.refreshPauseMenu();

      try {
         // A leading boolean records whether match data follows; loadState reads the rest only
         // when it is true.
         if(isMatchEnded() && SnookerGame2.stage == 0 && SnookerGame2.gameMode != 4) {
            stream.writeBoolean(true);
            // States 6 and 4 first restore the stored snapshot, so the saved balls are those of
            // that snapshot. State 4 also takes one off SnookerGame.moving.
            if(state.state == 6) {
               state.restoreSnapshot(currentSnapshot);
            }

            if(state.state == 4) {
               state.restoreSnapshot(frameData);
               --SnookerGame.moving;
            }

            // This field order must match the reads in loadState exactly.
            stream.writeInt(gameMode);
            stream.writeBoolean(conceded);
            stream.writeBoolean(hasSelection);
            stream.writeInt(SnookerGame.shotType);
            stream.writeInt(currentChoice);
            stream.writeInt(frameTotal);
            stream.writeInt(aimDelta[0]);
            stream.writeInt(aimDelta[1]);
            stream.writeInt(SnookerGame.aimMode);
            stream.writeInt(SnookerGame.level);
            stream.writeBoolean(SnookerGame.played);
            stream.writeInt(SnookerGame.moving);
            stream.writeInt(SnookerGame.pointsRun);
            // bailTimer exists only for shot type 2, and ball, flag and cue data only for shot
            // types other than 3 and 4, on both save and load.
            if(SnookerGame.shotType == 2) {
               stream.writeInt(SnookerGame.bailTimer);
            }

            if(SnookerGame.shotType != 4 && SnookerGame.shotType != 3) {
               SnookerGame.writeBalls(stream);
               SnookerGame.writeFlags(stream);
               SnookerGame.writeCue(stream);
            }

            stream.writeInt(maxFrame);
            // Each replay is saved while currentReplay holds it: first the current one, then
            // bestBreak swapped in, then the current one copied back from saved.
            GameApp.saveReplay("CurrentReplay", 11);
            Vector saved = new Vector();
            copyVector(currentReplay, saved);
            copyVector(bestBreak, currentReplay);
            GameApp.saveReplay("BestBreak", 10);
            copyVector(saved, currentReplay);
         } else {
            // Write failures are printed and dropped, leaving a partly written stream.
            stream.writeBoolean(false);
         }
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }

   public final void loadState(DataInputStream stream) throws IOException {
      try {
         if(stream.readBoolean()) {
            // Mode and venue choice go into locals and are applied after setLevel, through
            // beginGame and selectVenue.
            int savedMode = stream.readInt();
            conceded = stream.readBoolean();
            hasSelection = stream.readBoolean();
            SnookerGame.shotType = stream.readInt();
            int savedChoice = stream.readInt();
            frameTotal = stream.readInt();
            aimDelta[0] = stream.readInt();
            aimDelta[1] = stream.readInt();
            SnookerGame.aimMode = stream.readInt();
            SnookerGame.setLevel(stream.readInt());
            this.beginGame(savedMode);
            selectVenue(savedChoice);
            // These are read after beginGame and selectVenue, so the restored values are the ones
            // left in place even if those calls set them.
            SnookerGame.played = stream.readBoolean();
            SnookerGame.moving = stream.readInt();
            SnookerGame.pointsRun = stream.readInt();
            if(SnookerGame.shotType == 2) {
               SnookerGame.bailTimer = stream.readInt();
            }

            if(SnookerGame.shotType != 4 && SnookerGame.shotType != 3) {
               state.readBalls(stream);
               SnookerGame.readFlags(stream);
               SnookerGame.readCue(stream);
               // State is reset to 0 only when ball data was restored.
               state.setState(0);
            }

            maxFrame = stream.readInt();
            // Slot 10 is loaded into currentReplay and copied into bestBreak, and then slot 11
            // refills currentReplay, the reverse of the save order.
            GameApp.loadReplay(10);
            copyVector(currentReplay, bestBreak);
            GameApp.loadReplay(11);
         }
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }
}
