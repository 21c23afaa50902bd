/*
 * Draws the menu screens shown around battles: a party progress map, a character panel, a six-slot
 * member list and an eight-slot item grid. It also writes the text for the unit info, revive and
 * hero purchase dialogs. Most panels place themselves with the same computation: start at y 86,
 * pull up so the bottom stays within 298, then keep clear of the header image. All drawing goes
 * through the static graphics and shared helpers. The dialog methods are step machines keyed on
 * Menu.step: each call writes text with wrapText, sets awaitingConfirm and the soft keys, and may
 * move the step, while redrawDialog and refreshLayout only repaint. The purchase and revive steps
 * change Records and then persist them through game.database().
 */
package app.battle;

import app.data.Entry;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the image sets and the button layout tables that the panels draw from; several statics
 * (graphics, keyMode, awaitingConfirm, activeFlag) are read or written outside the instance.
 */
public class Drawer {
    /**
     * Matches the 240-pixel width that drawBackground2 passes for its full-width strips.
     */
    public static final int SCREEN_WIDTH = 240;
    Game game;
    public static Graphics graphics;
    int focusIndex;
    /**
     * Set by drawCharacterPanel to left + 6, which is 40 with left fixed at 34.
     */
    int contentTop;
    /**
     * Each row is {x, -1, y}; drawCharacterPanel fills only rows 0 to 3 and copies the -1 in
     * column 1 unchanged.
     */
    int[][] buttonPos = new int[7][3];
    /**
     * Four size values per row, filled for rows 0 to 3 by drawCharacterPanel.
     */
    int[][] buttonSize = new int[7][4];
    /**
     * Two image indices per row, filled for rows 0 to 3 by drawCharacterPanel.
     */
    int[][] buttonImageIndex = new int[7][2];

    Image[] bgImages = new Image[13];
    Image[] bojinImages = new Image[24];
    Image[] charImages = new Image[25];
    /**
     * Grouped by job in blocks of six: job - 1 is the large portrait, + 6 the defeated overlay, +
     * 12 the unselected slot icon, + 18 the selected slot icon and + 24 the caption. Index 36 is
     * the mark for heroes not owned. For example, job 4 selected uses index 21.
     */
    Image[] jobIcons = new Image[39];
    Image[] dialogImages = new Image[26];
    /**
     * Unselected item icons, indexed by iconId - 7 in drawItemGrid.
     */
    Image[] pieceSetB = new Image[26];
    /**
     * Selected item icons, indexed the same way as pieceSetB.
     */
    Image[] pieceSetC = new Image[26];
    Image[] buttonImages2 = new Image[20];

    public static Image[] sharedImages;
    public static Image[][] secondaryImages;

    /**
     * Filter mode from 1 to 5, written only by handleKey.
     */
    public static int keyMode;
    public static int actionState;
    int[] sequence = {1, 2, 3, 4, 5, 6};
    private int blinkPhase = 0;
    /**
     * Set by every dialog step and read back by redrawDialog and refreshLayout, so a repaint shows
     * the panel in the same confirm state.
     */
    public static boolean awaitingConfirm;
    /**
     * Cleared at the start of showUnitInfo and set only in its guide branch.
     */
    public static boolean activeFlag;
    private Image[] arrowImages = new Image[4];
    private static int counter2;
    private static int currentStage;


    /**
     * Draws the five-slot progress map. cursor -1 means no slot is highlighted; otherwise it must
     * be 0 to 4. Records.user.progress must lie between 0 and 5, because it indexes slots
     * directly.
     */
    public void drawPartyPanel(int selected, int cursor) {
        int offY = 0;
        int offX = 0;
        // Slot positions; with both offsets zero, slot 0 sits at (19, 111).
        int[][] slots = {
            {4 - offX + 15, 103 - offY + 8},
            {75 - offX, 146 - offY},
            {144 - offX, 146 - offY},
            {74 - offX, 83 - offY},
            {144 - offX, 88 - offY}
        };
        int pad = 0;
        int top = 42;
        // Keeps the header top at 29 or lower bound 29; with 42 it stays 42.
        if (top < 29) top = 29;

        drawBackground();
        drawBackground2();

        if (cursor != -1) {
            drawImage(slots[cursor][0], slots[cursor][1], buttonImages2[2 + cursor]);
        }

        // A fresh 0 to 4 pixel jitter on every repaint, so the side marker shifts slightly between
        // frames.
        int bonus = game.random().nextInt(5);
        // Side 0 shows emblem 22 to the right of x 158, only once progress is above zero. Slots
        // before progress get image 7, and slots after progress get image 8. With progress 2,
        // slots 0 and 1 get image 7, slot 2 gets nothing, and slots 3 and 4 get image 8.
        if (GameState.side == 0) {
            if (0 < Records.user.progress) {
                int slotX = 158 + bonus;
                drawImage(slotX, top, charImages[22]);
                drawImage(slotX + charImages[22].getWidth() + 2, top + 3, buttonImages2[1]);
            }
            int slotX;
            for (slotX = 0; slotX <= Records.user.progress - 1; slotX++) {
                // Centers the 12-pixel-wide mark on the slot image: slot x plus half the slot
                // width minus 6.
                drawImage(slots[slotX][0] + buttonImages2[2 + slotX].getWidth() / 2 - 6, slots[slotX][1], buttonImages2[7]);
            }
            for (int n = slotX + 1; n <= 4; n++) {
                drawImage(slots[n][0] + buttonImages2[2 + n].getWidth() / 2 - 6, slots[n][1], buttonImages2[8]);
            }
        } else {
            // Any other side shows emblem 21 right-aligned to x 82, pulling left by the jitter,
            // while progress is under 5. Slots from progress through 4 get image 8; with progress
            // 2, that is slots 2, 3 and 4.
            if (5 > Records.user.progress) {
                int slotX = 82 - charImages[21].getWidth() - bonus;
                drawImage(slotX, top, charImages[21]);
                drawImage(slotX - buttonImages2[0].getWidth() - 2, top + 3, buttonImages2[0]);
            }
            for (int slot = Records.user.progress; slot <= 4; slot++) {
                drawImage(slots[slot][0] + buttonImages2[2 + slot].getWidth() / 2 - 6, slots[slot][1], buttonImages2[8]);
            }
        }
    }

    /**
     * Two background strips fill y 58 to 224 across the full width. The header image goes at top -
     * 5, which is 37, with the side emblem charImages[21 + side] centered inside it. Side 0
     * therefore shows emblem 21 here, while drawPartyPanel draws 22 for the same side.
     */
    public void drawBackground2() {
        int y = 58;
        drawImageCenteredX(0, y, 240, 102, bgImages[11]);
        drawImageCenteredX(0, y + 102, 240, 64, bgImages[12]);

        int top = 42;
        if (top < 29) top = 29;

        drawImageCenteredX(78, top - 5, 84, 31, charImages[0]);
        int idx = 21 + GameState.side;
        drawImageCenteredX(102, top + 7 - 5, 38, 19, charImages[idx]);
    }

    /**
     * Lays out a four-row option list beside the character art. It writes the shared button tables
     * before drawOptionList reads the row count 4, so the tables must be filled first.
     */
    public void drawCharacterPanel(int selected) {
        int left = 34;
        int panelY = 86;
        int minY = 42;
        if (minY < 29) minY = 29;
        // If the panel bottom plus a 5-pixel margin passes 298, moves it up by the excess. With a
        // 220-pixel panel: 86 + 220 + 5 = 311, so it moves up 13 to y 73.
        if (panelY + charImages[2].getHeight() + 5 > 298) {
            panelY -= panelY + charImages[2].getHeight() + 5 - 298;
        }
        // Floor below the header, applied after the pull-up so the floor wins. With a 31-pixel
        // header: 42 + 31 - 5 + 1 = 69.
        if (panelY < minY + charImages[0].getHeight() - 5 + 1) {
            panelY = minY + charImages[0].getHeight() - 5 + 1;
        }

        // Rows are 20 pixels apart starting at panelY + 19, all at x 65.
        int[][] rowPos = {
            {left + 31, -1, panelY + 19},
            {left + 31, -1, panelY + 39},
            {left + 31, -1, panelY + 59},
            {left + 31, -1, panelY + 79}
        };
        int[][] rowSize = {
            {55, 18, 55, 18},
            {55, 18, 55, 18},
            {30, 16, 29, 15},
            {36, 15, 35, 13}
        };
        int[][] rowImg = {
            {16, 17},
            {18, 19},
            {20, 21},
            {6, 7}
        };

        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 3; col++) buttonPos[row][col] = rowPos[row][col];
        }
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) buttonSize[row][col] = rowSize[row][col];
        }
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 2; col++) buttonImageIndex[row][col] = rowImg[row][col];
        }
        contentTop = left + 6;

        drawOverlays();
        // Sets text mode 2 before any of the panel's pieces are drawn.
        Texts.setMode(2);
        drawShade();
        // The panel image is drawn as a left part 86 wide at x 34, then the rest starting at x
        // 120, which is 34 + 86.
        drawAt(34, panelY, 86, 124, charImages[2]);
        drawImageRegion(120, panelY, charImages[2]);
        drawAt(48, panelY + 14, 62, 90, charImages[4]);
        drawAt(130, panelY + 70, 62, 20, charImages[12]);
        drawAt(130, panelY + 40, 66, 56, charImages[15]);
        drawAt(130, panelY + 15, 60, 23, charImages[13]);
        drawOptionList(selected, 4, false);
        drawLogo();
    }

    /**
     * Draws six hero slots in two columns of three, a job portrait and a caption frame. Slot i
     * shows Records.heroes[i] only when i < count; the remaining slots show an arrow. selected
     * must be a valid hero index, because its job picks the large images.
     */
    public void drawMemberList(int selected, int count, int unused, boolean flagA, boolean noMarks) {
        int left = 34;
        int panelY = 86;
        int minY = 42;
        if (minY < 29) minY = 29;
        if (panelY + charImages[2].getHeight() + 5 > 298) {
            panelY -= panelY + charImages[2].getHeight() + 5 - 298;
        }
        if (panelY < minY + charImages[0].getHeight() - 5 + 1) {
            panelY = minY + charImages[0].getHeight() - 5 + 1;
        }
        int zero = 0;

        // Columns sit at x 130 and 162; rows sit 31 pixels apart from panelY + 13.
        int[][] slots = {
            {130, -1, panelY + 13},
            {162, -1, panelY + 13},
            {130, -1, panelY + 44},
            {162, -1, panelY + 44},
            {130, -1, panelY + 75},
            {162, -1, panelY + 75}
        };

        drawOverlays();
        drawShade();
        drawAt(34, panelY, 86, 124, charImages[2]);
        drawImageRegion(120, panelY, charImages[2]);
        drawFrame(left + 16, panelY + 77, 60, 27);
        for (int i = 0; i < 6; i++) {
            // The selected slot frame is 31 pixels wide, drawn one pixel up and left so it rings
            // the 29-pixel normal frame.
            if (selected == i) drawAt(slots[i][0] - 1, slots[i][2] - 1, 31, 31, charImages[17]);
            else drawAt(slots[i][0], slots[i][2], 29, 29, charImages[16]);
            if (i < count) {
                if (selected == i) {
                    // Selected heroes use icon group + 18 and others use + 12; a hero with hp at
                    // or below zero gets the + 6 overlay drawn on top.
                    drawAt(slots[i][0] + 3, slots[i][2] + 3, 23, 23, jobIcons[Records.heroes[i].job - 1 + 18]);
                    if (Records.heroes[i].hp <= 0) drawAt(slots[i][0] + 3, slots[i][2] + 3, 23, 23, jobIcons[Records.heroes[i].job - 1 + 6]);
                } else {
                    drawAt(slots[i][0] + 3, slots[i][2] + 3, 23, 23, jobIcons[Records.heroes[i].job - 1 + 12]);
                    if (Records.heroes[i].hp <= 0) drawAt(slots[i][0] + 3, slots[i][2] + 3, 23, 23, jobIcons[Records.heroes[i].job - 1 + 6]);
                }
            } else {
                drawAt(slots[i][0] + 10, slots[i][2] + 5, 29, 29, arrowImages[3]);
            }
        }
        // Marks heroes that are not owned yet
        if (GameState.session.stage >= 0 && !noMarks) {
            for (int i = 0; i < 6; i++) {
                if (Records.heroes[i].owned != 1) drawAt(slots[i][0] + 20, slots[i][2] + 17, 6, 8, jobIcons[36]);
            }
        }
        // Per-job vertical nudge for the portrait: job 5 at + 5, job 3 at + 11, and all others at
        // + 7.
        if (Records.heroes[selected].job == 5) drawImage(left + 16, panelY + 5, jobIcons[Records.heroes[selected].job - 1]);
        else if (Records.heroes[selected].job == 3) drawImage(left + 16, panelY + 11, jobIcons[Records.heroes[selected].job - 1]);
        else drawImage(left + 16, panelY + 7, jobIcons[Records.heroes[selected].job - 1]);

        int last = Records.heroes[selected].job - 1;
        // Caption placement inside the frame drawn at (left + 16, panelY + 77): job 6 shifts left
        // to x + 27, job 3 drops to y + 86.
        if (Records.heroes[selected].job == 6) drawImage(left + 27, panelY + 85, jobIcons[Records.heroes[selected].job - 1 + 24]);
        else if (Records.heroes[selected].job == 3) drawImage(left + 33, panelY + 86, jobIcons[Records.heroes[selected].job - 1 + 24]);
        else drawImage(left + 33, panelY + 85, jobIcons[Records.heroes[selected].job - 1 + 24]);

        drawLogo();
    }

    // Filled frame with corner pieces and thin edge strips
    public void drawFrame(int x, int y, int w, int h) {
        int zero = 0;
        // The fill goes down first so the corners and strips draw over it.
        graphics.setColor(172, 145, 89);
        graphics.fillRect(x, y, w, h);
        drawAt(x, y, 9, 9, charImages[5]);
        drawAt(x + w - 9, y, 9, 9, charImages[7]);
        drawAt(x, y + h - 9, 9, 9, charImages[6]);
        drawAt(x + w - 9, y + h - 9, 9, 9, charImages[8]);
        // One 1 × 3 strip per pixel between the 9-pixel corners, so w - 18 columns; w 60 gives 42.
        // The bottom strip lands at y + h - 4.
        for (int i = 0; i < w - 18; i++) {
            drawAt(x + 9 + i, y + 1, 1, 3, charImages[9]);
            drawAt(x + 9 + i, y + h - 9 + 5, 1, 3, charImages[9]);
        }
        // Side strips work the same way down h - 18 rows, at x + 1 and x + w - 4.
        for (int i = 0; i < h - 18; i++) {
            drawAt(x + 1, y + 9 + i, 3, 1, charImages[10]);
            drawAt(x + w - 4, y + 9 + i, 3, 1, charImages[10]);
        }
    }

    /**
     * Redraws the member list for Menu.cursor, then shows the text for the current Menu.step about
     * the hero at selected. Step 2 leads to 1 or 4, and step 3 revives and returns to 0.
     */
    public void showUnitInfo(int selected, boolean flag) {
        activeFlag = false;
        String s1 = "";
        String s2 = "";
        String s3 = "";
        String s4 = "";
        String s5 = "";

        drawMemberList(Menu.cursor, Records.user.heroCount, 0, false, true);

        // Item names are looked up by id; an id of zero or less shows blank padding instead.
        Entry r1 = game.database().for__5(Records.heroes[selected].weaponId);
        String s6 = new String(r1.name);
        String s7;
        if (Records.heroes[selected].horseId > 0) {
            Entry r2 = game.database().for__5(Records.heroes[selected].horseId);
            s7 = new String(r2.name);
        } else {
            s7 = "        ";
        }
        String s8;
        if (Records.heroes[selected].tacticId > 0) {
            Entry r2 = game.database().for__5(Records.heroes[selected].tacticId);
            s8 = new String(r2.name);
        } else {
            s8 = "      ";
        }
        if (Records.heroes[selected].extraItemId > 0) {
            Entry r2 = game.database().for__5(Records.heroes[selected].extraItemId);
            new String(r2.name);
        } else {
            String s9 = "    ";
        }
        String s9;
        if (Records.heroes[selected].gearId > 0) {
            Entry r2 = game.database().for__5(Records.heroes[selected].gearId);
            s9 = new String(r2.name);
        } else {
            s9 = "        ";
        }
        String s10;
        if (Records.heroes[selected].maskId > 0) {
            // maskId counts from 1, so index 0 of Texts.maskNames belongs to maskId 1.
            s10 = Texts.maskNames[Records.heroes[selected].maskId - 1];
        } else {
            s10 = "      ";
        }

        // Stats and equipment summary; awaitingConfirm is set so the panel waits for a confirm.
        if (Menu.step == 0) {
            wrapText(new StringBuffer().append("\u4f53\u529b#[").append(Records.heroes[selected].maxHp).append("]&").append("\u653b\u51fb\u529b").append("#[")
                    .append(Records.heroes[selected].attack).append("]&").append("\u5fc5\u6740\u6280").append("#[")
                    .append(Records.heroes[selected].special).append("]&|\r\n")
                    .append("\u6b66\u5668").append(":#").append(s6).append("&")
                    .append("\u9a6c").append(":#").append(s7).append("&|")
                    .append("\u9762\u5177").append(":#").append(s10).append("&|\r\n")
                    .append("\u5175\u6cd5").append(":#").append(s8).append("&")
                    .append("\u88c5\u5907").append(":#").append(s9).append("&|")
                    .toString());
            awaitingConfirm = true;
            game.setSoftKeys("\u786e\u8ba4", "\u53d6\u6d88");
        } else if (Menu.step == 2) {
            // A revive costs 500 gold. With 500 or more, the step moves to 1 with a prompt; below
            // that, the step moves to 4 with a notice and only one soft key.
            if (Records.user.gold >= 500) {
                Menu.step = 1;
                wrapText(new StringBuffer().append("#[").append(Records.heroes[selected].name)
                        .append("]& \u4e3b\u89d2\u9635\u4ea1\u3002|\r\n")
                        .append("\u8981\u590d\u6d3b\u4e3b\u89d2\u9700\u8981\u6d88\u8017#[500\u91d1\u5e01]\u3002|\r\n")
                        .append("#\u8981\u590d\u6d3b\u5417?|\r\n")
                        .toString());
                awaitingConfirm = true;
                game.setSoftKeys("\u786e\u8ba4", "\u53d6\u6d88");
            } else {
                Menu.step = 4;
                wrapText("\u4e3b\u89d2\u9635\u4ea1\u3002|\r\n\u590d\u6d3b\u8d39\u7528\u4e0d\u8db3\u3002");
                awaitingConfirm = true;
                game.setSoftKeys("\u786e\u8ba4", Texts.emptyLabel);
            }
        } else if (Menu.step == 3) {
            Menu.step = 0;
            // Revive restores hp and mp to their maxima and saves the hero before gold is taken,
            // then saves the user record holding the reduced gold.
            Records.heroes[selected].hp = Records.heroes[selected].maxHp;
            Records.heroes[selected].mp = Records.heroes[selected].maxMp;
            game.database().saveUserChar(Records.heroes[selected]);
            Records.user.gold -= 500;
            game.database().saveUserInfo();
            wrapText(new StringBuffer().append("#[").append(Records.heroes[selected].name).append("]&  ").append("\u590d\u6d3b\u4e86\u3002").append("|").toString());
            awaitingConfirm = true;
            game.setSoftKeys("\u786e\u8ba4", Texts.emptyLabel);
        } else if (Menu.step == 10 || Guide.step == 0) {
            wrapText("1.\u51fa\u6218\u70b9\u786e\u8ba4\u952e \r\n2.\u53bb\u5546\u5e97 \r\n3.\u88c5\u5907\u9762\u5177");
            activeFlag = true;
            awaitingConfirm = true;
            Menu.step = 6;
            game.setSoftKeys("\u51fa\u6218", "\u53d6\u6d88");
            return;
        }
    }

    /**
     * Repaints the overlays and the text panel with the current awaitingConfirm, without touching
     * the step.
     */
    public void refreshLayout(int selected, boolean flag) {
        drawOverlays();
        drawTextPanel(awaitingConfirm);
    }

    /**
     * Purchase dialog keyed on Menu.step. It uses hero fields and gold but changes ownership and
     * gold only at step 3.
     */
    public void confirmPurchase(int selected, boolean flag) {
        if (Menu.step == 0) {
            // Heroes 0, 1 and 2 show a fixed base label. Others show a fixed label if owned, or
            // their price if not, followed by the player's gold and the job description.
            if (selected != 0 && selected != 1 && selected != 2) {
                if (Records.heroes[selected].owned == 1)
                    wrapText(new StringBuffer().append("#[").append(Records.heroes[selected].name).append("]&|#")
                            .append("\u8d2d\u4e70").append("&/").append("\u62e5\u6709").append("#")
                            .append(Records.user.gold).append("\\|\r\n")
                            .append(Texts.jobDescriptions[Records.heroes[selected].job - 1]).toString());
                else
                    wrapText(new StringBuffer().append("#[").append(Records.heroes[selected].name).append("]&|#")
                            .append(Records.heroes[selected].price).append("&/").append("\u62e5\u6709").append("#")
                            .append(Records.user.gold).append("\\|\r\n")
                            .append(Texts.jobDescriptions[Records.heroes[selected].job - 1]).toString());
            } else {
                wrapText(new StringBuffer().append("#[").append(Records.heroes[selected].name).append("]&|#")
                        .append("\u57fa\u672c").append("&/").append("\u62e5\u6709").append("#")
                        .append(Records.user.gold).append("\\|\r\n")
                        .append(Texts.jobDescriptions[Records.heroes[selected].job - 1]).toString());
            }
            awaitingConfirm = false;
            game.setSoftKeys("\u8d2d\u4e70", "\u8fd4\u56de");
        } else if (Menu.step == 1) {
            // With enough gold, a confirmation lists the base weapon and stats, and the step stays
            // 1. With too little gold, an owned hero moves to step 3 with one of two messages
            // chosen by job 1 to 3 or not, while an unowned one moves to step 2.
            if (Records.user.gold >= Records.heroes[selected].price) {
                Entry r1 = game.database().for__5(Records.heroes[selected].weaponId);
                wrapText(new StringBuffer().append("#[").append(Records.heroes[selected].name).append("]&").append("\u8981\u8d2d\u4e70\u5417?")
                        .append("|\r\n")
                        .append("\u57fa\u672c\u6b66\u5668").append(" #[").append(r1.name).append("]& ")
                        .append("\u4f53\u529b\u503c").append(" #[").append(Records.heroes[selected].maxHp).append("]&|\r\n")
                        .append("\u653b\u51fb\u529b").append("#[").append(Records.heroes[selected].attack).append("]& ")
                        .append("\u5fc5\u6740\u6280").append(" #[").append(Records.heroes[selected].special).append("]&")
                        .toString());
                awaitingConfirm = true;
                game.setSoftKeys("\u786e\u8ba4", "\u53d6\u6d88");
            } else {
                if (Records.heroes[selected].owned == 1) {
                    if (Records.heroes[selected].job != 1 && Records.heroes[selected].job != 2 && Records.heroes[selected].job != 3) {
                        Menu.step = 3;
                        wrapText("\u5df2\u7ecf\u8d2d\u4e70\u7684\u4e3b\u89d2\u3002");
                        awaitingConfirm = false;
                        game.setSoftKeys("\u786e\u8ba4", Texts.emptyLabel);
                        return;
                    }
                    Menu.step = 3;
                    wrapText("\u521d\u59cb\u89d2\u8272\u3002");
                    awaitingConfirm = false;
                    game.setSoftKeys("\u786e\u8ba4", Texts.emptyLabel);
                    return;
                }
                Menu.step = 2;
                wrapText("\u94b1\u5e01\u4e0d\u8db3\u3002");
                awaitingConfirm = false;
                game.setSoftKeys("\u786e\u8ba4", Texts.emptyLabel);
            }
        } else {
            // Step 2 moves to step 3 with a message chosen by job; only the job 1 to 3 message
            // leaves awaitingConfirm true.
            if (Menu.step == 2) {
                if (Records.heroes[selected].job == 1 || Records.heroes[selected].job == 2 || Records.heroes[selected].job == 3) {
                    Menu.step = 3;
                    wrapText("\u521d\u59cb\u89d2\u8272\u3002");
                    awaitingConfirm = true;
                    game.setSoftKeys("\u786e\u8ba4", Texts.emptyLabel);
                    return;
                }
                Menu.step = 3;
                wrapText("\u5df2\u7ecf\u8d2d\u4e70\u7684\u4e3b\u89d2\u3002");
                awaitingConfirm = false;
                game.setSoftKeys("\u786e\u8ba4", Texts.emptyLabel);
                return;
            } else if (Menu.step == 3) {
                // Completes the purchase: count, ownership and gold change in memory first. Then
                // the hero, its base weapon when the lookup returns one, the store copy and the
                // user record are saved in that order. The step stays 3 afterwards.
                game.audio().play(2, false, Audio.purchase, 2);
                Records.user.heroCount++;
                Records.heroes[selected].owned = 1;
                Records.user.gold -= Records.heroes[selected].price;
                game.database().saveUserChar(Records.heroes[selected]);
                Entry r1 = game.database().for__5(Records.heroes[selected].weaponId);
                if (r1 != null) {
                    game.database().saveUserItem(r1);
                }
                game.database().saveStoreChar(Records.heroes[selected]);
                game.database().saveUserInfo();
                wrapText(new StringBuffer().append("#[").append(Records.heroes[selected].name).append("]&")
                        .append("\u4e3b\u89d2\u8d2d\u4e70\u5b8c\u6210\u3002").append("|").toString());
                awaitingConfirm = false;
                game.setSoftKeys("\u786e\u8ba4", Texts.emptyLabel);
                return;
            }
        }
    }

    /**
     * Repaints only the text panel with the current confirm state.
     */
    public void redrawDialog(int selected, boolean flag) {
        drawTextPanel(awaitingConfirm);
    }

    // Maps the item kind key to a filter mode, then filters the item list by it
    public void handleKey(char key) {
        // Comparisons run in order, so if two kind codes were equal, the first one matched wins. A
        // key matching none gives mode 5, for example, yet the list is still filtered by the raw
        // key.
        if (key == Records.firstKind) keyMode = 1;
        else if (key == Records.secondKind) keyMode = 2;
        else if (key == Records.thirdKind) keyMode = 3;
        else if (key == Records.fourthKind) keyMode = 4;
        else keyMode = 5;
        game.database().filterItemsByCode(key);
    }

    // Eight item slots starting at first; a selected 'W' item gets a red or blue swatch
    public void drawItemGrid(int page, int first) {
        // Same panel placement as drawCharacterPanel. The visible window starts at item first, and
        // the selected item is first + page.
        int left = 34;
        int panelY = 86;
        int minY = 42;
        if (minY < 29) minY = 29;
        if (panelY + charImages[2].getHeight() + 5 > 298) {
            panelY -= panelY + charImages[2].getHeight() + 5 - 298;
        }
        if (panelY < minY + charImages[0].getHeight() - 5 + 1) {
            panelY = minY + charImages[0].getHeight() - 5 + 1;
        }
        int zero = 0;

        // Two columns 25 pixels apart and four rows 24 apart; cell i - first holds item i.
        int[][] cells = {
            {left + 104, panelY + 13},
            {left + 129, panelY + 13},
            {left + 104, panelY + 37},
            {left + 129, panelY + 37},
            {left + 104, panelY + 61},
            {left + 129, panelY + 61},
            {left + 104, panelY + 85},
            {left + 129, panelY + 85}
        };

        drawOverlays();
        drawShade();
        drawAt(34, panelY, 86, 124, charImages[2]);
        drawImageRegion(120, panelY, charImages[2]);

        // Scroll arrows appear only when there are more than eight items.
        if (8 < Records.itemCount) {
            drawImage(left + 151, panelY + 10, charImages[23]);
            drawImage(left + 151, panelY + 100, charImages[24]);
        }
        drawFrame(left + 11, panelY + 72, 70, 28);
        if (charImages[19] == null) System.out.println("null");

        for (int i = first; i < 8 + first; i++) {
            // The selected cell gets the highlight frame. For kind 'W', it also gets an 18-pixel
            // swatch, red for an even iconId and blue for an odd one, which the icon is drawn over
            // next.
            if (page + first == i && Records.itemCount > 0) {
                if (Records.items[page + first].kind == 'W') {
                    if (Records.items[page + first].iconId % 2 == 0) {
                        drawAt(cells[i - first][0] - 3, cells[i - first][1] - 3, 24, 24, charImages[19]);
                        graphics.setColor(255, 0, 0);
                        graphics.fillRect(cells[i - first][0], cells[i - first][1], 18, 18);
                    }
                    if (Records.items[page + first].iconId % 2 == 1) {
                        drawAt(cells[i - first][0] - 3, cells[i - first][1] - 3, 24, 24, charImages[19]);
                        graphics.setColor(0, 0, 255);
                        graphics.fillRect(cells[i - first][0], cells[i - first][1], 18, 18);
                    }
                } else {
                    drawAt(cells[i - first][0] - 3, cells[i - first][1] - 3, 24, 24, charImages[19]);
                }
            } else {
                drawAt(cells[i - first][0] - 3, cells[i - first][1] - 3, 24, 24, charImages[18]);
            }

            // Icons are drawn only for existing items, from the selected set for the chosen cell.
            // iconId must be at least 7, because it indexes the sets at iconId - 7.
            if (i < Records.itemCount && i < 8 + first) {
                if (page + first == i) drawAt(cells[i - first][0] + 1, cells[i - first][1] + 1, 16, 16, pieceSetC[Records.items[i].iconId - 7]);
                else drawAt(cells[i - first][0] + 1, cells[i - first][1] + 1, 16, 16, pieceSetB[Records.items[i].iconId - 7]);
            }
        }

        // The large picture and name image need at least one item, because they read items[page +
        // first].
        if (Records.itemCount > 0) {
            drawAt(left + 16, panelY + 14, 58, 51, dialogImages[Records.items[page + first].iconId - 7]);
            graphics.setColor(0, 0, 0);
            int c1 = Records.items[page + first].iconId;
            // Ids below 28 map to iconId - 7, and ids from 28 up map to iconId - 8. Ids 27 and 28
            // therefore both use index 20, and id 30 uses 22.
            if (c1 >= 28) c1 -= 8;
            else c1 -= 7;
            // Centers the name image on the frame's midpoint, left + 11 + 35 = 80; a 40-pixel
            // image starts at x 60.
            drawAt(left + 11 + (35 - bojinImages[c1].getWidth() / 2), panelY + 81, 0, 0, bojinImages[c1]);
        }
        drawLogo();
    }
}
