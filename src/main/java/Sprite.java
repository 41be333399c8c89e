import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sheet of image modules, frames built from placed modules, animations of frames and editable
 * palettes. A font is a sheet whose glyphs are frames, chosen through a shared char map.
 * load parses this blob (little-endian; s = signed, u = unsigned), which the resources follow:
 *   u8 kind (0 sheet, 1 font); u16 nModules x {u8 type; u16 w; u16 h}
 *   u16 nFrames x {s16 offX; s16 offY; u16 w; u16 h;
 *                  u8 nParts x {u16 module; s16 ox; s16 oy; u8 flags}; u8 nRects x {s16 x; s16 y; u16 w; u16 h}}
 *   u16 nAnims x {u8 nSteps x {u16 frame; u8 duration (40 ms units); s16 ox; s16 oy; u8 flags}}
 *   u8 nPalettes; u16 nColours; nPalettes x nColours x u32 ARGB (alpha 0 = transparent)
 *   per module of type 0: w*h x u8 colour index; font only: u8 lineHeight; u8 lineGap; s8 charSpacing
 * Module images
 * are made per palette with Image.createRGBImage, the first time they are drawn or cached, and
 * dropped again when that palette is edited while the pixel indices are still held.
 */
final class Sprite
{
  // Module types: only type 0 has pixels and is drawn, type 5 marks a slot in a frame.
  private static final int MODULE_IMAGE = 0;
  private int moduleTotal;
  private byte[] moduleTypes;
  private short[] moduleWidths;
  private short[] moduleHeights;
  private byte[][] modulePixels;
  // Four shorts per frame: box x, y, width, height relative to the anchor.
  private int frameTotal;
  private short[] frameBoxes;
  // Per frame, four shorts per placed module: module, x, y, flags.
  private short[][] frameParts;
  // Per frame, four shorts per hit rect: x, y, width, height.
  private short[][] frameRects;
  // Per animation, five shorts per step: frame, duration, x, y, flags.
  private short[][] animSteps;
  // Palettes ("frame sets"): frameCount of them, each of colourCount ARGB values.
  int frameCount;
  private int colourCount;
  private int[][] palettes;
  private Image[][] images;
  private int palette;
  // Font metrics and the char map shared by the fonts.
  private int lineHeight;
  private int lineGap;
  private int charSpacing;
  private short[] charMap;
  boolean helpTexts;
  boolean underlined;
  static int textWidth;
  static int textHeight;
  private static int[] pixelBuffer;
  private static int largestModule;
  private byte[] data;
  private int pos;

  Sprite()
  {
    this.palette = 0;
  }

  private int readByte()
  {
    return this.data[(this.pos++)] & 0xFF;
  }

  private int readShort()
  {
    int i = readByte();
    return (short)(i | readByte() << 8);
  }

  private int readInt()
  {
    int i = readByte() | readByte() << 8;
    return i | readByte() << 16 | readByte() << 24;
  }

  final void load(byte[] paramArrayOfByte, int offset)
  {
    this.data = paramArrayOfByte;
    this.pos = offset;
    int kind = readByte();
    this.moduleTotal = (readShort() & 0xFFFF);
    this.moduleTypes = new byte[this.moduleTotal];
    this.moduleWidths = new short[this.moduleTotal];
    this.moduleHeights = new short[this.moduleTotal];
    this.modulePixels = new byte[this.moduleTotal][];
    for (int i = 0; i < this.moduleTotal; i++)
    {
      this.moduleTypes[i] = ((byte)readByte());
      this.moduleWidths[i] = ((short)readShort());
      this.moduleHeights[i] = ((short)readShort());
    }
    this.frameTotal = (readShort() & 0xFFFF);
    this.frameBoxes = new short[this.frameTotal * 4];
    this.frameParts = new short[this.frameTotal][];
    this.frameRects = new short[this.frameTotal][];
    for (int i = 0; i < this.frameTotal; i++)
    {
      for (int j = 0; j < 4; j++) {
        this.frameBoxes[(i * 4 + j)] = ((short)readShort());
      }
      int parts = readByte();
      this.frameParts[i] = new short[parts * 4];
      for (int j = 0; j < parts; j++)
      {
        this.frameParts[i][(j * 4)] = ((short)readShort());
        this.frameParts[i][(j * 4 + 1)] = ((short)readShort());
        this.frameParts[i][(j * 4 + 2)] = ((short)readShort());
        this.frameParts[i][(j * 4 + 3)] = ((short)readByte());
      }
      int rects = readByte();
      this.frameRects[i] = new short[rects * 4];
      for (int j = 0; j < rects * 4; j++) {
        this.frameRects[i][j] = ((short)readShort());
      }
    }
    int anims = readShort() & 0xFFFF;
    this.animSteps = new short[anims][];
    for (int i = 0; i < anims; i++)
    {
      int steps = readByte();
      this.animSteps[i] = new short[steps * 5];
      for (int j = 0; j < steps; j++)
      {
        this.animSteps[i][(j * 5)] = ((short)readShort());
        this.animSteps[i][(j * 5 + 1)] = ((short)readByte());
        this.animSteps[i][(j * 5 + 2)] = ((short)readShort());
        this.animSteps[i][(j * 5 + 3)] = ((short)readShort());
        this.animSteps[i][(j * 5 + 4)] = ((short)readByte());
      }
    }
    this.frameCount = readByte();
    this.colourCount = (readShort() & 0xFFFF);
    this.palettes = new int[this.frameCount][this.colourCount];
    for (int i = 0; i < this.frameCount; i++) {
      for (int j = 0; j < this.colourCount; j++) {
        this.palettes[i][j] = readInt();
      }
    }
    this.images = new Image[this.frameCount][];
    for (int i = 0; i < this.moduleTotal; i++) {
      if (this.moduleTypes[i] == MODULE_IMAGE)
      {
        int size = this.moduleWidths[i] * this.moduleHeights[i];
        if (size > largestModule) {
          largestModule = size;
        }
        this.modulePixels[i] = new byte[size];
        System.arraycopy(this.data, this.pos, this.modulePixels[i], 0, size);
        this.pos += size;
      }
    }
    if (kind == 1)
    {
      this.lineHeight = readByte();
      this.lineGap = readByte();
      this.charSpacing = ((byte)readByte());
    }
    this.data = null;
  }

  // ---------------------------------------------------------------- image cache

  private void preparePalette(int pal)
  {
    if ((pal >= 0) && (pal < this.frameCount) && (this.images[pal] == null)) {
      this.images[pal] = new Image[this.moduleTotal];
    }
  }

  /**
   * Images are made from palette colours either way, so the indexed and the RGB modes prepare the
   * palette alike; the count hint is not needed.
   */
  final void buildImages(int pal, int hint)
  {
    preparePalette(pal);
  }

  final void buildRgbImages(int pal)
  {
    preparePalette(pal);
  }

  final void cacheImages(int pal, int firstModule, int lastModule, int unused)
  {
    if ((pal < 0) || (pal >= this.frameCount)) {
      return;
    }
    if ((lastModule < 0) || (lastModule >= this.moduleTotal)) {
      lastModule = this.moduleTotal - 1;
    }
    for (int i = firstModule < 0 ? 0 : firstModule; i <= lastModule; i++) {
      moduleImage(pal, i);
    }
  }

  final void cacheFrame(int pal, int frame, int unused)
  {
    if ((pal < 0) || (pal >= this.frameCount) || (frame < 0) || (frame >= this.frameTotal)) {
      return;
    }
    short[] parts = this.frameParts[frame];
    for (int i = 0; i < parts.length; i += 4) {
      moduleImage(pal, parts[i]);
    }
  }

  /**
   * After this only the cached images are drawn; modules never cached stay invisible.
   */
  final void freeData()
  {
    this.modulePixels = new byte[this.moduleTotal][];
  }

  private Image moduleImage(int pal, int module)
  {
    if ((module < 0) || (module >= this.moduleTotal) || (this.frameCount == 0)) {
      return null;
    }
    if ((pal < 0) || (pal >= this.frameCount)) {
      pal = 0;
    }
    preparePalette(pal);
    Image image = this.images[pal][module];
    if (image == null)
    {
      byte[] pixels = this.modulePixels[module];
      if (pixels == null) {
        return null;
      }
      int[] colours = this.palettes[pal];
      int[] argb = new int[pixels.length];
      for (int i = 0; i < pixels.length; i++)
      {
        int index = pixels[i] & 0xFF;
        argb[i] = (index < colours.length ? colours[index] : 0);
      }
      image = Image.createRGBImage(argb, this.moduleWidths[module], this.moduleHeights[module], true);
      this.images[pal][module] = image;
    }
    return image;
  }

  /**
   * Drops the images of one palette so they are made again from the edited colours; once the
   * pixel indices are freed the old images are all there is, so they stay.
   */
  private void invalidate(int pal)
  {
    if ((this.images[pal] != null) && (this.modulePixels != null)) {
      for (int i = 0; i < this.moduleTotal; i++) {
        if (this.modulePixels[i] != null) {
          this.images[pal][i] = null;
        }
      }
    }
  }

  // ---------------------------------------------------------------- palettes

  final void setCharMap(short[] map)
  {
    this.charMap = map;
  }

  final void setPalette(int pal)
  {
    this.palette = pal;
  }

  /**
   * Mixes palette src into dst: colours of src with a non-zero alpha replace dst's.
   */
  final void setPalette(int dst, int src)
  {
    if ((dst < 0) || (dst >= this.frameCount) || (src < 0) || (src >= this.frameCount)) {
      return;
    }
    for (int i = 0; i < this.colourCount; i++) {
      if ((this.palettes[src][i] & 0xFF000000) != 0) {
        this.palettes[dst][i] = this.palettes[src][i];
      }
    }
    invalidate(dst);
  }

  /**
   * Palette dst becomes a copy of palette src.
   */
  final void clonePalette(int src, int dst)
  {
    if ((dst < 0) || (dst >= this.frameCount) || (src < 0) || (src >= this.frameCount)) {
      return;
    }
    System.arraycopy(this.palettes[src], 0, this.palettes[dst], 0, this.colourCount);
    invalidate(dst);
  }

  /**
   * Appends a copy of palette src whose alpha is argb's alpha; tint also takes argb's colour, and
   * keepAlpha leaves transparent colours transparent. Returns the new palette's index.
   */
  final int addPalette(int src, int argb, int unused, boolean tint, boolean keepAlpha)
  {
    if ((src < 0) || (src >= this.frameCount)) {
      src = 0;
    }
    int[][] grown = new int[this.frameCount + 1][];
    Image[][] grownImages = new Image[this.frameCount + 1][];
    System.arraycopy(this.palettes, 0, grown, 0, this.frameCount);
    System.arraycopy(this.images, 0, grownImages, 0, this.frameCount);
    int[] colours = new int[this.colourCount];
    for (int i = 0; i < this.colourCount; i++)
    {
      int colour = this.frameCount > 0 ? this.palettes[src][i] : 0;
      if ((!keepAlpha) || ((colour & 0xFF000000) != 0)) {
        colour = argb & 0xFF000000 | (tint ? argb : colour) & 0xFFFFFF;
      }
      colours[i] = colour;
    }
    grown[this.frameCount] = colours;
    this.palettes = grown;
    this.images = grownImages;
    return this.frameCount++;
  }

  /**
   * Fades the current palette: every colour that is not fully transparent gets this alpha.
   */
  final void setAlpha(int alpha)
  {
    if ((this.palette < 0) || (this.palette >= this.frameCount)) {
      return;
    }
    if (alpha < 1) {
      alpha = 1;
    }
    if (alpha > 255) {
      alpha = 255;
    }
    int[] colours = this.palettes[this.palette];
    for (int i = 0; i < this.colourCount; i++) {
      if ((colours[i] & 0xFF000000) != 0) {
        colours[i] = (alpha << 24 | colours[i] & 0xFFFFFF);
      }
    }
    invalidate(this.palette);
  }

  final int columns(int pal)
  {
    return this.colourCount;
  }

  final void setPixel(int pal, int index, int argb)
  {
    if ((pal < 0) || (pal >= this.frameCount) || (index < 0) || (index >= this.colourCount)) {
      return;
    }
    this.palettes[pal][index] = argb;
    invalidate(pal);
  }

  // ---------------------------------------------------------------- geometry

  final int getFrameWidth(int f)
  {
    return (f >= 0) && (f < this.frameTotal) ? this.frameBoxes[(f * 4 + 2)] : 0;
  }

  final int getFrameHeight(int f)
  {
    return (f >= 0) && (f < this.frameTotal) ? this.frameBoxes[(f * 4 + 3)] : 0;
  }

  final int getFrameOffsetX(int f)
  {
    return (f >= 0) && (f < this.frameTotal) ? this.frameBoxes[(f * 4)] : 0;
  }

  final int getFrameOffsetY(int f)
  {
    return (f >= 0) && (f < this.frameTotal) ? this.frameBoxes[(f * 4 + 1)] : 0;
  }

  final int moduleCount(int f)
  {
    return (f >= 0) && (f < this.frameTotal) ? this.frameParts[f].length >> 2 : 0;
  }

  final int moduleId(int f, int i)
  {
    return this.frameParts[f][(i * 4)];
  }

  final int moduleType(int m)
  {
    return (m >= 0) && (m < this.moduleTotal) ? this.moduleTypes[m] : -1;
  }

  final int moduleX(int f, int i)
  {
    return this.frameParts[f][(i * 4 + 1)];
  }

  final int moduleY(int f, int i)
  {
    return this.frameParts[f][(i * 4 + 2)];
  }

  final int moduleWidth(int f, int i)
  {
    int m = this.frameParts[f][(i * 4)];
    return (m >= 0) && (m < this.moduleTotal) ? this.moduleWidths[m] : 0;
  }

  final int moduleHeight(int f, int i)
  {
    int m = this.frameParts[f][(i * 4)];
    return (m >= 0) && (m < this.moduleTotal) ? this.moduleHeights[m] : 0;
  }

  /**
   * Corners of one placed module of a frame drawn at (x, y); flag bit 0 mirrors it to the left of
   * x, bit 1 above y.
   */
  final void getModuleBounds(int[] r, int f, int i, int x, int y, int flags)
  {
    int w = moduleWidth(f, i);
    int h = moduleHeight(f, i);
    int left = (flags & 0x1) != 0 ? x - moduleX(f, i) - w : x + moduleX(f, i);
    int top = (flags & 0x2) != 0 ? y - moduleY(f, i) - h : y + moduleY(f, i);
    r[0] = left;
    r[1] = top;
    r[2] = (left + w);
    r[3] = (top + h);
  }

  final int[] getPoints(int f)
  {
    int n = moduleCount(f);
    int[] points = new int[n * 2];
    for (int i = 0; i < n; i++)
    {
      points[(i * 2)] = moduleX(f, i);
      points[(i * 2 + 1)] = moduleY(f, i);
    }
    return points;
  }

  // ---------------------------------------------------------------- animations and boxes

  final int getFrameCount(int a)
  {
    return (a >= 0) && (a < this.animSteps.length) ? this.animSteps[a].length / 5 : 0;
  }

  final int getFrameDuration(int a, int fi)
  {
    return this.animSteps[a][(fi * 5 + 1)];
  }

  // Mirror flags step fi is drawn with: its own flags XOR the caller's; the caller's alone when
  // the step has no frame.
  final int getStepMirror(int a, int fi, int flags)
  {
    return getFrameIndex(a, fi) < 0 ? flags : (this.animSteps[a][(fi * 5 + 4)] ^ flags) & 0x3;
  }

  final int getFrameIndex(int a, int fi)
  {
    if ((a < 0) || (a >= this.animSteps.length) || (fi < 0) || (fi * 5 >= this.animSteps[a].length)) {
      return -1;
    }
    return this.animSteps[a][(fi * 5)];
  }

  // Step offset of an animation step, negated on a mirrored axis.
  private int stepOffset(int a, int fi, int axis, int flags)
  {
    if (getFrameIndex(a, fi) < 0) {
      return 0;
    }
    int offset = this.animSteps[a][(fi * 5 + 2 + axis)];
    return (flags & 1 << axis) != 0 ? -offset : offset;
  }

  final int getHitBoxCount(int f)
  {
    return (f >= 0) && (f < this.frameTotal) ? this.frameRects[f].length >> 2 : 0;
  }

  /**
   * Hit rect box of the frame shown by step fi, as x, y, width, height relative to the anchor;
   * the caller adds the position.
   */
  final void getHitBox(int a, int fi, int box, int[] r, int flags, boolean unused)
  {
    int f = getFrameIndex(a, fi);
    if ((box < 0) || (box >= getHitBoxCount(f))) {
      r[0] = (r[1] = r[2] = r[3] = 0);
      return;
    }
    short[] rects = this.frameRects[f];
    int mirror = getStepMirror(a, fi, flags);
    int w = rects[(box * 4 + 2)];
    int h = rects[(box * 4 + 3)];
    r[0] = (((mirror & 0x1) != 0 ? -rects[(box * 4)] - w : rects[(box * 4)]) + stepOffset(a, fi, 0, flags));
    r[1] = (((mirror & 0x2) != 0 ? -rects[(box * 4 + 1)] - h : rects[(box * 4 + 1)]) + stepOffset(a, fi, 1, flags));
    r[2] = w;
    r[3] = h;
  }

  /**
   * Corners of the box of the frame shown by step fi when drawn at (x, y).
   */
  final void getFrameBounds(int[] r, int a, int fi, int x, int y, int flags)
  {
    int f = getFrameIndex(a, fi);
    x += stepOffset(a, fi, 0, flags);
    y += stepOffset(a, fi, 1, flags);
    int mirror = getStepMirror(a, fi, flags);
    int w = getFrameWidth(f);
    int h = getFrameHeight(f);
    int left = (mirror & 0x1) != 0 ? x - getFrameOffsetX(f) - w : x + getFrameOffsetX(f);
    int top = (mirror & 0x2) != 0 ? y - getFrameOffsetY(f) - h : y + getFrameOffsetY(f);
    r[0] = left;
    r[1] = top;
    r[2] = (left + w);
    r[3] = (top + h);
  }

  // ---------------------------------------------------------------- drawing

  /**
   * Flags 0..3 mirror the frame (bit 0 in X, bit 1 in Y); a larger value is a Graphics anchor
   * for the frame's box (33 = HCENTER | BOTTOM), drawn unmirrored.
   */
  final void drawFrame(Graphics g, int f, int x, int y, int flags, int unused, int unused2)
  {
    if ((f < 0) || (f >= this.frameTotal)) {
      return;
    }
    if (flags > 3)
    {
      int w = getFrameWidth(f);
      int h = getFrameHeight(f);
      x -= getFrameOffsetX(f) + ((flags & 0x8) != 0 ? w : (flags & 0x1) != 0 ? w >> 1 : 0);
      y -= getFrameOffsetY(f) + ((flags & 0x20) != 0 ? h : (flags & 0x2) != 0 ? h >> 1 : 0);
      flags = 0;
    }
    short[] parts = this.frameParts[f];
    for (int i = 0; i < parts.length; i += 4)
    {
      int m = parts[i];
      if ((m < 0) || (m >= this.moduleTotal) || (this.moduleTypes[m] != MODULE_IMAGE)) {
        continue;
      }
      Image image = moduleImage(this.palette, m);
      if (image == null) {
        continue;
      }
      int w = this.moduleWidths[m];
      int h = this.moduleHeights[m];
      int mx = (flags & 0x1) != 0 ? x - parts[(i + 1)] - w : x + parts[(i + 1)];
      int my = (flags & 0x2) != 0 ? y - parts[(i + 2)] - h : y + parts[(i + 2)];
      int mirror = (parts[(i + 3)] ^ flags) & 0x3;
      // Mirroring in both axes is a half turn; MIRROR_ROT180 alone is the vertical mirror.
      int transform = mirror == 3 ? 3 : mirror == 2 ? 1 : mirror == 1 ? 2 : 0;
      g.drawRegion(image, 0, 0, w, h, transform, mx, my, 20);
    }
  }

  final void drawAnimFrame(Graphics g, int a, int fi, int x, int y, int flags, int unused, int unused2)
  {
    int f = getFrameIndex(a, fi);
    if (f < 0) {
      return;
    }
    drawFrame(g, f, x + stepOffset(a, fi, 0, flags), y + stepOffset(a, fi, 1, flags), getStepMirror(a, fi, flags), 0, 0);
  }

  // ---------------------------------------------------------------- text

  private int glyph(char c)
  {
    if ((this.charMap == null) || (c >= this.charMap.length)) {
      return -1;
    }
    return this.charMap[c];
  }

  // A char without a glyph (a space) advances by a third of the line height.
  private int charAdvance(char c)
  {
    int f = glyph(c);
    if ((f < 0) || (f >= this.frameTotal)) {
      return this.lineHeight / 3;
    }
    return getFrameWidth(f) + this.charSpacing;
  }

  private static boolean isEscape(String s, int i, int end)
  {
    return (s.charAt(i) == '\\') && (i + 1 < end) && (s.charAt(i + 1) >= '0') && (s.charAt(i + 1) <= '9');
  }

  /**
   * Line table: [0] line count, then start, end (exclusive) and pixel width of each line. Lines
   * break at "\n" and at the last space that keeps the line within width (the space is dropped);
   * a word wider than width is cut.
   */
  final short[] wrapText(String s, int width)
  {
    int length = s.length();
    short[] lines = new short[1 + 3 * (length + 1)];
    int start = 0;
    int w = 0;
    int space = -1;
    int spaceWidth = 0;
    int i = 0;
    while (i < length)
    {
      char c = s.charAt(i);
      if (c == '\n')
      {
        addLine(lines, start, i, w);
        start = i + 1;
        i = start;
        w = 0;
        space = -1;
        continue;
      }
      if (isEscape(s, i, length))
      {
        i += 2;
        continue;
      }
      if (c == ' ')
      {
        space = i;
        spaceWidth = w;
      }
      int step = charAdvance(c);
      if ((w + step > width) && (i > start))
      {
        if (space > start)
        {
          addLine(lines, start, space, spaceWidth);
          start = space + 1;
        }
        else
        {
          addLine(lines, start, i, w);
          start = i;
        }
        i = start;
        w = 0;
        space = -1;
        continue;
      }
      w += step;
      i++;
    }
    addLine(lines, start, length, w);
    short[] table = new short[1 + 3 * lines[0]];
    System.arraycopy(lines, 0, table, 0, table.length);
    return table;
  }

  /**
   * The string cut as wrapText cuts it, with "\n" at each break (the break spaces dropped), for
   * the callers that draw a String.
   */
  final String wrapString(String s, int width)
  {
    short[] lines = wrapText(s, width);
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < lines[0]; i++)
    {
      if (i > 0) {
        buffer.append('\n');
      }
      buffer.append(s.substring(lines[(1 + 3 * i)], lines[(2 + 3 * i)]));
    }
    return buffer.toString();
  }

  private static void addLine(short[] lines, int start, int end, int width)
  {
    int n = lines[0];
    lines[(1 + 3 * n)] = ((short)start);
    lines[(2 + 3 * n)] = ((short)end);
    lines[(3 + 3 * n)] = ((short)width);
    lines[0] = ((short)(n + 1));
  }

  /**
   * Sets textWidth to the widest line and textHeight to the height of all lines with their gaps;
   * without a table the string's own "\n" lines are measured.
   */
  final void setText(String s, short[] lines)
  {
    if (lines == null) {
      lines = wrapText(s, 32767);
    }
    measureLines(lines, 0, lines[0]);
  }

  private void measureLines(short[] lines, int first, int last)
  {
    int n = last - first;
    textWidth = 0;
    textHeight = n > 0 ? n * this.lineHeight + (n - 1) * this.lineGap : 0;
    for (int i = first; i < last; i++) {
      if (lines[(3 + 3 * i)] > textWidth) {
        textWidth = lines[(3 + 3 * i)];
      }
    }
  }

  final void drawText(Graphics g, String s, int x, int y, int anchor, boolean escapes)
  {
    short[] lines = wrapText(s, 32767);
    drawLines(g, s, lines, x, y, 0, lines[0], anchor, -1, escapes);
  }

  final void drawText(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int maxChars)
  {
    drawLines(g, s, lines, x, y, firstLine, lineCount, anchor, maxChars, true);
  }

  /**
   * The block of lines is placed by the anchor's vertical part, each line by its horizontal part
   * and its own width. maxChars counts from the start of firstLine.
   */
  private void drawLines(Graphics g, String s, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int maxChars, boolean escapes)
  {
    if (firstLine < 0) {
      firstLine = 0;
    }
    int last = (lineCount < 0) || (firstLine + lineCount > lines[0]) ? lines[0] : firstLine + lineCount;
    measureLines(lines, firstLine, last);
    if (last <= firstLine) {
      return;
    }
    if ((anchor & 0x20) != 0) {
      y -= textHeight;
    } else if ((anchor & 0x2) != 0) {
      y -= textHeight >> 1;
    }
    int limit = maxChars < 0 ? s.length() : lines[(1 + 3 * firstLine)] + maxChars;
    int pal = this.palette;
    for (int i = firstLine; i < last; i++)
    {
      int w = lines[(3 + 3 * i)];
      int lx = (anchor & 0x8) != 0 ? x - w : (anchor & 0x1) != 0 ? x - (w >> 1) : x;
      int end = lines[(2 + 3 * i)];
      drawChars(g, s, lines[(1 + 3 * i)], end < limit ? end : limit, lx, y, escapes);
      if (this.underlined) {
        g.drawLine(lx, y + this.lineHeight, lx + w - 1, y + this.lineHeight);
      }
      if (end >= limit) {
        break;
      }
      y += this.lineHeight + this.lineGap;
    }
    this.palette = pal;
  }

  private void drawChars(Graphics g, String s, int start, int end, int x, int y, boolean escapes)
  {
    for (int i = start; i < end; i++)
    {
      if (isEscape(s, i, end))
      {
        i++;
        if ((escapes) && (s.charAt(i) - '0' < this.frameCount)) {
          this.palette = (s.charAt(i) - '0');
        }
      }
      else
      {
        char c = s.charAt(i);
        int f = glyph(c);
        if (f >= 0)
        {
          // The shadow flag draws each glyph once more, one pixel right and down.
          if (this.helpTexts) {
            drawFrame(g, f, x + 1, y + 1, 0, 0, 0);
          }
          drawFrame(g, f, x, y, 0, 0, 0);
        }
        x += charAdvance(c);
      }
    }
  }

  final int getLineHeight()
  {
    return this.lineHeight;
  }

  final int getLineGap()
  {
    return this.lineGap;
  }

  /**
   * Characters from the start of line first to the end of line first + count - 1.
   */
  static int countChars(short[] lines, int first, int count)
  {
    if (first < 0) {
      first = 0;
    }
    int last = first + count - 1;
    if (last >= lines[0]) {
      last = lines[0] - 1;
    }
    if (last < first) {
      return 0;
    }
    return lines[(2 + 3 * last)] - lines[(1 + 3 * first)];
  }

  // ---------------------------------------------------------------- pixel helpers

  /**
   * A shared buffer of at least a screen and the largest module; reuse is kept when it fits.
   */
  static int[] getPixelBuffer(int[] reuse)
  {
    int size = largestModule > 76800 ? largestModule : 76800;
    if ((reuse != null) && (reuse.length >= size)) {
      return reuse;
    }
    if ((pixelBuffer == null) || (pixelBuffer.length < size)) {
      pixelBuffer = new int[size];
    }
    return pixelBuffer;
  }

  /**
   * Applies a MIDP Sprite transform (0..7). w and h are the size of the result; with bit 2 set
   * the source is h wide and w high.
   */
  static int[] transformPixels(int[] p, int w, int h, int transform)
  {
    int sw = (transform & 0x4) != 0 ? h : w;
    int sh = (transform & 0x4) != 0 ? w : h;
    int[] out = new int[w * h];
    for (int sy = 0; sy < sh; sy++) {
      for (int sx = 0; sx < sw; sx++)
      {
        int dx;
        int dy;
        switch (transform & 0x7)
        {
        case 1:
          dx = sx; dy = sh - 1 - sy; break;
        case 2:
          dx = sw - 1 - sx; dy = sy; break;
        case 3:
          dx = sw - 1 - sx; dy = sh - 1 - sy; break;
        case 4:
          dx = sy; dy = sx; break;
        case 5:
          dx = sh - 1 - sy; dy = sx; break;
        case 6:
          dx = sy; dy = sw - 1 - sx; break;
        case 7:
          dx = sh - 1 - sy; dy = sw - 1 - sx; break;
        default:
          dx = sx; dy = sy;
        }
        out[(dy * w + dx)] = p[(sy * sw + sx)];
      }
    }
    return out;
  }
}
