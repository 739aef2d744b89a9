/*
 * Emulates a handheld console's display, timer and joypad on a 176x208 full-screen canvas, and
 * also draws the pause menus around it. Static state shared by all methods holds the emulated
 * memory mI, the decoded tile cache and the 160x144 frame buffer rend. drawTile fills one line of
 * rend at a time, reading memory and calling decodeTile, and paint blits rend whenever
 * frameVisible is set. Otherwise paint draws the screen chosen by loadState. During play
 * keyPressed feeds joypad bits and interrupt requests into memory; in the menus it updates
 * frameIndex, loadState and isRunning and then repaints. allocateBuffers must run before any
 * rendering, because releaseBuffers leaves every render buffer null.
 */
package unnamed;

import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import mgb.emulator.j2me.comm.qd.v0.MGBMIDlet;

// Game Boy emulator canvas: timer, scanline rendering, menu screens and key input.
public class EmulatorCanvas extends FullCanvas implements Runnable{
    /**
     * Images loaded by drawMainMenu and reused by the splash and menu screens, so that screen must
     * be painted before them.
     */
    private Image logoImage;
    private Image frameImage;
    private Image iconRight;
    /**
     * Left edge of the 160-pixel-wide game area on the canvas; every menu screen is drawn relative
     * to it.
     */
    private static int xPos;
    /**
     * Menu cursor packed into one int: 0 and 1 are the exit prompt's left and right choices, bits
     * 4-7 hold the selected tab (1-4), bits 8-11 the save-slot cursor and bits 12-15 the load-slot
     * cursor (1-3, or 0 while that list is closed).
     */
    private int frameIndex;
    private String[] labels;
    private static String label;
    /**
     * Emulated address space, indexed directly by 16-bit address.
     */
    private static byte[] mI;
    private static boolean gameMode;
    /**
     * Divisor that scales the loading bar width.
     */
    private static int dataSize;
    private long startTime;
    private long interTime;
    private static int[] newPal;
    private static int[][] palN;
    private static int[] basePal;
    private static int[] colors;
    private static int[] rend;
    private static int[] rendBack;
    private static int[] windowBack;
    /**
     * Tile row currently held in rendBack (and lastSpriteCol likewise for windowBack); a strip is
     * rebuilt only when the line moves into another tile row.
     */
    private static int lastTileCol;
    private static int lastSpriteCol;
    /**
     * Last palette byte read from 0xff47, kept so that palette changes can be detected.
     */
    private static int current;
    private static boolean[] colsDirty;
    private static byte[] colVals;
    private static boolean trackKeyRelease;
    private static boolean acceptKeys;
    private static int loadingStep = 0;
    private static int lastValue;
    private static int interValue;
    /**
     * Shift for each timer clock-select value: the counter advances once per 2^shift cycles.
     */
    private static int[] lookup;
    private static int buttonKeys;
    private static int directionKeys;
    private static boolean frameVisible;
    /**
     * Selects the screen paint draws when frameVisible is false.
     */
    private static int loadState;
    /**
     * Zero-based row highlighted in the slot list.
     */
    private static int isRunning;

    // Advances the DIV and TIMA registers by the given number of cycles.
    static private void advanceTimer(int cycles)
    {
        // Bit 2 of the control byte enables the counter, and its low two bits pick the rate
        // through lookup.
        byte timerControl = mI[0xff07];

        if ((timerControl & 4) > 0)
        {
            int clockSelect = timerControl & 3;
            // Cycles accumulate in lastValue and only whole ticks move into the counter, with the
            // remainder kept for the next call; e.g. shift 4, lastValue 0 and 40 cycles give 2
            // ticks and leave 8.
            lastValue += cycles;
            int shift = lookup[clockSelect];
            int counter = (mI[0xff05] & 0xff) + (lastValue >>> shift);
            lastValue &= (1<<shift)-1;
            // On overflow the counter reloads from 0xff06 plus the amount it went past 255, and
            // bit 2 of 0xff0f requests the timer interrupt; e.g. 254 plus 2 ticks gives 256, so
            // the counter becomes the reload value.
            if (counter > 255)
            {
                mI[0xff05] = (byte)(mI[0xff06] + counter - 256);
                mI[0xff0f] |= 4;
            }
            else mI[0xff05] = (byte)counter;
        }
        // The divider byte at 0xff04 rises once per 64 cycles; e.g. 100 cycles add 1 and carry 36
        // over. Its byte addition wraps from 255 to 0.
        interValue += cycles;
        mI[0xff04] += (interValue>>>6);
        interValue = interValue&0x3f;
    }

    // Renders one LCD line: background, window, then sprites.
    static private void drawTile(int curCol)
    {
        // Bit 7 clear means the display is off, and the line in rend is left as it was.
        int lcdc = (mI[0xff40] & 255);
        if (lcdc < 128) return;
        if ((lcdc & 1) > 0)
        {
            int scrollX = (mI[0xff43]&255);
            // The background line is the scroll Y byte plus the current line, wrapped to the
            // 256-line map.
            int bgLine = (mI[0xff42]&255)+curCol;
            if (bgLine >= 0x100) bgLine -= 0x100;

            int tileRow = bgLine >>> 3;
            // rendBack holds one 8-pixel-high strip of 21 decoded tiles (168 pixels wide), so it
            // is refilled only when the line reaches another tile row. Twenty-one tiles cover 160
            // pixels plus up to 7 pixels of fine scroll.
            if (tileRow != lastTileCol)
            {
                int mapBase = ((lcdc & 8) == 0 ? 0x9800 : 0x9c00);
                lastTileCol = tileRow;
                // With bit 4 clear, tile numbers 0-127 become 256-383, the upper part of the
                // 384-entry tile cache, so signed map numbering lands on distinct cache entries.
                int signedTiles = ((lcdc & 16) == 0 ? 1 : 0);

                int rowEnd = tileRow * 32;
                int mapIndex = rowEnd + (scrollX >>> 3);
                rowEnd += 32;
                for (int column = 0; column < 21; column++)
                {
                    int tile = mI[mapBase+(mapIndex++)] & 0xff;
                    if ((signedTiles > 0) && (tile < 128)) tile += 0x100;

                    decodeTile(tile);
                    int tileOffset = tile << 6;
                    int dest = column << 3;

                    for (int row = 0; row < 8; row++)
                    {
                        System.arraycopy(colors, tileOffset + row*8, rendBack, dest, 8);
                        dest += 160 + 8;
                    }

                    // Map rows are 32 tiles wide and wrap horizontally; e.g. scroll X 200 starts
                    // at column 25 and after 7 tiles jumps back to column 0 of the same row.
                    if (mapIndex == rowEnd) mapIndex -= 0x20;
                }
            }

            // Copies 160 pixels from the strip, skipping the fine X scroll and picking the pixel
            // row within the tile.
            System.arraycopy(rendBack, ((scrollX & 7) + (bgLine & 7)*168), rend, curCol*160, 160);
        }
        if ((lcdc & 0x20) > 0)
        {
            // The window's X register is offset by 7, so a value of 7 puts the window at the left
            // edge; its Y register gives the first line it covers.
            int windowX = (mI[0xff4b]&255)-7;
            int windowLine = curCol-(mI[0xff4a]&255);

            if ((windowLine >= 0) && (windowX < 160))
            {
                int tileRow = windowLine >>> 3;
                // Uses the same strip caching as the background, but into windowBack, with map
                // select bit 6 and always starting at map column 0.
                if (tileRow != lastSpriteCol)
                {
                    int mapBase = ((lcdc & 64) == 0 ? 0x9800 : 0x9c00);
                    lastSpriteCol = tileRow;
                    int signedTiles = ((lcdc & 16) == 0 ? 1 : 0);

                    int rowEnd = tileRow * 32;
                    int mapIndex = rowEnd;
                    rowEnd += 32;
                    for (int column = 0; column < 21; column++)
                    {
                        int tile = mI[mapBase+(mapIndex++)] & 0xff;
                        if ((signedTiles > 0) && (tile < 128)) tile += 0x100;

                        decodeTile(tile);
                        int tileOffset = tile << 6;
                        int dest = column << 3;

                        for (int row = 0; row < 8; row++)
                        {
                            System.arraycopy(colors, tileOffset + row*8, windowBack, dest, 8);
                            dest += 168;
                        }

                        if (mapIndex == rowEnd) mapIndex -= 0x20;
                    }
                }

                // A window left of the screen edge drops its first -windowX pixels; otherwise it
                // overwrites rend from windowX to the end of the line, e.g. windowX 100 copies 60
                // pixels.
                if (windowX < 0)
                {
                    System.arraycopy(windowBack, (windowLine&7)*168-windowX, rend, curCol*160, 160);
                }
                else System.arraycopy(windowBack, (windowLine&7)*168, rend, curCol*160+windowX, 160-windowX);
            }
        }
        if ((lcdc & 0x2) > 0)
        {
            // Sprites are drawn in table order after the background and window, so a later entry
            // overwrites an earlier one where both are opaque.
            for (int sprite = 0; sprite < 40; sprite++)
            {
                int oam = 0xfe00 + sprite * 4;                       // OAM entry
                int spriteY = mI[oam] & 0xff;
                if ((spriteY >= curCol) && (spriteY < curCol+16))
                {
                    int spriteX = mI[oam + 1] & 0xff;
                    // X values of 0, or 168 and above, fall fully off screen once drawSprite
                    // removes the 8-pixel offset.
                    if ((spriteX > 0) && (spriteX < 0xa8))
                    {
                        byte flags = mI[oam + 3];
                        int yFlip = ((flags & 0x40) > 0 ? 1 : 0);   // Bit 6 of flags: Y-flip
                        int tile = mI[oam + 2] & 0xff;

                        // In 8x16 mode the even tile is the top half and the odd tile the bottom
                        // half; a Y flip swaps them. E.g. tile 0x25 draws 0x24 at Y and 0x25 at
                        // Y+8 when unflipped, and the reverse when flipped.
                        if ((lcdc & 4) > 0)                         // 8x16 sprites
                        {
                            if (yFlip != 0)
                            {
                                drawSprite(tile|1,spriteX,spriteY,flags);
                                drawSprite(tile&0xfe,spriteX,spriteY+8,flags);
                            }
                            else
                            {
                                drawSprite(tile|1,spriteX,spriteY+8,flags);
                                drawSprite(tile&0xfe,spriteX,spriteY,flags);
                            }
                        }
                        else
                        {
                            drawSprite(tile,spriteX,spriteY,flags);
                        }
                    }
                }
            }
        }
    }

    // Draws the row of an 8x8 sprite tile that falls on the current LY line.
    static private void drawSprite(int tile, int spriteX, int spriteY, int flags)
    {
        // Bit 4 picks one of the two palN palettes, and bits 5 and 6 flip X and Y. Bit 7, which
        // makes the sign-extended byte negative, puts the sprite behind the background.
        int palette = flags >>> 4 & 1;
        int xFlip = ((flags & 0x20) > 0 ? 1 : 0);
        int yFlip = ((flags & 0x40) > 0 ? 1 : 0);
        int behind = (flags < 0 ? 1 : 0); // Priority Check
        // Tile data start at 0x8000 with 16 bytes per tile, two per row; the stored X and Y carry
        // offsets of 8 and 16.
        int address = 32768 + tile * 16;
        spriteY -= 16;
        spriteX -= 8;
        int row = 0;
        // Walks the tile's rows until it finds the one whose screen line equals the LY byte at
        // 0xff44, advancing the data address two bytes per skipped row. It draws only that row and
        // stops; if no row matches, nothing is drawn.
        while (row < 8)
        {
            int line = spriteY + (yFlip != 0 ? 7 - row : row);
            if (line != (mI[0xff44]&255))
            {
                address += 2;
                row++;
                continue;
            }
            int low = mI[address];
            int high = mI[address + 1];
            int lineStart = line * 160;
            // Bits are read from the least significant end while x counts down from the rightmost
            // pixel, so bit 0 lands at spriteX+7 unless the sprite is X-flipped.
            for (int bit = 7; bit >= 0; bit--)
            {
                int x = spriteX + (xFlip != 0 ? 7 - bit : bit);
                // Colour index 0 is transparent, and a behind-background sprite only covers pixels
                // that still hold background shade 0.
                if ((x >= 0) && (x < 160) && (behind == 0 || rend[lineStart+x] == newPal[0]) && ((low&1)==1 || (high&1)==1))
                {
                    rend[lineStart+x] = palN[palette][(low&1) + ((high&1)<<1)];
                }
                low >>>= 1;
                high >>>= 1;
            }
            break;
        }
    }

    // Converts a tile's 2-bit pixels to colours, refreshing the palette when BGP changed.
    static private void decodeTile(int tile)
    {
        int low = 0;
        int high = 0;
        // The palette byte holds four 2-bit fields, one per shade index starting from the low
        // bits, and each field chooses a basePal entry; e.g. 0xE4 maps index 0 to basePal[0]
        // (white) and index 3 to basePal[3] (black).
        if (current != mI[0xff47])
        {
            current = low = mI[0xff47];
            for (int shade = 0; shade < 4; shade++)
            {
                newPal[shade] = basePal[low&3];
                low >>>= 2;
            }
        }

        // colVals remembers which palette byte each tile was last decoded with, so a palette
        // change marks the tile for re-decoding the next time it is drawn.
        if (colVals[tile] != current)
        {
            colVals[tile] = mI[0xff47];
            colsDirty[tile] = true;
        }

        if (colsDirty[tile])
        {
            // Reads 16 bytes from 0x8000 plus tile*16 and writes 64 colours at tile*64 in colors.
            // For each pixel, the high bit of the row's first byte gives bit 0 of the colour index
            // and the second byte's gives bit 1; both bytes then shift left for the next pixel.
            int src = (1<<0xf) + (tile<<4);
            int dest = (tile<<6);
            for (int pixel=0; pixel<0x40; pixel++)
            {
                if ((pixel&7) == 0)
                {
                    low = mI[src];
                    high = mI[src + 1];
                    src += 2;
                }
                colors[dest+pixel] = newPal[((low&128) >>> 7) + ((high&128) >>> 6)];
                low <<= 1;
                high <<= 1;
            }
            colsDirty[tile] = false;
        }
    }

    private void releaseBuffers()
    {
        // Drops every render buffer; allocateBuffers must run again before drawTile or decodeTile.
        newPal = null;
        palN = null;
        basePal = null;
        colors = null;
        rend = null;
        rendBack = null;
        windowBack = null;
        colsDirty = null;
        colVals = null;
    }

    private void allocateBuffers()
    {
        // basePal runs from white to black: (3-i)*85 gives 255, 170, 85 and 0 per channel, and
        // multiplying by 0x10101 copies that value into red, green and blue, e.g. i=1 gives
        // 0xaaaaaa.
        newPal = (new int[4]);
        palN = (new int[2][4]);
        basePal = (new int[4]);
        for (int i=0; i<4; i++)
        {
            basePal[i] = (3-i)*85*0x10101;
        }

        // colors holds 64 pixels for each of 384 tiles, rend is 160x144, and the two strips are
        // 168x8.
        colors = (new int[0x6000]);
        rend = (new int[0x5a00]);
        rendBack = (new int[0x540]);
        windowBack = (new int[0x540]);
        colsDirty = (new boolean[0x180]);
        colVals = (new byte[0x180]);

        for (int i=0; i< 0x180; i++)
        {
            colsDirty[i] = false;
            colVals[i] = 0x0;
        }
    }

    private void drawSplash(Graphics g)
	{
        // Builds the title from header bytes 0x134 to 0x143, stopping at the first zero byte.
        label = "";
        for (int i=0x134; i<=0x143&&mI[i]!=0; i++) label += (char)mI[i];
        g.setColor(0x323232);
        g.fillRect(0,0,176,208);
        g.setColor(0xffffff);
        g.drawString(label,10,2,Graphics.LEFT|Graphics.TOP);
        g.setColor(0x666666);
        // The bottom 40 rows form a gradient: each line uses the colour set in the previous pass,
        // starting at 0x666666 and darkening by 0x020202 per line.
        for (int y=0; y<40; y++) {
            g.drawLine(0,168+y,176,168+y);
            g.setColor(0x666666-y*0x020202);
        }
        g.drawImage(frameImage,0,190,Graphics.LEFT|Graphics.TOP);
        g.drawImage(iconRight,136,190,Graphics.LEFT|Graphics.TOP);
        g.setColor(0x7f7f7f);
        g.drawString("www.games.example",88,188,Graphics.HCENTER|Graphics.BOTTOM);
        // Leaves the clip set on the game area, so later drawing through this Graphics is limited
        // to it.
        g.setClip(xPos,21,160,188);
	}

    private void drawMainMenu(Graphics g)
    {
        try
		{
			// Loading failures are ignored, and the three images are loaded again on every call.
			logoImage = Image.createImage("/b");
			frameImage = Image.createImage("/m1");
			iconRight = Image.createImage("/m2");
		} catch (IOException e)
		{
		}
        int     h = 104;
        g.setColor(0x323232);
        g.fillRect(0,0,176,208);
        g.setColor(0xffffff);
        g.fillRoundRect(10,5,156,198,20,20);
        g.setColor(0xcccccc);
        g.fillRect(20,15,136,h+10);
        g.drawArc(20,30+h,50,50,0,360);
        g.fillRect(24,48+h,43,14);
        g.fillRect(38,34+h,14,43);
        g.fillArc(131,45+h,20,20,0,360);
        g.fillArc(106,45+h,20,20,0,360);
        g.fillArc(77,178,10,10,0,360);
        g.fillArc(97,178,10,10,0,360);
        g.drawImage(logoImage,((176-logoImage.getWidth())/2),28,Graphics.LEFT|Graphics.TOP);
    }

    private void drawLoadingProgress(int z, Graphics g)
    {
        g.setFont(Font.getFont(0,0,8));
        int h = 104;
        g.setColor(0x000000);
        g.drawString("正在加载游戏...",22,h-18,Graphics.LEFT|Graphics.TOP);
		g.drawRect(25,h,126,15);
        if (z > 0) for (int i=0; i<5; i++)
        {
            g.setColor(Math.abs(i-2)*0x666666);
            // Bar width is z out of dataSize, scaled to 121 pixels; e.g. z 5 of 10 gives 60. The
            // five 2-pixel strips shade darker toward the middle (i=2 gives black). z is
            // loadingStep, which grows on each paint in state 0.
            g.fillRect(27,h+3+i*2,z*121/dataSize,2);
        }
    }

    private void drawHintFrame(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(xPos,20,160,144);
        g.drawImage(logoImage,((176-logoImage.getWidth())/2),40,Graphics.LEFT|Graphics.TOP);
        g.setColor(0x7f7f7f);
        g.setColor(0x999999);
        g.drawString("请用方向和确定键操作",xPos+10,118,Graphics.LEFT|Graphics.TOP);
		g.setColor(0x000000);
        g.fillRect(xPos,146,160,18);
    }

    private void drawTabBar(Graphics g)
    {
        // Highlights the tab numbered by bits 4-7 of frameIndex.
        int increm = (frameIndex&0xf0)>>>4;
        if (increm == 1) g.setColor(0xffffff);
        else g.setColor(0x7f7f7f);
        g.drawString("存档",xPos+5,149,Graphics.LEFT|Graphics.TOP);
        if (increm == 2) g.setColor(0xffffff);
        else g.setColor(0x7f7f7f);
        g.drawString("读档",xPos+40,149,Graphics.LEFT|Graphics.TOP);
        if (increm == 3) g.setColor(0xffffff);
        else g.setColor(0x7f7f7f);
        g.drawString("键盘",xPos+75,149,Graphics.LEFT|Graphics.TOP);
        if (increm == 4) g.setColor(0xffffff);
        else g.setColor(0x7f7f7f);
        g.drawString("关于",xPos+110,149,Graphics.LEFT|Graphics.TOP);
    }

    private void drawExitConfirm(Graphics g)
    {
        // The left choice is highlighted when frameIndex is 0 and the right when it is 1.
        if (frameIndex == 0) g.setColor(0xffffff);
        else g.setColor(0x7f7f7f);
        g.drawString("是",xPos+5,149,Graphics.LEFT|Graphics.TOP);
        g.setColor(0x7f7f7f);
        g.drawString("退出游戏？",xPos+46,149,Graphics.LEFT|Graphics.TOP);
        if (frameIndex == 1) g.setColor(0xffffff);
        else g.setColor(0x7f7f7f);
        g.drawString("否",xPos+135,149,Graphics.LEFT|Graphics.TOP);
    }

    private void drawAboutScreen(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(xPos,20,160,126);
        g.setColor(0x000000);
        g.drawString("MGB",xPos+5,20,Graphics.LEFT|Graphics.TOP);
        g.drawString("版本：" +Version.parts[0] + "." +Version.parts[1] + "." +Version.parts[2] + "." +Version.parts[3] ,xPos+5,40,Graphics.LEFT|Graphics.TOP);
        g.drawString("更多游戏下载请到",xPos+5,60,Graphics.LEFT|Graphics.TOP);
        g.drawString("www.games.example",xPos+5,80,Graphics.LEFT|Graphics.TOP);
        g.drawString("MGB 让你在JAVA手机上",xPos+5,100,Graphics.LEFT|Graphics.TOP);
        g.drawString("享受专业级的GB游戏！",xPos+5,120,Graphics.LEFT|Graphics.TOP);
    }

    private void drawKeyHelp(Graphics g)
    {
        int nam = 35;
        int h = 22;
        g.setColor(0xffffff);
        g.fillRect(xPos,20,160,126);
        g.setColor(0x7f7f7f);
        g.drawString("方向键 = 方向键",nam+xPos,10+h,Graphics.LEFT|Graphics.TOP);
        g.drawString("NUM5 = A",nam+xPos,30+h,Graphics.LEFT|Graphics.TOP);
        g.drawString("NUM7 = B",nam+xPos,50+h,Graphics.LEFT|Graphics.TOP);
        g.drawString("NUM0 = SELECT",nam+xPos,70+h,Graphics.LEFT|Graphics.TOP);
        g.drawString("# = START",nam+xPos,90+h,Graphics.LEFT|Graphics.TOP);
    }

    private void drawSaveSlots(Graphics g, int selected)
    {
        g.setColor(0xffffff);
        g.fillRect(xPos,20,160,126);
        g.setColor(0x000000);
        // A black bar sits under the selected row, and that row's text turns white.
        g.fillRect(xPos+5,25+selected*22,150,20);
        for (int i=0; i<3; i++)
        {
            if (i == selected) g.setColor(0xffffff);
            else g.setColor(0x999999);
            // Labels cleared to "" are filled lazily from readTimeRecord(i, true) on the next
            // paint; a label that stays empty shows the slot number with the empty marker.
            if (labels[i] == "") labels[i] = readTimeRecord(i,true);
            if (labels[i] == "") g.drawString("纪 录 " + (i+1) + " (无)",xPos+10,24+i*22,Graphics.LEFT|Graphics.TOP);
            else {
                g.drawString(labels[i],xPos+10,24+i*22,Graphics.LEFT|Graphics.TOP);
            }
        }
    }

	public void paint(Graphics g)
	{
        // During play the frame buffer is drawn straight as 24-bit RGB ints, 160 per row, at the
        // game area's origin.
        if (frameVisible) DirectUtils.getDirectGraphics(g).drawPixels(rend,false,0,160,xPos,20,160,144,0,888);
        else
        switch(loadState)
        {
            case 0:
            {
                // Each loading paint advances loadingStep, so the bar grows with every repaint.
                drawLoadingProgress(loadingStep++, g);
            }
            break;

            case 1:
            {
                drawMainMenu(g);
            }
            break;

            case 2:
            {
                drawSplash(g);
            }
            break;

            case 3:
            {
                drawHintFrame(g);
                drawExitConfirm(g);
            }
            break;

            case 4:
            {
                drawHintFrame(g);
                drawTabBar(g);
            }
            break;

            case 5:
			{
                drawSaveSlots(g, isRunning);
            }
            break;

            // States 6 and 8 redraw only the bottom prompt bar, and states 7 and 9 repeat state 4;
            // state 12 and any other value draw nothing.
            case 6:
            {
                drawExitConfirm(g);
            }
            break;

            case 7:
            {
                drawHintFrame(g);
                drawTabBar(g);
            }
            break;

            case 8:
            {
                drawExitConfirm(g);
            }
            break;

            case 9:
            {
                drawHintFrame(g);
                drawTabBar(g);
            }
            break;

            case 10:
            {
                drawKeyHelp(g);
            }
            break;

            case 11:
            {
                drawAboutScreen(g);
            }
            break;

            default:
            break;
        }
    }

    public void keyPressed(int i)
	{
        // Keys are ignored entirely until acceptKeys is set.
        if (!acceptKeys) return;
        if (gameMode)
        {
            // Every key pressed during play clears frameVisible, so paint falls through to the
            // loadState screen until frameVisible is set again.
            frameVisible = false;
            switch(i)
            {
                case KEY_SOFTKEY2:
                {
                    pause();
                    // Opens the exit prompt with the right-hand choice preselected.
                    frameIndex = 1;
                    loadState = 3;
                    repaint();
                    serviceRepaints();
                }
                break;

                case KEY_SOFTKEY1:
                {
                    pause();
                    // Opens the tab menu on tab 1 with both slot lists closed. Clearing labels
                    // makes the slot list re-read them, and interTime records the time elapsed
                    // since startTime.
                    frameIndex = 0x10;
                    labels[0] = "";
                    labels[1] = "";
                    labels[2] = "";
                    loadState = 4;
                    repaint();
                    serviceRepaints();
                    interTime = System.currentTimeMillis()-startTime;
                }
                break;

                // Each key sets its joypad bit and requests the joypad interrupt.
                case KEY_RIGHT_ARROW:  directionKeys |= 1;  mI[0xff0f] |= 0x10;     break;
                case KEY_LEFT_ARROW:   directionKeys |= 2;  mI[0xff0f] |= 0x10;     break;
                case KEY_DOWN_ARROW:   directionKeys |= 8;  mI[0xff0f] |= 0x10;     break;
                case KEY_UP_ARROW:     directionKeys |= 4;  mI[0xff0f] |= 0x10;     break;
                case KEY_POUND:        buttonKeys |= 8;     mI[0xff0f] |= 0x10;     break;
                case KEY_NUM0:         buttonKeys |= 4;     mI[0xff0f] |= 0x10;     break;
                case KEY_NUM5:         buttonKeys |= 1;     mI[0xff0f] |= 0x10;     break;
                case KEY_NUM7:         buttonKeys |= 2;     mI[0xff0f] |= 0x10;     break;
                default: break;
            }
        }
        else switch(i)
        {
            // Outside play, either soft key resumes through start().
            case KEY_SOFTKEY2: case KEY_SOFTKEY1:
            {
                start();
            } break;
            case KEY_SOFTKEY3:
            {
                switch (frameIndex)
                {
                    // frameIndex 0 confirms the exit, with loadState 12 making the repaint draw
                    // nothing before quitting; frameIndex 1 resumes.
                    case 0:
                    {
                        loadState = 12;
                        repaint();
                        MGBMIDlet.quit();
                    } break;

                    case 1: start();
                    break;

                    default:
                    {
                        int action = (frameIndex&0xf0)>>>4;
                        if (action == 1)
                        {
                            // The first press on the save tab opens the slot list with cursor 1 on
                            // row 0; a second press saves into the slot under the cursor and shows
                            // its new label.
                            int slot = (frameIndex&0xf00)>>>8;
                            if (slot == 0)
                            {
                                frameIndex |= 0x100;
                                loadState = 5;
                                isRunning = 0;
                                repaint();
                                serviceRepaints();
                            }
                            else
                            {
                                labels[slot-1] = saveTimeRecord(slot-1);
                                loadState = 5;
                                isRunning = slot-1;
                                repaint();
                                serviceRepaints();
                            }
                        } else if (action == 2)
                        {
                            // The load tab works the same way through bits 12-15, but the second
                            // press reads the chosen slot and resumes.
                            int slot = (frameIndex&0xf000)>>>12;
                            if (slot == 0)
                            {
                                frameIndex |= 0x1000;
                                loadState = 5;
                                isRunning = 0;
                                repaint();
                                serviceRepaints();
                            }
                            else
                            {
                                readTimeRecord(slot-1,false);
                                start();
                            }
                        } else if (action == 3)
                        {
                            loadState = 10;
                            repaint();
                            serviceRepaints();
                        } else if (action == 4)
                        {
							loadState = 11;
							repaint();
                            serviceRepaints();
                        }
                    }
                }
            } break;
            case KEY_RIGHT_ARROW:
            {
                // Right moves the exit prompt from the left choice to the right, or moves to the
                // next tab up to tab 4. Masking with 0xff first closes any open slot list, e.g.
                // 0x120 becomes 0x30.
                if (frameIndex == 0)
                {
                    frameIndex = 1;
                    loadState = 8;
                    repaint();
                    serviceRepaints();
                }
                else if ((frameIndex > 1) && ((frameIndex&0xf0)<0x40))
                {
                    frameIndex &= 0xff;
                    frameIndex += 0x10;
                    loadState = 9;
                    repaint();
                    serviceRepaints();
                }
            } break;
            case KEY_LEFT_ARROW:
            {
                // Left mirrors right: it returns to the left exit choice, or moves to the previous
                // tab down to tab 1, closing any slot list.
                if (frameIndex == 1)
                {
                    loadState = 6;
                    frameIndex = 0;
                    repaint();
                    serviceRepaints();
                }
                else if ((frameIndex&0xf0)>0x10)
                {
                    frameIndex &= 0xff;
                    frameIndex -= 0x10;
                    loadState = 7;
                    repaint();
                    serviceRepaints();
                }
            } break;
            case KEY_DOWN_ARROW:
            {
                // Down moves an open save-list cursor (or else the load-list cursor) from 1 or 2
                // to the next slot, highlighting row new cursor minus 1; e.g. cursor 1 highlights
                // row 1 and becomes 2. The repaint reads only isRunning, so frameIndex can be
                // updated after it.
                int dats = (frameIndex&0xf00)>>>8;
                if ((dats > 0) && (dats < 3))
                {
                    loadState = 5;
                    isRunning = dats;
                    repaint();
                    serviceRepaints();
                    frameIndex += 0x100;
                } else {
                    dats = (frameIndex&0xf000)>>>12;
                    if ((dats > 0) && (dats < 3))
                    {
                        loadState = 5;
                        isRunning = dats;
                        repaint();
                        serviceRepaints();
                        frameIndex += 0x1000;
                    }
                }
            } break;
            case KEY_UP_ARROW:
            {
                // Up moves the cursor from 2 or 3 back one slot, highlighting row new cursor minus
                // 1; e.g. cursor 3 highlights row 1 and becomes 2.
                int dats = (frameIndex & 0xf00)>>>8;
                if (dats > 1)
                {
                    loadState = 5;
                    isRunning = dats-2;
                    repaint();
                    serviceRepaints();
                    frameIndex -= 0x100;
                } else {
                    dats = (frameIndex & 0xf000)>>>12;
                    if (dats > 1)
                    {
                        loadState = 5;
                        isRunning = dats-2;
                        repaint();
                        serviceRepaints();
                        frameIndex -= 0x1000;
                    }
                }
            }
            break;
            default: break;
        }
    }

    public void keyReleased(int key)
    {
        // Releases are ignored unless trackKeyRelease is set; each released key clears the bit its
        // press set and again requests the joypad interrupt.
        if (!trackKeyRelease) return;
        switch(key) {
            case KEY_RIGHT_ARROW:  directionKeys &= 0xe;  mI[0xff0f] |= 0x10;     break;
            case KEY_LEFT_ARROW:   directionKeys &= 0xd;  mI[0xff0f] |= 0x10;     break;
            case KEY_DOWN_ARROW:   directionKeys &= 7;    mI[0xff0f] |= 0x10;     break;
            case KEY_UP_ARROW:     directionKeys &= 0xb;  mI[0xff0f] |= 0x10;     break;
            case KEY_POUND:        buttonKeys &= 7;       mI[0xff0f] |= 0x10;     break;
            case KEY_NUM0:         buttonKeys &= 0xb;     mI[0xff0f] |= 0x10;     break;
            case KEY_NUM5:         buttonKeys &= 0xe;     mI[0xff0f] |= 0x10;     break;
            case KEY_NUM7:         buttonKeys &= 0xd;     mI[0xff0f] |= 0x10;     break;
            default: break;
        }
    }
}
