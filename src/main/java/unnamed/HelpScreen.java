package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable text page read from help.bin, with a back button in the bottom-right corner.
 */
public final class HelpScreen extends GameState {
    
    public int scrollBarWidth = 8;
    private int panelHeight;
    public int scrollMargin = 7;    // height of the arrow area at each end of the scroll bar

    /**
     * Field initializers run in order, so this takes scrollBarWidth's initial 8 and gives 6; later
     * changes to scrollBarWidth do not update it.
     */
    private int arrowWidth = scrollBarWidth - 2;

    /**
     * Taken from scrollMargin's initial 7, giving 5.
     */
    private int arrowHeight = scrollMargin - 2;

    private String text = null; // pointer to text

    private int textColor; // text color
    private int textX;   // left and top-most pos at which to draw text in screen coordinates
    public int textY;
    private int textWidth;        // max. horizontal and vertical extent at which to draw text
    private int maxLineWidth;     // max. width of any line, set by layoutText()
    public int textAreaHeight;
    private boolean paged = false;

    /* topOffset is calculated in layoutText() based on linesPerPage,
     * used to center the lines vertically in the text area
     */
    private int topOffset = 0;

    private int alignFlags = 0;

    private int lineSpacing;

    private int pageIndex; // index of line at which to start drawing text on screen
    private int lineCount;

    public int linesPerPage = 0; // number of lines which can be drawn on one page

    private int[] lineStarts = null; // start/end offsets for each line

    public String firstText;        // first text in help.bin
    public String secondText;       // second text in help.bin

    private int buttonHeight;
    private int buttonWidth;
    private Image buttonImage;

    public boolean showFirstText;  // false: show secondText, true: show firstText

    public final void loadResources() {
        // Paired with setPaused(false) in unload().
        engine.setPaused(true);

        try {
            buttonImage = Image.createImage("/c.png");
            buttonHeight = buttonImage.getHeight();
            buttonWidth  = buttonImage.getWidth();
        } catch (Exception e) {
            // fall back to a default button size
            System.out.println("err:"+e);
            // The fallback size still reserves the button area that draw() fills.
            buttonHeight = 16;
            buttonWidth  = 28;
        }
		
	 try {
	    // help.bin holds two strings in DataOutput's modified UTF-8, read in this order. A text
	    // that is not read keeps its previous value, which is null after unload().
	    DataInputStream in = new DataInputStream(this.getClass().getResourceAsStream("/help.bin"));	
	    firstText = in.readUTF();
	    secondText = in.readUTF();
	    in.close();
	 } catch (Exception e) {
	    System.out.println("help:"+e);
	 }

        if (this.showFirstText) {
            // The text area spans the width and ends above the button; with the 16-pixel fallback
            // button its height is 139. Flags 6 set bit 2, which fits vertical centering to the
            // actual line count, and leave horizontal centering (bit 1) off.
            this.setHelpText(this.firstText, 0, 2, 127, 155 - buttonHeight, 1, (255 << 16) | (255 << 8) | 255, 6, true);
        } else {
            this.setHelpText(this.secondText, 0, 2, 127, 155 - buttonHeight, 1, (255 << 16) | (255 << 8) | 255, 6, true);
        }
    }

    /**
     * Scroll the text by one line.
     *
     * @param dir Scroll direction: true = back, false = forward
     */
    private void scrollPage (boolean dir) {
        // pageIndex is the first visible line. Forward scrolling stops once the last line is on
        // screen, so short texts stay at 0.
        if (dir) {
            if (this.pageIndex > 0) {
                this.pageIndex--;
            }
        } else {
            if ((this.pageIndex + this.linesPerPage) < this.lineCount) {
                this.pageIndex++;
            }
        }
    }

    public final void unload()
    {
        buttonImage = null;
        firstText = null;
        secondText = null;
        engine.setPaused(false);
    }

    /**
     * Handle painting of the help screen.
     *
     * @param g Graphics: the Graphics instance to paint with
     */
    public final void paint(Graphics g) {
        paintBackground(g);
        g.setClip(0, 0, 128, 160);

        if (this.buttonImage != null) {
            // The button sits in the bottom-right corner, 1 pixel from the right edge.
            g.drawImage (
                this.buttonImage,
                128 - this.buttonImage.getWidth() - 1,
                160 - this.buttonImage.getHeight(),
                Graphics.TOP | Graphics.LEFT
            );
        } else {
            // paint button background
            g.setColor(255, 255, 255);
            g.drawRect(128 - this.buttonWidth - 1, 160 - this.buttonHeight - 2, this.buttonWidth, this.buttonHeight);
            g.setColor(0x000000);
            g.fillRect(128 - this.buttonWidth, 160 - this.buttonHeight-1, this.buttonWidth - 2, this.buttonHeight-2);

            // draw text
            g.setColor(255, 255, 255);
            g.drawString("返回", 128 - this.buttonWidth + 1,
                    160 - this.buttonHeight , Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void keyPressed(int code) {
        // Find out what kind of action relates to the key(s) pressed
        int action = toKeyCode(code); // method in class GameState

        if (action == Canvas.UP) {
            // scroll up
            this.scrollPage(true);
        }
        else if (action == Canvas.DOWN) {
            // scroll down
            this.scrollPage(false);
        }
        else if (action == -7) {
            engine.setActiveScreen(engine.menuScreen);
        }
    }

    /**
     * Handle painting of the background.
     *
     * @param g Graphics: the Graphics instance to paint with
     */
    private void paintBackground (Graphics g) {
        g.setClip(0, 0, 128, 160);

          g.setColor(0xa0a0ff);
          g.fillRoundRect(0, 0, 127, 159, 5, 5);
          g.setColor(0xffffff);
          g.drawRoundRect(0, 0, 127, 159, 5, 5);

        this.paintText(g);
    }

    /**
     * Paint the visible lines of text and, if paged, the scroll bar.
     *
     * @param g Graphics
     */
    private void paintText (Graphics g) {
        g.setClip(this.textX, this.textY, this.textWidth, this.textAreaHeight);
        g.setFont(UiCanvas.FONT);
        g.setColor(this.textColor);

        int topLeftY = this.textY + this.topOffset;

        // Without horizontal centering, lines start at textX, where layoutText measured them.
        int textLeftX = this.textX;
        if ((this.alignFlags & 1) != 0) {  // TA_HCENTER
            textLeftX = this.textX + ((this.textWidth - this.maxLineWidth) / 2);
        }

        for (int line = this.pageIndex; line < (this.pageIndex + this.linesPerPage) && line < this.lineCount; line++) {
            // lineStarts holds a start offset and an exclusive end offset per line.
            String s = this.text.substring(this.lineStarts[line * 2], this.lineStarts[(line * 2) + 1]);
            int lineWidth = UiCanvas.FONT.stringWidth(s);
            int lineX = textLeftX + (((this.alignFlags & 1) != 0) ? ((this.maxLineWidth - lineWidth) / 2) : 0);

            g.drawString(s, lineX, topLeftY, Graphics.LEFT | Graphics.TOP);
            // 14 is the line pitch that layoutText also uses; changing one without the other
            // misaligns pages.
            topLeftY += 14 + this.lineSpacing;
        }

        if (this.paged && this.lineCount > 0) {
            // paintScrollBar subtracts scrollBarWidth again, so the bar starts at textX +
            // textWidth - 1. With the narrowed width 119 it covers x 118 to 126.
            int x = this.textX + this.textWidth + 0 + this.scrollBarWidth - 1;
            // Position and size are percentages of lineCount. For example, 30 lines, 10 per page
            // and pageIndex 20 give pos 67 and len 33.
            this.paintScrollBar(g, x, this.textY, this.textAreaHeight, (this.pageIndex * 100) / this.lineCount + 1, (this.linesPerPage * 100) / this.lineCount);
        }
    }

    /**
     * paint scrollBar
     **/
    private void paintScrollBar (Graphics g, int ax, int ay, int ph, int pos, int len) {
        int savedColor = g.getColor();
        // Stored for paintScrollThumb, which must run after this assignment.
        this.panelHeight = ph;
        g.setClip(0, 0, 128, 160);

        // draw scroll bar background (track)
        ax -= scrollBarWidth;
        g.setColor(GameData.red(GameData.slideBackColor), GameData.green(GameData.slideBackColor), GameData.blue(GameData.slideBackColor));
        g.fillRect(ax, ay, scrollBarWidth, ph);

        // paint arrows
        g.setColor(GameData.red(GameData.slideArrowColor), GameData.green(GameData.slideArrowColor), GameData.blue(GameData.slideArrowColor));
        int arrowX = ax + (scrollBarWidth / 2);
        GameData.drawArrow(g, arrowX, ay + 2, arrowWidth, arrowHeight, 1); // draw up arrow
        GameData.drawArrow(g, arrowX, ay + ph - 2, arrowWidth, arrowHeight, 2); // draw down arrow

        // paint the scroll thumb
        paintScrollThumb(g, ax, ay, pos, len);

        // draw box (bevel effect)
        g.setColor(GameData.red(GameData.slideBackColor), GameData.green(GameData.slideBackColor), GameData.blue(GameData.slideBackColor));
        g.drawRect(ax, ay, scrollBarWidth, ph);
        g.drawLine(ax, ay + this.scrollMargin + 1, ax + scrollBarWidth, ay + this.scrollMargin + 1);
        g.drawLine(ax, ay + this.panelHeight - this.scrollMargin - 1, ax + scrollBarWidth, ay + this.panelHeight - this.scrollMargin - 1);

        // restore color
        g.setColor(savedColor);
    }

    /**
     * paint scrollThumb (scroll bar's thumb)
     **/
    private void paintScrollThumb (Graphics g, int ax, int ay, int pos, int len) {
        int savedColor = g.getColor();
        // thumb position and size in pixels
        int scrollBarHeight = ((this.panelHeight) - (scrollMargin * 2));
        // The track excludes the arrow areas at both ends, so a 139-pixel panel gives 125. With
        // pos 67 and len 33 the thumb starts at 83 and is 41 pixels long.
        int thumbPos = Math.max(1, (pos * scrollBarHeight) / 100);
        int thumbLen = (len * scrollBarHeight) / 100;

        if (thumbLen == 0) {
            // ensure that at least something can be seen
            thumbLen = 2;
        } else if (thumbLen > scrollBarHeight) {
            thumbLen = scrollBarHeight;
        }

        // paint thumb area (sunken)
        ay += this.scrollMargin + thumbPos;
        g.setColor(GameData.red(GameData.slideRectColor), GameData.green(GameData.slideRectColor), GameData.blue(GameData.slideRectColor));
        g.fillRect(ax + 1, ay, scrollBarWidth - 1, thumbLen);

        // restore color
        g.setColor(savedColor);
    }

    /**
     * Assign text and call layoutText() to make help screen of given text
     * @param text String text of help page
     * @param textX x-location of the text area
     * @param textY y-location of the text area
     * @param textWidth width of paragraph
     * @param textAreaHeight height of paragraph
     * @param lineSpacing spacing between 2 lines
     * @param textColor color of the letters
     * @param alignFlags flags
     * @param paged whether a scroll bar is added when the text does not fit
     */
    private void setHelpText (
        String text, int textX, int textY, int textWidth, int textAreaHeight,
        int lineSpacing, int textColor, int alignFlags, boolean paged
    ) {
        this.paged = false;
        this.layoutText(text, textX, textY, textWidth, textAreaHeight, lineSpacing, textColor, alignFlags);

        // The first layout at full width counts the lines. Only when they overflow a page is the
        // text laid out again, narrowed by the scroll bar width, which can add lines.
        if (paged && (this.linesPerPage < this.lineCount)) {
            this.paged = true;
            this.layoutText(text, textX, textY, textWidth - this.scrollBarWidth - 0, textAreaHeight, lineSpacing, textColor, alignFlags);
        }
    }

    /**
     * Store and calculate line offsets for text
     */
    private void layoutText (
        String text, // text pointer
        int textX,   // left and top-most pos at which to draw text
        int textY,   //
        int textWidth,        // max. horizontal and vertical extent at which to draw text
        int textAreaHeight,   //
        int lineSpacing, // extra vertical space between lines
        int textColor,   // text color
        int alignFlags  // text alignment and option flags
    ) {
        this.text = text;
        this.textColor = textColor;
        this.textX = textX;
        this.textY = textY;
        this.textWidth = textWidth;
        this.maxLineWidth = 0;
        this.textAreaHeight = textAreaHeight;
        this.alignFlags = alignFlags;
        this.lineCount = 0;
        this.pageIndex = 0;
        this.lineSpacing = lineSpacing;

        // calculate how many lines can be drawn vertically on one page
        this.linesPerPage = textAreaHeight / (14 + lineSpacing);

        // Line offsets pass through a byte buffer as 4-byte ints, two per line. For example, 3
        // lines give 24 bytes, read back as 6 ints and lineCount 3.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos); // buffer
        int lineWidth = 0;
        int pos = 0;
        int linePos = 0;

        try {
            // A null text throws here, and the catch below then leaves zero lines; an empty text
            // also gives zero lines.
            while (pos < text.length()) {
                int charWidth = UiCanvas.FONT.charWidth(text.charAt(pos));
                char charAt = text.charAt(pos);

                boolean nl = (charAt == '\n') || (charAt == '\r');

                // does the current char still fit on the line?
                if (((lineWidth += charWidth) <= this.textWidth) && !nl) {
                    pos++;
                    continue;
                }

                dos.writeInt(linePos);

                if (nl) {
                    dos.writeInt(pos);
                    pos++;

                    // skip the second char of a \r\n or \n\r pair
                    if (pos < text.length()) {
                        char nextChar = text.charAt(pos);
                        // A mixed \r\n or \n\r pair counts as one break, while two equal
                        // characters, as in \n\n, give an empty line.
                        if ((charAt != nextChar) && ((nextChar == '\r') || (nextChar == '\n'))) {
                            pos++;
                        }
                    }
                } else {
                    // On overflow the added width is taken back and the line is closed at pos - 1,
                    // exclusive; the next line restarts from that position.
                    lineWidth -= charWidth;
                    pos--;
                    dos.writeInt(pos);
                }

                if (lineWidth > this.maxLineWidth) {
                    this.maxLineWidth = lineWidth;
                }

                lineWidth = 0;
                linePos = pos;
            }

            // `automatic newline' not inserted on last line
            if (lineWidth > 0) {
                dos.writeInt(linePos);
                dos.writeInt(text.length());
            }
        } catch (Exception loe) {
            // keep the lines found so far
        }

        byte[] baBuffer = baos.toByteArray();
        this.lineStarts = new int[baBuffer.length / 4];
        DataInputStream dis = new DataInputStream(new ByteArrayInputStream(baBuffer));

        try {
            for (int q = 0; q < (baBuffer.length / 4); q++) {
                this.lineStarts[q] = dis.readInt();
            }

            this.lineCount = this.lineStarts.length / 2;
        } catch (Exception ioe) {
            this.lineStarts = null;
        }

        // determine non-fullPage top offset, this is basically a centering
        // calculation
        int shownLines = this.linesPerPage;

        // Bit 2 centers only the lines present; without it the offset assumes a full page. With
        // height 139 and spacing 1 (9 lines a page), 4 lines give (139 - 60 + 1) / 2 = 40, and a
        // full page gives (139 - 135 + 1) / 2 = 2.
        if ((alignFlags & 2) != 0) {
            if (shownLines > this.lineCount) {
                shownLines = this.lineCount;
            }
        }

        // shownLines*(fontPitch + lineSpacing) == total height of lines
        // + lineSpacing == remove one spacing (after last line)
        this.topOffset = (textAreaHeight - ((shownLines * (14 + lineSpacing)))
                          + lineSpacing) / 2;

        // Keeps horizontal centering inside the text area when no line was measured or one
        // measured wider than it.
        if ((this.maxLineWidth == 0) || (this.maxLineWidth > this.textWidth)) {
            this.maxLineWidth = this.textWidth;
        }
    }
}
