/*
 * Draws menu screens for a 240 by 320 MIDP display and loads stage images from resource packs. The
 * screens include a topic list with paged topic text, a panel of two selectable rows with marks
 * for SoundManager.volumeLevel and Game.level, and a page setup view. It also draws wrapped and
 * multi-line text. Most drawing goes through small helpers that skip null images, add the shared
 * drawOffsetX/drawOffsetY shift and anchor at the top-left corner; the drawRegion variants draw
 * the image mirrored. Every helper writes to the static graphics context, so it must be set before
 * any draw call, and frameImage, arrowImages3 and cursorImage must be loaded for panels to appear.
 * Text rows are always laid out 20 pixels apart.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Drawer {
    Game game;
    /**
     * Shared drawing target for every helper; each draw call reads it, so it must be assigned
     * before the first draw.
     */
    public static Graphics graphics;
    /**
     * Indexed by topic; gives the total shown as the denominator of the "<page/total>" indicator.
     */
    public static int[] pageCounts;
    /**
     * For each topic, the index in Strings.topicPages where its first page sits, so page p of
     * topic t is topicPages[entryOffsets[t] + p].
     */
    public static int[] entryOffsets;
    /**
     * Counts the opening calls of drawStageMenu: at 0 and 1 a ribbon is drawn and the counter
     * advances, and from 2 on the menu itself is drawn.
     */
    public static int frameCounter;
    /**
     * Topic whose pages are shown when viewMode is 1.
     */
    public static int selectedIndex;
    /**
     * 0 draws the topic list and 1 draws one page of the selected topic; any other value draws
     * only the static ribbons or nothing.
     */
    public static int viewMode;
    public static int mpBarX;
    public static int pageTotal;
    /**
     * Added to x (and drawOffsetY to y) by the image helpers and by drawFrame; drawFrameCentered
     * and drawClipped do not add them.
     */
    public static int drawOffsetX;
    public static int drawOffsetY;
    int contentTop;
    /**
     * Seven rows of per-button data; setupPage fills only rows 0 to 2, from its menuLayout,
     * menuSize and menuImageIndex tables.
     */
    int[][] buttonPos = new int[7][3];
    int[][] buttonSize = new int[7][4];
    int[][] buttonImageIndex = new int[7][2];
    Image[] ribbonImages = new Image[2];
    /**
     * Static; the panels here read indexes 1, 3, 5 and 15.
     */
    public static Image[] arrowImages3;
    Image[] arrowImages2 = new Image[10];
    Image cursorImage;
    Image[] spriteImages = new Image[39];
    Image[] stageExtraImages = new Image[47];
    Image[] stageImages = new Image[15];
    Image[] miniImages = new Image[48];
    Image[] effectImages = new Image[10];
    Image[] smallImages = new Image[4];
    Image[] iconImages = new Image[3];
    Image[] panelImages = new Image[5];
    public static Image[] sharedImages;
    public static Image[] characterImages;
    /**
     * Set to 3 by open, and by setupPage when it is not expanded.
     */
    byte itemCount;
    int[] sequence = {1, 2, 3, 4, 5, 6};
    private int blinkPhase = 0;
    public static Image frameImage;
    private ResourceLoader loader;
    private static int spriteIndex;
    private static int currentStage;

    // The first two calls only draw the opening ribbons; later calls draw the topic list or a topic page.
    private void drawStageMenu(int cursor, boolean refresh) {
        int x = 0;
        int y = 0;
        String string2 = "";
        // frameCounter is static and nothing in this method resets it, so the two ribbon steps
        // happen once, on the first two calls.
        if (frameCounter == 0) {
            this.drawAt(25, 95, 126, 142, this.ribbonImages[3]);
            frameCounter = 1 + frameCounter;
            return;
        }
        if (frameCounter == 1) {
            this.drawAt(63, 105, 117, 145, this.ribbonImages[4]);
            frameCounter = 1 + frameCounter;
            return;
        }
        // i is the top of a vertically centered frame; a frame 150 high gives i = 85, so the
        // header sits at 100 and the five topic rows at 120, 140, ..., 200.
        int i = (320 - frameImage.getHeight()) / 2;
        if (viewMode == 0) {
            this.drawFrameCentered(63, 105, 117, 145, frameImage);
            this.graphics.setColor(0, 0, 0);
            // n2 is one left x from TextUtil.centerLines shared by all five topic names, so they
            // line up on a common left edge.
            int n2 = TextUtil.centerLines(Strings.topics, 5, this.graphics);
            this.drawImageCenteredX(98, i + 15, 45, 15, arrowImages3[5]);

            // Exactly five topics are drawn; the row equal to cursor is black and the rest use
            // 172,145,89, so a cursor outside 0..4 leaves every row in that color.
            for (int j = 0; j < 5; j++) {
                if (j == cursor) {
                    this.graphics.setColor(0, 0, 0);
                } else {
                    this.graphics.setColor(172, 145, 89);
                }
                this.drawText2(n2, i + 35 + j * 20, Strings.topics[j]);
            }
        } else if (viewMode == 1) {
            this.drawFrameCentered(63, 105, 117, 145, frameImage);
            // The title is centered on x 120, half the 240-pixel width, measured with Game.font
            // rather than the graphics' current font.
            int n3 = Game.font.stringWidth(Strings.topics[selectedIndex]);
            this.graphics.setColor(255, 0, 0);
            this.drawText2(120 - n3 / 2, i + 10, Strings.topics[selectedIndex]);
            this.graphics.setColor(0, 0, 0);
            // Here cursor is the page within the topic: with entryOffsets[selectedIndex] = 3 and
            // cursor 2, the text comes from topicPages[5].
            this.drawCenteredLines(Strings.topicPages[entryOffsets[selectedIndex] + cursor], i + 40);
        }
        
        this.graphics.setColor(255, 0, 0);
        if (viewMode == 1) {
            // cursor is 0-based, so cursor 2 of a 5-page topic shows "<3/5>", centered across 240
            // pixels and 125 below the frame top.
            string2 = "<" + (cursor + 1) + "/" + Drawer.pageCounts[selectedIndex] + ">";
            this.drawText2((240 - Game.font.stringWidth(string2)) / 2, i + 125, string2);
        }
    }    	

	/**
	 * Does nothing while Game.ready equals Game.exiting; otherwise resets itemCount and
	 * contentTop, then draws background, labels and the panel with mode as the highlighted row.
	 */
	public void open(int mode, boolean refresh) {
		if (Game.ready == Game.exiting) {
			return;
		}
        this.itemCount = 3;
        this.contentTop = 80;
        this.drawBackground();
        this.drawLabels();
        this.drawPanel(mode);
	}

    /**
     * Draws the centered frame, its header image 20 below the frame top, and the two rows starting
     * at x 61, the same left x drawFrameCentered uses.
     */
    private void drawPanel(int mode) {
        this.drawFrameCentered(63, 105, 117, 145, frameImage);
        this.graphics.setColor(0, 0, 0);
        int var2 = 61;
        int y = (320 - frameImage.getHeight()) / 2;
       this.drawImageCenteredX(92, 20 + y, 57, 15, this.arrowImages3[3]);
        this.drawButtons(mode, var2, y);
    }

    /**
     * Rows sit at offsetY + 60 and offsetY + 100; cursor 0 selects the first and cursor 2 the
     * second, putting cursorImage 5 pixels left and 9 lower and swapping in arrowImages2[1] or
     * [3]. Any other cursor draws both rows plain.
     */
    private void drawButtons(int cursor, int x, int offsetY) {
        int offset = 0;
		int levelCount = 0;
        graphics.setColor(0, 0, 0);
        if (cursor == 0) {
        	drawAt(x - 5, offsetY + 60 + 9, 0, 0, cursorImage);
            this.drawAt(x + 20, offsetY + 60, 0, 0, this.arrowImages2[1]);
        } else {
            this.drawAt(x + 20, offsetY + 60, 0, 0, this.arrowImages2[0]);
        }
        
        if (cursor == 2) {
        	drawAt(x - 5, offsetY + 100 + 9, 0, 0, cursorImage);
            this.drawAt(x + 20, offsetY + 100, 0, 0, this.arrowImages2[3]);
        } else {
            this.drawAt(x + 20, offsetY + 100, 0, 0, this.arrowImages2[2]);
        }
        
        // one mark per volume step
        for (int i = 1; i <= SoundManager.volumeLevel; ++i) {
            if (i == 1) {
                this.drawAt(x + 60, offsetY + 60, 0, 0, this.arrowImages2[7]);
            } else if (i == 2) {
                this.drawAt(x + 75, offsetY + 60, 0, 0, this.arrowImages2[7]);
            } else if (i == 3) {
                this.drawAt(x + 90, offsetY + 60, 0, 0, this.arrowImages2[7]);
            }
        }
        
        // Lower Game.level gives more marks: 1 gives one, 0 gives two, -1 gives three, and any
        // other value leaves levelCount 0 so no marks are drawn.
        if (Game.level == 1) {
            levelCount = 1;
        } else if (Game.level == 0) {
            levelCount = 2;
        } else if (Game.level == -1) {
            levelCount = 3;
        }
        for (int i = 0; i < levelCount; ++i) {
            if (i == 0) {
                this.drawAt(x + 60, offsetY + 100, 0, 0, this.arrowImages2[7]);
            } else if (i == 1) {
                this.drawAt(x + 75, offsetY + 100, 0, 0, this.arrowImages2[7]);
            } else if (i == 2) {
                this.drawAt(x + 90, offsetY + 100, 0, 0, this.arrowImages2[7]);
            }
        }
    }   
    
    /**
     * Anchor 20 is Graphics.TOP | Graphics.LEFT, so (x, y) plus the shared offset is the image's
     * top-left corner; a null image is skipped silently, as in every helper below.
     */
    public void drawImage(int x, int y, Image image) {
        if (image == null) {
            return;
        }
        graphics.drawImage(image, x + this.drawOffsetX, y + this.drawOffsetY, 20);
    }

    public void drawImageRegion(int x, int y, Image image) {
        if (image == null) {
            return;
        }
        // Transform 2 is Sprite.TRANS_MIRROR, so the whole image is drawn flipped left to right at
        // the same top-left position.
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, x + this.drawOffsetX, y + this.drawOffsetY, 20);
    }

    /**
     * The two int arguments between y and the image do not affect drawing; placement is the same
     * as drawImage.
     */
    public void drawAt(int x, int y, int arg2, int arg3, Image image) {
        if (image == null) {
            return;
        }
        graphics.drawImage(image, x + this.drawOffsetX, y + this.drawOffsetY, 20);
    }

    public void drawCentered(int arg1, int y, int arg3, int arg4, Image image) {
        if (image == null) {
            return;
        }
        // Every coordinate argument is ignored and the image is centered on the 240 by 320 screen;
        // an image 100 by 60 lands at (70, 130) before offsets.
        graphics.drawImage(image, (240 - image.getWidth()) / 2 + this.drawOffsetX, (320 - image.getHeight()) / 2 + this.drawOffsetY, 20);
    }

    public void drawCenteredRegion(int arg1, int y, int arg3, int arg4, Image image) {
        if (image == null) {
            return;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, (240 - image.getWidth()) / 2 + this.drawOffsetX, (320 - image.getHeight()) / 2 + this.drawOffsetY, 20);
    }

    public void drawImageCenteredX(int x, int y, int arg3, int arg4, Image image) {
        if (image == null) {
            return;
        }
        // Only y is used; x is replaced by horizontal centering, so an image 57 wide starts at
        // (240 - 57) / 2 = 91.
        graphics.drawImage(image, (240 - image.getWidth()) / 2 + this.drawOffsetX, y + this.drawOffsetY, 20);
    }

    public void drawRegionCenteredX(int x, int y, int arg3, int arg4, Image image) {
        if (image == null) {
            return;
        }
        // Mirrored counterpart of drawImageCenteredX; a horizontal flip keeps the width, so the
        // centered position is the same.
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, (240 - image.getWidth()) / 2 + this.drawOffsetX, y + this.drawOffsetY, 20);
    }

    public void drawScaledX(int x, int y, int arg3, int arg4, Image image) {
        if (image == null) {
            return;
        }
        // Multiplying and dividing by 240 leaves the offset x unchanged for screen-sized values,
        // so this places the image like drawImage.
        graphics.drawImage(image, (x + this.drawOffsetX) * 240 / 240, y + this.drawOffsetY, 20);
    }

    public void drawScaledRegion(int x, int y, int arg3, int arg4, Image image) {
        if (image == null) {
            return;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, (x + this.drawOffsetX) * 240 / 240, y + this.drawOffsetY, 20);
    }

    public void drawScaled(int x, int y, int arg3, int arg4, Image image) {
        if (image == null) {
            return;
        }
        // Both factors, 240/240 and 320/320, cancel for screen-sized values, so the position is x
        // and y plus the offsets.
        graphics.drawImage(image, (x + this.drawOffsetX) * 240 / 240, (y + this.drawOffsetY) * 320 / 320, 20);
    }

    public void drawScaledRegionXY(int x, int y, int arg3, int arg4, Image image) {
        if (image == null) {
            return;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, (x + this.drawOffsetX) * 240 / 240, (y + this.drawOffsetY) * 320 / 320, 20);
    }

    public void drawCenteredXScaledY(int arg0, int y, int arg2, int arg3, Image image) {
        if (image == null) {
            return;
        }
        // x is centered as in drawImageCenteredX; y passes through the 320/320 factor unchanged.
        graphics.drawImage(image, (240 - image.getWidth()) / 2 + this.drawOffsetX, (y + this.drawOffsetY) * 320 / 320, 20);
    }

    public void drawRegionCenteredXScaledY(int arg1, int y, int arg3, int arg4, Image image) {
        if (image == null) {
            return;
        }
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), 2, (240 - image.getWidth()) / 2 + this.drawOffsetX, (y + this.drawOffsetY) * 320 / 320, 20);
    }
    
    /**
     * page and arg3 are not read; isExpanded chooses between loading the three-button menu layout
     * and drawing the expanded frame.
     */
    public void setupPage(int page, boolean isExpanded, boolean arg3) {
        int[][] menuLayout = new int[][]{{89, 150, 0}, {92, 170, 0}, {92, 191, 0}};
        int[][] menuSize = new int[][]{{57, 13, 0, 0}, {59, 15, 0, 0}, {59, 14, 0, 0}};
        int[][] menuImageIndex = new int[][]{{12, 13}, {14, 15}, {16, 17}};
        this.drawBackground();
        this.drawLabels();
        // Copies the three-row tables into rows 0 to 2 of buttonPos, buttonSize and
        // buttonImageIndex; rows 3 to 6 keep whatever they held.
        if (!isExpanded) {
            this.itemCount = 3;
            this.contentTop = 70;
            int i = 0;
            while (i < 3) {
                int j = 0;
                while (j < 3) {
                    this.buttonPos[i][j] = menuLayout[i][j];
                    ++j;
                }
                ++i;
            }
            i = 0;
            while (i < 3) {
                int j = 0;
                while (j < 4) {
                    this.buttonSize[i][j] = menuSize[i][j];
                    ++j;
                }
                ++i;
            }
            i = 0;
            while (i < 3) {
                int j = 0;
                while (j < 2) {
                    this.buttonImageIndex[i][j] = menuImageIndex[i][j];
                    ++j;
                }
                ++i;
            }
            this.game.getMenu().show(10, null, (byte) 5);
        } else if (isExpanded) {
            // The expanded view draws the frame at 63,105 plus the shared offset, its header,
            // cursorImage at (70, 174) by way of contentTop, and arrowImages3[15] below it.
            this.drawFrame(63, 105, 117, 145, frameImage);
            this.drawAt(92, 122, 57, 15, this.arrowImages3[1]);
            this.contentTop = 70;
            this.drawImage(contentTop, 174, this.cursorImage);
            this.drawAt(93, 165, 59, 15, this.arrowImages3[15]);
        }
    }

    // Draws the frame image in two clipped halves at the given position.
    void drawFrame(int centerX, int imgHeight, int width, int height, Image image) {
        if (null == image) {
            return;
        }
        // The image is drawn in two strips: image columns 0..53 go to x - 10 and columns 34..116
        // go to x + 44, so columns 34..53 appear twice and the frame is 20 pixels wider. With
        // centerX 63 and no offset the strips cover 53..106 and 107..189, both 145 high.
        int var2 = centerX + this.drawOffsetX;
        int var3 = imgHeight + this.drawOffsetY;
        this.drawClipped(image, var2 - 10, var3, 54, 145, 0, 0);
        this.drawClipped(image, var2 + 44, var3, 83, 145, 34, 0);
    }

    // Same as drawFrame, but always at x 61 and centered vertically on the screen.
    void drawFrameCentered(int centerX, int imgHeight, int width, int height, Image image) {
        if (null == image) {
            return;
        }
        // Neither centerX nor drawOffsetX/Y is used; with x fixed at 61 the strips cover 51..104
        // and 105..187.
        int var2 = 61;
        int var3 = (320 - image.getHeight()) / 2;
        this.drawClipped(image, var2 - 10, var3, 54, 145, 0, 0);
        this.drawClipped(image, var2 + 44, var3, 83, 145, 34, 0);
    }

    /**
     * Restricts drawing to the w by h box at (x, y) and shifts the image so its pixel (offsetX,
     * offsetY) lands on (x, y). The previous clip is saved first and restored afterwards, because
     * setClip replaces the clip instead of narrowing it.
     */
    private void drawClipped(Image image, int x, int y, int w, int h, int offsetX, int offsetY) {
        int cx = this.graphics.getClipX();
        int cy = this.graphics.getClipY();
        int cw = this.graphics.getClipWidth();
        int ch = this.graphics.getClipHeight();
        this.graphics.setClip(x, y, w, h);
        graphics.drawImage(image, x - offsetX, y - offsetY, 20);
        this.graphics.setClip(cx, cy, cw, ch);
    }

    /**
     * Only arg1 == 0 draws; any other value draws nothing. The text is centered line by line from
     * 50 below the frame top.
     */
    public void drawTitle(String text, int arg1) {
		int n = 0;
		if (arg1 == 0) {
			this.drawFrameCentered(63, 105, 117, 145, frameImage);
			this.graphics.setColor(0, 0, 0);
			n = (320 - frameImage.getHeight()) / 2;
			this.drawImageCenteredX(92, 20 + n, 57, 15, this.arrowImages3[1]);
			this.drawCenteredLines(text, 50 + n);
		}
	}

	public void drawText(int x, int y, String str, boolean var4, int rightAlign) {
		int unused = 0;
		int n = 0;
		// Lines are split on CR LF and drawn 20 pixels apart, starting at y.
		String[] v2 = TextUtil.splitByDelimiter(str, "\r\n");
		int v5 = v2.length;
		for (int i = 0; i < v5; i++) {
			if (rightAlign == 0) {
				n = 0;
			} else {
				if (rightAlign == 2) {
					n /= 2;
				}
			}
			drawText2(x + n, y + (i * 20), v2[i]);
		}
	}

    /**
     * Draws an optional heading, then string3 wrapped greedily to 240 - 2 * n3 pixels, all at left
     * x n, measured with the graphics' current font. Returns the number of rows drawn, heading
     * included.
     */
    public int drawWrappedText(String string2, String string3, int n, int n2, int n3) {
        String string4;
        int n4;
        int n6 = 240 - 2 * n3;
        int n7 = 0;
        // A non-empty heading takes row 0, pushing the body down by 20 pixels.
        if (string2 != null && string2.length() > 0) {
            this.drawText2(n, n2, string2);
            ++n7;
        }
        int n8 = string3.length();
        String string5 = "";
        String string6 = "";
        // Grows string6 one character at a time; while it fits, string5 keeps a copy of the
        // longest fitting prefix. On overflow string5 is drawn and the overflowing character
        // starts the next line. With n3 = 20 each line may be 200 pixels wide.
        for (n4 = 0; n4 < n8; ++n4) {
            string4 = string3.substring(n4, n4 + 1);
            string6 = string6 + string4;
            if (n6 >= this.graphics.getFont().stringWidth(string6)) {
                string5 = new String(string6);
                continue;
            }
            this.drawText2(n, n2 + n7 * 20, string5);
            string6 = string4;
            // If the overflow happens on the last character, string5 is set to that character so
            // the trailing draw below prints it.
            string5 = n4 == n8 - 1 ? new String(string6) : null;
            ++n7;
        }
        // Draws the final partial line, which the loop only draws on overflow.
        if (string5.length() > 0) {
            this.drawText2(n, n2 + n7 * 20, string5);
            ++n7;
        }
        // n2 plus this count times 20 is the first free row below the text.
        return n7;
    }

    /**
     * Uses the same greedy wrap as drawWrappedText, without a heading and with each row passed to
     * drawCenteredText. n is the first row position and n2 the side margin. Null or empty input
     * draws nothing and returns 0.
     */
    public int drawWrappedLines(String string2, int n, int n2) {
        if (string2 != null && string2.length() > 0) {
            String n3;
            int n4;
            int n5 = 240 - 2 * n2;
            int n6 = 0;
            int n7 = string2.length();
            String string3 = "";
            String string4 = "";
            for (n4 = 0; n4 < n7; ++n4) {
                n3 = string2.substring(n4, n4 + 1);
                string4 = string4 + n3;
                if (n5 >= this.graphics.getFont().stringWidth(string4)) {
                    string3 = new String(string4);
                    continue;
                }
                this.drawCenteredText(n + n6 * 20, string3);
                string4 = n3;
                string3 = n4 == n7 - 1 ? new String(string4) : null;
                ++n6;
            }
            if (string3.length() > 0) {
                this.drawCenteredText(n + n6 * 20, string3);
                ++n6;
            }
            return n6;
        }
        return 0;
    }
    
    public void drawTextCenteredAt(String text, int arg1, int y) {
        String[] v2 = TextUtil.splitByDelimiter(text, "\r\n");
        int v4 = v2.length;
        // The block's left edge is arg1 minus half the widest line, so all lines share one left x;
        // arg1 120 with a widest line of 100 pixels starts every line at 70.
        int v5 = arg1 - TextUtil.maxLineWidth(v2, v4, graphics) / 2;
        int v1 = 0;
        while (v1 < v4) {
            this.drawText2(v5, y + v1 * 20, v2[v1]);
            ++v1;
        }
	}

	public void drawCenteredLines(String str, int y) {
		String[] strings = TextUtil.splitByDelimiter(str, "\r\n");
		int lineCount = strings.length;

		// TextUtil.centerLines gives one x for all lines, so they stay left-aligned within a
		// centered block.
		int centerX = TextUtil.centerLines(strings, lineCount, graphics);
		for (int i = 0; i < lineCount; i++) {
			drawText2(centerX, y + i * 20, strings[i]);
		}
	}

	public void drawLines(String str, int x) {
		String[] strings = TextUtil.splitByDelimiter(str, "\r\n");
		int lineCount = strings.length;

		for (int i = 0; i < lineCount; i++) {
			// Each line goes to drawCenteredText with x advanced by 20 per line, the same row
			// stepping drawWrappedLines uses.
			drawCenteredText(x + i * 20, strings[i]);
		}
	}

    private void initMiniStage() {
        try {
            // Loads only while GameState.miniImagesLoaded is false; this method does not set that
            // flag. Pack 36 is opened before the reads and closed after them.
            if (!GameState.miniImagesLoaded) {
                loader.openPack((byte) 36);
                miniImages[0] = loader.getImage((byte) 36, 24);
                miniImages[1] = loader.getImage((byte) 36, 30);
                miniImages[2] = loader.getImage((byte) 36, 31);
                miniImages[3] = loader.getImage((byte) 36, 32);
                miniImages[4] = loader.getImage((byte) 36, 33);
                miniImages[5] = loader.getImage((byte) 36, 34);
                miniImages[6] = loader.getImage((byte) 36, 35);
                miniImages[7] = loader.getImage((byte) 36, 36);
                // Slots 9 and 10 get resources 0 and 1, which are loaded again into slots 30 and
                // 31; slots 8 and 12 to 19 are not filled here.
                miniImages[9] = loader.getImage((byte) 36, 0);
                miniImages[10] = loader.getImage((byte) 36, 1);
                miniImages[11] = loader.getImage((byte) 36, 40);
                miniImages[20] = loader.getImage((byte) 36, 9);
                miniImages[21] = loader.getImage((byte) 36, 10);
                miniImages[22] = loader.getImage((byte) 36, 11);
                miniImages[23] = loader.getImage((byte) 36, 12);
                miniImages[24] = loader.getImage((byte) 36, 13);
                miniImages[25] = loader.getImage((byte) 36, 14);
                miniImages[26] = loader.getImage((byte) 36, 25);
                miniImages[27] = loader.getImage((byte) 36, 26);
                miniImages[28] = loader.getImage((byte) 36, 2);
                miniImages[29] = loader.getImage((byte) 36, 3);
                miniImages[30] = loader.getImage((byte) 36, 0);
                miniImages[31] = loader.getImage((byte) 36, 1);
                // Item and effect images for TextUtil come from the same pack; miniEffectImages
                // slots 5 and 6 are not filled.
                TextUtil.miniItemImages[0] = loader.getImage((byte) 36, 7);
                TextUtil.miniItemImages[1] = loader.getImage((byte) 36, 8);
                TextUtil.miniItemImages[2] = loader.getImage((byte) 36, 5);
                TextUtil.miniItemImages[3] = loader.getImage((byte) 36, 4);
                TextUtil.miniItemImages[4] = loader.getImage((byte) 36, 6);
                TextUtil.miniItemImages[5] = loader.getImage((byte) 36, 28);
                TextUtil.miniItemImages[6] = loader.getImage((byte) 36, 29);
                TextUtil.miniItemImages[7] = loader.getImage((byte) 36, 27);
                TextUtil.miniItemImages[8] = loader.getImage((byte) 36, 37);
                TextUtil.miniItemImages[9] = loader.getImage((byte) 36, 38);
                TextUtil.miniItemImages[10] = loader.getImage((byte) 36, 39);
                TextUtil.miniEffectImages[0] = loader.getImage((byte) 36, 18);
                TextUtil.miniEffectImages[1] = loader.getImage((byte) 36, 23);
                TextUtil.miniEffectImages[2] = loader.getImage((byte) 36, 15);
                TextUtil.miniEffectImages[3] = loader.getImage((byte) 36, 16);
                TextUtil.miniEffectImages[4] = loader.getImage((byte) 36, 17);
                TextUtil.miniEffectImages[7] = loader.getImage((byte) 36, 19);
                TextUtil.miniEffectImages[8] = loader.getImage((byte) 36, 20);
                TextUtil.miniEffectImages[9] = loader.getImage((byte) 36, 21);
                TextUtil.miniEffectImages[10] = loader.getImage((byte) 36, 22);
                loader.closePack((byte) 36);
            }
        } catch (Exception ex) {
            // A failing read stops loading at that point; images already assigned stay in place,
            // and the error is only printed.
            System.out.println("StageMiniInit() Error!");
        }
    }

    // Loads the images of the given stage and part from pack 15.
    private void initStage(int stage, int part) {
        try {
            // Outside mode 4, chapter 5 always loads the stage 5 set, whatever stage was passed.
            if (StageData.current.mode != 4 && StageData.current.chapter == 5) {
                stage = 5;
            }
            // Slots not written for a given stage and part keep images from earlier calls; a stage
            // outside 1..5 opens and closes the pack without loading anything.
            loader.openPack((byte) 15);
            if (stage == 1) {
                stageImages[0] = loader.getImage((byte) 15, 0);
                stageImages[1] = loader.getImage((byte) 15, 1);
                stageImages[2] = loader.getImage((byte) 15, 2);
                // Parts up to 2 share slots 3, 4 and 6; part 1 adds slot 5, part 3 adds slots 7 to
                // 9, and part 4 adds slots 10 to 13.
                if (part <= 2) {
                    stageImages[3] = loader.getImage((byte) 15, 3);
                    stageImages[4] = loader.getImage((byte) 15, 4);
                    stageImages[6] = loader.getImage((byte) 15, 6);
                }
                if (part == 1) {
                    stageImages[5] = loader.getImage((byte) 15, 5);
                } else if (part == 3) {
                    stageImages[7] = loader.getImage((byte) 15, 7);
                    stageImages[8] = loader.getImage((byte) 15, 8);
                    stageImages[9] = loader.getImage((byte) 15, 9);
                } else if (part == 4) {
                    stageImages[10] = loader.getImage((byte) 15, 10);
                    stageImages[11] = loader.getImage((byte) 15, 11);
                    stageImages[12] = loader.getImage((byte) 15, 12);
                    stageImages[13] = loader.getImage((byte) 15, 13);
                }
            } else if (stage == 2) {
                // For part 3 this branch fills slots 0 to 3 and 7, skips slot 4, loads slot 5 from
                // 18 and slot 8 from 19 because 3 is odd, then 9, 12 and stageExtraImages 40 to 43
                // from 22 to 27.
                stageImages[0] = loader.getImage((byte) 15, 14);
                stageImages[1] = loader.getImage((byte) 15, 15);
                stageImages[2] = loader.getImage((byte) 15, 1);
                stageImages[3] = loader.getImage((byte) 15, 2);
                stageImages[7] = loader.getImage((byte) 15, 16);
                if (part != 3) {
                    stageImages[4] = loader.getImage((byte) 15, 17);
                }
                if (part >= 3) {
                    stageImages[5] = loader.getImage((byte) 15, 18);
                }
                if (part % 2 == 1) {
                    stageImages[8] = loader.getImage((byte) 15, 19);
                }
                if (part == 1) {
                    stageImages[6] = loader.getImage((byte) 15, 20);
                    stageImages[10] = loader.getImage((byte) 15, 21);
                } else if (part == 3) {
                    stageImages[9] = loader.getImage((byte) 15, 22);
                    stageImages[12] = loader.getImage((byte) 15, 23);
                    stageExtraImages[40] = loader.getImage((byte) 15, 24);
                    stageExtraImages[41] = loader.getImage((byte) 15, 25);
                    stageExtraImages[42] = loader.getImage((byte) 15, 26);
                    stageExtraImages[43] = loader.getImage((byte) 15, 27);
                }
            } else if (stage == 3) {
                // For part 4 this branch fills slots 2, 6 and 7, then 3, 11 and 12 because part is
                // not 3; part 4 is even and is neither 2 nor 3, so slots 0, 1, 10, 4 and 5 are
                // skipped.
                stageImages[2] = loader.getImage((byte) 15, 1);
                stageImages[6] = loader.getImage((byte) 15, 28);
                stageImages[7] = loader.getImage((byte) 15, 29);
                if (part % 2 == 1) {
                    stageImages[0] = loader.getImage((byte) 15, 30);
                    stageImages[1] = loader.getImage((byte) 15, 31);
                    stageImages[10] = loader.getImage((byte) 15, 32);
                }
                if (part != 3) {
                    stageImages[3] = loader.getImage((byte) 15, 2);
                    stageImages[11] = loader.getImage((byte) 15, 33);
                    stageImages[12] = loader.getImage((byte) 15, 34);
                }
                if (part != 4) {
                    stageImages[4] = loader.getImage((byte) 15, 35);
                }
                if (part == 2 || part == 3) {
                    stageImages[5] = loader.getImage((byte) 15, 36);
                    if (part == 3) {
                        stageImages[8] = loader.getImage((byte) 15, 37);
                        stageImages[9] = loader.getImage((byte) 15, 38);
                    }
                }
            } else if (stage == 4) {
                // Slots 8 to 13 load only for parts up to 3, slots 0, 1 and 14 need part 4 or
                // more, and slots 5 and 6 need part 5.
                stageImages[2] = loader.getImage((byte) 15, 1);
                stageImages[3] = loader.getImage((byte) 15, 2);
                stageImages[7] = loader.getImage((byte) 15, 34);
                if (part >= 3) {
                    stageImages[4] = loader.getImage((byte) 15, 18);
                }
                if (part >= 4) {
                    stageImages[0] = loader.getImage((byte) 15, 14);
                    stageImages[1] = loader.getImage((byte) 15, 15);
                    stageImages[14] = loader.getImage((byte) 15, 16);
                }
                if (part == 5) {
                    stageImages[5] = loader.getImage((byte) 15, 19);
                    stageImages[6] = loader.getImage((byte) 15, 39);
                }
                if (part <= 3) {
                    stageImages[8] = loader.getImage((byte) 15, 40);
                    stageImages[9] = loader.getImage((byte) 15, 41);
                    stageImages[10] = loader.getImage((byte) 15, 42);
                    stageImages[11] = loader.getImage((byte) 15, 43);
                    stageImages[12] = loader.getImage((byte) 15, 44);
                    stageImages[13] = loader.getImage((byte) 15, 45);
                }
            } else if (stage == 5) {
                // Loads a fixed set into slots 0 to 7, whatever part is.
                stageImages[0] = loader.getImage((byte) 15, 46);
                stageImages[1] = loader.getImage((byte) 15, 0);
                stageImages[2] = loader.getImage((byte) 15, 1);
                stageImages[3] = loader.getImage((byte) 15, 2);
                stageImages[4] = loader.getImage((byte) 15, 47);
                stageImages[5] = loader.getImage((byte) 15, 48);
                stageImages[6] = loader.getImage((byte) 15, 49);
                stageImages[7] = loader.getImage((byte) 15, 50);
            }
            loader.closePack((byte) 15);
        } catch (Exception ex) {
            System.out.println("SetStageInit() Error");
        }
    }
}
