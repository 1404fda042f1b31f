/*
 * Runs one race of a pseudo-3D driving game on a 176-pixel-wide screen: the player and nine rival
 * cars move along a looping track, the road bends with the current curve, and a HUD and a minimap
 * are drawn over it. The constructor resets the shared static race state. updateRace then advances
 * everything once per tick from the held keys, and render draws the frame from that state. Nearly
 * all state is static and shared. roadSegments, sectorTable and loopLength are never assigned in
 * this class, so they must be set before the first update or render. After a race, snapshotCars
 * copies live car data, sortByTime ranks it, and setScore and setTotalScores turn that ranking
 * into points.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions, speeds and lateral offsets are fixed-point integers: speed * 150 >> 16 gives km/h,
 * and track thresholds such as 3276800 are compared against distance in the same units.
 */
public final class RaceScreen {
    /**
     * Source of held-key flags, tuning values on canvas, images, fonts, race timing and the
     * race-over flag; every method except the static snapshotCars dereferences it.
     */
    public Game game;

    /**
     * Number of rivals; in every 10-row car array, rows 0..8 are rivals and row racerCount (9) is
     * the player's slot.
     */
    public static int racerCount = 9;
    public static int roadsideCount = 9;
    public static Random random = new Random();
    /**
     * Horizontal scroll of the hill and tree strips. updateRace wraps it by 176, and
     * drawBackground draws each strip at -176, 0 and +176 from it so the 176-wide screen stays
     * covered.
     */
    public static int bgOffset = 0;

    /**
     * Indexed by carFrame, which updateRace sets from the sign of steerSpeed.
     */
    public static Image[] carImages = new Image[3]; // 0 = steering left, 1 = straight, 2 = steering right

    /**
     * First index is the car index modulo 2, so neighbouring rows alternate between two sprite
     * sets. The second index is a distance band, from 4 for the farthest down to 0 for the
     * nearest.
     */
    public static Image[][] opponentImages = new Image[2][5];

    /**
     * Roadside sprites, chosen by the same five distance bands as the opponent cars.
     */
    public static Image[] bannerImages = new Image[5];

    /**
     * Start-line sprite, with three sizes picked by distance to the line; minimapImages has one
     * entry per game.trackIndex.
     */
    public static Image[] smokeImages = new Image[3];
    public static Image[] minimapImages = new Image[6];

    public static String label = ScreenRenderer.strings[96];

    /**
     * Championship standings. setTotalScores adds each rival's race points by matching label
     * against racerNames, then sorts the standings by value, highest first.
     */
    public static RacerEntry[] racers
            = {new RacerEntry(0, "Fisichella"),
            new RacerEntry(0, "Blomfeld"),
            new RacerEntry(0, "Bratsal"),
            new RacerEntry(0, "Makkonen"),
            new RacerEntry(0, "Trolig"),
            new RacerEntry(0, "Lloyd"),
            new RacerEntry(0, "Eisatanu"),
            new RacerEntry(0, "Zipper"),
            new RacerEntry(0, "Tenderfoot"),};

    /**
     * Points by finishing position (index 0 is first place). Only the first ten entries are used,
     * because rankOrder has ten slots.
     */
    public static int[] pointsTable = {50, 40, 35, 32, 30, 28, 26, 24, 22, 20, 19};

    /**
     * Zero means no car has finished yet. The first finisher, player or rival, stores its time
     * here once. sortByTime uses it as the base for the estimated times of unfinished cars.
     */
    public long bestTime;
    /**
     * The ground bands are spaced 382293 units apart in depth, and roadScroll stays in (-382293,
     * 0] after each render.
     */
    public static int
            roadDepth,              //y scanning depth of the road in absolute units
            roadScroll,             //road's current scanning offset relative to a particular size unit
            roadStripe,             //counter for which stripe or segment lies right next to the user
            horizonY,               //screen y coordinate of the last horizontal line drawn (starts from the horizon)
            prevHorizonY;           //y coordinate of the previous horizontal line drawn (or the horizon at the start)

    /**
     * Four pairs of left and right edge x values, one pair per row in roadPolyY. render rebuilds
     * them every frame from roadPolyBaseX plus a shift driven by the curve.
     */
    public static int[] roadPolyX = {60, 68, 50, 87, 36, 108, 0, 157};

    /**
     * Screen rows of the four polygon edges, from the horizon row 120 down to the bottom row 203.
     */
    public static int[] roadPolyY = {120, 137, 156, 203};
    public static int[] roadPolyBaseX = {82, 93, 69, 107, 49, 126, 0, 176};
    /**
     * Curve shift per row pair, applied as roadCurveScale * curveFactor >> 20. With curveFactor 96
     * the horizon row moves 60 px and the next row 30 px, while the bottom row stays put, so the
     * far end of the road bends and its base does not.
     */
    public static int[] roadCurveScale = {0x000A0000, 0x00050000, 0x00030000, 0x00000000};

    /**
     * Indexed by screen row below the horizon (projected row minus 120). The projection only draws
     * rows below 204, so indexes stay within 0..83, matching the table's 84 entries. It scales
     * curveFactor (>> 20) into a sprite's sideways skew, which shrinks to zero near the bottom of
     * the screen.
     */
    public static int[] perspectiveTable = {655360, 655360, 655360, 589824, 589824, 589824, 524288, 524288, 524288,
            458752, 458752, 458752, 445644, 432537, 419430, 406323, 393216, 393214, 383852, 374490, 365128, 355766,
            346404, 337042, 327680, 327676, 316754, 305832, 294910, 283988, 273066, 262144, 262142, 252780, 243418,
            234056, 224694, 215332, 205970, 196608, 196606, 187244, 177882, 168520, 159158, 149796, 140434, 131072,
            131068, 120146, 109224, 98302, 87380, 76458, 65536, 58248, 50967, 43686, 36405, 29124, 21843, 14562, 7281,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Curvature at the player's position, interpolated inside the current road segment. Its sign
     * gives the bend direction. It drives road bending, sprite skew, background scroll and the
     * sideways push on the car.
     */
    public static int curveFactor;

    /**
     * Running sum of the curvature column of every road segment the player has passed. The
     * constructor resets it to 0, but a lap wrap does not.
     */
    public static int accumulatedDist;

    /**
     * Road colour: index 0 normally, index 1 while snowing.
     */
    public static int[] roadColors = {-8882056, -11184811};

    /**
     * render translates the road polygons, start line, banners and opponents by this amount, then
     * undoes it before drawing the player car.
     */
    public static int roadShift;

    /**
     * carX is limited by minX, softMinX and maxX in updateRace. lapCount counts start-line
     * crossings by the player. finishTime is the player's race time when the race ends.
     */
    public static int
            carX = 82,          // car's screen x coordinate
            carY,               // car's sprite y coordinate
            lapCount,
            finishTime,
            lapTime,            // current lap time
            minLapTime;         // minimum time limit to restrict unrealistic lap times
    public static long
            lapStartMillis;     // current lap start time
    /**
     * playerRank is recomputed each tick as 1 plus the number of rivals ahead, and is frozen once
     * game.raceOver is set.
     */
    public static int
            playerRank,
            rankScore,          // score awarded for the current race position
            carFrame = 1,       // current sprite frame for drawing the car
            minX = 10,          // minimum x extent limit for the car (hard limit)
            softMinX = 20,      // minimum x extent limit for the car (soft limit)
            maxX = 144,         // maximum x extent limit for the car (hard limit)
            stretchDx = 3,      // x push-back applied when the car hits the road edge
            steerSpeed,         // current steering turn indicator and speed
            speed,              // current speed
            bodyWidth = 45,
            bodyHeight = 45;

    public static boolean active = true;

    public static int pitStops = 1;
    public static Vector pitStopLaps = new Vector(3);

    /**
     * Index into sectorTable for the player's minimap marker. It advances as distance passes each
     * row's column 0 and resets to 0 when the lap wraps.
     */
    public static int nextCheckpoint;
    /**
     * Edge braking subtracts speedStep only while speed is above speedThreshold. Edge contact
     * alone therefore stops braking after one step below the threshold: speed 40000 becomes 23616,
     * then stays there.
     */
    public static int speedStep = 16384;
    public static int speedThreshold = 32768;
    /**
     * Recomputed each update as curveFactor * 1114112 >> 6; it scales how far the background
     * scrolls while steering in a bend.
     */
    public static int curveScaled = 1114112;
    /**
     * Strength of the outward push in bends. The constructor overwrites it from
     * game.canvas.lateralFactor.
     */
    public static int lateralFactor = 48;
    /**
     * Acceleration ceiling. Each edge hit or collision lowers it by game.canvas.hitSpeedLoss, down
     * to a floor of 78643, and the constructor restores it. 124519 * 150 >> 16 shows 285 km/h; the
     * floor shows 179.
     */
    public static int maxSpeed = 124519;
    /**
     * Draw range: banners and cars are projected only when 0 < distance ahead < trackLength. The
     * nine banners start trackLength / 9 apart.
     */
    public static int trackLength = 6553600;
    /**
     * Player position along the lap, wrapped by subtracting loopLength whenever it exceeds it.
     */
    public static int distance;
    /**
     * Every car and banner position wraps at this value.
     */
    public static int loopLength;   // length of the road assuming that it is a torus
    /**
     * Row of roadSegments that contains distance; reset to 0 on a lap wrap.
     */
    public static int segmentIndex;

    /**
     * Rows read as [end position, curvature change, length], the layout of trackSegments.
     * updateRace indexes it every tick, so it must be assigned first.
     */
    public static int[][] roadSegments;

    /**
     * Four sets of {sky, light band, dark band} colours. The first set equals the defaults of
     * skyColor, roadLight and roadDark below.
     */
    public static int[][] skyColors = {{6599910, -8519936, -15099136}, {9690874, -15976444, -15099136},
            {14740209, -8519936, -15099136}, {9690874, -592754, -806866}};

    public static int skyColor = 6599910;
    public static int roadLight = -8519936;
    public static int roadDark = -15099136;

    public static int[] minimapOffsets = {80871424, 52297728, 83296256, 77660160};

    /**
     * Four tracks of road segments laid out as [end position, curvature change, length]; most rows
     * end where the previous one ended plus their length. Each track's last row has zero curvature
     * and an end far beyond the others, so the segment loop in updateRace stops on it.
     */
    public static int[][][] trackSegments = {{{3276800, 0, 6553600}, {6553600, 0, 3276800}, {9830400, -96, 3276800},
            {13107200, 96, 3276800}, {16515072, 96, 3342336}, {19791872, -96, 3276800}, {32702464, 96, 12845056},
            {35979264, -96, 3276800}, {39256064, -10, 3276800}, {42532864, 10, 3276800}, {45809664, -83, 3276800},
            {49086464, 83, 3276800}, {53936128, 96, 4849664}, {57212928, -96, 3276800}, {60489728, 49, 3276800},
            {63766528, -49, 3276800}, {74317824, 96, 10551296}, {77594624, -96, 3276800}, {655294464, 0, 655294464}},
            {{3276800, 0, 3276800}, {6619136, 96, 3342336}, {9895936, -96, 3276800}, {16515072, 96, 6619136},
            {19791872, -96, 3276800}, {23068672, 90, 3276800}, {26345472, -90, 3276800}, {29622272, -58, 3276800},
            {32899072, 58, 3276800}, {45744128, 96, 12779520}, {49020928, -96, 3276800}, {655294464, 0, 655294464}},
            {{3276800, 0, 3276800}, {14155776, 96, 10878976}, {17432576, -96, 3276800}, {20709376, 69, 3276800},
            {23986176, -69, 3276800}, {27262976, -49, 3276800}, {30539776, 49, 3276800}, {33816576, 79, 3276800},
            {37093376, -79, 3276800}, {40370176, 67, 3276800}, {43646976, -67, 3276800}, {46923776, -60, 3276800},
            {50200576, 60, 3276800}, {63635456, 96, 13434880}, {66912256, -96, 3276800}, {70189056, 79, 3276800},
            {73465856, -79, 3276800}, {76742656, -80, 3276800}, {80019456, 80, 3276800}, {655294464, 0, 655294464}},
            {{3276800, 0, 3276800}, {6553600, 70, 3276800}, {9830400, -70, 3276800}, {23134208, 96, 13303808},
            {26411008, -96, 3276800}, {33423360, -96, 6946816}, {36700160, 96, 3276800}, {40173568, 96, 3407872},
            {43450368, -96, 3276800}, {46727168, -88, 3276800}, {50003968, 88, 3276800}, {54788096, 96, 4718592},
            {58064896, -96, 3276800}, {63242240, 96, 5177344}, {66519040, -96, 3276800}, {71106560, 96, 4587520},
            {74383360, -96, 3276800}, {655294464, 0, 655294464}}};

    /**
     * Minimap rows: column 0 is the track position where the sector ends, column 1 the marker x
     * measured from the minimap's right edge, and column 2 the marker y from its top.
     */
    public static int[][] sectorTable;

    /**
     * Four tables in the same three-column shape that sectorTable is read in: position, x, y.
     */
    public static int[][][] curveTables = {{{709059, 36, 4}, {2089964, 33, 6}, {3456781, 30, 7}, {4428601, 28, 9}, {5186920, 27, 10},
            {6735045, 26, 11}, {7749476, 26, 13}, {8993581, 24, 14}, {10726260, 21, 15}, {12936124, 16, 15},
            {14222037, 15, 13}, {15356713, 14, 11}, {16984874, 12, 10}, {18795832, 10, 12}, {20230182, 8, 14},
            {21797328, 6, 16}, {23090184, 3, 17}, {24451806, 1, 18}, {25536912, 0, 20}, {25782270, 0, 22},
            {27162996, 3, 22}, {28931092, 5, 20}, {30134676, 7, 18}, {31348158, 9, 18}, {28509592, 11, 20},
            {30107184, 14, 20}, {31645120, 17, 19}, {32958810, 21, 19}, {35584820, 23, 19}, {36359004, 24, 20},
            {37374604, 24, 22}, {37992136, 25, 23}, {37799672, 26, 24}, {38884280, 27, 24}, {40503168, 30, 23},
            {41970700, 33, 21}, {42862692, 36, 20}, {43684172, 37, 19}, {45109312, 38, 17}, {46871548, 39, 14},
            {48874532, 41, 9}, {49687904, 43, 8}, {50675928, 44, 7}, {51695576, 45, 6}, {52894120, 46, 3},
            {63373748, 46, 1}, {64839468, 44, 0}, {66866888, 41, 1}, {68534976, 38, 2}, {69399008, 37, 3}},
            {{768951, 5, 8}, {2073135, 7, 10}, {3624159, 10, 12}, {5062570, 12, 14}, {6609489, 15, 16},
            {8185305, 18, 18}, {8853418, 20, 19}, {9317134, 21, 19}, {10235150, 22, 20}, {11204636, 23, 22},
            {12487919, 25, 24}, {13210189, 27, 25}, {14091264, 29, 25}, {15207828, 31, 24}, {16451676, 33, 23},
            {18263022, 36, 20}, {19183690, 38, 18}, {20326164, 40, 17}, {21648138, 42, 16}, {22930118, 44, 14},
            {23477980, 46, 13}, {23710764, 47, 12}, {24576830, 46, 11}, {25551498, 44, 9}, {26201700, 43, 8},
            {28060452, 42, 8}, {29426074, 39, 9}, {30576950, 37, 10}, {31603552, 35, 10}, {32934188, 32, 11},
            {34528004, 29, 11}, {35113364, 27, 12}, {36560468, 24, 12}, {37372592, 22, 12}, {37177380, 20, 11},
            {37672644, 19, 11}, {38040820, 18, 11}, {38507164, 18, 11}, {39767372, 16, 9}, {41046776, 14, 8},
            {42505828, 11, 6}, {43820856, 8, 4}, {45052152, 6, 3}, {46380884, 5, 1}, {47103984, 2, 0},
            {47448132, 1, 0}, {47859528, 1, 0}, {44199020, 0, 0}, {44553912, 0, 1}, {45197932, 0, 2},
            {46058936, 0, 4}, {47012908, 2, 6}, {48446404, 4, 7}},
            {{602565, 36, 11}, {1815248, 39, 10}, {3152538, 42, 9}, {4078155, 44, 8}, {4850767, 46, 8},
            {5567188, 48, 8}, {6080232, 49, 8}, {6252744, 50, 7}, {7032612, 49, 5}, {8107504, 47, 3},
            {8744402, 46, 3}, {9525518, 44, 2}, {10864315, 42, 1}, {12150198, 38, 0}, {14784509, 36, 0},
            {15863921, 33, 1}, {17277944, 31, 2}, {17827438, 28, 2}, {18739664, 26, 2}, {19488696, 24, 1},
            {20599304, 23, 1}, {21652426, 21, 2}, {22666666, 19, 3}, {24013072, 17, 5}, {25485390, 15, 7},
            {26582764, 12, 9}, {27979618, 11, 10}, {29215322, 11, 13}, {26923014, 11, 16}, {27963298, 10, 18},
            {29058020, 8, 20}, {30144310, 5, 21}, {31499506, 2, 22}, {32595306, 0, 23}, {36827444, 0, 26},
            {38007252, 2, 27}, {39214236, 5, 27}, {40581176, 8, 26}, {41912540, 11, 24}, {43317304, 13, 23},
            {44756924, 16, 22}, {46127348, 19, 20}, {47449096, 22, 19}, {48712144, 25, 18}, {49917804, 28, 17},
            {52061192, 29, 16}, {51279436, 30, 13}, {52533588, 32, 12}, {53766288, 35, 12}},
            {{1073318, 21, 4}, {1759276, 19, 5}, {2561916, 17, 5}, {3313250, 16, 6}, {4039041, 14, 6},
            {4739377, 12, 6}, {5406393, 11, 7}, {6034381, 9, 7}, {6723592, 8, 8}, {7262524, 7, 8}, {7795199, 5, 8},
            {7189616, 5, 10}, {7641652, 5, 11}, {8086775, 4, 12}, {8373714, 3, 13}, {8719643, 2, 13},
            {9010805, 2, 13}, {9333670, 1, 14}, {9724504, 0, 14}, {10100667, 0, 15}, {10595883, 0, 16},
            {11062141, 0, 18}, {11576076, 0, 19}, {12447243, 1, 20}, {12918218, 2, 20}, {13418919, 3, 20},
            {13773114, 5, 20}, {14038782, 5, 19}, {14426582, 6, 19}, {14835116, 7, 18}, {15306918, 7, 17},
            {15705079, 7, 16}, {16029620, 8, 15}, {16461213, 8, 14}, {16726883, 8, 13}, {15861867, 9, 12},
            {16079368, 9, 12}, {16279896, 10, 12}, {16523070, 11, 12}, {16799906, 11, 13}, {17095740, 12, 13},
            {17378494, 12, 14}, {17732566, 12, 15}, {18037726, 12, 16}, {18351294, 12, 17}, {18626574, 12, 17},
            {23348814, 12, 18}, {23698280, 13, 18}, {24268134, 14, 18}, {25082902, 15, 18}, {25909372, 17, 18},
            {26573070, 19, 17}, {27328564, 20, 17}, {28050940, 22, 17}, {28839986, 23, 16}, {29588300, 25, 16},
            {30351850, 27, 15}, {31022820, 28, 15}, {31606228, 30, 14}, {27702398, 31, 14}, {28149262, 32, 15},
            {28482036, 32, 16}, {28807154, 33, 16}, {29159324, 33, 17}, {29654032, 34, 17}, {30011696, 36, 17},
            {30397704, 36, 17}, {30877258, 37, 18}, {31372962, 37, 19}, {31817728, 38, 20}, {32271600, 38, 21},
            {32626444, 38, 22}, {32876176, 38, 23}, {36491216, 39, 24}, {36892704, 40, 24}, {37342360, 41, 24},
            {37897416, 42, 23}, {38593716, 43, 23}, {39302528, 44, 22}, {39805676, 46, 21}, {40312736, 47, 21},
            {40709584, 48, 20}, {41020984, 48, 19}, {41306200, 49, 19}, {41580960, 49, 18}, {43369612, 49, 17},
            {43949196, 50, 16}, {45086920, 50, 15}, {45754796, 49, 13}, {46438748, 49, 11}, {47122700, 48, 10},
            {47881236, 48, 8}, {49071720, 48, 6}, {49890108, 46, 4}, {50598976, 45, 2}, {51263888, 44, 1},
            {51876660, 43, 0}, {53026260, 42, 0}, {53692684, 40, 0}, {54418988, 39, 0}, {55483636, 37, 0},
            {56225312, 35, 0}, {57078440, 33, 1}, {57847532, 31, 1}, {58664960, 30, 1}, {59415356, 28, 2},
            {60216996, 26, 2}, {60908804, 25, 3}, {61810636, 23, 3}}};

    // per car: 0 track position, 1 speed, 2 lateral offset, 3 laps completed, 4 score for current race,
    // 5 total score, 6 lateral tilt, 7 passed loop end (boolean in an int), 8 tilt state, 9 minimap sector
    public static int[][] initialCarData = {{1769472, 21424, 13762560, 0, 0, 0, 48, 0, 0, 0},
            {1638400, 18871, -9175040, 0, 0, 0, -32, 0, 0, 0}, {1507328, 16318, 13762560, 0, 0, 0, 48, 0, 0, 0},
            {1376256, 13765, -9175040, 0, 0, 0, -32, 0, 0, 0}, {1245184, 11212, 13762560, 0, 0, 0, 48, 0, 0, 0},
            {1114112, 8659, -9175040, 0, 0, 0, -32, 0, 0, 0}, {983040, 6106, 13762560, 0, 0, 0, 48, 0, 0, 0},
            {786432, 3553, -9175040, 0, 0, 0, -32, 0, 0, 0}, {655360, 1000, 13762560, 0, 0, 0, 48, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 3, 1, 0, 0, 0}};
    /**
     * Live per-car state, in the column layout described above. The constructor refills rows 0..9
     * from initialCarData and adds game.canvas.rivalBaseSpeed to column 1. Column 2 always equals
     * column 6 * 4587520 >> 4; for example, 48 gives 13762560.
     */
    public static int[][] carData = {{1769472, 128424, 13762560, 0, 0, 0, 48, 0, 0, 0},
            {1638400, 124871, -22937600, 0, 0, 0, -80, 0, 0, 0}, {1507328, 121318, 13762560, 0, 0, 0, 48, 0, 0, 0},
            {1376256, 117765, -22937600, 0, 0, 0, -80, 0, 0, 0}, {1245184, 114212, 13762560, 0, 0, 0, 48, 0, 0, 0},
            {1114112, 110659, -22937600, 0, 0, 0, -80, 0, 0, 0}, {983040, 107106, 13762560, 0, 0, 0, 48, 0, 0, 0},
            {786432, 103553, -22937600, 0, 0, 0, -80, 0, 0, 0}, {589824, 100000, 13762560, 0, 0, 0, 48, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 3, 1, 0, 0, 0}};
    /**
     * Copy of carData made by snapshotCars for ranking, with row 9 filled from the player's own
     * fields.
     */
    public static int[][] sortedCarData = {{2097152, 128424, 13762560, 0, 0, 0, 48, 0, 0, 0},
            {1900544, 124871, -22937600, 0, 0, 0, -80, 0, 0, 0}, {1769472, 121318, 13762560, 0, 0, 0, 48, 0, 0, 0},
            {1638400, 117765, -22937600, 0, 0, 0, -80, 0, 0, 0}, {1507328, 114212, 13762560, 0, 0, 0, 48, 0, 0, 0},
            {1376256, 110659, -22937600, 0, 0, 0, -80, 0, 0, 0}, {1245184, 107106, 13762560, 0, 0, 0, 48, 0, 0, 0},
            {1114112, 103553, -22937600, 0, 0, 0, -80, 0, 0, 0}, {983040, 100000, 13762560, 0, 0, 0, 48, 0, 0, 0},
            {0, 0, 0, 0, 0, 0, 3, 1, 0, 0, 0}};
    /**
     * Only rivals' rows are updated by updateRace; at each lap crossing the time since the lap
     * start, minus paused time, is added to column 0.
     */
    public static long carTimes[][] =
            {
                    //0: total time taken
                    //1: time at the start of current lap
                    //2: time paused for current lap
                    {0, 0, 0}, {0, 0, 0},
                    {0, 0, 0}, {0, 0, 0},
                    {0, 0, 0}, {0, 0, 0},
                    {0, 0, 0}, {0, 0, 0},
                    {0, 0, 0}, {0, 0, 0}};
    /**
     * Column 0 receives the player's finishTime in row 9 and, in sortByTime, estimated finish
     * times for cars still racing.
     */
    public static long carTimeSnapshot[][] =
            {
                    {0, 0, 0}, {0, 0, 0},
                    {0, 0, 0}, {0, 0, 0},
                    {0, 0, 0}, {0, 0, 0},
                    {0, 0, 0}, {0, 0, 0},
                    {0, 0, 0}, {0, 0, 0}};
    // z position and horizontal offset of each roadside object
    public static int[][] roadsideObjects = {{8 * trackLength / 9, 64225280}, {7 * trackLength / 9, -64225280},
            {6 * trackLength / 9, 64225280}, {5 * trackLength / 9, -64225280}, {4 * trackLength / 9, 64225280},
            {3 * trackLength / 9, -64225280}, {2 * trackLength / 9, 64225280}, {1 * trackLength / 9, -64225280},
            {0 * trackLength / 9, 64225280}, {0, 0}};
    /**
     * Starting banner layout: nine objects trackLength / 9 apart on alternating sides. The
     * constructor restores roadsideObjects from it, because updateRace moves them.
     */
    public static int[][] roadsideObjectsInit = {{8 * trackLength / 9, 64225280}, {7 * trackLength / 9, -64225280},
            {6 * trackLength / 9, 64225280}, {5 * trackLength / 9, -64225280}, {4 * trackLength / 9, 64225280},
            {3 * trackLength / 9, -64225280}, {2 * trackLength / 9, 64225280}, {1 * trackLength / 9, -64225280},
            {0 * trackLength / 9, 64225280}, {0, 0}};
    /**
     * Index j names carData row j in setTotalScores. The constructor shuffles only the first nine
     * entries, so the trailing null, the player's slot, stays last.
     */
    public final static String[] racerNames = {
            "Fisichella", "Blomfeld", "Bratsal", "Makkonen",
            "Trolig", "Lloyd", "Eisatanu", "Zipper",
            "Tenderfoot", null};
    /**
     * Car indices in finishing order, where 9 is the player. It is sorted in place by sortByTime
     * and setDefaultResults.
     */
    public static int[] rankOrder = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9};
    public Random rng = new Random();
    /**
     * Set when the player's distance wraps past loopLength and cleared once the player is past the
     * start line again; it also feeds the lap and rank comparisons.
     */
    public static boolean finished = false;

    public static String speedUnit = " kmh", lapLabel = "Lap:";

    /**
     * Reused for every HUD string; setLength(0) clears it before each one.
     */
    public static StringBuffer textBuffer = new StringBuffer(16);
    public static String hudText;
    /**
     * Counts rendered frames in which the player is moving.
     */
    public static int drawFrames;
    public int skyScroll;
    public static boolean nightMode, snowing;

    /**
     * Snow streaks as {x, y, w, h}. render uses only x and y, moving them 2 right and 12 down per
     * frame and wrapping them at 176 and 204.
     */
    public int[][] particles = {{15, 160, 15, 15}, {25, 170, 15, 15}, {35, 190, 15, 15}, {45, 180, 15, 15},
            {55, 190, 15, 15}, {65, 230, 15, 15}, {75, 220, 15, 15}, {85, 240, 15, 15}, {95, 200, 15, 15},
            {105, 180, 15, 15}, {125, 170, 15, 15}, {135, 190, 15, 15}, {145, 220, 15, 15}, {155, 230, 15, 15},
            {165, 180, 15, 15}, {20, 90, 15, 15}, {30, 80, 15, 15}, {40, 110, 15, 15}, {50, 100, 15, 15},
            {60, 80, 15, 15}, {70, 60, 15, 15}, {80, 120, 15, 15}, {90, 90, 15, 15}, {100, 110, 15, 15},
            {110, 120, 15, 15}, {130, 130, 15, 15}, {140, 120, 15, 15}, {150, 100, 15, 15}, {160, 90, 15, 15},
            {170, 110, 15, 15}, {10, 90, 10, 10}, {20, 100, 10, 10}, {30, 120, 10, 10}, {40, 110, 10, 10},
            {50, 120, 10, 10}, {60, 160, 10, 10}, {70, 150, 8, 10}, {80, 170, 10, 10}, {90, 130, 10, 10},
            {100, 110, 10, 10}, {120, 100, 10, 10}, {130, 120, 10, 10}, {140, 150, 10, 10}, {150, 160, 10, 10},
            {160, 130, 10, 10}, {170, 140, 10, 10}, {180, 150, 10, 10}, {190, 180, 10, 10}, {200, 190, 10, 10},
            {210, 200, 10, 10}, {220, 210, 10, 10}, {230, 170, 10, 10}, {240, 160, 10, 10}, {15, 150, 10, 10},
            {25, 140, 10, 10}, {35, 170, 10, 10}, {45, 160, 10, 10}, {55, 130, 10, 10}, {65, 120, 10, 10},
            {75, 110, 10, 10}, {85, 90, 10, 10}, {95, 100, 10, 10}, {105, 120, 10, 10}, {125, 90, 10, 10},
            {135, 80, 10, 10}, {145, 60, 10, 10}, {155, 50, 10, 10}, {165, 70, 10, 10}, {175, 60, 10, 10},
            {185, 40, 10, 10}, {195, 70, 10, 10}, {205, 50, 10, 10}, {215, 30, 10, 10}, {225, 80, 10, 10},
            {235, 120, 10, 10}, {245, 150, 10, 10}};


    /**
     * rank, when non-null, gives the starting rankOrder and needs at least ten entries; null gives
     * the identity order 0..9.
     */
    public RaceScreen(Game game, byte mode, int[] rank) {
        this.game = game;

        distance = 0;
        System.out.println("rank :" + playerRank);
        for (int i = 0; i < rankOrder.length; i++) {
            if (rank == null) {
                rankOrder[i] = i;
            } else {
                rankOrder[i] = rank[i];
            }
            System.out.println("race type : " + game.gameType);
            // For game types 42 and 32, the player starts at the grid position of the row numbered
            // by the previous playerRank; playerRank 3 gives initialCarData[3][0] = 1376256. Other
            // types start at 0.
            if (42 == game.gameType
                    || 32 == game.gameType) {
                if (i == playerRank) {
                    distance = initialCarData[i][0];
                }
            }
            // The copy is bounded by carData's row length, so column 8 (the weave state) is
            // cleared here before the random weavers are chosen below.
            for (int k = 0; k < carData[i].length; k++) {
                if (k == 1) {
                    carData[i][k] = initialCarData[i][k] + game.canvas.rivalBaseSpeed;
                } else {
                    carData[i][k] = initialCarData[i][k];
                }
            }
            // Clears total time, lap start and paused time for every row, including the player's.
            carTimes[i][0] = carTimes[i][1] = carTimes[i][2] = 0;
        }

        bestTime = 0;
        minLapTime = 0;
        lapCount = 0;
        lapTime = 0;
        lapStartMillis = 0;
        rankScore = 0;
        speed = 0;
        steerSpeed = 0;
        carFrame = 1;
        finishTime = 0;
        carX = 64;
        carY = 197;
        nextCheckpoint = 0;
        maxSpeed = 124519;
        // All other race scalars are reset above, so a new RaceScreen starts from a fresh race
        // whatever ran before.
        lateralFactor = game.canvas.lateralFactor;

        int a, tempA, x;

        // shuffle the opponent names
        for (a = 0; a < racerNames.length - 1; a++) {
            // Swaps each of the first nine names with a different random index in 0..8. Shifting
            // right before Math.abs keeps the value above Integer.MIN_VALUE, so the modulo is
            // never negative. The null at index 9 is never picked.
            do {
                tempA = Math.abs(rng.nextInt() >> 1) % (racerNames.length - 1);
            }
            while (tempA == a);
            String tempB = racerNames[tempA];
            racerNames[tempA] = racerNames[a];
            racerNames[a] = tempB;
        }

        // Picks four random rivals to start in weave state 1. Repeats can land on the same row, so
        // between one and four cars start weaving.
        for (a = 0; a < 4; a++) {
            tempA = Math.abs(rng.nextInt() >> 1) % (racerNames.length - 1);
            carData[tempA][8] = 1;
        }

        // Copies each value rather than the row references, so roadsideObjectsInit keeps the
        // starting layout for later races.
        for (a = 0; a < roadsideObjects.length; a++) {
            for (x = 0; x < roadsideObjects[a].length; x++) {
                roadsideObjects[a][x] = roadsideObjectsInit[a][x];
            }
        }
        finished = false;
        curveFactor = 0;
        accumulatedDist = 0;
        segmentIndex = 0;
        System.out.println("RANK : " + playerRank);
    }

    /**
     * Awards points by finishing position: the car at rankOrder[i] gets pointsTable[i] as its race
     * score (column 4), which is also added to its total (column 5); the player's row 9 is
     * included. The player's own points go to game.score, for example playerRank 1 gives 50. If
     * playerRank is 0 or out of range, the throw is caught and printed, and no points are awarded.
     */
    public final void setScore() {
        try {
            rankScore = pointsTable[playerRank - 1];
            game.score += rankScore;
            for (int i = 0; i < rankOrder.length; i++) {
                carData[rankOrder[i]][4] = pointsTable[i];
                carData[rankOrder[i]][5] += pointsTable[i];
            }
        } catch (Exception e) {
            System.out.println("error in setScore = " + e);
        }
    }

    /**
     * Adds each rival's race score into the standings by name, sorts the standings with the
     * highest value first, and sets game.playerIndex to the first place whose value the player's
     * score matches or beats. With values 120, 90, 60 and a score of 95, playerIndex becomes 1. If
     * the score beats none of them, playerIndex is left unchanged.
     */
    public final void setTotalScores() {
        try {
            for (int i = 0; i < racers.length; i++) {
                // Stops at racerCount, so the player's null name is never compared.
                for (int j = 0; j < racerCount; j++) {
                    if (racers[i].label.equals(racerNames[j])) {
                        racers[i].value += carData[j][4];
                        break;
                    }
                }
            }

            // Exchange sort: each slot i ends up holding the largest remaining value.
            for (int i = 0; i < racers.length - 1; i++) {
                for (int j = i; j < racers.length; j++) {
                    if (racers[i].value < racers[j].value) {
                        RacerEntry temp = racers[i];
                        racers[i] = racers[j];
                        racers[j] = temp;
                    }
                }
            }

            for (int x = 0; x < racers.length; x++) {
                if (game.score >= racers[x].value) {
                    game.playerIndex = x;
                    break;
                }
            }
        } catch (Exception e) {
            System.out.println("set Total Scores = " + e);
        }
    }

    /**
     * Copies rows 0..8 of carData and carTimes into the snapshot arrays, then fills row 9 from the
     * player's fields. The player's position gets the same 524288 offset that updateRace uses when
     * comparing the player with rivals.
     */
    public static void snapshotCars() {
        int k;
        for (int i = 0; i < racerCount; i++) {
            for (k = 0; k < carData[i].length; k++) {
                sortedCarData[i][k] = carData[i][k];
            }
            for (k = 0; k < carTimes[i].length; k++) {
                carTimeSnapshot[i][k] = carTimes[i][k];
            }
        }

        carTimeSnapshot[racerCount][0] = finishTime;
        sortedCarData[racerCount][7] = (finished) ? 1 : 0;
        sortedCarData[racerCount][3] = lapCount;
        sortedCarData[racerCount][0] = distance + 524288;
    }

    /**
     * Ranks cars by time. Cars still racing get an estimated time; slots 0..8 of rankOrder are
     * sorted by it; the last slot is then moved to position playerRank; cars ranked behind the
     * player are held to at least the player's time; and lap counts are made to agree with that
     * order.
     */
    public final void sortByTime() {
        int i, j, k, sz;
        int i1;

        // determine total time so far for all cars
        sz = racerCount;
        // While the player still has laps to run, row 9 is estimated too.
        if (lapCount < Game.totalLaps) {
            sz++;
        }

        for (i = 0; i < sz; i++) {
            if (sortedCarData[i][3] < Game.totalLaps) {
                // A car that has wrapped but not yet reached the start line at 3276800 has only
                // that gap left. Otherwise the rest of the loop plus 3276800 remains.
                if (1 == sortedCarData[i][7] && sortedCarData[i][0] < 3276800) {
                    i1 = 3276800 - sortedCarData[i][0];
                } else {
                    i1 = (loopLength - sortedCarData[i][0]) + 3276800;
                }

                // estimated remaining laps plus the rest of the current lap
                carTimeSnapshot[i][0] =
                        bestTime
                                + ((Game.totalLaps - sortedCarData[i][3] - 1) * 180000)
                                + ((i1 * 100L) >> 16);
            }
        }

        try {
            // Both bounds stop one short of the last slot, so only slots 0..8 are sorted and slot
            // 9 keeps its entry.
            for (i = 0; i < (sortedCarData.length - 1) - 1; i++) {
                for (j = i + 1; j < (sortedCarData.length - 1); j++) {
                    if (carTimeSnapshot[rankOrder[i]][0]
                            > carTimeSnapshot[rankOrder[j]][0]) {
                        k = rankOrder[i];
                        rankOrder[i] = rankOrder[j];
                        rankOrder[j] = k;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("error in getTimeWiseSorting() = " + e);
        }
        // Takes the entry in the last slot (the player's 9 under the constructor's identity order)
        // and shifts the slots from playerRank - 1 onward down by one to insert it there. With
        // playerRank 3, slots 2..8 move to 3..9 and the entry lands in slot 2.
        int playerPos = rankOrder[racerCount];
        // remove from last index and add at given rank
        for (i = racerCount; i > (playerRank - 1); i--) {
            rankOrder[i] = rankOrder[i - 1];
        }
        rankOrder[playerRank - 1] = playerPos;

        // cars behind the player never get a better time than the player
        for (i = playerRank; i < rankOrder.length; i++) {
            // Raises the time of any car ranked behind the player to exactly finishTime.
            if (carTimeSnapshot[rankOrder[i]][0] < finishTime) {
                carTimeSnapshot[rankOrder[i]][0] += (finishTime - carTimeSnapshot[rankOrder[i]][0]);
            }
        }

        // fix the lap number if a later one surpasses the lap number of the one ahead
        for (j = 1; j < rankOrder.length; j++) {
            // A car whose leader has not finished is capped at that leader's lap count; otherwise
            // displayed laps could contradict the order.
            if (sortedCarData[rankOrder[j - 1]][3] < Game.totalLaps
                    && sortedCarData[rankOrder[j]][3] > sortedCarData[rankOrder[j - 1]][3]) {
                sortedCarData[rankOrder[j]][3] = sortedCarData[rankOrder[j - 1]][3];
            }
        }
    }

    /**
     * One simulation tick. It moves the player, counts laps and detects the finish, tracks the
     * minimap sector and road segment, interpolates the curve, applies steering and throttle,
     * pushes the car in bends, handles road-edge hits, recycles banners, moves rivals and their
     * weaving, and recomputes playerRank. Its order matters: curveFactor must be updated before
     * steering and the push read it, and playerRank is reset before the rival loop counts cars
     * ahead.
     */
    public final void updateRace() {
        distance += speed;
        // Wrapping marks finished and restarts the sector and segment scans. accumulatedDist is
        // not reset here, so it keeps its sum across laps.
        if (distance > loopLength) {
            distance -= loopLength;
            finished = true;
            nextCheckpoint = 0;
            segmentIndex = 0;
        }
        // A lap is counted only once the player, with the 524288 offset, passes 3276800 after a
        // wrap. The first such crossing just starts the lap timer; later ones record lapTime,
        // raised to at least minLapTime.
        if (finished && distance + 524288 > 3276800) {
            finished = false;
            if (lapCount != 0) {
                lapTime = (int) (System.currentTimeMillis() - lapStartMillis);
                if (lapTime < minLapTime) {
                    lapTime = minLapTime;
                }
            }
            lapStartMillis = System.currentTimeMillis();
            lapCount++;
            // By operator precedence, the race ends when the player reaches Game.totalLaps, except
            // in type 50. In types 34 and 40 it ends at the first counted crossing, because
            // lapCount is at least 1 after the increment.
            if (lapCount >= Game.totalLaps && 50 != game.gameType
                    || lapCount > 0 && (34 == game.gameType || 40 == game.gameType)) {
                finishTime = (int) (System.currentTimeMillis() - game.startTime - game.totalPauseMillis);
                // Only the first finisher sets bestTime. finishFrame 0 marks a finish by the
                // player, while rivals below use -1.
                if (0L == bestTime) {
                    bestTime = finishTime;
                    game.raceOver = true;
                    game.canvas.finishFrame = 0;
                }
            }
        }
        // Stops at the last row, so the minimap index stays in range.
        while (nextCheckpoint < sectorTable.length - 1 && sectorTable[nextCheckpoint][0] < distance) {
            nextCheckpoint++;
        }
        // Adds the curvature of each segment the player has fully passed and stops on the segment
        // that contains distance.
        while (segmentIndex < roadSegments.length && roadSegments[segmentIndex][0] < distance) {
            accumulatedDist += roadSegments[segmentIndex][1];
            segmentIndex++;
        }
        // interpolate the road curvature inside the current segment
        curveFactor = accumulatedDist - (roadSegments[segmentIndex][1] * (roadSegments[segmentIndex][0] - distance)
                / roadSegments[segmentIndex][2] - roadSegments[segmentIndex][1]);
        // steering returns to center when no direction is held
        if (!game.leftHeld && !game.rightHeld) {
            if (steerSpeed > 0) {
                steerSpeed--;
            } else if (steerSpeed < 0) {
                steerSpeed++;
            }
        }
        if (game.leftHeld && steerSpeed > -4) {
            steerSpeed--;
        }
        if (game.rightHeld && steerSpeed < 4) {
            steerSpeed++;
        }
        // Accelerates 2048 per tick, capped at maxSpeed, so 0 to 124519 takes 61 ticks. Down
        // brakes 2048, or 4096 with fire, but fire also accelerates above, so down plus fire nets
        // -2048 while under the cap.
        if (game.upHeld || game.fireHeld) {
            speed += 2048;
            if (speed > maxSpeed) {
                speed = maxSpeed;
            }
        }
        if (game.downHeld) {
            speed -= 2048;
            if (game.fireHeld) {
                speed -= 2048;
            }
            if (speed < 0) {
                speed = 0;
            }
        }
        // The background scrolls only while steering in a bend. With curveFactor 96 and steerSpeed
        // 4: curveScaled = 1671168, and 4 * 1671168 >> 21 = 3 px per tick. The result is wrapped
        // by 176.
        curveScaled = curveFactor * 1114112 >> 6;
        if (curveFactor > 0) {
            bgOffset -= steerSpeed * curveScaled >> 21;
            if (bgOffset < -176) {
                bgOffset += 176;
            }
        }
        if (curveFactor < 0) {
            bgOffset += steerSpeed * curveScaled >> 21;
            if (bgOffset > 176) {
                bgOffset -= 176;
            }
        }
        // Steering moves the car steerSpeed px per tick, but only while moving. Steering left in a
        // bend below -5 is halved by an arithmetic shift, so -1 stays -1 and -3 becomes -2.
        if (steerSpeed < 0) {
            if (speed > 0) {
                if (curveFactor < -5) {
                    carX += steerSpeed >> 1;
                } else {
                    carX += steerSpeed >> 0;
                }
            }
        } else if (steerSpeed > 0 && speed > 0) {
            carX += steerSpeed >> 0;
        }
        // the curve pushes the car towards the outside
        if (speed > 0 && (curveFactor < 0 || curveFactor > 0)) {
            if (steerSpeed != 0) {
                carX += curveFactor * -lateralFactor * (speed >> 8) >> 19;
            } else {
                carX += curveFactor * -lateralFactor * (speed >> 8) >> 18;
            }
        }
        if (steerSpeed > 0) {
            carFrame = 2;
        } else if (steerSpeed < 0) {
            carFrame = 0;
        } else {
            carFrame = 1;
        }
        // A hard hit on the left edge pushes the car back by stretchDx, brakes, lowers maxSpeed
        // and plays a sound. The car is then still below softMinX, so the soft-limit check below
        // brakes a second time in the same tick; for example, carX 8 becomes 11.
        if (carX < minX) {
            carX += stretchDx;
            if (speed > speedThreshold) {
                speed -= speedStep;
            }
            maxSpeed -= game.canvas.hitSpeedLoss;
            if (maxSpeed < 78643) {
                maxSpeed = 78643;
            }
            if (game.soundOn) {
                Effects.playSound();
            }
        }
        // The right edge has only a hard limit, and it is checked only when the car is not left of
        // softMinX.
        if (carX < softMinX) {
            if (speed > speedThreshold) {
                speed -= speedStep;
            }
        } else if (carX > maxX) {
            carX -= stretchDx;
            if (speed > speedThreshold) {
                speed -= speedStep;
            }
            maxSpeed -= game.canvas.hitSpeedLoss;
            if (maxSpeed < 78643) {
                maxSpeed = 78643;
            }
            if (game.soundOn) {
                Effects.playSound();
            }
        }
        carY = 199;
        // Once the race is over, playerRank keeps its final value, because the count below is
        // skipped after that tick.
        if (!game.raceOver) {
            playerRank = 1;
        }
        // A banner that has fallen behind the player, by less than trackLength, is moved forward
        // by trackLength, so it reappears at the far end of the draw range: rel -100 becomes
        // distance + trackLength - 100. It is then wrapped at loopLength.
        for (int i = 0; i < roadsideCount; i++) {
            int rel;
            if ((rel = roadsideObjects[i][0] - distance) < 0 && rel > -trackLength) {
                roadsideObjects[i][0] = distance + trackLength + rel;
            }
            if (roadsideObjects[i][0] > loopLength) {
                roadsideObjects[i][0] -= loopLength;
            }
        }
        for (int i = 0; i < racerCount; i++) {
            // Rivals move at a constant speed. Wrapping sets the passed-end flag (column 7) and
            // restarts the minimap sector (column 9).
            carData[i][0] += carData[i][1];
            if (carData[i][0] > loopLength) {
                carData[i][0] -= loopLength;
                carData[i][7] = 1;
                carData[i][9] = 0;
            }
            // A rival's lap counts when it passes 3276800 after a wrap. Its first lap is timed
            // from game.startTime. A rival's finish ends the race only if it is more than one lap
            // ahead of the player and no finish was recorded yet.
            if (1 == carData[i][7] && carData[i][0] > 3276800) {
                carData[i][7] = 0;
                if (0 == carData[i][3]) {
                    carTimes[i][1] = game.startTime;
                }
                carTimes[i][0] += System.currentTimeMillis() - carTimes[i][1] - carTimes[i][2];
                carTimes[i][2] = 0L;
                carTimes[i][1] = System.currentTimeMillis();
                if (++carData[i][3] >= Game.totalLaps && carData[i][3] - lapCount > 1 && 0L == bestTime) {
                    bestTime = carTimes[i][0];
                    game.raceOver = true;
                    // -1 lets the rank count below run once more in this tick after the race ends;
                    // the check after the loop then sets it to 0.
                    game.canvas.finishFrame = -1;
                }
            }
            while (carData[i][9] < sectorTable.length - 1 && sectorTable[carData[i][9]][0] < carData[i][0]) {
                carData[i][9]++;
            }
            // Distance ahead of the player, wrapped into [0, loopLength), used for the weaving
            // window.
            int rel;
            if ((rel = carData[i][0] - distance) < 0) {
                rel += loopLength;
            }
            // cars just ahead of the player weave across the road
            if (rel < 1966080 && rel > 655360) {
                if (1 == carData[i][8]) {
                    if (carData[i][6] < 48) {
                        carData[i][6] += 4;
                    } else if ((Math.abs(rng.nextInt()) >> 1) % 10 > 7) {
                        carData[i][8] = (Math.abs(rng.nextInt()) >> 1) % 30;
                    } else {
                        carData[i][8] = -1;
                    }
                } else if (-1 == carData[i][8]) {
                    if (carData[i][6] > -32) {
                        carData[i][6] -= 2;
                    } else if ((Math.abs(rng.nextInt()) >> 1) % 10 > 7) {
                        carData[i][8] = (Math.abs(rng.nextInt()) >> 1) % 30;
                    } else {
                        carData[i][8] = 1;
                    }
                } else if (carData[i][8] > 1) {
                    carData[i][8]--;
                }
                // Converts tilt into lateral offset; 48 gives 13762560 and -32 gives -9175040,
                // matching the starting grid.
                carData[i][2] = carData[i][6] * 4587520 >> 4;
            }
            // A rival is ahead if its laps plus its wrap flag exceed the player's lapCount plus
            // finished. On a tie, it is ahead if its position is beyond distance + 524288.
            if ((!game.raceOver || game.raceOver && -1 == game.canvas.finishFrame)
                    && (carData[i][3] + carData[i][7] > lapCount + (finished ? 1 : 0)
                    || carData[i][3] + carData[i][7] == lapCount + (finished ? 1 : 0)
                    && carData[i][0] > distance + 524288)) {
                playerRank++;
            }
        }
        if (game.raceOver && -1 == game.canvas.finishFrame) {
            game.canvas.finishFrame = 0;
        }
    }

    /**
     * Builds fallback results with the player first. Slot 0 gets the player's 9 and slot 9 gets
     * car 0. The player's time is bestTime, and each following car gets the previous time plus a
     * random 0..999 ms. With playerRank 1 the loop for cars ahead does not run.
     */
    public final void setDefaultResults() {
        System.out.println("makhtoob");
        playerRank = 1;
        for (int i = 0; i < rankOrder.length; i++) {
            rankOrder[i] = i;
        }
        rankOrder[playerRank - 1] = 9;
        rankOrder[9] = playerRank - 1;
        carTimeSnapshot[9][0] = bestTime;
        System.out.println("pTime:" + bestTime);
        for (int i = playerRank - 2; i >= 0; i--) {
            carTimeSnapshot[rankOrder[i]][0] = carTimeSnapshot[rankOrder[i + 1]][0] - (Math.abs(rng.nextInt()) >> 1) % 1000;
        }
        for (int i = playerRank; i < rankOrder.length; i++) {
            carTimeSnapshot[rankOrder[i]][0] = carTimeSnapshot[rankOrder[i - 1]][0] + (Math.abs(rng.nextInt()) >> 1) % 1000;
        }
    }

    /**
     * Draws one frame in layers: background, striped ground bands, the road polygon bent by
     * curveFactor, start line, banners, opponents (testing each for collision), player car, snow,
     * HUD text, then minimap markers. Drawing also has game effects: each overlapping opponent
     * cuts speed and maxSpeed, and roadScroll and roadStripe advance here.
     */
    public final void render(Graphics g) {
        drawBackground(g);
        int centY = 120;
        int size;

        ///// draw the road
        g.translate(0, centY);
        horizonY = centY;

        // The scroll advances by speed * 4. Each whole 382293 step bumps roadStripe, which flips
        // the stripe parity so bands seem to move toward the viewer. roadDepth stays in (0,
        // 382293] for the first band.
        roadScroll -= (speed << 2);
        while (roadScroll < -382293) {
            roadScroll += 382293;
            roadStripe++;
        }
        roadDepth = roadScroll + 382293;

        // Twelve bands. Each band's top row is 27525120 / (depth + 1) below the translated
        // horizon, and it is filled down to the previous band's top; a depth of 382293 gives row
        // 71. The band that starts at the horizon is filled to the screen bottom.
        for (size = 0; size < 12; size++) {
            prevHorizonY = horizonY;
            horizonY = 27525120 / (roadDepth + 1);

            //alternate colors
            g.setColor(((size + roadStripe) % 2) == 0 ? roadLight : roadDark);

            if (roadDepth > 0) {
                int end = horizonY;
                g.fillRect(0, end, 176, prevHorizonY - end);
            }

            roadDepth += 382293; // next depth & road stripe position
        }

        // Fills from the horizon down to the last band top, so no gap shows between the farthest
        // band and the horizon.
        g.setColor(roadDark);
        g.fillRect(0, 0, 176, horizonY);
        g.translate(0, -centY);
        int jj, z0;
        jj = 0;
        while (jj < roadPolyBaseX.length) {
            // z0 shifts both edges of a row equally, so the road keeps its width while bending.
            // With curveFactor 96, the horizon row's edges become 82+60 and 93+60.
            z0 = (roadCurveScale[jj >> 1] * curveFactor >> 20);
            roadPolyX[jj + 0] = z0 + roadPolyBaseX[jj + 0];
            roadPolyX[jj + 1] = z0 + roadPolyBaseX[jj + 1];
            jj += 2;
        }
        g.translate(roadShift, 0);
        if (!snowing) {
            g.setColor(roadColors[0]);
        } else {
            g.setColor(roadColors[1]);
        }
        // Each pair of triangles fills one trapezoid between adjacent polygon rows, giving three
        // road bands from row 120 to 203.
        g.fillTriangle(roadPolyX[0], roadPolyY[0], roadPolyX[1], roadPolyY[0], roadPolyX[3], roadPolyY[1]);
        g.fillTriangle(roadPolyX[0], roadPolyY[0], roadPolyX[3], roadPolyY[1], roadPolyX[2], roadPolyY[1]);

        g.fillTriangle(roadPolyX[2], roadPolyY[1], roadPolyX[3], roadPolyY[1], roadPolyX[5], roadPolyY[2]);
        g.fillTriangle(roadPolyX[2], roadPolyY[1], roadPolyX[5], roadPolyY[2], roadPolyX[4], roadPolyY[2]);

        g.fillTriangle(roadPolyX[4], roadPolyY[2], roadPolyX[5], roadPolyY[2], roadPolyX[7], roadPolyY[3]);
        g.fillTriangle(roadPolyX[4], roadPolyY[2], roadPolyX[7], roadPolyY[3], roadPolyX[6], roadPolyY[3]);
        if (speed > 0) {
            drawFrames++;
        }
        // start line
        if (distance < 3276800) {
            // Projects the start line with the same 27525120 / (d + 1) rule as the ground. dis
            // 655360 gives row 161, a half width of 52756480 / 655361 = 80, and a skew read from
            // perspectiveTable[41]. It is skipped once the line falls below row 204.
            int dis = 3276800 - distance;
            int caret = centY + 27525120 / (dis + 1);
            if (caret < 204) {
                int horizontalSkew = 82 + ((curveFactor * perspectiveTable[caret - centY]) >> 20);
                int smokeIndex;
                // Smoke size: index 2 beyond trackLength / 4 (1638400), 1 beyond trackLength / 8,
                // and 0 nearer.
                if (dis > (trackLength >> 2)) {
                    smokeIndex = 2;
                } else if (dis > (trackLength >> 3)) {
                    smokeIndex = 1;
                } else {
                    smokeIndex = 0;
                }
                int halfWidth = 52756480 / (dis + 1);
                g.drawImage(smokeImages[smokeIndex], horizontalSkew - halfWidth, caret, 0x21);
                g.setColor(0xffffff);
                g.drawLine(horizontalSkew - halfWidth, caret, horizontalSkew + halfWidth, caret + 0);
            }
        }

        // roadside objects
        for (size = 0; size < roadsideCount; size++) {
            int caret;
            // Banners are projected only when ahead of the player and within trackLength. The
            // lateral offset divided by depth spreads them outward as they near: 64225280 at depth
            // 655360 gives 97 px right of centre x 82.
            if ((caret = (roadsideObjects[size][0] - distance)) > 0 && caret < trackLength) {
                int roadEnd = centY + 27525120 / (caret + 1);
                if (roadEnd < 204) {
                    int horizontalSkew = 82
                            + (roadsideObjects[size][1] / (caret + 1))
                            + ((curveFactor * perspectiveTable[roadEnd - centY]) >> 20);
                    int carAccent;
                    // Sprite size band by depth: beyond 1638400 uses index 4, beyond 1179648 uses
                    // 3, beyond 917504 uses 2, beyond 655360 uses 1, otherwise 0.
                    if (caret > 1638400) {
                        carAccent = 4;
                    } else if (caret > 1179648) {
                        carAccent = 3;
                    } else if (caret > 917504) {
                        carAccent = 2;
                    } else if (caret > 655360) {
                        carAccent = 1;
                    } else {
                        carAccent = 0;
                    }
                    g.drawImage(bannerImages[carAccent], horizontalSkew, roadEnd, 0x21);
                }
            }
        }

        // opponent cars
        for (size = 0; size < racerCount; size++) {
            int caret;
            // Rival depth is wrapped like in updateRace, so a rival just past the loop end still
            // shows ahead.
            if ((caret = (carData[size][0] - distance)) < 0) {
                caret += loopLength;
            }
            if ((caret > 0) && (caret < trackLength)) {
                int roadEnd = centY + 27525120 / (caret + 1);
                if (roadEnd < 204) {
                    int horizontalSkew = 82
                            + (carData[size][2] / (caret + 1))
                            + ((curveFactor * perspectiveTable[roadEnd - centY]) >> 20);
                    int carAccent;
                    if (caret > 1638400) {
                        carAccent = 4;
                    } else if (caret > 1179648) {
                        carAccent = 3;
                    } else if (caret > 917504) {
                        carAccent = 2;
                    } else if (caret > 655360) {
                        carAccent = 1;
                    } else {
                        carAccent = 0;
                    }
                    // Anchor 0x21 is HCENTER | BOTTOM, so roadEnd is the sprite's base row.
                    g.drawImage(opponentImages[size % 2][carAccent], horizontalSkew, roadEnd, 0x21);
                    // A hit is when the rival's base row lies within the upper half of the player
                    // sprite, extended by 9 px, and the two centres are closer than the sum of
                    // their half widths. It is tested every frame they overlap, so a lasting
                    // overlap cuts speed again each frame.
                    if (roadEnd < carY && roadEnd > -9 + carY - (carImages[carFrame].getHeight() >> 1)
                            && Math.abs(horizontalSkew - carX) < (carImages[carFrame].getWidth() >> 1)
                            + (opponentImages[size % 2][carAccent].getWidth() >> 1)) {
                        System.out.println("Crashio!!");
                        // Quarters speed and lowers maxSpeed to no less than 78643.
                        speed >>= 2;
                        maxSpeed -= game.canvas.hitSpeedLoss;
                        if (maxSpeed < 78643) {
                            maxSpeed = 78643;
                        }
                        if (game.soundOn) {
                            Effects.playSound();
                        }
                    }
                }
            }
        }

        // Undoes the roadShift translation, so the player car is drawn at carX unshifted.
        g.translate(-roadShift, 0);
        g.drawImage(carImages[carFrame], carX, carY, 0x21);

        if (snowing) {
            g.setColor(0xaaaaaa);
            for (int j = 0; j < particles.length; j++) {
                // Each streak moves 2 right and 12 down per frame, wrapping within 176 by 204.
                particles[j][0] += 2;
                particles[j][1] += 12;
                if (particles[j][0] >= 176) {
                    particles[j][0] -= 176;
                }
                if (particles[j][1] >= 204) {
                    particles[j][1] -= 204;
                }
                g.drawLine(particles[j][0], particles[j][1], particles[j][0] + 4, particles[j][1] + 10);
            }
        }

        g.setClip(0, 0, 176, 204);

        g.setColor(0xff, 0, 0);

        // Example: speed 65536 shows 150 kmh.
        int speedKmh = (speed * 150) >> 16;                // actual speed in kmh

        g.setFont(game.largeFont);

        textBuffer.setLength(0);
        textBuffer.append(speedKmh);
        textBuffer.append(speedUnit);
        hudText = textBuffer.toString();
        g.drawString(hudText, 5, 1, 0x14);

        textBuffer.setLength(0);
        textBuffer.append(lapLabel);
        // Game types 50, 34 and 40 show speed and time only, with no lap counter or position.
        if (50 != game.gameType
                && 34 != game.gameType
                && 40 != game.gameType) {
            // draw current lap number
            if (lapCount >= Game.totalLaps) {
                textBuffer.append(Game.totalLaps);
                textBuffer.append("/");
                textBuffer.append(Game.totalLaps);
            } else {
                textBuffer.append(lapCount + 1);
                textBuffer.append("/");
                textBuffer.append(Game.totalLaps);
            }

            hudText = textBuffer.toString();
            g.drawString(hudText, 5, 25, 0x14);

            // draw current racing position
            textBuffer.setLength(0);
            textBuffer.append(playerRank);
            textBuffer.append("/");
            // Shown as a position out of racerCount + 1 cars, rivals plus the player.
            textBuffer.append(racerCount + 1);
            hudText = textBuffer.toString();
            g.drawString(hudText, 170, 1, 0x18);
        }

        // display race time
        if (game.countdownTicks <= 2) {
            long raceMillis = System.currentTimeMillis() - game.startTime - game.totalPauseMillis;
            g.setFont(game.smallFont);
            g.setColor(0, 0, 0);
            g.drawString(Game.formatTime(raceMillis), 8, 43, 0x14);
        }

        hudText = null;

        // minimap with a marker for every car
        g.drawImage(minimapImages[game.trackIndex], 120, 25, 0x14);
        int markerX, markerY;
        for (int i = 0; i < racerCount; i++) {
            markerX = 120 + (minimapImages[game.trackIndex].getWidth() - sectorTable[carData[i][9]][1]) - 3;
            markerY = 25 + (sectorTable[carData[i][9]][2] - 3);
            g.setClip(markerX, markerY, 7, 6);
            g.clipRect(markerX, markerY, 7, 6);
            g.drawImage(game.carMarker, markerX - 21, markerY, 0x14);
        }

        markerX = 120 + (minimapImages[game.trackIndex].getWidth() - sectorTable[nextCheckpoint][1]) - 3;
        markerY = 25 + (sectorTable[nextCheckpoint][2] - 3);
        g.setClip(markerX, markerY, 7, 6);
        g.clipRect(markerX, markerY, 7, 6);
        g.drawImage(game.carMarker, markerX - 14, markerY, 0x14);

        // Restores the full-screen clip that the marker loop narrowed.
        g.setClip(0, 0, 176, 204);
    }

    /**
     * Draws the sky and the scrolling background before the road.
     */
    private void drawBackground(Graphics g) {
        // clear screen to sky color
        g.setColor(skyColor);
        // Clears only the sky area above the horizon row 120; the road layers cover the rest.
        g.fillRect(0, 0, 176, 120);

        // scroll and draw sky
        skyScroll++;
        // The sky image is drawn at skyScroll and skyScroll - 176, so the two copies always span
        // the screen as it wraps from 176 back to 0.
        if (skyScroll > 176) {
            skyScroll = 0;
        }
        if (!nightMode) {
            g.drawImage(game.skyImage, skyScroll, 0, 0x14);
            g.drawImage(game.skyImage, skyScroll - 176, 0, 0x14);
        } else {
            g.drawImage(game.nightSkyImage, skyScroll, 0, 0x14);
            g.drawImage(game.nightSkyImage, skyScroll - 176, 0, 0x14);
        }

        // Anchor 0x24 is BOTTOM | LEFT, so each strip's base sits on the horizon. The three copies
        // cover any bgOffset in [-176, 176].
        g.drawImage(game.hillImage, -176 + bgOffset, 120, 0x24);
        g.drawImage(game.hillImage, bgOffset, 120, 0x24);
        g.drawImage(game.hillImage, 176 + bgOffset, 120, 0x24);

        g.drawImage(game.treeImage, -176 + bgOffset, 120, 0x24);
        g.drawImage(game.treeImage, bgOffset, 120, 0x24);
        g.drawImage(game.treeImage, 176 + bgOffset, 120, 0x24);
    }
}
