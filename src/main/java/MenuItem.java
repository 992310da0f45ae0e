/*
 * Lays out and draws one block of menu or dialog content, centred where needed within a 208 by 240
 * area. layoutText (or loadText, which slices the shared text table) word-wraps text into lines
 * and records each line's start and pixel width; setImage instead turns the item into a plain
 * image. paint picks a style from the low four bits of type, and most styles set type to 0 for a
 * recursive paint that draws the wrapped text inside a frame, dialog or offset, then put type
 * back. The six palette fields are static, so every item shares them, and each paint call resets
 * them from the midlet's flags. setIcon must be called before layout so that the icon's height is
 * reserved.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MenuItem {
   /**
    * Each paint call overwrites all six palette values according to ThiefMIDlet.cheatFlags and
    * soundFlags, so these initial values only matter before the first paint.
    */
   static int focusLight = 16737860;
   static int focusDark = 8925986;
   static int accentLight = 16724736;
   static int accentDark = 5583616;
   static int textLight = 14496512;
   static int scrollColor = 14492160;
   ThiefMIDlet midlet;
   /**
    * paint switches on the low four bits of type: 0 is plain wrapped text, 1 is an image, and the
    * others wrap style 0 in frames, dialogs or offsets.
    */
   int type;
   int lastLine;
   int width;
   int height;
   int color;
   int align;
   int padding;
   /**
    * Scroll position in 256ths of height for the boxed styles; styles 3 and 10 also use values 0
    * to 3 to open the dialog in quarters.
    */
   int scrollRatio;
   boolean waving;
   Image image;
   char[] chars;
   /**
    * lineStarts[k] is the index of the space before line k, or -1 for the first line, so line k
    * holds chars lineStarts[k]+1 up to lineStarts[k+1]-1.
    */
   int[] lineStarts;
   int[] lineWidths;
   /**
    * -1 means no icon; any other value makes layout add 18 pixels and lets the dialog styles draw
    * the icon.
    */
   int iconIndex = -1;

   public MenuItem(ThiefMIDlet midlet) {
      this.midlet = midlet;
   }

   public void layoutText(String text, int align, int type, int maxWidth) {
      this.chars = this.midlet.expandKeyCodes(text.toCharArray());
      int totalWidth = 0;

      for(int index = 0; index < this.chars.length; ++index) {
         totalWidth += ThiefMIDlet.font.charWidth(this.chars[index]);
      }

      this.lastLine = -1;
      int spaceWidth = ThiefMIDlet.font.charWidth(' ');
      // Line capacity is estimated from the total width, so maxWidth must be nonzero; for example,
      // a total of 300 with maxWidth 100 gives 12 entries.
      this.lineStarts = new int[totalWidth * 3 / maxWidth + 3];
      this.lineStarts[0] = -1;
      this.lineWidths = new int[this.lineStarts.length - 1];
      int wordWidth = 0;

      // Word-wrap the text into lines no wider than maxWidth
      for(int index = 0; index < this.chars.length; ++index) {
         if (this.chars[index] != ' ') {
            wordWidth += ThiefMIDlet.font.charWidth(this.chars[index]);
         }

         // A word ends at a space or at the last character, and the last character's width has
         // already been added above.
         if (index == this.chars.length - 1 || this.chars[index] == ' ') {
            // The word joins the current line only if it fits together with one space, otherwise
            // it starts a new line, so a word wider than maxWidth sits alone and overflows.
            if (this.lastLine != -1 && this.lineWidths[this.lastLine] + wordWidth + spaceWidth <= maxWidth) {
               this.lineWidths[this.lastLine] += spaceWidth;
            } else {
               ++this.lastLine;
            }

            this.lineWidths[this.lastLine] += wordWidth;
            // Example: "ab cd" with 5-pixel letters, 3-pixel spaces and maxWidth 12 gives
            // lineStarts -1, 2, 5 and widths 10, 10, that is "ab" and "cd".
            this.lineStarts[this.lastLine + 1] = index == this.chars.length - 1 ? index + 1 : index;
            wordWidth = 0;
         }
      }

      this.type = type;
      this.align = align;
      this.width = maxWidth;
      // Each line adds one font height, less 1 pixel; empty text leaves lastLine at -1, which
      // gives a height of -1.
      this.height = ThiefMIDlet.font.getHeight() * (this.lastLine + 1) - 1;
      if (this.iconIndex != -1) {
         this.height += 18;
      }

   }

   public void loadText(int index, int align, int type, int maxWidth) {
      // The text is the slice between consecutive offsets, so textOffsets[index + 1] must also
      // exist.
      this.layoutText(new String(ThiefMIDlet.textData, ThiefMIDlet.textOffsets[index], ThiefMIDlet.textOffsets[index + 1] - ThiefMIDlet.textOffsets[index]), align, type, maxWidth);
   }

   public void setImage(Image image) {
      this.type = 1;
      this.image = image;
      this.width = image.getWidth();
      this.height = image.getHeight();
   }

   public int getHeightWithPadding() {
      int result = this.height;
      switch(this.type & 15) {
      case 5:
      case 6:
         // Styles 5 and 6 draw their text 2 pixels in on each side, so 4 pixels are added here.
         result += 4;
      }

      return result;
   }

   /**
    * Sums only the non-space widths and needs chars, which is null until layoutText has run.
    */
   public int getTextWidth() {
      int result = 0;

      for(int index = 0; index < this.chars.length; ++index) {
         if (this.chars[index] != ' ') {
            result += ThiefMIDlet.font.charWidth(this.chars[index]);
         }
      }

      return result;
   }

   public void setIcon(int iconIndex) {
      this.iconIndex = iconIndex;
   }

   public void paint(Graphics graphics, int x, int y) {
      if (ThiefMIDlet.cheatFlags != 0) {
         focusLight = 14540287;
         focusDark = 3381674;
         accentLight = 14544622;
         accentDark = 2245734;
         textLight = 3373004;
         scrollColor = 5614335;
      } else if ((ThiefMIDlet.soundFlags & 32) != 0) {
         focusLight = 4513092;
         focusDark = 1153314;
         accentLight = 4517427;
         accentDark = 17425;
         textLight = 1144627;
         scrollColor = 2271812;
      } else {
         focusLight = 16737860;
         focusDark = 8925986;
         accentLight = 16724736;
         accentDark = 5583616;
         textLight = 14496512;
         scrollColor = 14492160;
      }

      // The clip is saved here and restored at the end, so each recursive paint hands back the
      // clip its caller had set.
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      switch(this.type & 15) {
      case 0: {
         graphics.clipRect(x, y, this.width, this.getHeightWithPadding());
         graphics.setFont(ThiefMIDlet.font);
         graphics.setColor(this.color);
         int lineHeight = ThiefMIDlet.font.getHeight() - 1;

         for(int line = 0; line <= this.lastLine; ++line) {
            // Align 4 puts the line at the left, align 1 shifts it by half the slack, and any
            // other value by all of it; for example, width 100, line width 60 and align 1 give x +
            // 20.
            int lineX = x + (this.align == 4 ? 0 : this.width - this.lineWidths[line] >> (this.align == 1 ? 1 : 0));
            // Lines outside the clip's vertical range are skipped, but y still advances.
            if (y > clipY - lineHeight - 1 && y < clipY + clipHeight + 1) {
               if (this.waving) {
                  // Animated colour wave running across the line
                  for(int charIndex = 0; charIndex < this.lineStarts[line + 1] - this.lineStarts[line] - 1; ++charIndex) {
                     // With m equal to the line's character count minus one, the wave position
                     // rises from 0 to m*512 and falls back, sweeping the highlight across the
                     // line and back every 4m frames.
                     int wave = (ThiefMIDlet.frameCounter << 8) % (this.lineStarts[line + 1] - this.lineStarts[line] - 1 - 1 << 10);
                     if (wave > this.lineStarts[line + 1] - this.lineStarts[line] - 1 - 1 << 9) {
                        wave = (this.lineStarts[line + 1] - this.lineStarts[line] - 1 - 1 << 10) - wave;
                     }

                     // Scaled distance of this character from the highlight, where 256 means half
                     // a line; after clamping and subtracting from 256, the peak character gets
                     // 256 and characters half a line or more away get 0.
                     wave = ((charIndex << 9) - wave) / (this.lineStarts[line + 1] - this.lineStarts[line] - 1 - 1);
                     if (wave < 0) {
                        wave = -wave;
                     }

                     if (wave > 256) {
                        wave = 256;
                     }

                     wave = 256 - wave;
                     // Blends each colour channel from focusDark toward focusLight in proportion
                     // to wave/256.
                     wave = focusDark + (((focusLight - focusDark & 15728640) >> 20) * wave >> 8) * 1114112 + (((focusLight - focusDark & 61440) >> 12) * wave >> 8) * 4352 + (((focusLight - focusDark & 240) >> 4) * wave >> 8) * 17;
                     // The shadow is one pixel lower and mixes three parts textLight with one part
                     // of the wave colour.
                     graphics.setColor((textLight & 16579836) * 3 + (wave & 16579836) >> 2);
                     graphics.drawChar(this.chars[this.lineStarts[line] + 1 + charIndex], lineX, y + 1, 20);
                     graphics.setColor(wave);
                     graphics.drawChar(this.chars[this.lineStarts[line] + 1 + charIndex], lineX, y, 20);
                     lineX += ThiefMIDlet.font.charWidth(this.chars[this.lineStarts[line] + 1 + charIndex]);
                  }
               } else {
                  graphics.drawChars(this.chars, this.lineStarts[line] + 1, this.lineStarts[line + 1] - this.lineStarts[line] - 1, lineX, y, 20);
               }
            }

            y += lineHeight;
         }
         break;
      }
      case 1:
         graphics.clipRect(x, y, this.width, this.getHeightWithPadding());
         graphics.drawImage(this.image, x, y, 20);
         break;
      case 2:
      case 15: {
         int visibleHeight;
         // The box is at most 231 pixels high, and longer text scrolls inside it.
         if (this.height > 231) {
            visibleHeight = 231;
         } else {
            visibleHeight = this.height;
         }
         int scrollOffset = this.scrollRatio * this.height >> 8;
         int boxX = 208 - this.width >> 1;
         if ((this.type & 15) == 2) {
            // Type 2 pins the box to the bottom of the 240-pixel area, while type 15 keeps the
            // caller's y.
            y = 240 - visibleHeight - 5 + 2;
         }

         // Draws four one-pixel lines per side, stepping outward: edge 0 black, edge 1 grey, edges
         // 2 and 3 white; the images drawn next then cover the corners.
         for(int edge = 0; edge < 4; ++edge) {
            graphics.setColor(edge == 0 ? 0 : (edge == 1 ? 12434877 : 16777215));
            graphics.drawLine(boxX + 2, y + edge - 4, boxX + this.width - 2, y + edge - 4);
            graphics.drawLine(boxX + 2, y + visibleHeight + 3 - edge, boxX + this.width - 2, y + visibleHeight + 3 - edge);
            graphics.drawLine(boxX + edge - 4, y + 2, boxX + edge - 4, y + visibleHeight - 2);
            graphics.drawLine(boxX + this.width + 3 - edge, y + 2, boxX + this.width + 3 - edge, y + visibleHeight - 2);
         }

         graphics.drawImage(Thief.images[0], boxX - 4, y - 4, 20);
         graphics.drawImage(Thief.images[1], boxX + this.width - 2, y - 4, 20);
         graphics.drawImage(Thief.images[2], boxX - 4, y + visibleHeight - 2, 20);
         graphics.drawImage(Thief.images[3], boxX + this.width - 2, y + visibleHeight - 2, 20);
         graphics.clipRect(boxX, y, this.width, visibleHeight);
         graphics.setColor(16777215);
         graphics.fillRect(boxX, y, this.width, this.height);
         // Scrolling starts only once the offset passes half the visible height, and the shift is
         // capped so the text's end stays at the box bottom. Example: height 400 with visible
         // height 231 and offset 200 gives a shift of 85, while offset 390 gives 275, capped to
         // 169.
         if (scrollOffset > visibleHeight >> 1) {
            int shift = scrollOffset - (visibleHeight >> 1);
            if (shift > this.height - visibleHeight) {
               shift = this.height - visibleHeight;
            }

            y -= shift;
         }

         // The recursive paint with type 0 draws the text in this.color inside the box clip, and
         // type must be restored afterwards because paint dispatches on it.
         int savedType = this.type;
         this.type = 0;
         this.paint(graphics, boxX, y);
         this.type = savedType;
         break;
      }
      case 3:
      case 10: {
         int dialogHeight;
         if (this.height > 208) {
            dialogHeight = 208;
         } else {
            dialogHeight = this.height;
         }
         int scrollOffset = this.scrollRatio * this.height >> 8;
         // While scrollRatio is below 4 the dialog grows in quarters; for example, dialogHeight
         // 100 with ratio 2 opens 50 pixels.
         int openHeight = this.scrollRatio < 4 ? dialogHeight * this.scrollRatio >> 2 : dialogHeight;
         int dialogX = 208 - this.width >> 1;
         int dialogY = 240 - dialogHeight >> 1;
         graphics.setColor(5570696);
         graphics.fillRect(dialogX - 4, dialogY - 2, this.width + 8, openHeight + 4);
         graphics.setColor(11176140);
         graphics.drawRect(dialogX - 6, dialogY - 4, this.width + 11, openHeight + 7);
         graphics.setColor(0);
         graphics.drawRect(dialogX - 5, dialogY - 3, this.width + 9, openHeight + 5);
         graphics.clipRect(dialogX, dialogY, this.width, openHeight);
         if (scrollOffset > dialogHeight >> 1) {
            int shift = scrollOffset - (dialogHeight >> 1);
            if (shift > this.height - dialogHeight) {
               shift = this.height - dialogHeight;
            }

            dialogY -= shift;
         }

         // Only type 3 draws text, and it leaves this.color set to its fixed colour; type 10 draws
         // just the frame and the icon.
         if ((this.type & 15) == 3) {
            this.type = 0;
            this.color = 14544622;
            this.paint(graphics, dialogX, dialogY);
            this.type = 3;
         }

         // The icon appears only when the dialog is fully open, centred 16 pixels above the
         // bottom, and it moves with the scroll shift into the 18 pixels reserved at layout.
         if (this.iconIndex != -1 && openHeight == dialogHeight) {
            ThiefMIDlet.game.drawIcon(graphics, this.iconIndex, dialogX + (this.width >> 1), dialogY + openHeight - 16, true);
         }
         break;
      }
      case 4:
         this.type = 0;
         this.color = accentLight;
         this.paint(graphics, x, y);
         this.type = 4;
         break;
      case 5:
      case 6: {
         int maxLineWidth = 0;

         // Scans the whole array, whose unused entries are zero, to find the widest line for
         // placing the icon.
         for(int line = 0; line < this.lineWidths.length; ++line) {
            if (this.lineWidths[line] > maxLineWidth) {
               maxLineWidth = this.lineWidths[line];
            }
         }

         int bounce = 0;
         if (this.waving) {
            this.color = focusLight;
            // Folding frameCounter & 7 gives phases 0, 1, 2, 3, 4, 3, 2, 1, so bounce cycles
            // through -1, -1, 0, 0, 1, 0, 0, -1.
            int phase = ThiefMIDlet.frameCounter & 7;
            if (phase > 4) {
               phase = 8 - phase;
            }

            bounce = phase - 2 >> 1;
         } else {
            this.color = (this.type & 15) == 6 ? accentDark : textLight;
         }

         graphics.setColor(this.color);
         if (this.waving && this.image != null) {
            // The 10-pixel icon sits just left of the centred widest line and moves opposite to
            // the bounce.
            int iconX = x + (this.width + 2 >> 1) + (-(maxLineWidth + 8) >> 1) - bounce - 10;
            graphics.setClip(iconX, y + 3, 10, 10);
            graphics.drawImage(this.image, iconX, y + 3, 20);
            graphics.setClip(0, 0, 208, 240);
         }

         int savedType = this.type;
         this.type = 0;
         // The 2-pixel offset matches the padding added in getHeightWithPadding.
         this.paint(graphics, x + 2, y + 2);
         this.type = savedType;
         break;
      }
      case 7: {
         // Draws a 9-pixel-wide strip in which each x offset by a multiple of 9 shows a different
         // column of the image: columns 0 and 1 at the top, column 2 repeated in the middle, and
         // columns 4 and 3 at the bottom.
         this.image = this.midlet.images[4];
         graphics.setClip(x, y, 9, this.height);
         graphics.drawImage(this.image, x, y, 20);
         graphics.drawImage(this.image, x - 9, y + 9, 20);
         int tile = 0;
         int offset = 18;

         // Repeats the middle tile (height - 36) / 9 times; for example, a height of 60 gives
         // tiles at offsets 18 and 27.
         while(tile < (this.height - 36) / 9) {
            graphics.drawImage(this.image, x - 18, y + offset, 20);
            ++tile;
            offset += 9;
         }

         if (offset < y + this.height - 18) {
            graphics.setClip(x, y + offset, 9, y + this.height - 18 - offset);
            graphics.drawImage(this.image, x - 18, y + offset, 20);
            graphics.setClip(x, y, 9, this.height);
         }

         graphics.drawImage(this.image, x - 36, y + this.height - 9, 20);
         graphics.drawImage(this.image, x - 27, y + this.height - 18, 20);
         break;
      }
      case 8:
         graphics.setColor(scrollColor);
         graphics.fillRect(x + 3, y, 4, this.height);
         break;
      case 9: {
         int visibleHeight;
         if (this.height > 208) {
            visibleHeight = 208;
         } else {
            visibleHeight = this.height;
         }
         // Centred and scrolled like the dialog styles, but with no frame, and the text keeps the
         // current this.color.
         int scrollOffset = this.scrollRatio * this.height >> 8;
         int boxX = 208 - this.width >> 1;
         int boxY = 240 - visibleHeight >> 1;
         if (scrollOffset > visibleHeight >> 1) {
            int shift = scrollOffset - (visibleHeight >> 1);
            if (shift > this.height - visibleHeight) {
               shift = this.height - visibleHeight;
            }

            boxY -= shift;
         }

         this.type = 0;
         this.paint(graphics, boxX, boxY);
         this.type = 9;
         break;
      }
      case 11:
         this.type = 0;
         // Styles 11, 12 and 14 share this fixed text colour, while 13 keeps this.color.
         this.color = 11171839;
         this.paint(graphics, x, y);
         this.type = 11;
         break;
      case 12:
         this.type = 0;
         this.color = 11171839;
         this.paint(graphics, x, y);
         this.type = 12;
         break;
      case 13:
         this.type = 0;
         this.paint(graphics, x, y);
         this.type = 13;
         break;
      case 14:
         this.type = 0;
         this.color = 11171839;
         this.paint(graphics, x, y);
         this.type = 14;
      }

      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }
}
