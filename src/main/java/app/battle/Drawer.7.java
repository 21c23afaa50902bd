/*
 * Lays out stage scenery by making fixed-coordinate drawImage calls with slots from two
 * per-instance image arrays, effectImages and backgroundImages, and draws a centred stage title
 * through an ImageBank. Each draw method takes a stage number and switches on it. It places images
 * at hard-coded x,y pairs, some read from local {x, y} tables and some from loops that step x (and
 * sometimes y) by a fixed pitch. Stage values with no case draw nothing, except the two markers
 * that drawFixedSprites adds after its switch. The static baseX and baseY are shared by all
 * instances and give the x positions of the effectImages[21] markers in every layout.
 */
package app.battle;

import javax.microedition.lcdui.Image;

// Paints the scenery layers, tiles and the stage title for each stage layout.
public class Drawer
{
    public static final boolean DEBUG = false;

    /**
     * Static x position for the first effectImages[21] marker in every layout. It is shared by all
     * Drawer instances, so setting it moves the marker on the next draw of any of them.
     */
    public static int baseX;
    /**
     * Also used as an x position, not a y: each layout draws effectImages[21] a second time at x =
     * baseY, on a row of its own (for example y 56 against 40 for baseX).
     */
    public static int baseY;
    public static int drawOffsetX;

    /**
     * Only slots 21 and 38 to 43 are read by the methods below; the other slots of the 47 are not
     * touched here.
     */
    Image[] effectImages = new Image[47];

    /**
     * Slots 0 to 14 are all read somewhere below; slot 13 only in drawDecor stage 4, and slot 14
     * only in drawFixedSprites stages 4 and 5.
     */
    Image[] backgroundImages = new Image[15];

    public static Image[] sharedImages;

    int[] sequence = {
        1, 2, 3, 4, 5, 6,
    };
   
    /**
     * Source of the group 33 images for drawStageTitle. If it is null when that method runs, the
     * resulting NullPointerException is caught there and only logged.
     */
    private ImageBank imageLoader;
    private static int currentStage;

    /**
     * Draws stage decor in two passes: a seven-step loop that walks the local coordinate tables,
     * then a per-stage set of single images. Each table holds {x, y} pairs, and each draw inside
     * the loop is guarded by i < the number of pairs it reads, so no table is indexed past its
     * end. A pair added to a table needs its guard raised to match.
     */
    void drawDecor(int stage)
    {
        int stage1_waterWheel_x[][] = {{10,223},{52,212},{113,209},{178,191}};
        int stage2_waterWheel_x[][] = {{10,143},{70,130},{171,143}};
        int stage3_waterWheel_x[][] = {{10,163},{72,170} };
        int stage3_earth_x[][] = {{90,105},{200,125}};
        int stage1_platform_x[][] = { {20,70},{53,58},{48,77},{133,80},{162,83},{183,93}};
        int stage2_platform_x[][] = { {20,80},{48,87},{113,70},{142,73}};
        int stage3_platform_x[][] = { {48,57},{123,65},{152,68} };
        int stage4_platform_x[][] = { {55,80},{75,90},{162,88},{183,98} };
        int stage1_flore_x[][] = { {35,85},{58,100},{142,93},{166,108} };
        int stage4_flore_x[][] = { {90,222},{169,202},{78,126},{160,107},{168,119},{175,109} };
        int stage2_cloud_x[][] = { {90,222},{156,197},{166,175},{211,167},{171,94} };

        int stage4_tree_x[][] = { {20,177},{70,148},{90,158},{110,150},{142,144},{159,162},{174,152} };
        int stage3_cloud_x[][] = { {50,162},{80,190},{130,183},{195,187} };

        // Seven iterations cover the longest table, stage4_tree_x. The case is chosen again on
        // every iteration, which gives the same branch each time because stage does not change.
        for(int i = 0;i < 7;i++)
        {
            switch(stage)
            {
            // For stage 1, i 0 to 3 selects backgroundImages 3 to 6 for the four water-wheel
            // pairs, so the image slot and the coordinate pair advance together.
            case 1:
                // Skipped when the display mode is 1
                if(Config.displayMode != 1 && i < 4)
                {drawImage(stage1_waterWheel_x[i][0],stage1_waterWheel_x[i][1],backgroundImages[i + 3]);}
                if(i < 6)
                {drawImage(stage1_platform_x[i][0],stage1_platform_x[i][1],backgroundImages[2]);}
                // Stage 1 reads all six pairs of stage4_flore_x; the table names do not match the
                // stage being drawn, so go by the case, not the name.
                if(i < 6)
                {drawImage(stage4_flore_x[i][0],stage4_flore_x[i][1],backgroundImages[0]);}
                break;
            case 2:
                // Stage 2 reuses the first two stage1_waterWheel_x pairs shifted 1 left and 10 up.
                // For example {10,223} is drawn at (9,213) with backgroundImages[3].
                if(Config.displayMode != 1 && i < 2)
                {drawImage(stage1_waterWheel_x[i][0] - 1,stage1_waterWheel_x[i][1] - 10,backgroundImages[i + 3]);}
                if(i < 4)
                {drawImage(stage2_platform_x[i][0],stage2_platform_x[i][1],backgroundImages[2]);}
                if(i < 5)
                {drawImage(stage2_cloud_x[i][0],stage2_cloud_x[i][1],backgroundImages[0]);}
                break;
            case 3:
                // Stage 3 shifts each stage2_waterWheel_x pair 15 down and uses images 7 to 9. For
                // example i = 1 takes {70,130}, which is drawn at (70,145) with
                // backgroundImages[8].
                if(Config.displayMode != 1 && i < 3)
                {drawImage(stage2_waterWheel_x[i][0],stage2_waterWheel_x[i][1] + 15,backgroundImages[i + 7]);}
                if(i < 3)
                {drawImage(stage3_platform_x[i][0],stage3_platform_x[i][1],backgroundImages[2]);}
                if(i < 7)
                {drawImage(stage4_tree_x[i][0],stage4_tree_x[i][1],backgroundImages[0]);}
                break;
            case 4:
                // Stage 4 water wheels use images 10 and 11 at the two stage3_waterWheel_x pairs,
                // with no offset.
                if(Config.displayMode != 1 && i < 2)
                {drawImage(stage3_waterWheel_x[i][0],stage3_waterWheel_x[i][1],backgroundImages[i + 10]);}
                if(i < 4)
                {drawImage(stage4_platform_x[i][0],stage4_platform_x[i][1],backgroundImages[2]);}

                if(i < 4)
                {drawImage(stage1_flore_x[i][0],stage1_flore_x[i][1],backgroundImages[1]);}
                // effectImages[38] is placed at both stage3_earth_x pairs.
                if(i < 2)
                {drawImage(stage3_earth_x[i][0],stage3_earth_x[i][1],effectImages[38]);}

                if(i < 4)
                {drawImage(stage3_cloud_x[i][0],stage3_cloud_x[i][1],backgroundImages[0]);}
                break;
            default:
                break;
            }

        }

        // Second pass: fixed single pieces per stage, drawn after the loop has finished. Each case
        // also places the effectImages[21] markers at x = baseX and x = baseY, at rows that differ
        // per stage: 40/56, 40/35, 35/35 and 50/55.
        switch(stage)
        {
        case 1:
            drawImage(44,107,backgroundImages[1]);
            drawImage(29,137,effectImages[39]);
            drawImage(baseX + 0,40,effectImages[21]);
            drawImage(baseY + 0,56,effectImages[21]);
            break;
        case 2:
            drawImage(20,107,backgroundImages[1]);
            drawImage(5,137,effectImages[39]);
            drawImage(185,72,backgroundImages[1]);

            drawImage(baseX + 0,40,effectImages[21]);
            drawImage(baseY + 0,35,effectImages[21]);
            drawImage(113,184,backgroundImages[6]);
            drawImage(178,174,backgroundImages[4]);
            break;
        case 3:
            drawImage(baseX + 0,35,effectImages[21]);
            drawImage(baseY + 0,35,effectImages[21]);
            drawImage(185,79,backgroundImages[1]);
            drawImage(10,67,backgroundImages[1]);
            drawImage(45,77,backgroundImages[1]);
            drawImage(84,92,effectImages[39]);
            break;

        case 4:
            drawImage(baseX + 0,50,effectImages[21]);
            drawImage(baseY + 0,55,effectImages[21]);
            // This is the only read of backgroundImages[13] in the class.
            drawImage(130,190,backgroundImages[13]);
            drawImage(192,195,backgroundImages[12]);
            drawImage(45,125,effectImages[39]);
            break;
        default:
            break;
        }
       
    }

    /**
     * Draws the ground rows and scattered scenery for stages 1 to 4; other values draw nothing.
     * Rows repeat an image at a 45 or 35 pixel pitch, paired at y 137 and 207 for the 45-pixel
     * rows and at y 152 and 232 for the 35-pixel rows.
     */
    void drawBackground(int stage)
    {
        int i = 0;
        switch(stage)
            {
            case 1:
                // Stage 1 shortens the upper row. Image 0 is drawn at x 69, 114, 159 and 204, and
                // image 1 at x 97, 142 and 187, while the lower row at y 207 runs all five steps.
                for(i = 0; i < 5; i++)
                {
                    if(i < 4)
                    {drawImage(69 + i * 45,137,backgroundImages[0]);}
                    if(i < 3)
                    {drawImage(97 + i * 45,137,backgroundImages[1]);}

                    drawImage(24 + i * 45,207,backgroundImages[0]);
                    drawImage(7 + i * 45,207,backgroundImages[1]);
                }
                // Six steps. Image 7 appears 4 times at y 152 (x 80 to 185) and 5 times at y 232
                // (x 25 to 165). The image 10 diagonal runs from (7,130) at i = 0 to (57,95) at i
                // = 5.
                for(i = 0; i < 6; i++)
                {
                    if(i < 4)
                    {drawImage(80 + i * 35,152,backgroundImages[7]);}

                    if(i < 5)
                    {drawImage(25 + i * 35,232,backgroundImages[7]);}

                    // Diagonal row rising to the left
                    drawImage(7 + i * 10,130 - i * 7,backgroundImages[10]);
                }
                
                drawImage(33,130,backgroundImages[6]);
                drawImage(64,105,backgroundImages[8]);

                drawImage(10,90,backgroundImages[0]);
                drawImage(38,90,backgroundImages[1]);
                drawImage(93,65,backgroundImages[2]);
                drawImage(188,85,backgroundImages[2]);
                drawImage(123,72,backgroundImages[3]);
                drawImage(145,75,backgroundImages[3]);
                drawImage(74,85,backgroundImages[4]);
                drawImage(83,95,effectImages[39]);

                // The markers follow whatever baseX and baseY hold at draw time, so they can move
                // between frames while the rest of the layout stays fixed.
                drawImage(baseX + 0,40,effectImages[21]);
                drawImage(baseY + 0,56,effectImages[21]);
                break;
            case 2:
                // Stages 2 and 4 use full rows. Image 0 runs from x 24 to 204 and image 1 from x 7
                // to 187, each at both y 137 and y 207.
                for(i = 0; i < 5; i++)
                {
                    drawImage(24 + i * 45,137,backgroundImages[0]);
                    drawImage(7 + i * 45,137,backgroundImages[1]);

                    drawImage(24 + i * 45,207,backgroundImages[0]);
                    drawImage(7 + i * 45,207,backgroundImages[1]);
                }
                // Image 7 is drawn six times, at x 25 to 200 on both y 152 and y 232.
                for(i = 0; i < 6; i++)
                {
                    drawImage(25 + i * 35,152,backgroundImages[7]);

                    drawImage(25 + i * 35,232,backgroundImages[7]);
                }
                    drawImage(37,110,backgroundImages[4]);
                    drawImage(57,105,backgroundImages[4]);
                    drawImage(20,82,backgroundImages[3]);
                    drawImage(42,85,backgroundImages[3]);
                    drawImage(78,90,backgroundImages[2]);
                    drawImage(68,115,effectImages[39]);
                    drawImage(178,75,backgroundImages[2]);
                    drawImage(118,77,backgroundImages[3]);
                    drawImage(140,80,backgroundImages[3]);

                drawImage(baseX + 0,40,effectImages[21]);
                drawImage(baseY + 0,56,effectImages[21]);
                break;
            case 3:
                // Stage 3 builds the rows in two halves with a gap in the middle. For i 0 and 1,
                // the left pieces sit at x 29/46 and 74/91, the right pieces at 119/146 and
                // 164/191, and the edge pieces at x 7 and 213 (7 + 206).
                for(i = 0;i < 2;i++)
                {
                drawImage(29 + i * 45,123,backgroundImages[1]);
                drawImage(46 + i * 45,123,backgroundImages[0]);

                drawImage(29 + i * 45,193,backgroundImages[1]);
                drawImage(46 + i * 45,193,backgroundImages[0]);

                drawImage(119 + i * 45,123,backgroundImages[0]);
                drawImage(146 + i * 45,123,backgroundImages[1]);

                drawImage(119 + i * 45,193,backgroundImages[0]);
                drawImage(146 + i * 45,193,backgroundImages[1]);

                    // Left and right edges
                drawImage(7 + i * 206,137,backgroundImages[1]);
                drawImage(7 + i * 206,207,backgroundImages[1]);
                }

                for(i = 0; i < 4; i++)
                {
                    drawImage(45 + i * 45,138,backgroundImages[7]);
                    drawImage(60 + i * 100,210,backgroundImages[7]);
                    drawImage(35 + i * 145,230,backgroundImages[7]);
                }
                // Side pieces follow: slot 9 on the left and slot 8 on the right at y 168, then
                // effectImages 40 to 43 in left/right pairs at y 141 and 150.
                drawImage(93,208,backgroundImages[12]);

                drawImage(26,168,backgroundImages[9]);
                drawImage(207,168,backgroundImages[8]);
                drawImage(30,141,effectImages[40]);
                drawImage(205,141,effectImages[41]);

                drawImage(6,150,effectImages[42]);
                drawImage(205,150,effectImages[43]);

                drawImage(55,75,backgroundImages[5]);
                drawImage(135,85,backgroundImages[5]);
                drawImage(20,60,backgroundImages[2]);
                drawImage(148,70,backgroundImages[2]);
                drawImage(50,50,backgroundImages[3]);
                drawImage(65,60,backgroundImages[3]);
                drawImage(175,70,backgroundImages[3]);

                drawImage(baseX + 0,40,effectImages[21]);
                drawImage(baseY + 0,56,effectImages[21]);
                break;
            case 4:
                // The stage 4 ground matches stage 2 exactly; only the scattered pieces after the
                // loops differ.
                for(i = 0; i < 5; i++)
                {
                    drawImage(24 + i * 45,137,backgroundImages[0]);
                    drawImage(7 + i * 45,137,backgroundImages[1]);

                    drawImage(24 + i * 45,207,backgroundImages[0]);
                    drawImage(7 + i * 45,207,backgroundImages[1]);
                }

                for(i = 0; i < 6; i++)
                {
                    drawImage(25 + i * 35,152,backgroundImages[7]);

                    drawImage(25 + i * 35,232,backgroundImages[7]);
                }
                drawImage(20,115,backgroundImages[4]);
                drawImage(30,62,backgroundImages[3]);
                drawImage(52,65,backgroundImages[3]);
                drawImage(77,93,backgroundImages[5]);
                drawImage(205,110,backgroundImages[5]);
                drawImage(36,90,backgroundImages[2]);
                drawImage(26,115,effectImages[39]);
                drawImage(135,90,backgroundImages[2]);
                drawImage(163,105,backgroundImages[2]);
                drawImage(155,77,backgroundImages[3]);
                drawImage(185,90,backgroundImages[3]);
                drawImage(baseX + 0,40,effectImages[21]);
                drawImage(baseY + 0,56,effectImages[21]);

            break;
            default:
                break;
            }
    }
    /**
     * Alternate stage layouts. Each starts with a y = 188 strip of images 6 and 7 spanning x 10 to
     * 210, then adds pieces from local {x, y} tables. The tables are named stage_1_x to stage_10_x
     * but are shared out by case: case 1 uses tables 1, 3 and 4, case 2 uses 5 and 9, case 3 uses
     * 2 and 6, and case 4 uses 7, 8 and 10. Each loop bound equals the length of the table it
     * reads.
     */
    void drawLayout(int stage)
    {
        int i = 0;
        int stage_1_x[][] = { {15,95},{23,135},{13,140},{15,200} };
        int stage_2_x[][] = { {60,100},{35,140},{23,120},{180,105},{195,95},{215,150} };
        int stage_3_x[][] = { {75,70},{100,60},{185,75} };
        int stage_4_x[][] = { {150,100},{160,110},{170,95} };
        int stage_5_x[][] = { {30,70},{125,60},{160,70} };
        int stage_6_x[][] = { {15,55},{40,60},{180,55} };
        int stage_7_x[][] = { {25,60},{50,65},{160,80},{185,85} };
        int stage_8_x[][] = { {35,85},{130,90},{160,100} };
        int stage_9_x[][] = { {90,90},{100,100},{110,85} };
        int stage_10_x[][] = { {70,90},{85,100},{85,80},{215,102},{210,115} };
        switch(stage)
        {
            case 1:
                // Image 6 is drawn at x 10, 50, 90, 130 and 170, then image 7 closes the strip at
                // x 210.
                for(i = 0; i < 5; i++)
                {
                    drawImage(10 + i * 40,188,backgroundImages[6]);
                }
                drawImage(210,188,backgroundImages[7]);
                drawImage(20,203,backgroundImages[0]); 
                drawImage(20,120,backgroundImages[1]); 
                drawImage(140,110,backgroundImages[11]);
                drawImage(175,105,backgroundImages[11]);
                for(i = 0; i < 4; i++){drawImage(stage_1_x[i][0],stage_1_x[i][1],backgroundImages[10]); }
                // Tables 3 and 4 both hold three pairs, so one loop draws image 2 from one table
                // and image 12 from the other.
                for(i = 0; i < 3; i++){
                    drawImage(stage_3_x[i][0],stage_3_x[i][1],backgroundImages[2]);
                    drawImage(stage_4_x[i][0],stage_4_x[i][1],backgroundImages[12]); }
                drawImage(130,70,backgroundImages[3]); 
                drawImage(150,80,backgroundImages[3]); 
                drawImage(70,115,backgroundImages[4]); 
                drawImage(90,95,effectImages[39]);

                drawImage(baseX + 0,40,effectImages[21]);
                drawImage(baseY + 0,56,effectImages[21]);
                break;
            case 2:
                // From case 2 onward the strip is written out one call at a time, with 40 or 20
                // pixel steps and a mix of images 6 and 7 that differs per stage.
                drawImage(10,188,backgroundImages[6]); 
                drawImage(50,188,backgroundImages[7]); 
                drawImage(70,188,backgroundImages[6]); 
                drawImage(110,188,backgroundImages[7]); 
                drawImage(130,188,backgroundImages[6]); 
                drawImage(170,188,backgroundImages[7]); 
                drawImage(190,188,backgroundImages[7]); 
                drawImage(210,188,backgroundImages[7]);

                for(i = 0; i < 3; i++){
                drawImage(stage_5_x[i][0],stage_5_x[i][1],backgroundImages[2]);
                drawImage(stage_9_x[i][0],stage_9_x[i][1],backgroundImages[12]);}
                drawImage(78,102,backgroundImages[11]);
                drawImage(115,97,backgroundImages[11]);

                drawImage(15,130,backgroundImages[4]);
                drawImage(125,115,backgroundImages[5]); 
                drawImage(160,100,effectImages[39]);

                drawImage(64,55,backgroundImages[3]); 
                drawImage(87,60,backgroundImages[3]); 
                drawImage(baseX + 0,40,effectImages[21]);
                drawImage(baseY + 0,56,effectImages[21]);
                break;
            case 3:
                drawImage(10,188,backgroundImages[6]); 
                drawImage(50,188,backgroundImages[7]); 
                drawImage(70,188,backgroundImages[6]); 
                drawImage(110,188,backgroundImages[7]); 
                drawImage(130,188,backgroundImages[7]); 
                drawImage(150,188,backgroundImages[7]); 
                drawImage(170,188,backgroundImages[7]);
                drawImage(190,188,backgroundImages[7]);
                drawImage(210,188,backgroundImages[7]); 
                
                // All six stage_2_x pairs take image 10, the same slot case 1 uses for stage_1_x.
                for(i = 0; i < 6; i++){
                    drawImage(stage_2_x[i][0],stage_2_x[i][1],backgroundImages[10]);
                }
                for(i = 0; i < 3; i++){
                    drawImage(stage_6_x[i][0],stage_6_x[i][1],backgroundImages[2]);
                }

                drawImage(70,110,backgroundImages[0]);
                drawImage(30,120,backgroundImages[1]);
                drawImage(150,110,backgroundImages[8]); 
                drawImage(190,120,backgroundImages[9]); 

                drawImage(75,55,backgroundImages[2]); 
                drawImage(150,60,backgroundImages[2]);
                drawImage(90,85,backgroundImages[4]); 
                drawImage(125,85,backgroundImages[5]); 
                drawImage(baseX + 0,40,effectImages[21]);
                drawImage(baseY + 0,56,effectImages[21]);
                break;
            case 4: 
                drawImage(10,188,backgroundImages[6]); 
                drawImage(50,188,backgroundImages[7]); 
                drawImage(70,188,backgroundImages[6]); 
                drawImage(110,188,backgroundImages[7]); 
                drawImage(130,188,backgroundImages[6]); 
                drawImage(170,188,backgroundImages[7]); 
                drawImage(190,188,backgroundImages[7]); 
                drawImage(210,188,backgroundImages[7]);
                
                // stage_7_x has four pairs and stage_8_x has three, so the i < 3 guard stops
                // reading the second table one step early.
                for(i = 0; i < 4; i++){
                    drawImage(stage_7_x[i][0],stage_7_x[i][1],backgroundImages[3]);
                    if(i < 3){
                        drawImage(stage_8_x[i][0],stage_8_x[i][1],backgroundImages[2]);
                    }
                }
                // All five stage_10_x pairs take image 12.
                for(i = 0; i < 5; i++){
                    drawImage(stage_10_x[i][0],stage_10_x[i][1],backgroundImages[12]);
                }

                drawImage(85,115,backgroundImages[11]);
                drawImage(190,125,backgroundImages[11]);
                drawImage(25,115,effectImages[39]);
                drawImage(baseX + 0,40,effectImages[21]);
                drawImage(baseY + 0,56,effectImages[21]);
                break;
            default:
                break;
        }
    }
    /**
     * Fixed sprites for stages 1 to 5. For every stage, including values with no case, the two
     * effectImages[21] markers at x = baseX and x = baseY on y 35 are drawn after the switch.
     */
    void drawFixedSprites(int stage)
    {
        int i = 0;
        switch(stage)
        {
        case 1:
            drawImage(45,98,backgroundImages[2]);
            drawImage(191,98,backgroundImages[2]);
            drawImage(67,85,backgroundImages[3]);
            drawImage(131,86,backgroundImages[3]);
            drawImage(152,92,backgroundImages[3]);
            drawImage(20,112,backgroundImages[7]);
            drawImage(30,122,backgroundImages[7]);
            break;
        case 2:
            drawImage(25,98,backgroundImages[2]);
            drawImage(181,83,backgroundImages[2]);
            drawImage(24,76,backgroundImages[3]);
            drawImage(45,82,backgroundImages[3]);
            drawImage(121,71,backgroundImages[3]);
            drawImage(142,77,backgroundImages[3]);
            drawImage(20,137,backgroundImages[7]);
            drawImage(35,127,backgroundImages[7]);
            drawImage(50,137,backgroundImages[7]);
            break;
        case 3:
            drawImage(45,85,backgroundImages[2]);
            drawImage(151,85,backgroundImages[2]);
            drawImage(68,76,backgroundImages[3]);
            drawImage(89,82,backgroundImages[3]);
            drawImage(182,82,backgroundImages[3]);
            drawImage(25,117,backgroundImages[7]);
            drawImage(35,137,backgroundImages[7]);
            drawImage(50,127,backgroundImages[7]);
            drawImage(65,137,backgroundImages[7]);
            drawImage(192,107,backgroundImages[4]);
            break;
        case 4:
            // Stage 4 repeats the drawBackground ground rows but uses backgroundImages[14] on the
            // 35-pixel rows in place of slot 7.
            for(i = 0; i < 5; i++)
                {
                    drawImage(24 + i * 45,137,backgroundImages[0]);
                    drawImage(7 + i * 45,137,backgroundImages[1]);

                    drawImage(24 + i * 45,207,backgroundImages[0]);
                    drawImage(7 + i * 45,207,backgroundImages[1]);
                }

                for(i = 0; i < 6; i++)
                {
                    drawImage(25 + i * 35,152,backgroundImages[14]);

                    drawImage(25 + i * 35,232,backgroundImages[14]);
                }

            drawImage(9,73,backgroundImages[3]);
            drawImage(30,79,backgroundImages[3]);
            drawImage(134,71,backgroundImages[3]);
            drawImage(155,77,backgroundImages[3]);
            drawImage(70,80,backgroundImages[2]);
            drawImage(95,90,backgroundImages[2]);
            drawImage(195,70,backgroundImages[2]);
            drawImage(50,90,backgroundImages[4]);
            drawImage(165,100,backgroundImages[4]);
            drawImage(70,105,backgroundImages[7]);
            drawImage(181,95,effectImages[39]);
            break;
        case 5:
            drawOffsetX -= 0; 
            // The upper row at y 137 is cut short: image 0 runs from x 7 to 142 (four steps) and
            // image 1 from x 35 to 125 (three steps). The lower row at y 207 runs all five steps.
            for(i = 0; i < 5; i++)
                {
                    if(i < 4)
                        {
                        drawImage(7 + 0 + i * 45,137,backgroundImages[0]);
                        if(i < 3)
                            {drawImage(35 + 0 + i * 45,137,backgroundImages[1]);}
                        }
                        drawImage(7 + 0 + i * 45,207,backgroundImages[1]);
                        drawImage(24 + 0 + i * 45,207,backgroundImages[0]);

                }
            drawImage(182,88,backgroundImages[1]);
            drawImage(199,88,backgroundImages[0]);
            drawImage(172,107,backgroundImages[5]);
            // A single loop draws three things. Slot 14 appears four times at y 152 and six times
            // at y 232, and slot 6 forms a diagonal from (172,97) to (222,132), with y growing by
            // 7 as x grows by 10.
            for(i = 0; i < 6; i++){
                if(i < 4)
                {drawImage(25 + i * 35,152,backgroundImages[14]);}
                drawImage(25 + i * 35,232,backgroundImages[14]);
            drawImage(172 + i * 10,97 + i * 7,backgroundImages[6]); }
                drawImage(15,73,backgroundImages[3]);
                drawImage(36,79,backgroundImages[3]);
                drawImage(70,90,backgroundImages[2]);
                drawImage(100,90,effectImages[38]);
                drawImage(15,110,backgroundImages[4]);
                drawImage(30,100,backgroundImages[4]);
                drawImage(50,115,backgroundImages[7]);
                drawImage(185,60,backgroundImages[3]);
                drawImage(120,80,backgroundImages[2]);
                drawImage(150,80,backgroundImages[2]);
                drawImage(130,100,backgroundImages[7]);
                drawImage(155,100,backgroundImages[7]);
                drawImage(115,110,effectImages[39]);
                drawOffsetX += 0;
                break;
        default:
            break;
        }
        drawImage(baseX + 0,35,effectImages[21]);
        drawImage(baseY + 0,35,effectImages[21]);
    }
    /**
     * Draws one tile arrangement. The stage argument is never read, so every stage gets the same
     * layout. The pieces are grouped by image slot 0 to 5, then a loop adds two strips.
     */
    void drawTiles(int stage)
    {
        int i = 0;

        drawImage(55,120,backgroundImages[0]);
        drawImage(152,115,backgroundImages[0]);
        drawImage(43,128,backgroundImages[1]);
        drawImage(172,122,backgroundImages[1]);

        drawImage(50,222,backgroundImages[0]);
        drawImage(145,235,backgroundImages[0]);
        drawImage(202,216,backgroundImages[0]);
        drawImage(39,231,backgroundImages[1]);
        drawImage(90,228,backgroundImages[1]);
        drawImage(135,240,backgroundImages[1]);
        drawImage(158,217,backgroundImages[1]);
        drawImage(197,225,backgroundImages[1]);

        drawImage(9,84,backgroundImages[2]);
        drawImage(35,97,backgroundImages[2]);
        drawImage(171,97,backgroundImages[2]);
        drawImage(197,89,backgroundImages[2]);

        drawImage(37,78,backgroundImages[3]);
        drawImage(57,86,backgroundImages[3]);
        drawImage(112,86,backgroundImages[3]);
        drawImage(133,90,backgroundImages[3]);
        drawImage(169,76,backgroundImages[3]);

        drawImage(20,130,backgroundImages[4]);
        drawImage(35,130,backgroundImages[4]);
        drawImage(80,130,backgroundImages[4]);
        drawImage(190,130,backgroundImages[4]);
        drawImage(205,130,backgroundImages[4]);

        drawImage(13,194,backgroundImages[5]);
        drawImage(34,194,backgroundImages[5]);
        drawImage(70,194,backgroundImages[5]);
        drawImage(168,194,backgroundImages[5]);
        drawImage(188,194,backgroundImages[5]);

        // Nine steps lay image 6 every 4 pixels: x 116 to 148 at y 117 and x 136 to 168 at y 111.
        // The i < 5 guards lay image 7 every 8 pixels over the same spans, at y 113 and y 107, so
        // both images end on the same x.
        for(i = 0; i < 9;i++)
        {
            drawImage(116 + 4 * i,117,backgroundImages[6]);
            drawImage(136 + 4 * i,111,backgroundImages[6]); 
            if(i < 5)
            {
                drawImage(116 + 8 * i,113,backgroundImages[7]);
            }
            if(i < 5)
            {
            drawImage(136 + 8 * i,107,backgroundImages[7]);
            }
        }

    }

    /**
     * Draws the stage title box from image group 33. It places a frame centred for a 240 by 320
     * screen, then either the stage's label (group index equal to stage) with two copies of index
     * 4, or, for stage 4, index 5 alone. The group is loaded at the start of the try block and
     * unloaded at its end.
     */
    public void drawStageTitle(int stage)
    {
        try {
            int x, y, gotX = 0, gotY = 0;
            Image[] images = new Image[3];
            // spaceStart, spaceWid and spaceHei place and size the two copies of image 4; baseWid
            // and baseHei size the label.
            int spaceStart = 48;
            int spaceWid = 11, spaceHei = 29;
            final int baseWid = 61, baseHei = 35;
                
            // Load the stage title image group
            imageLoader.loadGroup((byte) 33);
                
            images[0] = imageLoader.getImage((byte) 33, 0);
            // Centre the frame on a 240x320 screen
            x = (240 - images[0].getWidth()) / 2;
            // For example, a 92 by 58 frame gives x = 74 and y = 131. Integer division drops the
            // half pixel when the free space is odd.
            y = (320 - images[0].getHeight()) / 2;                      
            drawAt(x, y, 92, 58, images[0]);
            // Clearing each slot after drawing drops this method's reference to the image before
            // the group is unloaded.
            images[0] = null;
                
            if(stage != 4)
            {
                // The label index equals stage, so stage 1 reads index 1. Index 0 is the frame and
                // index 4 is the piece repeated below.
                images[1] = imageLoader.getImage((byte) 33, stage);
                drawAt(x + 3, y + 15, baseWid, baseHei, images[1]);
                images[1] = null;
                    
                images[2] = imageLoader.getImage((byte) 33, 4);
                // gotX = x + 15 + 48 + 0 * 11 = x + 63. With x = 74, the two copies of image 4 go
                // at x 137 and 148, both at y 149.
                gotX = x + 15 + spaceStart + 0 * spaceWid;
                gotY = y + 18;
                drawAt(gotX, gotY, spaceWid, spaceHei, images[2]);
                drawAt(gotX + 11, gotY, spaceWid, spaceHei, images[2]);
                images[2] = null;
            }
            else
            {
                // Stage 4 uses label index 5, shifted 14 from the frame rather than 3, and draws
                // no copies of image 4.
                images[1] = imageLoader.getImage((byte) 33, 5);
                drawAt(x + 14, y + 15, baseWid, baseHei, images[1]);
                images[1] = null;
            }
            // Unloading after the last getImage keeps group 33 loaded only for the length of this
            // call.
            imageLoader.unloadGroup((byte) 33);
        }
        catch(Exception e)
        {
            // Any exception thrown while loading, fetching or drawing ends up here and is only
            // printed, so the caller never sees it.
            System.out.println("StageText() Error!");
        }
    }
}
