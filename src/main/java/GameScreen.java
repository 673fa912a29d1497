/*
 * Runs the game's screens as a numbered state machine on top of BaseScreen: setState tears down
 * the previous screen and builds the next one, updateState handles one tick of input for the
 * current state, and paintScreen draws it with the soft key bar on top. start enters the logo
 * state, where updateState loads the glyph tables, language strings, menu id slots, sound clips
 * and colours one step per tick, before any later screen uses them. Text is drawn from bitmap
 * glyph sheets by drawText, measured by measureText and word-wrapped by the wrap helpers, all
 * reading the width tables built by loadFonts. Menus go through setupList, handleListScroll and
 * drawListItems, which share the list fields and menuIds. A finished round's score passes through
 * name and number entry into local record tables and a DialogScreen request, whose replies come
 * back through setInputValue or connectionFailed.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {
	/**
	 * Set by the sound prompt (cancel turns it off) and by the menu toggle; playSound starts
	 * nothing while it is false.
	 */
	public boolean soundOn;

	/**
	 * playSound starts a clip only in mode 1; the menu label also has a text for mode 2.
	 */
	public int soundMode;

	/**
	 * Index into sounds of the clip last started, or -1; playSound ignores a second request for
	 * this same index, so a running clip is not restarted.
	 */
	private int currentSound;
	private SoundClip[] sounds;
	
	/**
	 * Sheet for font types above 4, except 12 and 20, which use fontLargeAlt.
	 */
	private Image fontLarge;
	private Image fontLargeAlt;

	/**
	 * Advance in pixels per byte code of the large font; codes missing from the "FS" table keep 0
	 * and so advance nothing.
	 */
	private byte[] charWidths;
	private byte spaceWidth;
	public byte lineHeight;
	/**
	 * Top of each large glyph's row in its sheet; drawText shifts the sheet up by this so that the
	 * glyph lands inside its clip.
	 */
	private short[] charOffsetsY;
	
	private Image fontSmall;
	private Image fontSmallAlt;
	
	private byte[] smallCharWidths;
	private short[] smallCharOffsetsY;	
	/**
	 * Left edge of the sheet column that holds each small glyph.
	 */
	private short[] smallCharOffsetsX;
	private byte smallColumnWidth;
	private byte smallSpaceWidth;
	public byte smallLineHeight;
	
	/**
	 * 28 strings read from "L" before any language text; the language list shows entries 0, 8 and
	 * 24.
	 */
	public String[] labels;
	/**
	 * Selects the text file: 0 reads T_EN, 2 T_DE and 6 T_PL. Value 6 also swaps the word order of
	 * the local score table's header.
	 */
	public int languageId;
	/**
	 * Stays -1 until a language has been chosen. After that the language list offers a back key
	 * and returns to the main menu instead of the sound prompt.
	 */
	public int savedLanguageId;

	private SplashScreen splash;
	
	/**
	 * Text by index from the language file; any index the file does not list stays null.
	 */
	private String[] strings;

	/**
	 * Wrapped lines of the current text page, drawn by drawMenuList or by the entry screens;
	 * setState sets it back to null.
	 */
	private String[] menuItems;

	/**
	 * Per string, the low byte gives the font type (masked with 0xFC) and the high byte gives the
	 * per-glyph spacing used by wrapFormattedString.
	 */
	private int[] stringFlags;
	private DataReader stringReader;

	public int borderColor;
	public int stripeColor;
	public int highlightColor;
	public int shadowColor;
	public int selectColor;
	public int cursorColor;
	public int warnColor;
	public int okColor;
	public int cancelColor;
	public int hintColor;
	public int titleColor;
	public int footerColor;
	public int bgColor;

	/**
	 * Shared position value: the row offset for drawMenuList and the score tables, and the
	 * character index for the entry screens. setState and each wrap helper reset it to 0.
	 */
	private int cursorPos;

	/**
	 * Ticks since the last setState. Timed screens count it directly, and blinking masks it with
	 * 7.
	 */
	public int frameCounter;

	/**
	 * Which loading step the logo screen runs on its next active tick.
	 */
	private int initStep;

	/**
	 * Holds a menu id before a menu is built, which findMenuIndex then turns into a position.
	 * After the number entry it holds 26, which changes where the score screens lead back to.
	 */
	private int selectedIndex;
	/**
	 * Id of each entry of the current list, by position. Every menu reuses the same 16 slots, so
	 * slots past the current item count keep ids from earlier menus.
	 */
	private int[] menuIds;

	private String softKeyLeft;
	private String softKeyRight;
	private String softKeyCenter;
	private boolean softKeysSet;

	/**
	 * When true, the next setState shows the short state 2 screen first; input handlers set it
	 * right before calling setState.
	 */
	private boolean transitionPending;
	private int pendingState;

	/**
	 * Editable characters for both entry screens; it is 16 long, of which the name uses 5 and the
	 * number 11.
	 */
	private StringBuffer nameBuffer;

	private Image screenImage;
	private Image titleImage;
	private Image subtitleImage;

	/**
	 * Number parsed from the last reply, or -1 when it did not parse; on the score tables it is
	 * the row that blinks.
	 */
	private int inputValue;
	/**
	 * True for one paint after a new local record is inserted, so that paintScreen scrolls that
	 * record into view.
	 */
	private boolean inputActive;
	private DialogScreen dialog;

	/**
	 * Which screen sent the request shown by state 21; it picks the dialog call made there and how
	 * setInputValue reads the reply.
	 */
	private int returnState;
	private String phoneNumber;

	/**
	 * Score of the finished round that is waiting to be stored; it is cleared once it has been
	 * inserted or sent.
	 */
	private int pendingScore;
	private String playerName;

	/**
	 * The running game. Only states 12 and 18 use it, and setState drops it.
	 */
	private GameScreen2 round;

	/**
	 * Counts ticks since a digit key wrote a character; 0 means no automatic cursor advance is
	 * pending.
	 */
	private int blinkCount;
	private int listX;
	private int listY;
	private int listWidth;
	private int listHeight;
	private int visibleItems;
	/**
	 * Position of the selected list item; the menu handlers read menuIds at this index.
	 */
	public int listCursor;
	/**
	 * Index of the first item shown.
	 */
	private int listScrollTop;
	/**
	 * Y of the first row shown.
	 */
	private int listTextY;
	private int listRowHeight;
	/**
	 * Passed to drawText and measureText as the spacing argument, not as a font type.
	 */
	private int listFont;
	private int listSelFont;
	/**
	 * Font type of the rows that are not selected; it also chooses which widths and line height
	 * the layout uses.
	 */
	private int listRowFont;
	private int listGap;
	private int listAlign;
	private int listPad;
	private int[] listItemWidths;
	private int[] listItemX;
	private String[] listItems;
	/**
	 * Marquee state for an over-long selected item: ticks waited, the pixel offset (0 or negative)
	 * and the signed speed. scrollStart is the starting speed and scrollDelay is the number of
	 * ticks held at each end.
	 */
	private int scrollTicks;
	private int scrollMarginWidth;
	private int scrollSpeed;
	private int scrollOffset;
	private int scrollStart;
	private int scrollDelay;

	/**
	 * The marquee moves 2 px per tick and pauses at each end; all other state is set up by start
	 * and by the logo loading steps.
	 */
	public GameScreen() {
		this.scrollStart = 2;
		this.scrollDelay = 12;
	}

	/**
	 * Must run before the first updateState or paintScreen, because state 1 uses the splash that
	 * setState(1) creates.
	 */
	public final void start() {
		this.dialog = new DialogScreen(this);
		this.setState(1);
	}

	/**
	 * Builds the glyph tables for both fonts. "FS" feeds charWidths and charOffsetsY in one
	 * column; "FB" feeds the small tables, wrapping glyphs into columns smallColumnWidth wide.
	 */
	private void loadFonts() {
		this.fontLarge = this.loadImage("FS1");

		// The image from loadImagePair is the sheet used for large font types 12 and 20.
		this.fontLargeAlt = this.loadImagePair("FS1", "FS2");

		DataReader largeReader = this.openReader("FS");

		// The "FS" stream starts with the space advance and the row height, then holds pairs of
		// code and width until a -1 byte. Because of that end marker, code 255 cannot carry a
		// glyph.
		this.spaceWidth = largeReader.readByte();
		this.lineHeight = largeReader.readByte();
		this.charWidths = new byte[256];
		this.charOffsetsY = new short[256];
		int idx = 0;
		while (idx < 256) {
			this.charWidths[idx++] = 0;
		}
		int code = 0;
		int offsetY = 0;
		byte ch;
		// The listed glyphs are stacked in one column, so each Y offset is the glyph's order times
		// lineHeight; for example, with lineHeight 12 the third glyph sits at y 24.
		while (code != -1 && (ch = largeReader.readByte()) != -1) {
			code = ch & 0xFF;
			this.charWidths[code] = largeReader.readByte();
			this.charOffsetsY[code] = (short) offsetY;
			offsetY += this.lineHeight;
		}
		// The space takes its advance from the header whatever the table said, and it gets an
		// offset of 8000 instead of a sheet row.
		this.charWidths[32] = this.spaceWidth;
		this.charOffsetsY[32] = 8000;
		this.fontSmall = this.loadImage("FB1");

		this.fontSmallAlt = this.loadImagePair("FB1", "FB2");

		// The "FB" header adds the column width, which serves both as the wrap step below and as
		// the clip width of every small glyph in drawText.
		DataReader smallReader = this.openReader("FB");
		this.smallSpaceWidth = smallReader.readByte();
		this.smallLineHeight = smallReader.readByte();
		this.smallColumnWidth = smallReader.readByte();
		this.smallCharOffsetsX = new short[256];
		int col = 0;
		this.smallCharWidths = new byte[256];
		this.smallCharOffsetsY = new short[256];
		idx = 0;
		while (idx < 256) {
			this.smallCharWidths[idx++] = 0;
		}
		int glyph = 0;
		int rowY = 0;
		byte ch2;
		// glyphs are stacked in columns; wrap to the next column at the image bottom
		while (glyph != -1 && (ch2 = smallReader.readByte()) != -1) {
			glyph = ch2 & 0xFF;
			this.smallCharWidths[glyph] = smallReader.readByte();
			this.smallCharOffsetsY[glyph] = (short) rowY;
			rowY += this.smallLineHeight;
			this.smallCharOffsetsX[glyph] = (short) col;
			// fontSmall must be loaded before this loop, because its height decides the wrap. The
			// glyph's own position is stored before the wrap. For example, with a 100 px sheet and
			// a line height of 10, the 11th glyph lands at x = smallColumnWidth, y = 0.
			if (rowY >= this.fontSmall.getHeight()) {
				rowY = 0;
				col += this.smallColumnWidth;
			}
		}
		this.smallCharWidths[32] = this.smallSpaceWidth;
		this.smallCharOffsetsY[32] = 8000;
	}

	/**
	 * With load true, this allocates the tables and reads the labels. With false, it reads the
	 * text for the newly chosen languageId into the existing tables, so any string missing from
	 * the new file keeps the previous language's text.
	 */
	private void loadStrings(boolean load) {
		int count;
		if (load) {
			this.strings = new String[256];
			this.stringFlags = new int[256];
			this.labels = new String[28];
			DataReader reader = this.openReader("L");
			int k = 0;
			while (k < 28) {
				this.labels[k++] = reader.readString();
			}
		} else {
			this.stringReader = null;
		}
		// The language list offers only ids 0, 2 and 6, which are the three handled here.
		if (this.languageId == 0) {
			this.stringReader = this.openReader("T_EN");
		}
		if (this.languageId == 2) {
			this.stringReader = this.openReader("T_DE");
		}
		if (this.languageId == 6) {
			this.stringReader = this.openReader("T_PL");
		}
		// Record layout: a count byte, then for each record the low flag byte, the string index,
		// the high flag byte and the text.
		count = this.stringReader.readByte() & 0xFF;
		for (int k = 0; k < count; ++k) {
			int flagLo = this.stringReader.readByte() & 0xFF;
			int index = this.stringReader.readByte() & 0xFF;
			// Example: the bytes 0x10, 5, 0x02 give strings[5] the flags 0x0210, which
			// wrapFormattedString reads as font type 16 and spacing 2.
			this.stringFlags[index] = ((this.stringReader.readByte() & 0xFF) << 8) | flagLo;
			this.strings[index] = this.stringReader.readString();
			if (index == 203) {
				// replace the <VER> placeholder with the application version
				String raw = this.strings[index];
				String out = "";
				int j = 0;
				while (j < raw.length()) {
					char ch;
					// Only the exact five characters <VER> are replaced: j += 4 plus the loop's
					// ++j steps over all of them, and any other '<' is copied unchanged.
					if ((ch = raw.charAt(j)) == '<') {
						if (raw.charAt(j + 1) == 'V' && raw.charAt(j + 2) == 'E' && raw.charAt(j + 3) == 'R'
								&& raw.charAt(j + 4) == '>') {
							out = new StringBuffer().append(out).append(version).toString();
							j += 4;
						} else {
							out = new StringBuffer().append(out).append(ch).toString();
						}
					} else {
						out = new StringBuffer().append(out).append(ch).toString();
					}
					++j;
				}
				this.strings[index] = out;
			}
		}
	}

	/**
	 * Returns null for an index that the language files never filled.
	 */
	public final String getString(int index) {
		return this.strings[index];
	}

	/**
	 * Draws text from a glyph sheet, keeping the pen position in 12-bit fixed point. The width
	 * argument is the free space used by align: 1 adds half of it, 2 adds all of it, and 3 spreads
	 * it over the gaps between glyphs. Any other align starts at x.
	 */
	public final void drawText(Graphics graphics, String text, int x, int y, int spacing, int fontType, int align,
			int width) {
		Image font = this.fontLarge;
		byte lineH = this.lineHeight;
		byte[] widths = this.charWidths;
		short[] offsetsY = this.charOffsetsY;
		int baseY = y;
		int length;
		// Empty text draws nothing and leaves the clip as it was.
		if ((length = text.length()) <= 0) {
			return;
		}
		// Types above 4 use the large widths, with the alternate sheet for 12 and 20. Types 0 to 4
		// use the small tables, with the plain small sheet only for type 0.
		if (fontType > 4) {
			if (fontType == 12 || fontType == 20) {
				font = this.fontLargeAlt;
			}
		} else {
			lineH = this.smallLineHeight;
			widths = this.smallCharWidths;
			offsetsY = this.smallCharOffsetsY;
			if (fontType == 0) {
				font = this.fontSmall;
			} else {
				font = this.fontSmallAlt;
			}
		}
		// pen position and spacing use 12-bit fixed point
		int step = spacing << 12;
		if (align == 1) {
			x += width >> 1;
		} else if (align == 2) {
			x += width;
		} else if (align == 3) {
			// Justify: each gap gets width/(length-1) more pixels. For example, spacing 1, width
			// 10 and 6 glyphs give a step of 4096 + 40960/5 = 12288, which is 3 px per gap.
			// Clamping keeps the step from going negative.
			if (length > 1 && (step += (width << 12) / (length - 1)) < 0) {
				step = 0;
			}
		}
		int penX = x << 12;
		if (fontType < 8) {
			int j = 0;
			while (j < length) {
				int code = text.charAt(j) & 0xFF;
				int drawX = penX >> 12;
				// Each glyph is clipped to a smallColumnWidth by smallLineHeight box. The sheet is
				// shifted left by the glyph's column and up by its row.
				graphics.setClip(drawX, y, this.smallColumnWidth, this.smallLineHeight);
				graphics.drawImage(font, drawX - this.smallCharOffsetsX[code],
						baseY - offsetsY[code], Graphics.TOP | Graphics.LEFT);
				// Each advance is the glyph width plus the step, and fractional parts from
				// justification build up in the low 12 bits.
				penX += (widths[code] << 12) + step;
				++j;
			}
		} else {
			// Large glyphs share one clip strip, lineH rows tall and as wide as the screen, so
			// each drawImage shows the glyph's sheet row at the pen position. Since the sheet is a
			// single column, no X offset is needed.
			graphics.setClip(0, y, this.screenWidth, lineH);
			int j = 0;
			while (j < length) {
				int code = text.charAt(j) & 0xFF;
				graphics.drawImage(font, penX >> 12, baseY - offsetsY[code], Graphics.TOP | Graphics.LEFT);
				penX += (widths[code] << 12) + step;
				++j;
			}
		}
	}

	/**
	 * Splits text at breakChar, as setInputValue does with '@'. The array length comes from the
	 * first pass, which also breaks on width. The strings come from the second pass, which cuts
	 * only at breakChar and drops it; for example, "AB@12" gives "AB" and "12" when both fit.
	 */
	private String[] wrapText(String text, int maxWidth, int fontType, int extra, char breakChar) {
		this.cursorPos = 0;
		int shift = 1;
		byte[] widths = this.charWidths;
		if (fontType < 8) {
			widths = this.smallCharWidths;
			shift = 0;
		}
		int length = text.length();
		int lineWidth = 0;
		int lastSpace = -1;
		int widthAtSpace = 0;
		int lineCount = 0;
		int broke = 0;
		int k = 0;
		while (k < length) {
			char ch = text.charAt(k);
			byte glyphWidth = widths[ch & 0xFF];
			// A space marks a possible break along with the width before it. When a later space
			// finds the line too wide, the scan rewinds to that earlier space and counts a new
			// line from there.
			if (ch == ' ') {
				if (lastSpace != -1) {
					if (lineWidth > maxWidth) {
						broke = 1;
						k = lastSpace;
						lineWidth = widthAtSpace;
						lastSpace = -1;
					} else {
						lastSpace = k;
						widthAtSpace = lineWidth;
					}
				} else {
					lastSpace = k;
					widthAtSpace = lineWidth;
				}
			} else if (k == length - 1) {
				if (lastSpace != -1 && lineWidth + glyphWidth > maxWidth) {
					broke = 1;
					k = lastSpace;
					lineWidth = widthAtSpace;
					lastSpace = -1;
				}
			} else if (ch == breakChar && k < length - 1) {
				if (lineWidth > maxWidth && lastSpace != -1) {
					broke = 1;
					k = lastSpace;
					lineWidth = widthAtSpace;
					lastSpace = -1;
				} else {
					broke = 1;
					lastSpace = -1;
				}
			}
			int nextWidth;
			if (broke == 0 && k != length - 1) {
				nextWidth = lineWidth + glyphWidth;
			} else {
				++lineCount;
				nextWidth = 0;
				broke = 0;
			}
			// shift adds 1 px per glyph for the large font and nothing for the small one.
			lineWidth = nextWidth + shift;
			++k;
		}
		String[] lines = new String[lineCount];
		int lineIdx = 0;
		String line = "";
		int breakFlag = 0;
		int m = 0;
		while (m < length) {
			char ch = text.charAt(m);
			// The last character never starts a break, so a breakChar at the very end stays in the
			// final string.
			if (m != length - 1 && ch == breakChar && m < length - 1) {
				breakFlag = 1;
			}
			if (breakFlag == 0 && m != length - 1) {
				line = new StringBuffer().append(line).append(ch).toString();
			} else {
				if (breakFlag == 0) {
					line = new StringBuffer().append(line).append(ch).toString();
				}
				lines[lineIdx] = line;
				++lineIdx;
				breakFlag = 0;
				line = "";
			}
			++m;
		}
		return lines;
	}

	/**
	 * Word-wraps text to maxWidth at spaces and at the two-character marker \N, in two passes. The
	 * first pass counts lines to size the array; the second makes the same decisions while
	 * collecting characters, so the two must stay identical or lines[lineIdx] runs past the array.
	 * A word is measured only when the next space or the end arrives, so the break falls at the
	 * space before the word that overflowed.
	 */
	private String[] wrapTextWithBreaks(String text, int maxWidth, int fontType, int extra) {
		this.cursorPos = 0;
		int shift = 1;
		byte[] widths = this.charWidths;
		if (fontType < 8) {
			widths = this.smallCharWidths;
			shift = 0;
		}
		int length = text.length();
		int lineWidth = 0;
		int lineBase = 0;
		int nextBase = 0;
		int lastSpace = -1;
		int widthAtSpace = 0;
		int lineCount = 0;
		int broke = 0;
		int k = 0;
		// Example with glyph and space widths of 5, shift 0 and maxWidth 20: "aa bb cc" reaches 25
		// at the second space, rewinds to the first one and ends "aa". "bb c" then would need 25
		// at the final c, so the result is the three lines "aa", "bb" and "cc".
		while (k < length) {
			char ch = text.charAt(k);
			byte glyphWidth = widths[ch & 0xFF];
			if (ch == ' ') {
				if (lastSpace != -1) {
					if (lineWidth > maxWidth) {
						broke = 1;
						k = lastSpace;
						lineWidth = widthAtSpace;
						lastSpace = -1;
					} else {
						lastSpace = k;
						widthAtSpace = lineWidth;
					}
				} else {
					lastSpace = k;
					widthAtSpace = lineWidth;
				}
			} else if (k == length - 1) {
				if (lastSpace != -1 && lineWidth + glyphWidth > maxWidth) {
					broke = 1;
					k = lastSpace;
					lineWidth = widthAtSpace;
					lastSpace = -1;
				}
			} else if (ch == '\\' && k < length - 1 && text.charAt(k + 1) == 'N') {
				if (lineWidth > maxWidth && lastSpace != -1) {
					broke = 1;
					k = lastSpace;
					lineWidth = widthAtSpace;
					lastSpace = -1;
				} else {
					broke = 1;
					++k;
					lastSpace = -1;
				}
			}
			int nextWidth;
			if (broke == 0 && k != length - 1) {
				nextWidth = lineWidth + glyphWidth;
			} else {
				++lineCount;
				nextWidth = 0;
				broke = 0;
			}
			lineWidth = nextWidth + shift;
			++k;
		}
		// Second pass: it repeats the first pass's choices while building each line's text.
		String[] lines = new String[lineCount];
		int lineW = 0;
		lineBase = 0;
		nextBase = 0;
		int lastSpace2 = -1;
		int widthAtSpace2 = 0;
		int lineIdx = 0;
		String line = "";
		int breakFlag = 0;
		int k2 = 0;
		while (k2 < length) {
			char ch = text.charAt(k2);
			byte glyphWidth = widths[ch & 0xFF];
			if (ch == ' ') {
				if (lastSpace2 != -1) {
					if (lineW > maxWidth) {
						breakFlag = 1;
						int back = lastSpace2 - 1;
						nextBase = lastSpace2 + 1;
						k2 = lastSpace2;
						lineW = widthAtSpace2;
						lastSpace2 = -1;
						// line holds the characters since lineBase, so cutting at back - lineBase
						// + 1 drops the space and the word that overflowed. k2 goes back to the
						// space, and the loop's increment resumes right after it. In the "aa bb
						// cc" example, "aa bb" is cut to "aa" and scanning restarts at the first
						// b.
						line = line.substring(0, back - lineBase + 1);
					} else {
						lastSpace2 = k2;
						widthAtSpace2 = lineW;
					}
				} else {
					lastSpace2 = k2;
					widthAtSpace2 = lineW;
				}
			} else if (k2 == length - 1) {
				if (lastSpace2 != -1 && lineW + glyphWidth > maxWidth) {
					breakFlag = 1;
					int back = lastSpace2 - 1;
					nextBase = lastSpace2 + 1;
					k2 = lastSpace2;
					lineW = widthAtSpace2;
					lastSpace2 = -1;
					line = line.substring(0, back - lineBase + 1);
				}
			} else if (ch == '\\' && k2 < length - 1 && text.charAt(k2 + 1) == 'N') {
				if (lineW > maxWidth && lastSpace2 != -1) {
					breakFlag = 1;
					int back = lastSpace2 - 1;
					nextBase = lastSpace2 + 1;
					k2 = lastSpace2;
					lineW = widthAtSpace2;
					lastSpace2 = -1;
					line = line.substring(0, back - lineBase + 1);
				} else {
					breakFlag = 1;
					// nextBase skips both marker characters; neither is appended, because
					// breakFlag is set.
					nextBase = k2 + 2;
					++k2;
					lastSpace2 = -1;
				}
			}
			int nextWidth;
			if (breakFlag == 0 && k2 != length - 1) {
				line = new StringBuffer().append(line).append(ch).toString();
				nextWidth = lineW + glyphWidth;
			} else {
				if (breakFlag == 0) {
					line = new StringBuffer().append(line).append(ch).toString();
				}
				lines[lineIdx] = line;
				++lineIdx;
				nextWidth = 0;
				breakFlag = 0;
				// lineBase records where the next line starts in text, which the substring cuts
				// above need.
				lineBase = nextBase;
				line = "";
			}
			lineW = nextWidth + shift;
			++k2;
		}
		return lines;
	}

	/**
	 * Wraps strings[index] like wrapTextWithBreaks after replacing <VER>, but uses the string's
	 * flag high byte as the per-glyph extra instead of 0 or 1. A fontType of -1 takes the font
	 * type from the flags; the calls shown pass 16 for large text or 0 for small text.
	 */
	private String[] wrapFormattedString(int index, int maxWidth, int fontType) {
		int flags = this.stringFlags[index];
		if (fontType == -1) {
			fontType = flags & 0xFC;
		}
		// For example, flags 0x0310 give a spacing of 3.
		int spacing = flags >> 8;
		byte[] widths = this.charWidths;
		String raw = this.strings[index];
		if (fontType < 8) {
			widths = this.smallCharWidths;
		}
		String text = "";
		int k = 0;
		while (k < raw.length()) {
			char ch;
			if ((ch = raw.charAt(k)) == '<') {
				if (raw.charAt(k + 1) == 'V' && raw.charAt(k + 2) == 'E' && raw.charAt(k + 3) == 'R'
						&& raw.charAt(k + 4) == '>') {
					text = new StringBuffer().append(text).append(version).toString();
					k += 4;
				} else {
					text = new StringBuffer().append(text).append(ch).toString();
				}
			} else {
				text = new StringBuffer().append(text).append(ch).toString();
			}
			++k;
		}
		int length = text.length();
		int lineWidth = 0;
		int lineBase = 0;
		int nextBase = 0;
		int lastSpace = -1;
		int widthAtSpace = 0;
		int lineCount = 0;
		int broke = 0;
		k = 0;
		while (k < length) {
			char ch = text.charAt(k);
			byte glyphWidth = widths[ch & 0xFF];
			if (ch == ' ') {
				if (lastSpace != -1) {
					if (lineWidth > maxWidth) {
						broke = 1;
						k = lastSpace;
						lineWidth = widthAtSpace;
						lastSpace = -1;
					} else {
						lastSpace = k;
						widthAtSpace = lineWidth;
					}
				} else {
					lastSpace = k;
					widthAtSpace = lineWidth;
				}
			} else if (k == length - 1) {
				if (lastSpace != -1 && lineWidth + glyphWidth > maxWidth) {
					broke = 1;
					k = lastSpace;
					lineWidth = widthAtSpace;
					lastSpace = -1;
				}
			} else if (ch == '\\' && k < length - 1 && text.charAt(k + 1) == 'N') {
				if (lineWidth > maxWidth && lastSpace != -1) {
					broke = 1;
					k = lastSpace;
					lineWidth = widthAtSpace;
					lastSpace = -1;
				} else {
					broke = 1;
					++k;
					lastSpace = -1;
				}
			}
			int nextWidth;
			if (broke == 0 && k != length - 1) {
				nextWidth = lineWidth + glyphWidth;
			} else {
				++lineCount;
				nextWidth = 0;
				broke = 0;
			}
			// spacing takes the place that shift has in the sibling methods, so the count matches
			// how drawText will space the glyphs.
			lineWidth = nextWidth + spacing;
			++k;
		}
		String[] lines = new String[lineCount];
		int lineW = 0;
		lineBase = 0;
		nextBase = 0;
		int lastSpace2 = -1;
		int widthAtSpace2 = 0;
		int lineIdx = 0;
		String line = "";
		int breakFlag = 0;
		int k2 = 0;
		while (k2 < length) {
			char ch = text.charAt(k2);
			byte glyphWidth = widths[ch & 0xFF];
			if (ch == ' ') {
				if (lastSpace2 != -1) {
					if (lineW > maxWidth) {
						breakFlag = 1;
						int back = lastSpace2 - 1;
						nextBase = lastSpace2 + 1;
						k2 = lastSpace2;
						lineW = widthAtSpace2;
						lastSpace2 = -1;
						line = line.substring(0, back - lineBase + 1);
					} else {
						lastSpace2 = k2;
						widthAtSpace2 = lineW;
					}
				} else {
					lastSpace2 = k2;
					widthAtSpace2 = lineW;
				}
			} else if (k2 == length - 1) {
				if (lastSpace2 != -1 && lineW + glyphWidth > maxWidth) {
					breakFlag = 1;
					int back = lastSpace2 - 1;
					nextBase = lastSpace2 + 1;
					k2 = lastSpace2;
					lineW = widthAtSpace2;
					lastSpace2 = -1;
					line = line.substring(0, back - lineBase + 1);
				}
			} else if (ch == '\\' && k2 < length - 1 && text.charAt(k2 + 1) == 'N') {
				if (lineW > maxWidth && lastSpace2 != -1) {
					breakFlag = 1;
					int back = lastSpace2 - 1;
					nextBase = lastSpace2 + 1;
					k2 = lastSpace2;
					lineW = widthAtSpace2;
					lastSpace2 = -1;
					line = line.substring(0, back - lineBase + 1);
				} else {
					breakFlag = 1;
					nextBase = k2 + 2;
					++k2;
					lastSpace2 = -1;
				}
			}
			int nextWidth;
			if (breakFlag == 0 && k2 != length - 1) {
				line = new StringBuffer().append(line).append(ch).toString();
				nextWidth = lineW + glyphWidth;
			} else {
				if (breakFlag == 0) {
					line = new StringBuffer().append(line).append(ch).toString();
				}
				lines[lineIdx] = line;
				++lineIdx;
				nextWidth = 0;
				breakFlag = 0;
				lineBase = nextBase;
				line = "";
			}
			lineW = nextWidth + spacing;
			++k2;
		}
		return lines;
	}

	/**
	 * Sums the glyph advances plus spacing between each pair, which is the same advance that
	 * unjustified drawText uses. Example: "AB" with widths 6 and 7 and spacing 1 gives 6 + 1 + 7 =
	 * 14. An empty string gives -spacing.
	 */
	public final int measureText(String text, int spacing, boolean small) {
		int length;
		int width = ((length = text.length()) - 1) * spacing;
		int k = 0;
		if (small) {
			while (k < length) {
				width += this.smallCharWidths[text.charAt(k) & 0xFF];
				++k;
			}
		} else {
			while (k < length) {
				width += this.charWidths[text.charAt(k) & 0xFF];
				++k;
			}
		}
		return width;
	}

	/**
	 * Returns the characters whose pen position, starting at start and advancing by glyph width
	 * plus extra, is 0 or more, stopping before the first one that would exceed maxWidth. A
	 * negative start serves the marquee: start -12 with advances of 6 skips two characters and
	 * takes from the third. Empty text gives "".
	 */
	private String clipText(String text, int start, int extra, int fontType, int maxWidth) {
		byte[] widths = this.charWidths;
		int length;
		if ((length = text.length()) <= 0) {
			return "";
		}
		String out = "";
		if (fontType <= 4) {
			widths = this.smallCharWidths;
		}
		int k = 0;
		while (k < length) {
			char ch;
			int advance = widths[(ch = text.charAt(k)) & 0xFF] + extra;
			if (start >= 0) {
				// maxWidth is a budget spent by each kept character; characters left of 0 cost
				// nothing.
				if ((maxWidth -= advance) < 0) {
					return out;
				}
				out = new StringBuffer().append(out).append(ch).toString();
			}
			start += advance;
			++k;
		}
		return out;
	}

	/**
	 * Returns the pen position of the first character that starts at or right of 0 when scanning
	 * from offset. drawListItems adds it to the row X so that clipped marquee text keeps its
	 * sub-glyph position. Example: offset -10 with advances of 6 goes -10, -4, 2 and returns 2. It
	 * returns 0 for empty text or when no character reaches 0.
	 */
	private int textCaretOffset(String text, int offset, int extra, int fontType) {
		byte[] widths = this.charWidths;
		int length;
		if ((length = text.length()) <= 0) {
			return 0;
		}
		if (fontType <= 4) {
			widths = this.smallCharWidths;
		}
		int k = 0;
		while (k < length) {
			char ch;
			int advance = widths[(ch = text.charAt(k)) & 0xFF] + extra;
			if (offset >= 0) {
				return offset;
			}
			offset += advance;
			++k;
		}
		return 0;
	}

	/**
	 * currentSound -1 means nothing is playing.
	 */
	private void stopSound() {
		if (this.currentSound != -1) {
			this.sounds[this.currentSound].stop();
			this.currentSound = -1;
		}
	}

	/**
	 * Stops the previous clip and starts clip index sound when sound is allowed. Asking again for
	 * the clip already running does nothing, and -1 only stops. Clips 0, 1 and 5 get play(-1); the
	 * rest get play(1).
	 */
	public final void playSound(int sound) {
		if (sound == this.currentSound && sound != -1) {
			return;
		}
		this.stopSound();
		if (this.soundMode == 1 && sound != -1 && this.soundOn) {
			if (sound != 0 && sound != 1 && sound != 5) {
				this.sounds[sound].play(1);
			} else {
				this.sounds[sound].play(-1);
			}
			// currentSound changes only when a clip starts, so with sound off it stays -1 after
			// the stop.
			this.currentSound = sound;
		}
	}

	/**
	 * The arguments are string indexes, with -1 for a blank label. A center label wins and blanks
	 * both sides. paintScreen tests labels against the "" literal with ==, so blanks must come
	 * from that literal, as they do here.
	 */
	private void setSoftKeys(int left, int right, int center) {
		if (center == -1) {
			this.softKeyCenter = "";
			if (left == -1) {
				this.softKeyLeft = "";
			} else {
				this.softKeyLeft = this.getString(left);
			}
			if (right == -1) {
				this.softKeyRight = "";
			} else {
				this.softKeyRight = this.getString(right);
			}
		} else {
			this.softKeyCenter = this.getString(center);
			this.softKeyLeft = "";
			this.softKeyRight = "";
		}
		this.softKeysSet = true;
	}

	/**
	 * Turns a menu id into a list position in selectedIndex: the first match wins, and an absent
	 * id gives 0. The scan covers all 16 slots, so it can match a stale slot past the current
	 * items; setupList then falls back to position 0.
	 */
	private void findMenuIndex(int id) {
		int k = 0;
		while (k < this.menuIds.length) {
			if (this.menuIds[k] == id) {
				this.selectedIndex = k;
				return;
			}
			++k;
		}
		this.selectedIndex = 0;
	}

	/**
	 * Draws menuItems in the large font, one line per rowHeight (lineHeight + 3), centred
	 * vertically. If the block is taller than the screen minus eight rows, it shows maxHeight /
	 * rowHeight lines, the up and down flags move cursorPos during painting, and { and } mark
	 * hidden lines. selected is passed as the alignment: 1 centres the lines and 0 puts them at x
	 * 8.
	 */
	private void drawMenuList(Graphics graphics, int selected) {
		int rowHeight = this.lineHeight + 3;
		int length;
		int totalHeight = (length = this.menuItems.length) * rowHeight - 3;
		int maxHeight = this.screenHeight - (rowHeight << 3);
		int startY;
		if (totalHeight > maxHeight) {
			// The shift applies to the whole difference. Example: lineHeight 12, screenHeight 208
			// and 10 lines give rowHeight 15, maxHeight 88, 5 visible rows, startY = (208 - 75 -
			// 15) >> 1 = 59, and cursorPos from 0 to 5.
			startY = this.screenHeight - maxHeight / rowHeight * rowHeight - rowHeight >> 1;
		} else {
			startY = this.screenHeight - totalHeight - rowHeight >> 1;
		}
		int y = startY + (rowHeight >> 1);
		int first;
		if (totalHeight > maxHeight) {
			if (this.upPressed) {
				--this.cursorPos;
				if (this.cursorPos < 0) {
					this.cursorPos = 0;
				}
			}
			int visibleRows = maxHeight / rowHeight;
			if (this.downPressed) {
				++this.cursorPos;
				if (this.cursorPos >= this.menuItems.length - visibleRows) {
					this.cursorPos = this.menuItems.length - visibleRows;
				}
			}
			// length now marks the end of the visible slice.
			length = visibleRows + this.cursorPos;
			first = this.cursorPos;
		} else {
			first = 0;
			this.cursorPos = 0;
		}
		if (this.cursorPos > 0) {
			this.drawText(graphics, "{", 0, y - rowHeight, 1, 16, 1, this.screenWidth - this.measureText("{", 1, false));
		}
		for (; first < length; ++first) {
			this.drawText(graphics, this.menuItems[first], selected == 0 ? 8 : 0, y, 1, 16, selected,
					this.screenWidth - this.measureText(this.menuItems[first], 1, false) - (selected != 1 ? 8 : 0));
			y += rowHeight;
		}
		// The } marker appears only when the slice stopped before the last line.
		if (first != this.menuItems.length) {
			this.drawText(graphics, "}", 0, y + 3, 1, 16, 1, this.screenWidth - this.measureText("}", 1, false));
		}
	}

	/**
	 * Spreads the first count characters of nameBuffer evenly from x 40 to screenWidth - 40 in 8.8
	 * fixed point. Example: screenWidth 176 and count 5 give stepX = 96 * 256 / 4 = 6144, which is
	 * 24 px, so the centres fall at 40, 64, 88, 112 and 136. A count of 1 divides by 1 instead of
	 * 0.
	 */
	private void drawScoreDial(Graphics graphics, int top, int height, int count) {
		int y = top + (height - this.smallLineHeight >> 1);
		int x8 = 10240;
		int stepX = ((this.screenWidth - 80) << 8) / (count > 1 ? count - 1 : 1);
		int k = 0;
		while (k < count) {
			char ch = this.nameBuffer.charAt(k);
			int x = x8 >> 8;
			// The character under the cursor gets { above it and } below it, and it is hidden for
			// 3 ticks in every 8 so it blinks.
			if (k == this.cursorPos) {
				this.drawText(graphics, "{", x - (this.measureText("{", 0, false) >> 1), y - 7, 0, 16, 0, 0);
				this.drawText(graphics, "}", x - (this.measureText("}", 0, false) >> 1), y + 12, 0, 16, 0, 0);
				if ((this.frameCounter & 7) < 3) {
					x = -1;
				}
			}
			if (x != -1) {
				// A blank slot is drawn as a 7 by 1 bar inside a 9 by 3 rectangle instead of a
				// glyph, so the empty position stays visible.
				if (ch == ' ') {
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					graphics.setColor(0);
					graphics.fillRect(x - 4, y + this.lineHeight - 2, 9, 3);
					graphics.setColor(16776960);
					graphics.fillRect(x - 4 + 1, y + this.lineHeight - 2 + 1, 7, 1);
				} else {
					String s = new StringBuffer().append("").append(ch).toString();
					this.drawText(graphics, s, x - (this.measureText(s, 0, true) >> 1), y, 0, 0, 0, 0);
				}
			}
			x8 += stepX;
			++k;
		}
	}

	/**
	 * Edits nameBuffer at cursorPos from one tick's keys: digit keys (numeric mode only), left and
	 * right to move within first to limit - 1 with wrap-around, and up and down to cycle the
	 * character. Each key flag is cleared where it is handled, so one press acts once.
	 */
	private void editNameChar(int first, int limit, boolean numeric) {
		if (numeric) {
			if (this.key0Pressed) {
				this.key0Pressed = false;
				this.blinkCount = 1;
				this.nameBuffer.setCharAt(this.cursorPos, '0');
			} else if (this.key1Pressed) {
				this.key1Pressed = false;
				this.blinkCount = 1;
				this.nameBuffer.setCharAt(this.cursorPos, '1');
			} else if (this.key2Pressed) {
				this.key2Pressed = false;
				this.blinkCount = 1;
				this.nameBuffer.setCharAt(this.cursorPos, '2');
			} else if (this.key3Pressed) {
				this.key3Pressed = false;
				this.blinkCount = 1;
				this.nameBuffer.setCharAt(this.cursorPos, '3');
			}
			// Keys 0 to 3 form one else-if chain, but 4 to 9 are separate ifs, so when keys from
			// both groups are set in one tick, the later write wins.
			if (this.key4Pressed) {
				this.key4Pressed = false;
				this.blinkCount = 1;
				this.nameBuffer.setCharAt(this.cursorPos, '4');
			}
			if (this.key5Pressed) {
				this.key5Pressed = false;
				this.blinkCount = 1;
				this.nameBuffer.setCharAt(this.cursorPos, '5');
			}
			if (this.key6Pressed) {
				this.key6Pressed = false;
				this.blinkCount = 1;
				this.nameBuffer.setCharAt(this.cursorPos, '6');
			}
			if (this.key7Pressed) {
				this.key7Pressed = false;
				this.blinkCount = 1;
				this.nameBuffer.setCharAt(this.cursorPos, '7');
			}
			if (this.key8Pressed) {
				this.key8Pressed = false;
				this.blinkCount = 1;
				this.nameBuffer.setCharAt(this.cursorPos, '8');
			}
			if (this.key9Pressed) {
				this.key9Pressed = false;
				this.blinkCount = 1;
				this.nameBuffer.setCharAt(this.cursorPos, '9');
			}
			// after a digit was typed, advance the cursor a few frames later
			if (this.blinkCount > 0 && this.blinkCount++ > 8) {
				this.rightPressed = true;
				this.blinkCount = 0;
			}
		}
		if (this.leftPressed) {
			this.leftPressed = false;
			// In numeric mode the cursor cannot move left onto a blank or move right off a blank,
			// so digits fill from left to right without gaps. At position 0, slot limit - 1 counts
			// as the left neighbour.
			if (numeric && this.nameBuffer.charAt(this.cursorPos - 1 < 0 ? limit - 1 : this.cursorPos - 1) == ' ') {
				return;
			}
			--this.cursorPos;
			if (this.cursorPos < first) {
				this.cursorPos = limit - 1;
			}
		}
		if (this.rightPressed) {
			this.rightPressed = false;
			if (numeric && this.nameBuffer.charAt(this.cursorPos) == ' ') {
				return;
			}
			++this.cursorPos;
			if (this.cursorPos >= limit) {
				this.cursorPos = first;
			}
		}
		char ch = this.nameBuffer.charAt(this.cursorPos);
		char lo = 'A';
		char hi = 'Z';
		if (numeric) {
			lo = '0';
			hi = '9';
		}
		if (this.upPressed) {
			this.upPressed = false;
			// Up from a blank starts at lo. Passing hi gives a blank, except at position 0 and,
			// for digits, when the next slot is filled; in those cases it wraps to lo. For
			// example, 'Z' pressed up at position 2 of the name gives a blank, but at position 0
			// it gives 'A'.
			if (ch == ' ') {
				ch = lo;
			} else if (++ch > hi) {
				if (this.cursorPos == 0) {
					ch = lo;
				} else if (numeric && this.cursorPos + 1 < limit
						&& this.nameBuffer.charAt(this.cursorPos + 1) != ' ') {
					ch = lo;
				} else {
					ch = ' ';
				}
			}
		}
		// Down mirrors up: a blank goes to hi, and going below lo gives a blank or wraps to hi
		// under the same conditions.
		if (this.downPressed) {
			this.downPressed = false;
			if (ch == ' ') {
				ch = hi;
			} else if (--ch < lo) {
				if (this.cursorPos == 0) {
					ch = hi;
				} else if (numeric && this.cursorPos + 1 < limit
						&& this.nameBuffer.charAt(this.cursorPos + 1) != ' ') {
					ch = hi;
				} else {
					ch = ' ';
				}
			}
		}
		this.nameBuffer.setCharAt(this.cursorPos, ch);
	}

	/**
	 * Handles the text of a reply. A top-list reply rebuilds record table 1 and shows it in state
	 * 14. Any other reply is read as one integer for state 23, with -1 when the text is not a
	 * number.
	 */
	public final void setInputValue(String value) {
		// A request sent again from state 22 is a top list when it has no '@'.
		if (this.returnState == 24 || this.returnState == 22 && this.dialog.request.indexOf('@') < 0) {
			try {
				String[] parts;
				// The value holds '@'-separated name and score pairs, which replace record table
				// 1. Every pair is checked before the table is cleared; a value that is not whole
				// pairs with numeric scores keeps the table and ends on "try again?" (state 22).
				int length = (parts = this.wrapText(value, this.screenWidth, 16, 1, '@')).length;
				int k = 0;
				while (k < length) {
					Integer.parseInt(parts[k + 1]);
					k += 2;
				}
				this.beginRecords(1);
				k = 0;
				while (k < length) {
					this.insertRecord(Integer.parseInt(parts[k + 1]), parts[k], 1);
					k += 2;
				}
				this.commitSettings();
			} catch (Exception ex) {
				this.setState(22);
				return;
			}
			this.setState(14);
			return;
		}
		try {
			this.inputValue = Integer.parseInt(value);
		} catch (Exception ex2) {
			this.inputValue = -1;
		}
		this.setState(23);
	}

	/**
	 * Shows state 22, whose setup sets returnState to 22, so state 21 takes the dismiss branch
	 * after the next ok.
	 */
	public final void connectionFailed() {
		this.setState(22);
	}

	/**
	 * Enters newState: clears the per-screen references, runs the garbage collector twice around a
	 * 100 ms pause, resets the counters and soft keys, then loads what the state needs. With
	 * transitionPending set, it instead parks newState in pendingState and shows state 2, whose
	 * update calls setState again after more than 4 ticks; by then the flag is clear, so the real
	 * setup runs.
	 */
	private void setState(int newState) {
		this.dirty = false;
		this.screenState = newState;
		this.menuItems = null;
		this.screenImage = null;
		this.titleImage = null;
		this.subtitleImage = null;
		// Dropping round here ends a game in progress; the pause screen's resume sets screenState
		// directly to keep it.
		this.round = null;
		this.splash = null;
		this.clearKeys();
		Runtime runtime = Runtime.getRuntime();
		runtime.gc();
		try {
			Thread.sleep(100L);
		} catch (InterruptedException ex) {
		}
		runtime.gc();
		this.frameCounter = 0;
		this.initStep = 0;
		this.cursorPos = 0;
		this.blinkCount = 0;
		this.setSoftKeys(-1, -1, -1);
		// show the intermediate screen first and enter the requested state afterwards
		if (this.transitionPending) {
			this.transitionPending = false;
			this.pendingState = newState;
			this.screenState = 2;
			this.setSoftKeys(-1, -1, 8);
			this.dirty = true;
			return;
		}
		// Logo screen: updateState advances the splash and runs the loading steps.
		if (this.screenState == 1) {
			this.screenImage = this.loadImage("VIVIDLOGO");
			this.splash = this.loadSplash("VIVIDLOGO", 0, 0, this.screenWidth, this.screenHeight, 4);
			this.splash.image = this.screenImage;
			this.splash.start(true);
		} else if (this.screenState == 5) {
			// A stored mode of 0 means none has been chosen yet, so mode 1 is written back.
			if (this.loadSetting(2) == 0) {
				this.soundMode = 1;
				this.saveSetting(2, this.soundMode);
			} else {
				this.soundMode = this.loadSetting(2);
			}
			// State 5 shows string 0. In updateState, ok or fire turns sound on and cancel turns
			// it off; the title screen follows either way.
			this.menuItems = this.wrapFormattedString(0, this.screenWidth, 16);
			this.screenImage = this.loadImage("M");
			this.setSoftKeys(1, 2, -1);
		} else if (this.screenState == 3) {
			this.screenImage = this.loadImage("SPL1");
		} else if (this.screenState == 6) {
			this.subtitleImage = this.loadImage("T");
			this.screenImage = this.loadImage("M");
			this.titleImage = this.loadImage("L1");
			this.playSound(0);
		} else if (this.screenState == 4) {
			// Language list: menuIds maps each position to the languageId it selects.
			String[] items = new String[3];
			this.menuIds[0] = 0;
			items[0] = this.labels[0];
			this.menuIds[1] = 2;
			items[1] = this.labels[8];
			this.menuIds[2] = 6;
			items[2] = this.labels[24];
			this.titleImage = this.loadImage("L1");
			this.screenImage = this.loadImage("M");
			this.findMenuIndex(this.languageId);
			// The list fills the area under the title image and leaves lineHeight + 4 for the soft
			// key bar.
			this.setupList(0, this.titleImage.getHeight(), this.screenWidth, this.screenHeight - this.titleImage.getHeight() - this.lineHeight - 4, items, 4, 0, 0, 4, 1, this.selectedIndex, 0);
			// A back key is offered only once a language has been saved.
			if (this.savedLanguageId != -1) {
				this.setSoftKeys(46, 17, -1);
			} else {
				this.setSoftKeys(46, -1, -1);
			}
		} else if (this.screenState == 7) {
			this.titleImage = this.loadImage("L1");
			this.screenImage = this.loadImage("M");
			// The entry with id 16 appears only while setting 3 is non-zero.
			int count = 7;
			if (this.loadSetting(3) != 0) {
				count++;
			}
			String[] items = new String[count];
			int n = 0;
			items[n] = this.getString(3);
			this.menuIds[n++] = 12;
			if (this.loadSetting(3) != 0) {
				items[n] = this.getString(18);
				this.menuIds[n++] = 16;
			}
			items[n] = this.getString(19);
			this.menuIds[n++] = 13;
			// The sound label is string 13 plus string 10, replaced by 12 or 11 when sound is on
			// in mode 1 or 2; the toggle in updateState rebuilds the same text.
			items[n] = new StringBuffer().append(this.getString(13)).append(" ").append(this.getString(10)).toString();
			if (this.soundOn) {
				if (this.soundMode == 1) {
					items[n] = new StringBuffer().append(this.getString(13)).append(" ").append(this.getString(12)).toString();
				}
				if (this.soundMode == 2) {
					items[n] = new StringBuffer().append(this.getString(13)).append(" ").append(this.getString(11)).toString();
				}
			}
			this.menuIds[n++] = 17;
			items[n] = this.getString(64);
			this.menuIds[n++] = 4;
			items[n] = this.getString(4);
			this.menuIds[n++] = 8;
			items[n] = this.getString(6);
			this.menuIds[n++] = 10;
			items[n] = this.getString(7);
			this.menuIds[n] = 11;
			// selectedIndex holds the id of the entry to select again when returning to the menu.
			this.findMenuIndex(this.selectedIndex);
			this.setupList(0, this.titleImage.getHeight(), this.screenWidth, this.screenHeight - this.titleImage.getHeight() - this.lineHeight - 4, items, 4, 0, 0, 4, 1, this.selectedIndex, 0);
			this.setSoftKeys(46, -1, -1);
			this.playSound(0);
		} else if (this.screenState == 8) {
			this.screenImage = this.loadImage("M");
			this.menuItems = this.wrapFormattedString(100, this.screenWidth - 16, 16);
			this.setSoftKeys(-1, 17, -1);
		} else if (this.screenState == 10) {
			this.screenImage = this.loadImage("M");
			this.menuItems = this.wrapFormattedString(101, this.screenWidth - 16, 16);
			this.setSoftKeys(-1, 17, -1);
		} else if (this.screenState == 12) {
			// States 12 and 16 both build a fresh round from the same images; 16 then calls
			// loadState and continues as state 12.
			this.stopSound();
			Image[] images = new Image[2];
			images[0] = this.loadImage("BUT");
			images[1] = this.loadImage("BUT2");
			this.round = new GameScreen2(this);
			this.round.initialize(this.loadImage("BG"), this.loadImage("L"), this.loadImage("HB"), this.loadImage("HH"), this.loadImage("G"), this.loadImage("P"), this.loadImage("D"), this.loadImage("S"), this.loadImage("F"), this.loadImage("FOOT"), this.loadImage("BAR"), this.loadImage("X"), images, this.loadImage("POSE"), this.loadImage("JURY"), this.loadImage("EGG"));
		} else if (this.screenState == 16) {
			this.stopSound();
			Image[] images = new Image[2];
			images[0] = this.loadImage("BUT");
			images[1] = this.loadImage("BUT2");
			this.round = new GameScreen2(this);
			this.round.initialize(this.loadImage("BG"), this.loadImage("L"), this.loadImage("HB"), this.loadImage("HH"), this.loadImage("G"), this.loadImage("P"), this.loadImage("D"), this.loadImage("S"), this.loadImage("F"), this.loadImage("FOOT"), this.loadImage("BAR"), this.loadImage("X"), images, this.loadImage("POSE"), this.loadImage("JURY"), this.loadImage("EGG"));
			this.round.loadState();
			this.screenState = 12;
		} else if (this.screenState == 19) {
			this.screenImage = this.loadImage("M");
			// Name entry: the five characters of playerName are copied into nameBuffer to be
			// edited.
			this.cursorPos = 0;
			int k = 0;
			while (k < this.playerName.length()) {
				this.nameBuffer.setCharAt(k, this.playerName.charAt(k));
				++k;
			}
			this.menuItems = this.wrapFormattedString(54, this.screenWidth - 16, 0);
			this.setSoftKeys(46, -1, -1);
		} else if (this.screenState == 15) {
			this.titleImage = this.loadImage("L1");
			this.screenImage = this.loadImage("M");
			// Opening state 15 inserts pendingScore into table 0. The returned row blinks and is
			// scrolled into view; a result of -1 leaves inputActive off and pendingScore
			// unchanged.
			this.inputValue = this.insertRecord(this.pendingScore, this.playerName, 0);
			if (this.inputValue != -1) {
				this.cursorPos = this.inputValue;
				this.inputActive = true;
				this.pendingScore = 0;
			} else {
				this.inputActive = false;
			}
			// selectedIndex 26 marks arrival from the number entry; the back label then becomes
			// string 62, and back leads to the main menu.
			if (this.selectedIndex == 26) {
				this.setSoftKeys(-1, 62, -1);
			} else {
				this.setSoftKeys(-1, 17, -1);
			}
		} else if (this.screenState == 20) {
			this.screenImage = this.loadImage("M");
			this.cursorPos = 0;
			this.menuItems = this.wrapFormattedString(55, this.screenWidth - 16, 0);
			// Number entry: the 11 characters of phoneNumber are copied into nameBuffer.
			int k = 0;
			while (k < this.phoneNumber.length()) {
				this.nameBuffer.setCharAt(k, this.phoneNumber.charAt(k));
				++k;
			}
			this.setSoftKeys(46, -1, -1);
		} else if (this.screenState == 13) {
			this.titleImage = this.loadImage("L1");
			this.screenImage = this.loadImage("M");
			String[] items = new String[2];
			items[0] = this.getString(52);
			this.menuIds[0] = 15;
			items[1] = this.getString(51);
			this.menuIds[1] = 14;
			this.findMenuIndex(this.selectedIndex);
			// The list spans the whole screen, moved lineHeight down on screens shorter than 160
			// px.
			this.setupList(0, (this.screenHeight < 160) ? this.lineHeight : 0, this.screenWidth, this.screenHeight, items, 4, 0, 0, 4, 1, this.selectedIndex, 0);
			this.setSoftKeys(46, 17, -1);
		} else if (this.screenState == 14) {
			this.titleImage = this.loadImage("L1");
			this.screenImage = this.loadImage("M");
			// No row of table 1 blinks.
			this.inputValue = -1;
			if (this.selectedIndex == 26) {
				this.setSoftKeys(-1, 62, -1);
			} else {
				this.setSoftKeys(-1, 17, -1);
			}
		} else if (this.screenState == 22) {
			this.screenImage = this.loadImage("M");
			this.menuItems = this.wrapFormattedString(56, this.screenWidth - 16, 16);
			// Opening state 22 sets returnState to 22, so setInputValue treats the next reply to a
			// request without '@' as a top list.
			this.returnState = 22;
			this.setSoftKeys(1, 2, -1);
		} else if (this.screenState == 21) {
			this.screenImage = this.loadImage("M");
			this.menuItems = this.wrapFormattedString(53, this.screenWidth - 16, 16);
			this.setSoftKeys(-1, -1, 8);
		} else if (this.screenState == 24) {
			this.screenImage = this.loadImage("M");
			this.menuItems = this.wrapFormattedString(58, this.screenWidth - 16, 16);
			this.setSoftKeys(1, 2, -1);
		} else if (this.screenState == 25) {
			this.screenImage = this.loadImage("M");
			this.menuItems = this.wrapFormattedString(59, this.screenWidth - 16, 16);
			this.setSoftKeys(1, 2, -1);
		} else if (this.screenState == 23) {
			// Result screen: string 61 when the reply was not a number, otherwise string 60
			// followed by the number.
			if (this.inputValue < 0) {
				this.menuItems = this.wrapFormattedString(61, this.screenWidth - 16, 16);
			} else {
				this.menuItems = this.wrapTextWithBreaks(new StringBuffer().append(this.getString(60)).append(" ").append(Integer.toString(this.inputValue)).toString(), this.screenWidth - 16, 16, 1);
			}
			this.screenImage = this.loadImage("M");
			this.setSoftKeys(46, -1, -1);
		}
		this.dirty = true;
	}

	/**
	 * Moves a running round to the pause screen without calling setState, so the round and its
	 * images stay loaded; in any other state it does nothing.
	 */
	public final void pauseGame() {
		if (this.screenState == 12) {
			this.clearKeys();
			this.setSoftKeys(1, 2, -1);
			this.screenState = 18;
		}
	}

	/**
	 * Runs one tick: increments frameCounter and handles the current state's input, mostly by
	 * calling setState. Most branches return right after changing state, so the new state first
	 * acts on the following tick.
	 */
	public final void updateState() {
		++this.frameCounter;
		if (this.screenState == 1) {
			// For the first 18 splash frames the splash advances every tick; loading starts only
			// after that.
			if (this.splash.frame < 18) {
				this.splash.advance();
				return;
			}
			// After that the branch acts every third tick, advancing the splash twice and running
			// one loading step.
			if (this.frameCounter > 2) {
				this.splash.advance();
				this.splash.advance();
				this.frameCounter = 0;
				// resources are loaded one step per tick while the logo is shown
				if (this.initStep == 0) {
					this.languageId = 0;
					this.nameBuffer = new StringBuffer("A");
					this.nameBuffer.setLength(16);
					// playerName becomes "A" plus four spaces, the five characters that the name
					// entry edits.
					this.playerName = "A";
					int k = 1;
					while (k < 5) {
						this.playerName = new StringBuffer().append(this.playerName).append(" ").toString();
						++k;
					}
					// phoneNumber becomes "0" followed by 10 spaces, 11 chars to match the number
					// entry's limit.
					this.phoneNumber = "0";
					k = 1;
					while (k < 11) {
						this.phoneNumber = new StringBuffer().append(this.phoneNumber).append(" ").toString();
						++k;
					}
					// Setting 0 is written as 1 at the end of this branch, so defaults are seeded
					// only while it reads 0. Eight default scores from 10000 down to 3000 go into
					// table 0, and savedLanguageId -1 sends the player to the language list.
					if (this.loadSetting(0) == 0) {
						this.insertRecord(10000, "MIKE ", 0);
						this.insertRecord(9000, "ANNE ", 0);
						this.insertRecord(8000, "TIM  ", 0);
						this.insertRecord(7000, "TERRY", 0);
						this.insertRecord(6000, "KATE ", 0);
						this.insertRecord(5000, "PAUL ", 0);
						this.insertRecord(4000, "PETER", 0);
						this.insertRecord(3000, "LUCY ", 0);
						k = 1;
						while (k < 5) {
							this.nameBuffer.setCharAt(k, ' ');
							// Settings 15 to 18 receive the blanks written into nameBuffer slots 1
							// to 4.
							this.saveSetting(14 + k, this.nameBuffer.charAt(k));
							++k;
						}
						this.savedLanguageId = -1;
						this.saveSetting(1, this.languageId);
						this.saveSetting(3, 0);
						this.saveSetting(0, 1);
						this.saveSetting(2, 0);
						this.commitSettings();
					} else {
						// Both branches reset setting 2, which state 5 then reads as no sound mode
						// chosen.
						this.saveSetting(2, 0);
						this.languageId = this.loadSetting(1);
						this.savedLanguageId = this.languageId;
						this.commitSettings();
					}
				}
				if (this.initStep == 1) {
					this.loadFonts();
				}
				if (this.initStep == 2) {
					this.loadStrings(true);
				}
				if (this.initStep == 3) {
					this.menuIds = new int[16];
				}
				if (this.initStep == 4) {
					// Six clips; the looping choice in playSound refers to these indexes.
					this.sounds = new SoundClip[6];
					this.sounds[0] = this.loadClip("MM");
					this.sounds[1] = this.loadClip("MGAME");
					this.sounds[2] = this.loadClip("MLOST");
					this.sounds[3] = this.loadClip("MCOMPLETE");
					this.sounds[4] = this.loadClip("START");
					this.sounds[5] = this.loadClip("MPOSE");
					this.currentSound = -1;
				}
				if (this.initStep == 6) {
					// Thirteen colours in a fixed order; the last int in the stream is read and
					// discarded.
					DataReader reader = this.openReader("C");
					this.borderColor = reader.readInt();
					this.stripeColor = reader.readInt();
					this.highlightColor = reader.readInt();
					this.shadowColor = reader.readInt();
					this.selectColor = reader.readInt();
					this.cursorColor = reader.readInt();
					this.warnColor = reader.readInt();
					this.okColor = reader.readInt();
					this.cancelColor = reader.readInt();
					this.hintColor = reader.readInt();
					this.titleColor = reader.readInt();
					this.footerColor = reader.readInt();
					this.bgColor = reader.readInt();
					reader.readInt();
				}
				// Steps 5 and 7 to 12 do nothing and only keep the logo on screen. Fonts (step 1),
				// strings (step 2), menuIds (step 3) and sounds (step 4) must exist before any
				// later state uses them.
				if (this.initStep == 13) {
					this.setState(3);
				}
				++this.initStep;
				return;
			}
		} else if (this.screenState == 2) {
			// Once more than 4 ticks have passed on the transition screen, the parked state is
			// entered.
			if (this.frameCounter > 4) {
				this.setState(this.pendingState);
				return;
			}
		} else if (this.screenState == 5) {
			// Any of ok, fire or cancel answers the prompt; only cancel leaves sound off.
			if (this.okPressed || this.firePressed || this.cancelPressed) {
				if (this.cancelPressed) {
					this.soundOn = false;
				} else {
					this.soundOn = true;
				}
				this.transitionPending = true;
				this.setState(6);
				return;
			}
		} else if (this.screenState == 3) {
			// After 51 ticks of the splash image, goes to the language list on the first run or to
			// the sound prompt otherwise.
			if (this.frameCounter > 50) {
				if (this.savedLanguageId == -1) {
					this.setState(4);
					return;
				}
				this.setState(5);
				return;
			}
		} else if (this.screenState == 6) {
			// The title stays up for 51 ticks, then the main menu opens.
			if (this.frameCounter > 50) {
				this.setState(7);
				return;
			}
		} else if (this.screenState == 4) {
			this.handleListScroll();
			// Key 5 acts like ok on every list.
			if (this.okPressed || this.firePressed || this.key5Pressed) {
				this.clearKeys();
				this.transitionPending = true;
				// The chosen language id (0, 2 or 6) is saved at once.
				this.languageId = this.menuIds[this.listCursor];
				this.saveSetting(1, this.languageId);
				this.commitSettings();
				if (this.savedLanguageId == -1) {
					this.savedLanguageId = this.languageId;
					this.setState(5);
				} else {
					this.savedLanguageId = this.languageId;
					this.selectedIndex = 4;
					this.setState(7);
				}
				// Reloading after setState works because transitionPending made setState show only
				// state 2; the target screen is built from the new strings a few ticks later.
				this.loadStrings(false);
			}
			// Cancel works only once a language has been saved; on the first run the list must be
			// answered.
			if (this.cancelPressed) {
				this.clearKeys();
				if (this.savedLanguageId != -1) {
					this.languageId = this.savedLanguageId;
					this.selectedIndex = 4;
					this.transitionPending = true;
					this.setState(7);
					return;
				}
			}
		} else if (this.screenState == 7) {
			this.handleListScroll();
			if (this.okPressed || this.firePressed || this.key5Pressed) {
				this.clearKeys();
				// Dispatches on the id of the selected entry, not on its position.
				switch (this.menuIds[this.listCursor]) {
					case 4:
						this.transitionPending = true;
						this.setState(4);
						return;
					case 8:
						this.transitionPending = true;
						this.setState(8);
						return;
					case 10:
						this.transitionPending = true;
						this.setState(10);
						return;
					case 11:
						this.exitGame();
						break;
					case 12:
						// With setting 3 non-zero, a new game first asks for confirmation in state
						// 27. That state is set without setState, so the menu list stays built for
						// a cancel.
						if (this.loadSetting(3) == 0) {
							this.transitionPending = true;
							this.setState(12);
							return;
						}
						this.menuItems = this.wrapFormattedString(63, this.screenWidth - 4, 16);
						this.screenState = 27;
						this.setSoftKeys(1, 2, -1);
						return;
					case 13:
						this.transitionPending = true;
						this.setState(13);
						return;
					case 16:
						this.transitionPending = true;
						this.setState(16);
						return;
					case 17: {
						// Cycles sound: from off to on in mode 1 with music, and from on in mode 1
						// to off. From mode 2 it turns sound off and resets the mode to 1;
						// playSound(0) then only stops the current clip, because soundOn is false.
						if (!this.soundOn) {
							this.soundOn = true;
							this.soundMode = 1;
							this.playSound(0);
						} else if (this.soundMode == 1) {
							this.stopSound();
							this.soundMode = 1;
							this.soundOn = false;
						} else {
							this.soundOn = false;
							this.soundMode = 1;
							this.playSound(0);
						}
						this.commitSettings();
						String label = new StringBuffer().append(this.getString(13)).append(" ").append(this.getString(10)).toString();
						if (this.soundOn) {
							if (this.soundMode == 1) {
								label = new StringBuffer().append(this.getString(13)).append(" ").append(this.getString(12)).toString();
							}
							if (this.soundMode == 2) {
								label = new StringBuffer().append(this.getString(13)).append(" ").append(this.getString(11)).toString();
							}
						}
						// Only this entry's label changes; the cursor and scroll stay where they
						// are.
						this.setListItem(this.listCursor, label);
						return;
					}
					default:
						break;
				}
				return;
			}
		} else if (this.screenState == 27) {
			// Cancel returns to the menu, which is still built; ok clears setting 3 and starts a
			// new game.
			if (this.cancelPressed) {
				this.clearKeys();
				this.screenState = 7;
				this.setSoftKeys(46, -1, -1);
			}
			if (this.okPressed) {
				this.clearKeys();
				this.transitionPending = true;
				this.saveSetting(3, 0);
				this.setState(12);
				return;
			}
		} else if (this.screenState == 8) {
			if (this.cancelPressed) {
				this.clearKeys();
				this.transitionPending = true;
				this.selectedIndex = 8;
				this.setState(7);
				return;
			}
		} else if (this.screenState == 10) {
			if (this.cancelPressed) {
				this.clearKeys();
				this.transitionPending = true;
				this.selectedIndex = 10;
				this.setState(7);
				return;
			}
		} else if (this.screenState == 12) {
			int roundState;
			// Round states 3 and 4 end the game. Fire or key 5 carries the total score into the
			// name entry and clears the saved-game flag.
			if ((roundState = this.round.state) == 3) {
				// Only state 3 also stops the sound.
				if (this.firePressed || this.key5Pressed) {
					this.transitionPending = true;
					this.stopSound();
					this.pendingScore = this.round.totalScore;
					this.saveSetting(3, 0);
					this.commitSettings();
					this.setState(19);
				}
				return;
			}
			if (roundState == 4) {
				if (this.firePressed || this.key5Pressed) {
					this.transitionPending = true;
					this.pendingScore = this.round.totalScore;
					this.saveSetting(3, 0);
					this.commitSettings();
					this.setState(19);
				}
				return;
			}
			// Cancel pauses, but the round still gets this tick's update below.
			if (this.cancelPressed) {
				this.clearKeys();
				this.setSoftKeys(1, 2, -1);
				this.screenState = 18;
			}
			// When update returns false, all key flags are cleared; otherwise this method leaves
			// them set.
			if (!this.round.update(this.okPressed, this.leftPressed, this.rightPressed, this.firePressed,
					this.key0Pressed, this.key1Pressed, this.key2Pressed, this.key3Pressed, this.key4Pressed,
					this.key5Pressed, this.key6Pressed, this.key7Pressed, this.key8Pressed, this.key9Pressed)) {
				this.clearKeys();
				return;
			}
		} else if (this.screenState == 18) {
			if (this.okPressed) {
				this.clearKeys();
				this.setSoftKeys(-1, -1, -1);
				this.round.saveState();
				this.transitionPending = true;
				this.setState(7);
				return;
			}
			if (this.cancelPressed) {
				this.clearKeys();
				this.setSoftKeys(-1, -1, -1);
				// Resumes by assigning the state directly, so the round is kept.
				this.screenState = 12;
				return;
			}
		} else if (this.screenState == 19) {
			// Name entry edits slots 0 to 4 with letters; ok copies them into playerName and moves
			// on to the number entry.
			this.editNameChar(0, 5, false);
			if (this.okPressed || this.firePressed || this.key5Pressed) {
				this.clearKeys();
				this.playerName = "";
				int k = 0;
				while (k < 5) {
					this.playerName = new StringBuffer().append(this.playerName).append(this.nameBuffer.charAt(k)).toString();
					++k;
				}
				this.setState(20);
				return;
			}
		} else if (this.screenState == 15) {
			if (this.cancelPressed) {
				this.transitionPending = true;
				this.selectedIndex = 13;
				// The back label shows the route: string 62 means the table was reached from the
				// number entry, so back goes to the main menu; otherwise back returns to the
				// scores list with the local entry selected.
				if (this.softKeyRight.equals(this.getString(62))) {
					this.setState(7);
					return;
				}
				this.selectedIndex = 15;
				this.setState(13);
				return;
			}
		} else if (this.screenState == 20) {
			// While any of the 11 digits is blank, the confirm label is hidden and the tick ends
			// before ok is read, so only a complete number is accepted.
			this.editNameChar(0, 11, true);
			int k = 0;
			while (k < 11) {
				if (this.nameBuffer.charAt(k) == ' ') {
					this.softKeyLeft = "";
					return;
				}
				++k;
			}
			this.softKeyLeft = this.getString(46);
			if (this.okPressed || this.firePressed || this.key5Pressed) {
				this.clearKeys();
				this.phoneNumber = "";
				k = 0;
				while (k < 11) {
					this.phoneNumber = new StringBuffer().append(this.phoneNumber).append(this.nameBuffer.charAt(k)).toString();
					++k;
				}
				// 26 makes the score screens show string 62 and lead back to the main menu.
				this.selectedIndex = 26;
				this.setState(25);
				return;
			}
		} else if (this.screenState == 13) {
			this.handleListScroll();
			if (this.cancelPressed) {
				this.clearKeys();
				this.transitionPending = true;
				this.selectedIndex = 13;
				this.setState(7);
			}
			if (this.okPressed || this.firePressed || this.key5Pressed) {
				this.clearKeys();
				switch (this.menuIds[this.listCursor]) {
					case 14:
						this.transitionPending = true;
						// The online entry goes to confirmation state 24 first.
						this.setState(24);
						break;
					case 15:
						this.transitionPending = true;
						this.setState(15);
						return;
					default:
						break;
				}
				return;
			}
		} else if (this.screenState == 14) {
			if (this.cancelPressed) {
				this.transitionPending = true;
				if (this.softKeyRight.equals(this.getString(62))) {
					this.selectedIndex = 13;
					this.setState(7);
					return;
				}
				this.selectedIndex = 14;
				this.setState(13);
				return;
			}
		} else if (this.screenState == 25) {
			if (this.cancelPressed) {
				this.transitionPending = true;
				this.setState(15);
				return;
			}
			if (this.okPressed) {
				this.clearKeys();
				this.transitionPending = true;
				this.insertRecord(this.pendingScore, this.playerName, 0);
				this.returnState = this.screenState;
				this.setState(21);
				return;
			}
		} else if (this.screenState == 24) {
			if (this.cancelPressed) {
				this.transitionPending = true;
				// Cancel shows table 1 only when its top score is non-zero; otherwise it goes back
				// to the scores list.
				if (this.getScore(0, 1) == 0) {
					this.setState(13);
					return;
				}
				this.setState(14);
				return;
			} else if (this.okPressed) {
				this.clearKeys();
				this.transitionPending = true;
				this.returnState = this.screenState;
				this.setState(21);
				return;
			}
		} else if (this.screenState == 22) {
			if (this.cancelPressed) {
				this.transitionPending = true;
				// Cancel shows table 1 only when its top score is above 1. Otherwise it goes to
				// the main menu after the number entry (26), or to the scores list.
				if (this.getScore(0, 1) <= 1) {
					if (this.selectedIndex == 26) {
						this.setState(7);
						return;
					}
					this.setState(13);
					return;
				}
				this.setState(14);
				return;
			} else if (this.okPressed) {
				this.clearKeys();
				this.transitionPending = true;
				this.returnState = 22;
				this.setState(21);
				return;
			}
		} else if (this.screenState == 21) {
			if (this.cancelPressed) {
				this.clearKeys();
			}
			// The dialog is called once, on the third tick of state 21, and returnState picks the
			// call: 22 dismisses, 24 shows fixed message 8, and anything else shows a message
			// built from the score, name and number.
			if (this.frameCounter == 3) {
				if (this.returnState == 22) {
					this.dialog.dismiss();
				} else if (this.returnState == 24) {
					this.dialog.show(DialogScreen.message(8));
				} else {
					this.dialog.show(this.dialog.buildMessage(this.pendingScore, this.playerName, this.phoneNumber, ""));
				}
				this.pendingScore = 0;
				return;
			}
		} else if (this.screenState == 23) {
			if (this.okPressed) {
				this.clearKeys();
				this.transitionPending = true;
				this.setState(24);
			}
		}
	}

	/**
	 * Draws the current state with a full-screen clip, then draws the soft key bar last so it
	 * stays on top. Backgrounds and title images are centred by halving the free space, with the
	 * shift applying to the whole difference. The score tables also move their scroll position
	 * here from the up and down flags.
	 */
	public final void paintScreen(Graphics graphics) {
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		if (this.screenState == 1) {
			graphics.setColor(16777215);
			graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
			this.splash.paint(graphics, this.screenWidth - this.splash.width >> 1,
					this.screenHeight - this.splash.height >> 1);
		} else if (this.screenState != 2) {
			if (this.screenState == 5) {
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.drawImage(this.screenImage, this.screenWidth - this.screenImage.getWidth() >> 1,
						this.screenHeight - this.screenImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				this.drawMenuList(graphics, 1);
			} else if (this.screenState == 3) {
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(this.bgColor);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				graphics.drawImage(this.screenImage, this.screenWidth - this.screenImage.getWidth() >> 1,
						this.screenHeight - this.screenImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			} else if (this.screenState == 6) {
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.drawImage(this.screenImage, this.screenWidth - this.screenImage.getWidth() >> 1,
						this.screenHeight - this.screenImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				// State 6 centres whichever of the two images exists; when both exist, the
				// subtitle goes at the bottom and the title at the top.
				if (this.subtitleImage == null) {
					graphics.drawImage(this.titleImage, this.screenWidth - this.titleImage.getWidth() >> 1,
							this.screenHeight - this.titleImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
					return;
				}
				if (this.titleImage == null) {
					graphics.drawImage(this.subtitleImage, this.screenWidth - this.subtitleImage.getWidth() >> 1,
							this.screenHeight - this.subtitleImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
					return;
				}
				graphics.drawImage(this.subtitleImage, this.screenWidth - this.subtitleImage.getWidth() >> 1,
						this.screenHeight - this.subtitleImage.getHeight(), Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(this.titleImage, this.screenWidth - this.titleImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
			} else if (this.screenState == 4) {
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.drawImage(this.screenImage, this.screenWidth - this.screenImage.getWidth() >> 1,
						this.screenHeight - this.screenImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(this.titleImage, this.screenWidth - this.titleImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
				this.drawListItems(graphics);
			} else if (this.screenState == 7) {
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.drawImage(this.screenImage, this.screenWidth - this.screenImage.getWidth() >> 1,
						this.screenHeight - this.screenImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(this.titleImage, this.screenWidth - this.titleImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
				this.drawListItems(graphics);
			} else if (this.screenState == 27) {
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.drawImage(this.screenImage, this.screenWidth - this.screenImage.getWidth() >> 1,
						this.screenHeight - this.screenImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				this.drawMenuList(graphics, 1);
			} else if (this.screenState == 8) {
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.drawImage(this.screenImage, this.screenWidth - this.screenImage.getWidth() >> 1,
						this.screenHeight - this.screenImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				this.drawMenuList(graphics, 0);
			} else if (this.screenState == 10) {
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.drawImage(this.screenImage, this.screenWidth - this.screenImage.getWidth() >> 1,
						this.screenHeight - this.screenImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
				this.drawMenuList(graphics, 1);
			} else if (this.screenState == 12) {
				this.round.paint(graphics);
			} else if (this.screenState == 18) {
				this.round.paint(graphics);
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(this.stripeColor);
				int i = 0;
				// Covers every second pixel row with stripeColor, then centres string 42 over the
				// paused round.
				while (i < this.screenHeight) {
					graphics.fillRect(0, i, this.screenWidth, 1);
					i += 2;
				}
				this.drawText(graphics, this.getString(42), this.screenWidth - this.measureText(this.getString(42), 1, false) >> 1, this.screenHeight - this.lineHeight >> 1, 1, 16, 0, 0);
			}
		}
		if (this.screenState == 19) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.screenImage, this.screenWidth - this.screenImage.getWidth() >> 1, this.screenHeight - this.screenImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			this.drawScoreDial(graphics, 0, this.screenHeight, 5);
			for (int i = this.menuItems.length - 1; i >= 0; i--) {
				// Lines are stacked upwards: the last line's top sits at a quarter of the screen
				// height and the earlier lines go above it, centred in the small font.
				this.drawText(graphics, this.menuItems[i], 0, (this.screenHeight >> 2) - (this.menuItems.length - i - 1) * this.smallLineHeight, 0, 0, 1, this.screenWidth - this.measureText(this.menuItems[i], 0, true));
			}
		} else if (this.screenState == 15) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.screenImage, this.screenWidth - this.screenImage.getWidth() >> 1, this.screenHeight - this.screenImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(this.titleImage, this.screenWidth - this.titleImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
			int listTop;
			// The list top scales as 50 px per 208 px of screen height, for example 50 on a 208 px
			// screen, but it stays below the title plus one small line plus 4.
			if ((listTop = 50 * this.screenHeight / 208) < this.titleImage.getHeight() + this.smallLineHeight) {
				listTop = this.titleImage.getHeight() + this.smallLineHeight + 4;
			}
			int rowH = 4 + this.lineHeight;
			int listBottom = this.screenHeight - 40;
			// The header joins strings 52 and 19, in reverse order for language 6, and is split
			// over two lines when it does not fit.
			String header = new StringBuffer().append(this.getString(52)).append(" ").append(this.getString(19)).toString();
			if (this.languageId == 6) {
				header = new StringBuffer().append(this.getString(19)).append(" ").append(this.getString(52)).toString();
			}
			int headerWidth;
			if ((headerWidth = this.measureText(header, 0, true)) < this.screenWidth) {
				this.drawText(graphics, header, 0, this.titleImage.getHeight(), 0, 0, 1, this.screenWidth - headerWidth);
			} else {
				this.drawText(graphics, this.getString(52), 0, this.titleImage.getHeight(), 0, 0, 1, this.screenWidth - this.measureText(this.getString(52), 0, true));
				this.drawText(graphics, this.getString(19), 0, this.titleImage.getHeight() + this.smallLineHeight, 0, 0, 1, this.screenWidth - this.measureText(this.getString(19), 0, true));
			}
			int firstRowY = listTop + this.smallLineHeight;
			graphics.setClip(0, 30, this.screenWidth, this.screenHeight);
			graphics.setColor(0);
			int nameX = this.screenWidth - 132 >> 1;
			// Up scrolls while the table is scrolled down; the key is consumed here, during
			// painting.
			if (this.cursorPos > 0) {
				if (this.upPressed) {
					this.upPressed = false;
					this.cursorPos--;
				}
				this.drawText(graphics, "{", 0, firstRowY, 0, 20, 1, this.screenWidth - this.measureText("{", 0, false));
			}
			int rowY = firstRowY + rowH;
			// The table is 132 px wide and centred: the rank ends at nameX + 10, the name starts
			// at nameX + 12, and the score ends at screenWidth - nameX.
			nameX += 4;
			// scroll so that a freshly inserted entry is visible
			if (this.cursorPos > 0 && this.inputActive) {
				this.inputActive = false;
				// Example: rowY 80, listBottom 168 and rowH 16 give a shift of 5, so an entry at
				// row 7 moves the top to row 2, and rows 2 to 7 fit.
				int shift = (listBottom - rowY) / rowH;
				this.cursorPos -= shift;
				if (this.cursorPos < 0) {
					this.cursorPos = 0;
				}
			}
			int row = this.cursorPos;
			// Rows are drawn up to row 7, or until the next row would start at or below
			// listBottom.
			while (row < 8) {
				String rankText = new StringBuffer().append(Integer.toString(row + 1)).append(".").toString();
				this.drawText(graphics, rankText, nameX + 10 - this.measureText(rankText, 1, false), rowY, 1, 16, 0, 0);
				if (this.inputValue == row) {
					// The inserted row blinks in font type 20 and is shown for 3 ticks in every 8.
					if ((this.frameCounter & 7) < 3) {
						this.drawText(graphics, this.itemText(row, 0), nameX + 12, rowY, 1, 20, 0, 0);
					}
				} else {
					this.drawText(graphics, this.itemText(row, 0), nameX + 12, rowY, 1, 16, 0, 0);
				}
				String scoreStr = Integer.toString(this.getScore(row, 0));
				this.drawText(graphics, scoreStr, this.screenWidth - nameX - this.measureText(scoreStr, 1, false), rowY, 1, 16, 0, 0);
				if ((rowY += rowH) >= listBottom) {
					break;
				}
				row++;
			}
			// After a break, row is the last row drawn, so ++row < 8 means rows remain below: } is
			// drawn and down may scroll.
			if (++row < 8) {
				if (this.downPressed) {
					this.downPressed = false;
					this.cursorPos++;
				}
				this.drawText(graphics, "}", 0, rowY, 0, 20, 1, this.screenWidth - this.measureText("}", 0, false));
			}
		} else if (this.screenState == 20) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.screenImage, this.screenWidth - this.screenImage.getWidth() >> 1, this.screenHeight - this.screenImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			this.drawScoreDial(graphics, 0, this.screenHeight, 11);
			for (int i = this.menuItems.length - 1; i >= 0; i--) {
				this.drawText(graphics, this.menuItems[i], 0, (this.screenHeight >> 2) - (this.menuItems.length - i - 1) * this.smallLineHeight, 0, 0, 1, this.screenWidth - this.measureText(this.menuItems[i], 0, true));
			}
		} else if (this.screenState == 13) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.screenImage, this.screenWidth - this.screenImage.getWidth() >> 1, this.screenHeight - this.screenImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(this.titleImage, this.screenWidth - this.titleImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
			this.drawListItems(graphics);
			this.drawText(graphics, this.getString(19), 0, this.titleImage.getHeight() + 2, 0, 0, 1, this.screenWidth - this.measureText(this.getString(19), 0, true));
		} else if (this.screenState == 14) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.screenImage, this.screenWidth - this.screenImage.getWidth() >> 1, this.screenHeight - this.screenImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			graphics.drawImage(this.titleImage, this.screenWidth - this.titleImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
			int listTop;
			if ((listTop = 50 * this.screenHeight / 208) < this.titleImage.getHeight() + this.smallLineHeight) {
				listTop = this.titleImage.getHeight() + this.smallLineHeight + 4;
			}
			int rowH = 4 + this.lineHeight;
			int listBottom = this.screenHeight - 40;
			String header = new StringBuffer().append(this.getString(51)).append(" ").append(this.getString(19)).toString();
			int headerWidth;
			if ((headerWidth = this.measureText(header, 0, true)) < this.screenWidth) {
				this.drawText(graphics, header, 0, this.titleImage.getHeight(), 0, 0, 1, this.screenWidth - headerWidth);
			} else {
				this.drawText(graphics, this.getString(51), 0, this.titleImage.getHeight(), 0, 0, 1, this.screenWidth - this.measureText(this.getString(51), 0, true));
				this.drawText(graphics, this.getString(19), 0, this.titleImage.getHeight() + this.smallLineHeight, 0, 0, 1, this.screenWidth - this.measureText(this.getString(19), 0, true));
			}
			int firstRowY = listTop + this.smallLineHeight;
			graphics.setClip(0, 30, this.screenWidth, this.screenHeight);
			graphics.setColor(0);
			int nameX = this.screenWidth - 132 >> 1;
			if (this.cursorPos > 0) {
				if (this.upPressed) {
					this.upPressed = false;
					this.cursorPos--;
				}
				this.drawText(graphics, "{", 0, firstRowY, 0, 20, 1, this.screenWidth - this.measureText("{", 0, false));
			}
			int rowY = firstRowY + rowH;
			nameX += 4;
			if (this.cursorPos > 0 && this.inputActive) {
				this.inputActive = false;
				int shift = (listBottom - rowY) / rowH;
				this.cursorPos -= shift;
				if (this.cursorPos < 0) {
					this.cursorPos = 0;
				}
			}
			int row = this.cursorPos;
			while (row < 8) {
				// Table 1 ends at its first zero score; setting row to 8 then keeps the } marker
				// off.
				if (this.getScore(row, 1) == 0) {
					row = 8;
					break;
				}
				String rankText = new StringBuffer().append(Integer.toString(row + 1)).append(".").toString();
				this.drawText(graphics, rankText, nameX + 10 - this.measureText(rankText, 1, false), rowY, 1, 16, 0, 0);
				if (this.inputValue == row) {
					if ((this.frameCounter & 7) < 3) {
						this.drawText(graphics, this.itemText(row, 1), nameX + 12, rowY, 1, 20, 0, 0);
					}
				} else {
					this.drawText(graphics, this.itemText(row, 1), nameX + 12, rowY, 1, 16, 0, 0);
				}
				String scoreStr = Integer.toString(this.getScore(row, 1));
				this.drawText(graphics, scoreStr, this.screenWidth - nameX - this.measureText(scoreStr, 1, false), rowY, 1, 16, 0, 0);
				if ((rowY += rowH) >= listBottom) {
					break;
				}
				row++;
			}
			if (++row < 8) {
				if (this.downPressed) {
					this.downPressed = false;
					this.cursorPos++;
				}
				this.drawText(graphics, "}", 0, rowY, 0, 20, 1, this.screenWidth - this.measureText("}", 0, false));
			}
		} else if (this.screenState == 22) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.screenImage, this.screenWidth - this.screenImage.getWidth() >> 1, this.screenHeight - this.screenImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			this.drawMenuList(graphics, 1);
		} else if (this.screenState == 21) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.screenImage, this.screenWidth - this.screenImage.getWidth() >> 1, this.screenHeight - this.screenImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			this.drawMenuList(graphics, 1);
		} else if (this.screenState == 24) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.screenImage, this.screenWidth - this.screenImage.getWidth() >> 1, this.screenHeight - this.screenImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			this.drawMenuList(graphics, 1);
		} else if (this.screenState == 24 || this.screenState == 25) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.screenImage, this.screenWidth - this.screenImage.getWidth() >> 1, this.screenHeight - this.screenImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			this.drawMenuList(graphics, 1);
		} else if (this.screenState == 23) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			graphics.drawImage(this.screenImage, this.screenWidth - this.screenImage.getWidth() >> 1, this.screenHeight - this.screenImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
			this.drawMenuList(graphics, 1);
		}
		// Soft keys: a borderColor bar lineHeight + 4 tall at the bottom, with the left label at x
		// 2 and the right label ending 2 px from the edge, or a single centred label.
		if (this.softKeysSet) {
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			if (this.softKeyCenter == "") {
				int y = this.screenHeight - this.lineHeight - 2;
				if (this.softKeyLeft != "" || this.softKeyRight != "") {
					graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
					graphics.setColor(this.borderColor);
					graphics.fillRect(0, y - 2, this.screenWidth, this.lineHeight + 4);
				}
				if (this.softKeyLeft != "") {
					this.drawText(graphics, this.softKeyLeft, 2, y, 1, 20, 0, 0);
				}
				if (this.softKeyRight != "") {
					this.drawText(graphics, this.softKeyRight, -2, y, 1, 20, 2, this.screenWidth - this.measureText(this.softKeyRight, 1, false));
					return;
				}
			} else {
				int y = this.screenHeight - this.lineHeight - 2;
				graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(this.borderColor);
				graphics.fillRect(0, y - 2, this.screenWidth, this.lineHeight + 4);
				int labelWidth = this.measureText(this.softKeyCenter, 1, false);
				this.drawText(graphics, this.softKeyCenter, this.screenWidth - labelWidth >> 1, y, 1, 20, 0, 0);
			}
		}
	}

	/**
	 * Lays out a list inside a box. The row height is the row font's line height plus gap, and the
	 * visible row count is what fits after one line of padding above and below. Each item's X is
	 * computed once for the alignment (1 centre, 2 right, otherwise left), using the text cut with
	 * "..." when it is too wide. font is a spacing value; rowFont and selFont are drawText font
	 * types.
	 */
	private void setupList(int x, int y, int width, int height, String[] items, int gap, int font, int rowFont,
			int selFont, int align, int cursor, int scrollMargin) {
		this.listX = x;
		this.listY = y;
		this.listWidth = width;
		this.listHeight = height;
		this.listFont = font;
		this.listRowFont = rowFont;
		this.listSelFont = selFont;
		this.listGap = gap;
		this.listItems = items;
		this.listAlign = align;
		this.listItemX = null;
		this.listItemWidths = null;
		this.listPad = (rowFont < 8) ? this.smallLineHeight : this.lineHeight;
		this.listRowHeight = this.listPad + this.listGap;
		// scrollMarginWidth is the width of "W" plus scrollMargin; the marquee stops that far
		// before the item's end.
		this.scrollMarginWidth = this.measureText("W", font, rowFont <= 4) + scrollMargin;
		this.scrollSpeed = this.scrollStart;
		this.scrollOffset = 0;
		this.scrollTicks = 0;
		this.listCursor = cursor;
		this.visibleItems = 0;
		this.listScrollTop = 0;
		this.listItemX = new int[this.listItems.length];
		this.listItemWidths = new int[this.listItems.length];
		this.visibleItems = this.listHeight - (this.listPad << 1);
		this.visibleItems /= this.listRowHeight;
		// If only one item would be hidden, all of them are shown, using the padding space.
		this.visibleItems = (this.visibleItems >= this.listItems.length) ? this.listItems.length : this.visibleItems;
		if (this.visibleItems + 1 == this.listItems.length) {
			this.visibleItems = this.listItems.length;
		}
		// Centres the block of rows vertically in the box. Example: height 150, pad 12, gap 4 and
		// 8 items give rowHeight 16 and 126 / 16 = 7 rows, raised to 8, so listTextY = y + (150 -
		// 128 + 4) / 2 = y + 13.
		this.listTextY = this.listY + (this.listHeight - this.visibleItems * this.listRowHeight + this.listGap >> 1);
		for (int idx = 0; idx < this.listItems.length; idx++) {
			String text = this.listItems[idx];
			int dotsWidth = this.measureText("...", font, rowFont <= 4);
			this.listItemWidths[idx] = this.measureText(text, font, rowFont < 8);
			if (this.listItemWidths[idx] >= this.listWidth) {
				text = new StringBuffer().append(this.clipText(text, 0, font, rowFont, this.listWidth - dotsWidth)).append("...").toString();
			}
			if (this.listAlign == 1) {
				this.listItemX[idx] = this.listX + (this.listWidth - this.measureText(text, font, rowFont < 8) >> 1);
			} else if (this.listAlign == 2) {
				this.listItemX[idx] = this.listX + this.listWidth - this.measureText(text, font, rowFont < 8);
			} else {
				this.listItemX[idx] = this.listX;
			}
		}
		// A cursor past the items, such as one from a stale findMenuIndex match, falls back to 0.
		// A cursor below the first page scrolls so that it becomes the top row, or shows the last
		// full page when it is near the end.
		if (this.listCursor >= this.listItems.length) {
			this.listCursor = 0;
		}
		if (this.listCursor >= this.visibleItems) {
			this.listScrollTop = this.listCursor;
			if (this.listScrollTop + this.visibleItems >= this.listItems.length) {
				this.listScrollTop = this.listItems.length - this.visibleItems;
			}
		}
	}

	/**
	 * Replaces one item's text and recomputes its width and X as setupList does, keeping the
	 * cursor and scroll.
	 */
	private void setListItem(int index, String text) {
		if (index > this.listItems.length) {
			return;
		}
		this.listItems[index] = text;
		int dotsWidth = this.measureText("...", this.listFont, this.listRowFont <= 4);
		this.listItemWidths[index] = this.measureText(text, this.listFont, this.listRowFont < 8);
		if (this.listItemWidths[index] >= this.listWidth) {
			text = new StringBuffer().append(this.clipText(text, 0, this.listFont, this.listRowFont, this.listWidth - dotsWidth)).append("...").toString();
		}
		if (this.listAlign == 1) {
			this.listItemX[index] = this.listX + (this.listWidth - this.measureText(text, this.listFont, this.listRowFont < 8) >> 1);
			return;
		}
		if (this.listAlign == 2) {
			this.listItemX[index] = this.listX + this.listWidth - this.measureText(text, this.listFont, this.listRowFont < 8);
			return;
		}
		this.listItemX[index] = this.listX;
	}

	/**
	 * Moves the cursor one row for up or key 2, or for down or key 8, with up taking priority. The
	 * cursor is clamped at both ends without wrap-around, and listScrollTop follows so the cursor
	 * stays on screen. Any move restarts the marquee for the newly selected item.
	 */
	private void handleListScroll() {
		if (!this.upPressed && !this.key2Pressed) {
			if (this.downPressed || this.key8Pressed) {
				this.downPressed = false;
				this.key8Pressed = false;
				this.listCursor++;
				this.scrollTicks = 0;
				this.scrollOffset = 0;
				this.scrollSpeed = this.scrollStart;
				// Scrolls the window when the cursor steps past the last visible row.
				if (this.listCursor - this.listScrollTop >= this.visibleItems) {
					this.listScrollTop++;
				}
				if (this.listCursor >= this.listItems.length) {
					this.listCursor = this.listItems.length - 1;
					this.listScrollTop = this.listItems.length - this.visibleItems;
				}
				if (this.listCursor >= this.listScrollTop + this.visibleItems) {
					this.listCursor = this.listScrollTop + this.visibleItems - 1;
				}
			}
		} else {
			this.upPressed = false;
			this.key2Pressed = false;
			this.listCursor--;
			this.scrollTicks = 0;
			this.scrollOffset = 0;
			this.scrollSpeed = this.scrollStart;
			if (this.listCursor < this.listScrollTop) {
				this.listScrollTop--;
			}
			if (this.listCursor < 0) {
				this.listCursor = 0;
				this.listScrollTop = 0;
			}
			if (this.listCursor < this.listScrollTop) {
				this.listCursor = this.listScrollTop;
			}
		}
		// scroll an over-long selected item back and forth
		if (this.listItemWidths[this.listCursor] > this.listWidth
				&& this.scrollTicks++ > this.scrollDelay) {
			// After 13 idle ticks the offset moves scrollSpeed px per tick. It reverses once the
			// text's end, less scrollMarginWidth, reaches the right edge, and again once the
			// offset returns past 0, waiting again each time. Example: an item of 200 px in a 150
			// px list with a margin of 10 moves 0, -2, and so on to -42, then back.
			this.scrollOffset -= this.scrollSpeed;
			if (this.scrollSpeed > 0
					&& this.scrollOffset < -(this.listItemWidths[this.listCursor] - this.listWidth
							- this.scrollMarginWidth)
					|| this.scrollSpeed < 0 && this.scrollOffset > 0) {
				this.scrollSpeed = -this.scrollSpeed;
				this.scrollTicks = 0;
			}
		}
	}

	/**
	 * Draws the visible rows starting at listScrollTop. The selected row appears for only 4 ticks
	 * in every 8, in listSelFont; the other rows use listRowFont.
	 */
	private void drawListItems(Graphics graphics) {
		for (int row = 0; row < this.visibleItems; row++) {
			int itemIdx = this.listScrollTop + row;
			int rowY = this.listTextY + row * this.listRowHeight;
			String text = this.listItems[itemIdx];
			int caretX = 0;
			// Over-long rows: the selected one shows the marquee window from scrollOffset, shifted
			// by the caret offset, and the others are cut and end in "...".
			if (this.listItemWidths[itemIdx] > this.listWidth) {
				if (itemIdx == this.listCursor) {
					caretX = this.textCaretOffset(text, this.scrollOffset, this.listFont, this.listRowFont);
					text = this.clipText(this.listItems[itemIdx], this.scrollOffset, this.listFont, this.listRowFont, this.listWidth - this.scrollMarginWidth);
				} else {
					text = new StringBuffer().append(this.clipText(text, 0, this.listFont, this.listRowFont, this.listWidth - this.measureText("...", this.listFont, this.listRowFont <= 4))).append("...").toString();
				}
			}
			if (itemIdx == this.listCursor) {
				if ((this.frameCounter & 7) > 3) {
					this.drawText(graphics, text, this.listItemX[itemIdx] + caretX, rowY, this.listFont, this.listSelFont, 0, 0);
				}
			} else {
				this.drawText(graphics, text, this.listItemX[itemIdx], rowY, this.listFont, this.listRowFont, 0, 0);
			}
		}
		// { sits one pad above the first row when items are hidden above, and } sits below the
		// last row when items remain below.
		if (this.listScrollTop > 0) {
			this.drawText(graphics, "{", this.listX + (this.listWidth - this.measureText("{", this.listFont, this.listRowFont <= 4) >> 1), this.listTextY - this.listPad, 0, this.listRowFont, 0, 0);
		}
		if (this.listScrollTop + this.visibleItems < this.listItems.length) {
			this.drawText(graphics, "}", this.listX + (this.listWidth - this.measureText("{", this.listFont, this.listRowFont <= 4) >> 1), this.listTextY + this.visibleItems * this.listRowHeight - this.listGap, 0, this.listRowFont, 0, 0);
		}
	}
}
