/** Character-mapped bitmap font that can draw from an image strip, align
    text, and wrap it to a pixel width. */
public final class BitmapFont {
  private byte[] advances;
  private short[] offsets;
  public byte height;
  private short imageBase;
  public int spacing;
  private int[] charIndex = new int[255];
  private boolean useFrames;

  // Store the font image reference and build the char-to-strip-offset map.
  public BitmapFont(short imgId, byte[] widths, byte height, char[] chars) {
    this.imageBase = imgId;
    this.advances = widths;
    this.height = height;
    offsets = new short[widths.length];
    // offsets are running sums of the glyph widths, giving each glyph's x in the strip; widths {4,
    // 6, 5} give {0, 4, 10}.
    for (int i = 1; i < widths.length; i++) {
      offsets[i] += offsets[i - 1] + widths[i - 1];
    }
    // Maps character codes 0 to 254 to glyph indices, with the first match winning. A value of -1
    // marks characters the font lacks.
    for (int i = 0; i < this.charIndex.length; i++) {
      this.charIndex[i] = -1;
      for (int j = 0; j < chars.length; j++) {
        if (i == chars[j]) {
          this.charIndex[i] = j;
          break;
        }
      }
    }
  }

  // Draw a string at the given position.
  public final void draw(SpriteSheet g, int x, int y, String str) {
    drawChars(g, x, y, str.toCharArray(), 0, str.length());
  }

  // Render individual characters from the font strip.
  public final void drawChars(SpriteSheet g, int x, int y, char[] str, int begin, int end) {
    g.resetClip();
    for (int i = begin; i < end; i++) {
      // Unknown or out-of-range characters are skipped without moving x. Each drawn glyph advances
      // x by its width minus spacing.
      if (!(str[i] >= this.charIndex.length || this.charIndex[str[i]] == -1)) {
        // Each glyph is either its own image (imageBase + index) or a slice of one strip, shifted
        // left by its offset.
        if (this.useFrames) {
          g.drawImage(this.imageBase + this.charIndex[str[i]], x, y);
        } else {
          g.drawRegion(this.imageBase, x, y, this.advances[this.charIndex[str[i]]], this.height, -this.offsets[this.charIndex[str[i]]], 0);
        }
        x += this.advances[this.charIndex[str[i]]] - this.spacing;
      }
    }
    g.resetClip();
  }

  // Draw a string with horiz alignment around x.
  public final void drawAligned(SpriteSheet g, int x, int y, String str, byte align) {
    drawAlignedChars(g, x, y, str.toCharArray(), 0, str.length(), align);
  }

  // Draw characters with alignment offset applied before rendering.
  public final void drawAlignedChars(SpriteSheet g, int x, int y, char[] str, int begin, int end, byte align) {
    // Align 1 centres the text on x and 2 right-aligns it to x; any other value draws left-aligned
    // from x.
    switch (align) {
      case 1: {
        x -= measureChars(str, begin, end - begin) / 2;
        break;
      }
      case 2: {
        x -= measureChars(str, begin, end - begin);
      }
    }
    drawChars(g, x, y, str, begin, end);
  }

  // Width of a single char in pixels (0 if not found).
  public final int charWidth(char c) {
    if (c >= this.charIndex.length || this.charIndex[c] == -1) {
      return 0;
    }
    return this.advances[this.charIndex[c]];
  }

  // Full width of a char array (includes spacing).
  public final int stringWidth(char[] str) {
    return measureChars(str, 0, str.length);
  }

  // Measure the pixel width of a char sequence, accounting for spacing.
  public final int measureChars(char[] chars, int begin, int count) {
    int width = 0;
    for (int i = begin; i < count + begin; i++) {
      int glyphWidth;
      if ((glyphWidth = this.charWidth(chars[i])) != -1) {
        width += glyphWidth;
      }
    }
    // Spacing is subtracted once per gap, so widths 5 and 6 with spacing 1 give 10.
    if (count > 0) {
      width -= (count - 1) * this.spacing;
    }
    return width;
  }

  // Width of a string.
  public final int stringWidth(String str) {
    return stringWidth(str.toCharArray());
  }

  /**
   * Wrap text into lines that fit within maxWidth pixels.
   * Splits at spaces (or \n hard breaks) and returns an array of strings.
   */
  public final String[] wrapText(char[] sourceText, int maxRenderWidth) {
    // Each break records where the next line starts, so at most one entry per character is needed.
    int[] lineBreaks = new int[sourceText.length];
    int lineCount = 0;
    int lineStart = 0;
    while (lineStart < sourceText.length) {
      int lineWidth = 0;
      int lastSpace = 0;
      int pos = lineStart;
      while (pos < sourceText.length) {
        // A newline ends the line and is overwritten with a space in the caller's array, so that
        // line keeps a trailing space.
        if (sourceText[pos] == '\n') {
          sourceText[pos] = ' ';
          lineBreaks[lineCount++] = pos + 1;
          lineStart = pos + 1;
          break;
        }
        lineWidth += this.charWidth(sourceText[pos]) - this.spacing;
        if (lineWidth <= maxRenderWidth) {
          if (sourceText[pos] == ' ') {
            lastSpace = pos;
          }
          ++pos;
          continue;
        }
        // Break after the last space on the line, keeping that space at the line's end. A space at
        // lineStart doesn't count, and a word wider than maxRenderWidth is split where it
        // overflows; a glyph wider than maxRenderWidth still takes a line of its own.
        if (lastSpace > lineStart) {
          lineBreaks[lineCount++] = lastSpace + 1;
          lineStart = lastSpace + 1;
          break;
        }
        if (pos == lineStart) {
          ++pos;
        }
        lineBreaks[lineCount++] = pos;
        lineStart = pos;
        break;
      }
      if (pos == sourceText.length) {
        break;
      }
    }
    // The remaining text becomes the last line; empty input gives an empty array.
    if (lineStart != sourceText.length) {
      lineBreaks[lineCount++] = sourceText.length;
    }
    String[] lines = new String[lineCount];
    lineStart = 0;
    for (int lineIndex = 0; lineIndex < lineCount; lineIndex++) {
      int lineEnd = lineBreaks[lineIndex];
      lines[lineIndex] = new String(sourceText, lineStart, lineEnd - lineStart);
      lineStart = lineEnd;
    }
    return lines;
  }
}
