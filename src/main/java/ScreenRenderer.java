/*
 * Draws each menu, option, results and loading screen of a racing game onto an MIDP Graphics, laid
 * out for a fixed 176 by 204 pixel area. Most screens start with drawHeader, which paints the
 * background and title strip and returns the y where content may begin. Scrolling lists clip to
 * the band from y 46 to 174, place row i at 48 + scrollOffset + 16*i and then draw a scroll thumb
 * from selectedRow. Cursor fields such as selected, scrollOffset and selectedRow are public and
 * only read here; animFrame, advanced by drawArrow, is the exception. Text comes from the static
 * strings table and from per-language files read by countLines and loadTextLines.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScreenRenderer {

    /**
     * Layout size, fixed at 176 by 204 in the constructor; every position and centre line below is
     * computed from these two values or hard-coded for this size.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Index of the highlighted entry, read differently per screen: the zero-based item after the
     * title in drawMenuItems, a language index, the minimap shown in drawTrackChoice, pit-stop row
     * 0 to 3, or key row 0 to 4 in drawControls.
     */
    public int selected;
    public int savedSelection = 0;
    /**
     * Supplies fonts, track index, score and player index through gameState, plus country names,
     * load progress counters and key names.
     */
    public RallyCanvas owner;
    public Image logoImage;
    public Image dbLogoImage;
    public Image splashImage;
    /**
     * Read by drawHeader both for drawing and for its height, so it must be set before any screen
     * that calls drawHeader is drawn; the constructor does not load it.
     */
    public Image headerImage;
    /**
     * drawWeather shows one of these three icons according to RaceScreen.label.
     */
    public Image sunnyIcon;
    public Image nightIcon;
    public Image snowIcon;
    public Image keyboardImage;
    /**
     * Added to the y of every row in the scrolling lists; rows pushed outside the 46..174 clip
     * band are cut off.
     */
    public int scrollOffset = 0;
    public String[] helpLines;
    public String[] textLines;
    /**
     * Position of the red scroll thumb; most lists place it at 50 + 28*selectedRow, so row 3 lands
     * at 134.
     */
    public int selectedRow = 0;
    /**
     * Inserted into resource names as /name.code.txt by countLines and loadTextLines.
     */
    public String languageCode;
    /**
     * Filled by loadLanguages with one raw entry per '~' terminator; the constructor gives it room
     * for eight.
     */
    public String[] languageNames;
    /**
     * Number of valid entries in languageNames and the row count of drawLanguageMenu; stays 1
     * until loadLanguages stores its first entry.
     */
    public byte languageCount = 1;
    /**
     * Shared table of interface text looked up by fixed index; this class only reads it, and
     * strings[0] is the footer drawn at the bottom of most screens.
     */
    public static String[] strings = new String[400];
    public int stringCount;
    /**
     * When true, drawControls adds two lines of hint text at the bottom for the selected key row.
     */
    public boolean showHint = false;
    /**
     * Created once in the constructor and reused; drawHeader leaves boldFont set, which is what
     * many screens then draw with.
     */
    public final Font boldFont;
    public final Font plainFont;
    /**
     * Counter kept in 0..3 by drawArrow; its low bit picks which arrow frame is shown, so the
     * arrow alternates on each call.
     */
    public int animFrame;

    /**
     * Fonts and the fixed size are set before anything else; the language list and the two logos
     * then load in separate try blocks so a failure in one still lets the others load. A missing
     * logo leaves logoImage null, while dbLogoImage is set null explicitly so drawSplashLogo can
     * fall back to logoImage.
     */
    public ScreenRenderer(RallyCanvas canvas) {
        this.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        this.plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        animFrame = 0;
        this.owner = canvas;
        this.screenWidth = 176;
        this.screenHeight = 204;

        try {
            // Allocated before loadLanguages, which writes into it by index.
            this.languageNames = new String[8];
            loadLanguages();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("got").append(ex).toString());
        }
        try {
            logoImage = Image.createImage("/logo.png");
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("error in startScreens").append(ex).toString());
        }
        try {
            dbLogoImage = Image.createImage("/dblogo.png");
        } catch (Exception ex) {
            dbLogoImage = null;
        }
    }

    /**
     * When isMenu is set, fills the whole screen and covers the area below y 32 with the
     * checkerboard before drawing the title. The header image is centred at the top (anchor 17 is
     * HCENTER|TOP), a red 20 pixel strip with a light outline follows directly under it, and the
     * title is written in white bold 1 pixel below the strip's top. A null title draws only the
     * strip, and the caller inherits white and boldFont as current colour and font.
     */
    private int drawHeader(Graphics graphics, String header, boolean isMenu) {
        if (isMenu) {
            graphics.setColor(5601985);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            drawCheckerboard(graphics);
        }
        graphics.setColor(5601985);
        graphics.fillRect(0, 0, screenWidth, headerImage.getHeight());
        graphics.drawImage(headerImage, screenWidth / 2, 0, 17);
        int imageHeight = headerImage.getHeight();
        graphics.setColor(255, 0, 0);
        graphics.fillRect(0, imageHeight, screenWidth, 20);
        graphics.setColor(200, 182, 236);
        graphics.drawRect(0, imageHeight, screenWidth, 20);
        graphics.setColor(255, 255, 255);
        graphics.setFont(this.boldFont);
        if (header != null) {
            graphics.drawString(header, screenWidth >> 1, imageHeight + 1, 17);
        }
        // Content y just above the strip's bottom edge; for a 26 pixel header image the strip
        // covers 26..46 and this returns 45.
        return imageHeight + 19;
    }

    /**
     * Puts two lines at mid-screen, y 102 and 131 for a 204 pixel height, then the footer. Anchor
     * 33 is HCENTER|BOTTOM, so the footer's bottom edge sits at y 200.
     */
    public final void drawIntro(Graphics graphics) {
        drawHeader(graphics, ScreenRenderer.strings[124], true);
        int y = this.screenHeight / 2;
        graphics.setColor(255, 255, 255);
        graphics.drawString(ScreenRenderer.strings[125], this.screenWidth / 2, y, 17);
        y += 29;
        graphics.drawString(ScreenRenderer.strings[135], this.screenWidth / 2, y, 17);
        graphics.setColor(0);
        graphics.setFont(this.plainFont);
        graphics.drawString(strings[0], this.screenWidth / 2, 200, 33);
    }

    /**
     * Row 0 shows the pit-stop count between arrows; rows 1 to 3 show the first three entries of
     * RaceScreen.pitStopLaps, which must hold at least three Integer values or elementAt or the
     * cast throws. The row whose number equals selected is red, the others white.
     */
    public final void drawPitStops(Graphics graphics) {
        int y = drawHeader(graphics, ScreenRenderer.strings[118], true) + 4;
        if (0 == this.selected) {
            graphics.setColor(255, 0, 0);
        } else {
            graphics.setColor(255, 255, 255);
        }
        graphics.drawString(new StringBuffer().append(ScreenRenderer.strings[119]).append(" < ").append(RaceScreen.pitStops).append(" >").toString(), this.screenWidth / 2, y, 17);
        // Leaves room after the count row before the fixed label line, which is never highlighted.
        y += 38;
        graphics.setColor(255, 255, 255);
        graphics.drawString(ScreenRenderer.strings[120], this.screenWidth / 2, y, 17);
        y += 19;
        if (1 == selected) graphics.setColor(0xff, 0x00, 0x00);
        else graphics.setColor(0xff, 0xff, 0xff);
        graphics.drawString(new StringBuffer().append(ScreenRenderer.strings[121])
                .append(((Integer) RaceScreen.pitStopLaps.elementAt(0)).intValue()).toString(),
                screenWidth / 2, y, 17);
        y += 19;
        if (2 == selected) graphics.setColor(0xff, 0x00, 0x00);
        else graphics.setColor(0xff, 0xff, 0xff);
        graphics.drawString(new StringBuffer().append(ScreenRenderer.strings[122])
                .append(((Integer) RaceScreen.pitStopLaps.elementAt(1)).intValue()).toString(),
                screenWidth / 2, y, 17);
        y += 19;
        if (3 == selected) graphics.setColor(0xff, 0x00, 0x00);
        else graphics.setColor(0xff, 0xff, 0xff);
        graphics.drawString(new StringBuffer().append(ScreenRenderer.strings[123])
                .append(((Integer) RaceScreen.pitStopLaps.elementAt(2)).intValue()).toString(),
                screenWidth / 2, y, 17);

        graphics.setColor(0);
        graphics.setFont(this.plainFont);
        graphics.drawString(strings[0], this.screenWidth / 2, 200, 33);
    }

    /**
     * Places the label a quarter of the way down the space below the header and the value halfway
     * between the label and the screen bottom; with a header returning 45, label y is 45 + 159/4 =
     * 84 and value y is 84 + 120/2 = 144. The flag picks both the label and which of the two
     * RaceScreen values is shown, and text keeps the white left by drawHeader.
     */
    public final void drawSetupValue(Graphics graphics, boolean isWidth) {
        int headerHeight = drawHeader(graphics, ScreenRenderer.strings[108], true);
        int y = headerHeight + (this.screenHeight - headerHeight) / 4;
        graphics.setFont(this.owner.gameState.titleFont);
        int value;
        if (!isWidth) {
            graphics.drawString(ScreenRenderer.strings[109], this.screenWidth / 2, y, 17);
            value = RaceScreen.bodyWidth;
        } else {
            graphics.drawString(ScreenRenderer.strings[110], this.screenWidth / 2, y, 17);
            value = RaceScreen.bodyHeight;
        }
        int valueY = y + (this.screenHeight - y) / 2;
        graphics.drawString(new StringBuffer().append(ScreenRenderer.strings[111]).append(" <").append(value).append(">").toString(), this.screenWidth / 2, valueY, 17);
    }

    /**
     * Same quarter and half layout as drawSetupValue, with a fixed version string appended to the
     * second line.
     */
    public final void drawVersion(Graphics graphics) {
        int headerHeight = drawHeader(graphics, ScreenRenderer.strings[105], true);
        int y = headerHeight + (this.screenHeight - headerHeight) / 4;
        graphics.setFont(this.owner.gameState.titleFont);
        graphics.drawString(ScreenRenderer.strings[107], this.screenWidth / 2, y, 17);
        int y2 = y + (this.screenHeight - y) / 2;
        graphics.drawString(new StringBuffer().append(ScreenRenderer.strings[106]).append("12.0").toString(), this.screenWidth / 2, y2, 17);
    }

    /**
     * Two bold lines under the header, then the lap count from Game.totalLaps between arrows in
     * the title font; boldFont is set again at the end so later drawing on this Graphics uses it.
     */
    public final void drawLapChoice(Graphics graphics) {
        int y = drawHeader(graphics, ScreenRenderer.strings[98], true);
        y += 4;
        graphics.setFont(this.boldFont);
        graphics.drawString(ScreenRenderer.strings[99], this.screenWidth / 2, y, 17);
        y += 19;
        graphics.drawString(ScreenRenderer.strings[100], this.screenWidth / 2, y, 17);
        y += 28;
        graphics.setFont(this.owner.gameState.titleFont);
        graphics.drawString(new StringBuffer().append(ScreenRenderer.strings[104]).append(" < ").append(Game.totalLaps).append(" >").toString(), this.screenWidth / 2, y, 17);
        graphics.setFont(this.boldFont);
    }

    /**
     * Writes the current track's country name an eighth of the way below the header, then the
     * weather label 39 pixels lower with its icon 25 pixels under that. The icon is picked by
     * comparing RaceScreen.label with three table strings, so a label that matches none draws no
     * icon.
     */
    public final void drawWeather(Graphics graphics, boolean showArrows) {
        int y = drawHeader(graphics, ScreenRenderer.strings[94], true);
        int labelY = y + (this.screenHeight - y) / 8;
        graphics.setFont(this.owner.gameState.titleFont);
        graphics.drawString(this.owner.countryNames[this.owner.gameState.trackIndex], this.screenWidth / 2, labelY, 17);
        labelY += 39;
        int imageY = labelY;
        graphics.setFont(this.boldFont);
        if (RaceScreen.label.equals(ScreenRenderer.strings[96])) {
            graphics.drawImage(this.sunnyIcon, this.screenWidth / 2, imageY + 25, 17);
        } else if (RaceScreen.label.equals(ScreenRenderer.strings[95])) {
            graphics.drawImage(this.nightIcon, this.screenWidth / 2, imageY + 25, 17);
        } else if (RaceScreen.label.equals(ScreenRenderer.strings[97])) {
            graphics.drawImage(this.snowIcon, this.screenWidth / 2, imageY + 25, 17);
        }
        // With arrows the method returns here, so the footer is drawn only in the form without
        // arrows.
        if (showArrows) {
            graphics.drawString(new StringBuffer().append("< ").append(RaceScreen.label).append(" >").toString(), this.screenWidth / 2, labelY, 17);
            return;
        }
        graphics.drawString(RaceScreen.label, this.screenWidth / 2, labelY, 17);
        graphics.setColor(0);
        // Fetches a system bold small font, the same specification as boldFont.
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
        graphics.drawString(ScreenRenderer.strings[0], this.screenWidth / 2, 200, 33);
    }

    /**
     * Lists every entry of RaceScreen.rankOrder in finishing order, each row numbered from 1 and
     * showing a racer name with its time right-aligned at x 150 (anchor 24 is TOP|RIGHT). The clip
     * is narrowed while rows are drawn and restored to the full screen before the footer and
     * rounded frame.
     */
    public final void drawRaceStandings(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawHeader(graphics, ScreenRenderer.strings[126], true);
        graphics.setFont(this.plainFont);
        graphics.setColor(255, 253, 232);
        // Both calls leave the clip at the list band, y 46 to 174, so rows scrolled above or below
        // it are cut.
        graphics.setClip(0, 46, this.screenWidth, 128);
        graphics.clipRect(0, 46, this.screenWidth, 128);
        for (int carIndex = 0; carIndex < RaceScreen.rankOrder.length; carIndex++) {
            // A rank entry of 9 marks the row that shows the typed player name in white; other
            // entries index racerNames and draw in yellow.
            if (9 == RaceScreen.rankOrder[carIndex]) {
                graphics.setColor(255, 255, 255);
                graphics.drawString(new StringBuffer().append(carIndex + 1).append(". ").append(KeyboardLayout.typedName).toString(), 10, 48 + this.scrollOffset + (16 * carIndex), 20);
            } else {
                graphics.setColor(255, 253, 0);
                graphics.drawString(new StringBuffer().append(carIndex + 1).append(". ").append(RaceScreen.racerNames[RaceScreen.rankOrder[carIndex]]).toString(), 10, 48 + this.scrollOffset + (16 * carIndex), 20);
            }
            // The time comes from column 0 of carTimeSnapshot for the car holding this rank.
            graphics.drawString(Game.formatTime(RaceScreen.carTimeSnapshot[RaceScreen.rankOrder[carIndex]][0]), 150, 48 + this.scrollOffset + (16 * carIndex), 24);
        }
        graphics.setColor(217, 217, 217);
        graphics.fillRect(this.screenWidth - 15, 30, 2, 160);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(this.screenWidth - 15, 30 + (28 * this.selectedRow) + 20, 2, 8);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.screenWidth, 46);
        graphics.fillRect(0, 176, this.screenWidth, 100);
        // The full-screen clip is restored before the footer and frame, which reach outside the
        // band.
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.clipRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.setFont(this.boldFont);
        graphics.drawString(ScreenRenderer.strings[0], this.screenWidth >> 1, 200, 33);
        graphics.setColor(121, 121, 121);
        // The frame spans x 7 to 167 and y 44 to 177, around the clipped list band.
        graphics.drawRoundRect(7, 44, this.screenWidth - 16, 133, 10, 10);
    }

    /**
     * Same list layout as drawRaceStandings, but the player row is the one whose rank entry equals
     * RaceScreen.racerCount, and racers that finished laps behind show a lap deficit instead of a
     * time; the right column ends at x 124.
     */
    public final void drawRaceResults(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawHeader(graphics, ScreenRenderer.strings[71], true);
        graphics.setFont(this.plainFont);
        graphics.setColor(255, 253, 232);
        graphics.setClip(0, 46, this.screenWidth, 128);
        graphics.clipRect(0, 46, this.screenWidth, 128);
        for (int carIndex = 0; carIndex < RaceScreen.rankOrder.length; carIndex++) {
            if (RaceScreen.rankOrder[carIndex] == RaceScreen.racerCount) {
                graphics.setColor(255, 255, 255);
                graphics.drawString(new StringBuffer().append(carIndex + 1).append(". ").append(KeyboardLayout.typedName).toString(), 5, 48 + this.scrollOffset + (16 * carIndex), 20);
            } else {
                graphics.setColor(255, 253, 0);
                graphics.drawString(new StringBuffer().append(carIndex + 1).append(". ").append(RaceScreen.racerNames[RaceScreen.rankOrder[carIndex]]).toString(), 5, 48 + this.scrollOffset + (16 * carIndex), 20);
            }
            // Column 3 of sortedCarData is compared with totalLaps - 1; for 5 total laps and a
            // stored 2 the row reads +2 Lap(s), while a stored 4 or more shows the time.
            if (RaceScreen.sortedCarData[RaceScreen.rankOrder[carIndex]][3] < Game.totalLaps - 1) {
                graphics.drawString(new StringBuffer().append("+").append((Game.totalLaps - RaceScreen.sortedCarData[RaceScreen.rankOrder[carIndex]][3]) - 1).append(" Lap(s)").toString(), 124, 48 + this.scrollOffset + (16 * carIndex), 24);
            } else {
                graphics.drawString(Game.formatTime(RaceScreen.carTimeSnapshot[RaceScreen.rankOrder[carIndex]][0]), 124, 48 + this.scrollOffset + (16 * carIndex), 24);
            }
        }
        graphics.setColor(217, 217, 217);
        graphics.fillRect(this.screenWidth - 15, 30, 2, 160);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(this.screenWidth - 15, 30 + (28 * this.selectedRow) + 20, 2, 8);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.screenWidth, 46);
        graphics.fillRect(0, 176, this.screenWidth, 100);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.clipRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.setFont(this.boldFont);
        graphics.drawString(ScreenRenderer.strings[0], this.screenWidth >> 1, 200, 33);
        graphics.setColor(121, 121, 121);
        graphics.drawRoundRect(7, 44, this.screenWidth - 16, 133, 10, 10);
    }

    /**
     * Results list with a points column: names start at x 2, the time or lap deficit ends at x 107
     * and points start at x 109. Points come from pointsTable indexed by finishing position, not
     * by car, so it needs at least rankOrder.length entries.
     */
    public final void drawRacePoints(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawHeader(graphics, ScreenRenderer.strings[71], true);
        graphics.setFont(this.boldFont);
        graphics.setColor(255, 253, 232);
        graphics.setClip(0, 46, this.screenWidth, 128);
        graphics.clipRect(0, 46, this.screenWidth, 128);
        for (int carIndex = 0; carIndex < RaceScreen.rankOrder.length; carIndex++) {
            if (RaceScreen.rankOrder[carIndex] == RaceScreen.racerCount) {
                graphics.setColor(255, 255, 255);
                graphics.drawString(new StringBuffer().append(carIndex + 1).append(". ").append(KeyboardLayout.typedName).toString(), 2, 48 + this.scrollOffset + (16 * carIndex), 20);
            } else {
                graphics.setColor(255, 253, 0);
                graphics.drawString(new StringBuffer().append(carIndex + 1).append(". ").append(RaceScreen.racerNames[RaceScreen.rankOrder[carIndex]]).toString(), 2, 48 + this.scrollOffset + (16 * carIndex), 20);
            }
            if (RaceScreen.sortedCarData[RaceScreen.rankOrder[carIndex]][3] < Game.totalLaps - 1) {
                graphics.drawString(new StringBuffer().append("+").append((Game.totalLaps - RaceScreen.sortedCarData[RaceScreen.rankOrder[carIndex]][3]) - 1).append(" Lap(s)").toString(), 107, 48 + this.scrollOffset + (16 * carIndex), 24);
            } else {
                graphics.drawString(Game.formatTime(RaceScreen.carTimeSnapshot[RaceScreen.rankOrder[carIndex]][0]), 107, 48 + this.scrollOffset + (16 * carIndex), 24);
            }
            graphics.drawString(new StringBuffer().append("").append(RaceScreen.pointsTable[carIndex]).toString(), 109, 48 + this.scrollOffset + (16 * carIndex), 20);
        }
        graphics.setColor(217, 217, 217);
        graphics.fillRect(this.screenWidth - 15, 30, 2, 160);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(this.screenWidth - 15, 30 + (28 * this.selectedRow) + 20, 2, 8);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.screenWidth, 46);
        graphics.fillRect(0, 176, this.screenWidth, 100);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.clipRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.setFont(this.boldFont);
        graphics.drawString(ScreenRenderer.strings[0], this.screenWidth >> 1, 200, 33);
        graphics.setColor(121, 121, 121);
        graphics.drawRoundRect(7, 44, this.screenWidth - 16, 133, 10, 10);
    }

    /**
     * Draws racerCount + 1 rows with the player's row placed at gameState.playerIndex, showing
     * typedName and gameState.score. Other rows take RaceScreen.racers in order through
     * competitorIndex, which advances only on rows that are not the player; with racerCount 3 and
     * playerIndex 1, rows 0, 2 and 3 show racers 0, 1 and 2. The title string depends on whether
     * trackIndex is below 3.
     */
    public final void drawChampionshipTable(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawHeader(graphics, this.owner.gameState.trackIndex < 3 ? ScreenRenderer.strings[24] : ScreenRenderer.strings[75], true);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(255, 253, 232);
        graphics.setClip(0, 46, this.screenWidth, 128);
        graphics.clipRect(0, 46, this.screenWidth, 128);
        int competitorIndex = 0;
        for (int carIndex = 0; carIndex < RaceScreen.racerCount + 1; carIndex++) {
            if (this.owner.gameState.playerIndex == carIndex) {
                graphics.setColor(255, 255, 255);
                graphics.drawString(new StringBuffer().append("").append(carIndex + 1).append(". ").append(KeyboardLayout.typedName).toString(), 10, 48 + this.scrollOffset + (16 * carIndex), 20);
                graphics.drawString(new StringBuffer().append("").append(this.owner.gameState.score).toString(), 150, 48 + this.scrollOffset + (16 * carIndex), 24);
            } else {
                graphics.setColor(255, 253, 0);
                graphics.drawString(new StringBuffer().append("").append(carIndex + 1).append(". ").append(RaceScreen.racers[competitorIndex].label).toString(), 10, 48 + this.scrollOffset + (16 * carIndex), 20);
                graphics.drawString(new StringBuffer().append("").append(RaceScreen.racers[competitorIndex].value).toString(), 150, 48 + this.scrollOffset + (16 * carIndex), 24);
                competitorIndex++;
            }
        }
        graphics.setColor(217, 217, 217);
        graphics.fillRect(this.screenWidth - 15, 30, 2, 160);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(this.screenWidth - 15, 30 + (28 * this.selectedRow) + 20, 2, 8);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.screenWidth, 46);
        graphics.fillRect(0, 176, this.screenWidth, 100);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.clipRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.setFont(this.boldFont);
        graphics.drawString(ScreenRenderer.strings[0], this.screenWidth >> 1, 200, 33);
        graphics.setColor(121, 121, 121);
        graphics.drawRoundRect(7, 44, this.screenWidth - 16, 133, 10, 10);
    }

    /**
     * Shows the current track's name, its minimap image, two label lines and the stored record for
     * that track. Rows follow from the header: name a ninth of the way down, minimap 19 below it,
     * labels 57 and 76 below the minimap top, record 95 below it. The holder is right-aligned 10
     * pixels left of centre and the formatted time left-aligned 10 pixels right of it, so the pair
     * meets around the centre line.
     */
    public final void drawTrackRecord(Graphics graphics) {
        int y = drawHeader(graphics, "", true);
        int labelY = y + (this.screenHeight - y) / 9;
        graphics.setFont(this.owner.gameState.titleFont);
        graphics.drawString(this.owner.countryNames[this.owner.gameState.trackIndex], this.screenWidth / 2, labelY, 17);
        int imageY = labelY + 19;
        graphics.drawImage(RaceScreen.minimapImages[this.owner.gameState.trackIndex], this.screenWidth / 2, imageY + 2, 17);
        graphics.setColor(255, 255, 0);
        labelY = imageY + 57;
        graphics.drawString(ScreenRenderer.strings[137], this.screenWidth >> 1, labelY, 17);
        labelY += 19;
        graphics.drawString(ScreenRenderer.strings[138], this.screenWidth >> 1, labelY, 17);
        labelY += 19;
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawString(ScoreTable.getName(this.owner.gameState.trackIndex), (this.screenWidth >> 1) - 10, labelY, 24);
        graphics.drawString(Game.formatTime(ScoreTable.getScore(this.owner.gameState.trackIndex)), (this.screenWidth >> 1) + 10, labelY, 20);
        graphics.setColor(0);
        graphics.setFont(this.owner.gameState.largeFont);
        graphics.drawString(ScreenRenderer.strings[0], this.screenWidth / 2, 200, 33);
    }

    /**
     * The minimap is indexed by selected while the name and record use gameState.trackIndex, and
     * fixed arrow characters are drawn at y 104. The two parts sit in separate try blocks, so an
     * exception in the first, for instance a selected value outside minimapImages, is printed and
     * the record line is still drawn with whatever y was reached.
     */
    public final void drawTrackChoice(Graphics graphics) {
        int y = 0;
        try {
            y = drawHeader(graphics, " ", true);
            y = y + (this.screenHeight - y) / 9;
            graphics.setFont(this.owner.gameState.titleFont);
            graphics.drawString(this.owner.countryNames[this.owner.gameState.trackIndex], this.screenWidth / 2, y, 17);
            y += 19;
            graphics.drawImage(RaceScreen.minimapImages[this.selected], this.screenWidth / 2, y + 2, 17);
            graphics.setColor(255, 255, 0);

            graphics.setFont(this.owner.gameState.titleFont);
            graphics.drawString("<      >", screenWidth / 2, 104, 17);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append(ex).append(" 12").toString());
        }
        try {
            // Adds the same 57 + 19 + 19 that drawTrackRecord steps from the minimap top, so the
            // record line lands on the same row as on that screen.
            y += 57;
            y += 19;
            y += 19;
            graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.drawString(ScoreTable.getName(this.owner.gameState.trackIndex), (this.screenWidth >> 1) - 10, y, 24);
            graphics.drawString(Game.formatTime(ScoreTable.getScore(this.owner.gameState.trackIndex)), (this.screenWidth >> 1) + 10, y, 20);
        } catch (Exception ex2) {
            System.out.println(new StringBuffer().append(ex2).append(" 22").toString());
        }
    }

    /**
     * Draws one 7 by 6 pixel window of gameState.carMarker at (x, y) by clipping to that window
     * and shifting the image left by 7 on odd animFrame values; the image itself is placed 2
     * pixels below y. The clip is reset to the full screen afterwards, so any clip the caller set
     * is lost.
     */
    private void drawArrow(Graphics graphics, int x, int y) {
        graphics.setClip(x, y, 7, 6);
        graphics.setClip(x, y, 7, 6);
        // The arrow image holds two 7px frames side by side
        graphics.drawImage(this.owner.gameState.carMarker, x - ((animFrame % 2) * 7), y + 2, 20);
        // Counts 0, 1, 2, 3 and wraps to 0 through the mask, giving frames 0, 1, 0, 1.
        animFrame++;
        animFrame &= 3;
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    // Reads the '~'-separated language entries from languages.txt
    private void loadLanguages() {
        // Reads one byte at a time, appending it to langName until a '~' ends the entry;
        // characters after the last '~' are never stored. A missing resource leaves langStream
        // null, and the NullPointerException from read is not an IOException, so it leaves this
        // method and reaches the constructor's catch with languageCount still 1; a ninth entry
        // likewise throws out of this method.
        int langCount = 0;
        String langName = "";
        try {
            InputStream langStream = getClass().getResourceAsStream("/languages.txt");
            byte[] buffer = new byte[1];
            while (langStream.read(buffer) != -1) {
                if (new String(buffer).equals("~")) {
                    languageNames[langCount] = langName;
                    langName = "";
                    langCount++;
                    // Updated at each stored entry, so the count matches what has been stored even
                    // if reading fails later.
                    languageCount = (byte) langCount;
                } else {
                    langName = new StringBuffer().append(langName).append(new String(buffer)).toString();
                }
            }
            langStream.close();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            System.out.println(new StringBuffer().append("hererer").append(ioe).toString());
        }
    }

    /**
     * Loading screen with the track name and a progress bar inside x 20 to 156 at y 110, outlined
     * in yellow and then in blue 1 pixel further out.
     */
    public final void drawLoading(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(207, 12, 0);
        graphics.drawRoundRect(7, 36, this.screenWidth - 14, this.screenHeight - 72, 15, 15);
        graphics.setColor(255, 255, 255);
        graphics.fillRect(20, 110, this.screenWidth - 40, 20);
        graphics.setColor(255, 204, 51);
        graphics.setFont(this.owner.gameState.largeFont);
        graphics.drawString(ScreenRenderer.strings[77], this.screenWidth / 2, 60, 17);
        graphics.setFont(this.owner.gameState.titleFont);

        graphics.drawString(this.owner.countryNames[this.owner.gameState.trackIndex], this.screenWidth / 2, 79, 17);
        // The fill uses the text colour set above, and its width divides first: for 136 pixels and
        // 5 steps each step adds 27, so a full bar is 135 wide. trackLoadSteps must not be zero,
        // or the division throws.
        graphics.fillRect(20, 110, ((this.screenWidth - 40) / this.owner.trackLoadSteps) * this.owner.loadStep, 20);
        graphics.setColor(252, 255, 0);
        graphics.drawRect(20, 110, this.screenWidth - 40, 20);
        graphics.setColor(0, 0, 255);
        graphics.drawRect(19, 109, this.screenWidth - 39, 21);
    }

    /**
     * White splash with a progress bar 84 wide at (46, 130), filled before the logo and outlined
     * after. Each step adds 84 / (lastImageLoadStep + 1) pixels; with lastImageLoadStep 3 that is
     * 21, so loadStep 4 fills the bar. dbLogoImage is preferred and logoImage used when it failed
     * to load.
     */
    public final void drawSplashLogo(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(229, 101, 0);
        graphics.fillRect(46, 130, (84 / (owner.lastImageLoadStep + 1)) * this.owner.loadStep, 6);
        if (dbLogoImage != null) {
            graphics.drawImage(dbLogoImage, this.screenWidth >> 1, 74, 17);
        } else {
            graphics.drawImage(logoImage, this.screenWidth >> 1, 74, 17);
        }
        graphics.setColor(252, 255, 0);
        graphics.drawRect(46, 130, 84, 6);
        graphics.setColor(0, 0, 255);
        graphics.drawRect(45, 129, 85, 7);
    }

    /**
     * Centres logoImage on a blue background; anchor 3 is HCENTER|VCENTER.
     */
    public final void drawLogo(Graphics graphics) {
        graphics.setColor(66, 66, 255);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.logoImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
    }

    /**
     * Centres splashImage on white and puts the footer with its bottom edge 30 pixels above the
     * screen bottom, at y 174.
     */
    public final void drawStartScreen(Graphics graphics) {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.drawImage(this.splashImage, this.screenWidth >> 1, this.screenHeight >> 1, 3);
        graphics.setColor(0);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawString(ScreenRenderer.strings[0], this.screenWidth >> 1, this.screenHeight - 30, 33);
    }

    /**
     * menuItems[0] is the title; items from index 1 are drawn 19 pixels apart starting 4 below the
     * header. selected is compared with itemIndex - 1, so selected 0 highlights menuItems[1] in
     * red with the animated arrow at x 0, just left of the text at x 10.
     */
    public final void drawMenuItems(Graphics graphics, String[] menuItems) {
        int y = drawHeader(graphics, menuItems[0], true);
        graphics.setFont(this.boldFont);
        y += 4;
        int lineHeight = 19;
        for (int itemIndex = 1; itemIndex < menuItems.length; itemIndex++) {
            if (this.selected == itemIndex - 1) {
                drawArrow(graphics, 0, y + 2);
                graphics.setColor(255, 0, 0);
            } else {
                graphics.setColor(255, 253, 232);
            }
            graphics.drawString(menuItems[itemIndex], 10, y, 20);
            y += lineHeight;
        }
    }

    /**
     * Two-choice prompt that uses the same table string as title and question, then two options 25
     * and 21 pixels further down. The option matching selected, 0 or 1, is red with the arrow at x
     * 65 beside its centred text.
     */
    public final void drawSoundQuestion(Graphics graphics) {
        int y = drawHeader(graphics, ScreenRenderer.strings[117], true);
        graphics.setFont(this.boldFont);
        graphics.setColor(255, 253, 232);
        y += 4;
        graphics.drawString(ScreenRenderer.strings[117], this.screenWidth >> 1, y, 17);
        y += 19 + 6;
        if (this.selected == 0) {
            drawArrow(graphics, 65, y);
            graphics.setColor(255, 0, 0);
        } else {
            graphics.setColor(255, 253, 232);
        }
        graphics.drawString(ScreenRenderer.strings[80], this.screenWidth >> 1, y, 17);
        y += 19 + 2;
        if (this.selected == 1) {
            drawArrow(graphics, 65, y);
            graphics.setColor(255, 0, 0);
        } else {
            graphics.setColor(255, 253, 232);
        }
        graphics.drawString(ScreenRenderer.strings[81], this.screenWidth >> 1, y, 17);
    }

    /**
     * Two prompt lines under the header, then the same two option strings and highlight rules as
     * drawSoundQuestion.
     */
    public final void drawExitQuestion(Graphics graphics) {
        int y = drawHeader(graphics, ScreenRenderer.strings[78], true);
        graphics.setFont(this.boldFont);
        graphics.setColor(255, 253, 232);
        y += 4;
        graphics.drawString(ScreenRenderer.strings[79], this.screenWidth >> 1, y, 17);
        y += 19;
        graphics.drawString(ScreenRenderer.strings[82], this.screenWidth >> 1, y, 17);
        y += 19 + 6;
        if (this.selected == 0) {
            drawArrow(graphics, 65, y);
            graphics.setColor(255, 0, 0);
        } else {
            graphics.setColor(255, 253, 232);
        }
        graphics.drawString(ScreenRenderer.strings[80], this.screenWidth >> 1, y, 17);
        y += 19 + 2;
        if (this.selected == 1) {
            drawArrow(graphics, 65, y);
            graphics.setColor(255, 0, 0);
        } else {
            graphics.setColor(255, 253, 232);
        }
        graphics.drawString(ScreenRenderer.strings[81], this.screenWidth >> 1, y, 17);
    }

    /**
     * Tiles 15 pixel squares from y 32 down, alternating two colours by the parity of row + col.
     * The inclusive loop bounds give (204 - 32)/15 + 1 = 12 rows and 176/15 + 1 = 12 columns,
     * reaching y 212 and x 180, so the last partial tiles run past the edges and leave no gap.
     */
    private void drawCheckerboard(Graphics graphics) {
        int screenTop = 32;
        int quadSize = 15;
        for (int row = 0; row <= (this.screenHeight - screenTop) / quadSize; row++) {
            for (int col = 0; col <= (this.screenWidth - 0) / quadSize; col++) {
                if ((row + col) % 2 == 0) {
                    graphics.setColor(5271989);
                } else {
                    graphics.setColor(1723287);
                }
                graphics.fillRect((col * quadSize) + 0, (row * quadSize) + screenTop, quadSize, quadSize);
            }
        }
    }

    /**
     * Draws items 16 pixels apart until the array ends or the first null entry, clipped to the
     * list band. Because drawHeader runs after the font and colour are set, the items use the
     * white boldFont it leaves. The thumb y is 25 + step*selectedRow + offset: step 3 and offset
     * 16 normally, so row 2 gives 47; step 60 and offset 32 when the title equals About exactly,
     * so row 2 gives 177.
     */
    public final void drawListScreen(Graphics graphics, String title, String[] items) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(255, 253, 232);
        drawHeader(graphics, title, true);
        int lineOffset = 16;
        int charOffset = 3;
        if (title.compareTo("About") == 0) {
            charOffset = 44 + 16;
            lineOffset = 16 + 16;
        }
        int lineIndex = 0;
        graphics.setClip(0, 46, this.screenWidth, 128);
        graphics.clipRect(0, 46, this.screenWidth, 128);
        for (int itemIndex = 0; itemIndex < items.length && items[itemIndex] != null; itemIndex++) {
            graphics.drawString(items[itemIndex], 10, 48 + this.scrollOffset + (16 * lineIndex), 20);
            lineIndex++;
        }
        graphics.setColor(217, 217, 217);
        graphics.fillRect(this.screenWidth - 15, 25, 2, 160);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(this.screenWidth - 15, 25 + (charOffset * this.selectedRow) + lineOffset, 2, 8);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.clipRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.setFont(this.boldFont);
        graphics.drawString(ScreenRenderer.strings[0], this.screenWidth >> 1, 200, 33);
        graphics.setColor(121, 121, 121);
        graphics.drawRoundRect(7, 44, this.screenWidth - 16, 133, 10, 10);
    }

    /**
     * Shows up to ten entries from ScoreTable; a null name skips that row but keeps its slot,
     * since y comes from the index, and the score is printed as a plain number rather than
     * formatted as a time.
     */
    public final void drawHighScores(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        drawHeader(graphics, ScreenRenderer.strings[27], true);
        graphics.setFont(this.plainFont);
        graphics.setColor(255, 253, 232);
        graphics.setColor(255, 253, 0);
        graphics.setClip(0, 46, this.screenWidth, 128);
        graphics.clipRect(0, 46, this.screenWidth, 128);
        for (int carIndex = 0; carIndex < 10; carIndex++) {
            String name = ScoreTable.getName(carIndex);
            if (name != null) {
                int score = ScoreTable.getScore(carIndex);
                graphics.drawString(new StringBuffer().append("").append(carIndex + 1).append(". ").append(name).toString(), 10, 48 + this.scrollOffset + (16 * carIndex), 20);
                graphics.drawString(new StringBuffer().append("").append(score).toString(), 150, 48 + this.scrollOffset + (16 * carIndex), 24);
            }
        }
        graphics.setColor(217, 217, 217);
        graphics.fillRect(this.screenWidth - 15, 30, 2, 160);
        graphics.setColor(255, 0, 0);
        graphics.fillRect(this.screenWidth - 15, 30 + (28 * this.selectedRow) + 20, 2, 8);
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, this.screenWidth, 46);
        graphics.fillRect(0, 176, this.screenWidth, 100);
        graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
        graphics.clipRect(0, 0, this.screenWidth, this.screenHeight);
        graphics.setColor(0);
        graphics.setFont(this.boldFont);
        graphics.drawString(ScreenRenderer.strings[0], this.screenWidth >> 1, 200, 33);
        graphics.setColor(121, 121, 121);
        graphics.drawRoundRect(7, 44, this.screenWidth - 16, 133, 10, 10);
    }

    /**
     * Lists languageCount entries 19 pixels apart, the selected one red with the arrow. An entry
     * with no comma makes indexOf return -1, substring then throws, and the catch below ends
     * drawing of the remaining rows.
     */
    public final void drawLanguageMenu(Graphics graphics) {
        try {
            int y = drawHeader(graphics, ScreenRenderer.strings[21], true);
            y += 5;
            graphics.setFont(this.boldFont);
            for (int langIndex = 0; langIndex < languageCount; langIndex++) {
                // Each language entry is "name,code"; only the name is shown
                if (this.selected == langIndex) {
                    drawArrow(graphics, 0, y);
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(languageNames[this.selected].substring(0, languageNames[this.selected].indexOf(44)), 10, y, 20);
                } else {
                    graphics.setColor(255, 253, 232);
                    graphics.drawString(languageNames[langIndex].substring(0, languageNames[langIndex].indexOf(44)), 10, y, 20);
                }
                y += 19;
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Lang Menu ").append(ex).toString());
        }
    }

    /**
     * Shows typedName in a white box and an on-screen keyboard of 14 by 15 pixel cells starting at
     * x 18. Rows 0 and 1 draw ten keys and row 2 only the first eight, so keys[2] needs at least
     * eight entries and the other rows ten. keyboardImage is anchored by its bottom-left corner
     * (anchor 36) at (130, y + 48).
     */
    public final void drawNameEntry(Graphics graphics) {
        int y = drawHeader(graphics, ScreenRenderer.strings[14], true);
        y += 5;
        graphics.setColor(255, 255, 255);
        graphics.fillRect(14, y, this.screenWidth - 28, 20);
        y++;
        graphics.setColor(0, 0, 0);
        graphics.drawString(KeyboardLayout.typedName, 17, y, 20);
        y += 30;
        graphics.setColor(255, 255, 255);
        graphics.fillRect(18, y, 140, 50);
        graphics.setColor(0, 0, 0);
        for (int col = 0; col < 10; col++) {
            for (int row = 0; row < 3; row++) {
                if (col < 8 || row < 2) {
                    graphics.drawString(KeyboardLayout.keys[row][col], 18 + (col * 14) + 4, y + (row * 15), 20);
                }
            }
        }
        graphics.drawImage(this.keyboardImage, 130, y + 48, 36);
        // The cursor boxes sit 2 pixels below the key text; for cursorColumn 3 and cursorRow 1 the
        // inner rectangle starts at x 60 and 15 below the shifted y, and the outer one is 1 pixel
        // further out on each side.
        y += 2;
        graphics.setColor(0, 0, 255);
        graphics.drawRect(18 + (KeyboardLayout.cursorColumn * 14), y + (KeyboardLayout.cursorRow * 15), 14, 15);
        graphics.drawRect((18 + (KeyboardLayout.cursorColumn * 14)) - 1, (y + (KeyboardLayout.cursorRow * 15)) - 1, 16, 17);
    }

    /**
     * Writes the four key bindings and a fifth line in the normal colour, then redraws only the
     * selected row in red on top. With showHint, two extra lines are anchored to the bottom, the
     * first touching the screen bottom and the second 19 pixels above; row 4 uses its own pair of
     * hint strings. Any exception, such as one from getKeyName, is printed and ends the drawing.
     */
    public final void drawControls(Graphics graphics) {
        try {
            int y = drawHeader(graphics, ScreenRenderer.strings[11], true);
            y += 5;
            graphics.setFont(this.boldFont);
            graphics.setColor(255, 253, 232);
            graphics.drawString(new StringBuffer().append(ScreenRenderer.strings[31]).append(": ").append(this.owner.getKeyName(this.owner.savedLeftKey)).toString(), 10, y + 0, 20);
            graphics.drawString(new StringBuffer().append(ScreenRenderer.strings[32]).append(": ").append(this.owner.getKeyName(this.owner.savedRightKey)).toString(), 10, y + 19, 20);
            graphics.drawString(new StringBuffer().append(ScreenRenderer.strings[68]).append(": ").append(this.owner.getKeyName(this.owner.savedUpKey)).toString(), 10, y + 38, 20);
            graphics.drawString(new StringBuffer().append(ScreenRenderer.strings[69]).append(": ").append(this.owner.getKeyName(this.owner.savedDownKey)).toString(), 10, y + 57, 20);
            graphics.drawString(ScreenRenderer.strings[7], 10, y + 76, 20);
            // A selected value outside 0 to 4 matches no case, so no row is highlighted.
            switch (this.selected) {
                case 0:
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(new StringBuffer().append(ScreenRenderer.strings[31]).append(": ").append(this.owner.getKeyName(this.owner.savedLeftKey)).toString(), 10, y + 0, 20);
                    if (this.showHint) {
                        graphics.setColor(255, 0, 0);
                        graphics.setFont(this.boldFont);
                        graphics.drawString(ScreenRenderer.strings[43], this.screenWidth >> 1, this.screenHeight, 33);
                        graphics.drawString(ScreenRenderer.strings[49], this.screenWidth >> 1, this.screenHeight - 19, 33);
                        break;
                    }
                    break;
                case 1:
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(new StringBuffer().append(ScreenRenderer.strings[32]).append(": ").append(this.owner.getKeyName(this.owner.savedRightKey)).toString(), 10, y + 19, 20);
                    if (this.showHint) {
                        graphics.setColor(255, 0, 0);
                        graphics.setFont(this.boldFont);
                        graphics.drawString(ScreenRenderer.strings[44], this.screenWidth >> 1, this.screenHeight, 33);
                        graphics.drawString(ScreenRenderer.strings[49], this.screenWidth >> 1, this.screenHeight - 19, 33);
                        break;
                    }
                    break;
                case 2:
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(new StringBuffer().append(ScreenRenderer.strings[68]).append(": ").append(this.owner.getKeyName(this.owner.savedUpKey)).toString(), 10, y + 38, 20);
                    if (this.showHint) {
                        graphics.setColor(255, 0, 0);
                        graphics.setFont(this.boldFont);
                        graphics.drawString(ScreenRenderer.strings[46], this.screenWidth >> 1, this.screenHeight, 33);
                        graphics.drawString(ScreenRenderer.strings[49], this.screenWidth >> 1, this.screenHeight - 19, 33);
                        break;
                    }
                    break;
                case 3:
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(new StringBuffer().append(ScreenRenderer.strings[69]).append(": ").append(this.owner.getKeyName(this.owner.savedDownKey)).toString(), 10, y + 57, 20);
                    if (this.showHint) {
                        graphics.setColor(255, 0, 0);
                        graphics.setFont(this.boldFont);
                        graphics.drawString(ScreenRenderer.strings[47], this.screenWidth >> 1, this.screenHeight, 33);
                        graphics.drawString(ScreenRenderer.strings[49], this.screenWidth >> 1, this.screenHeight - 19, 33);
                        break;
                    }
                    break;
                case 4:
                    graphics.setColor(255, 0, 0);
                    graphics.drawString(ScreenRenderer.strings[7], 10, y + 76, 20);
                    if (this.showHint) {
                        graphics.setColor(255, 0, 0);
                        graphics.setFont(this.boldFont);
                        graphics.drawString(ScreenRenderer.strings[6], this.screenWidth >> 1, this.screenHeight, 33);
                        graphics.drawString(ScreenRenderer.strings[1], this.screenWidth >> 1, this.screenHeight - 19, 33);
                        break;
                    }
                    break;
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("in strtscr ").append(ex).append("  ").append(0).toString());
        }
    }

    /**
     * Opens /fileName.languageCode.txt, reads at most 3000 bytes and counts newline characters
     * from the fourth character on. readFully throws at the end of a shorter file; that is
     * swallowed, so the buffer holds the file followed by zero bytes, which decode to characters
     * with no newline. The count is printed and returned, and stays 0 when an IOException occurs
     * before counting.
     */
    public final int countLines(String fileName) {
        int lineCount = 0;
        try {
            InputStream langStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(fileName).append(".").append(this.languageCode).append(".txt").toString());
            DataInputStream dataStream = new DataInputStream(langStream);
            String langText = "";
            byte[] buffer = new byte[3000];
            try {
                dataStream.readFully(buffer);
            } catch (Exception e) {
            }
            // Files starting with 'A' are Latin-1, all others UTF-8
            if ('A' == buffer[0]) {
                langText = new String(buffer, "ISO8859_1");
            } else {
                langText = new String(buffer, "UTF-8");
            }
            langStream.close();
            System.gc();
            // Starting at index 3 skips the first three characters; each newline is counted once
            // because the next search begins just after it.
            int startPos = 0 + 3;
            int lineEnd = langText.indexOf('\n', startPos);
            while (-1 != lineEnd) {
                lineCount++;
                startPos = lineEnd;
                lineEnd = langText.indexOf('\n', startPos + 1);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            System.out.println(ioe);
        }
        System.out.println(new StringBuffer().append("nr stringuri about:").append(lineCount).toString());
        return lineCount;
    }

    /**
     * Same file naming and decoding as countLines but with a 4000 byte buffer; stores each line
     * into lines from offset onwards and returns the next free index. The first line starts at
     * index 3 and text after the final newline is not stored, so lines needs room for offset plus
     * the number of newlines. For offset 5 and text whose lines after the first three characters
     * are ab and cd, each ending in CR LF, lines[5] is ab, lines[6] is cd and 7 is returned.
     */
    public final int loadTextLines(String fileName, String[] lines, int offset) {
        int index = offset;
        try {
            InputStream langStream = getClass().getResourceAsStream(new StringBuffer().append("/").append(fileName).append(".").append(this.languageCode).append(".txt").toString());
            DataInputStream dataStream = new DataInputStream(langStream);
            String langText = "";
            byte[] buffer = new byte[4000];
            try {
                dataStream.readFully(buffer);
            } catch (Exception e) {
            }
            // Files starting with 'A' are Latin-1, all others UTF-8
            if ('A' == buffer[0]) {
                langText = new String(buffer, "ISO8859_1");
            } else {
                langText = new String(buffer, "UTF-8");
            }
            langStream.close();
            System.gc();
            int startPos = 3;
            int lineEnd = langText.indexOf('\n', 3);
            while (-1 != lineEnd) {
                // Drops the character before '\n' (the '\r' of CRLF line endings)
                lines[index] = langText.substring(startPos, lineEnd - 1);
                // The next line begins just after the newline, so the CR skipped above is not
                // carried into it.
                startPos = lineEnd + 1;
                lineEnd = langText.indexOf('\n', startPos);
                index++;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            System.out.println(new StringBuffer().append(ioe).append(" ").append(fileName).toString());
        }
        return index;
    }
}
