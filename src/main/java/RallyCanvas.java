/*
 * Runs a MIDP racing game's single full-screen canvas as a state machine: the integer state picks
 * what paint draws and how keys are read, and pressing fire on a screen moves state to the next
 * one. Key events set held flags on the shared Game object. Outside a race those flags are acted
 * on at once through processKeyAction; during a race they are only marked pending and handled at
 * the start of the next paint. Images and per-track data are loaded one step per paint through
 * loadStep, so the splash and loading screens keep redrawing between steps. Key bindings live in
 * Settings and are mirrored in the saved*Key fields, and championship progress is written through
 * SaveStore when a race is paused or the canvas is hidden.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds all menu, loading and race navigation for the game; ScreenRenderer draws the screens and
 * Game holds race state and the held-key flags, both built in the constructor with a reference
 * back to this canvas.
 */
public final class RallyCanvas extends Canvas {

  /**
   * Current screen code: -1 is the first image-loading splash, 10 the running race and 200 the key
   * binding screen, and each other value handled in paint selects one menu or result screen. A
   * value with no drawing case, such as 18, draws nothing.
   */
  public int state = -1;
  /**
   * Static step counter kept beside menuScreen.scrollOffset: each step here matches 8 units there,
   * and the down-key limits are checked against this counter.
   */
  public static int scrollOffset = 0;
  /**
   * Device codes for the FIRE and direction game actions, read once in the constructor; menus use
   * them, while a race uses the saved*Key bindings instead.
   */
  public int fireKeyCode;
  public int leftKeyCode;
  public int rightKeyCode;
  public int upKeyCode;
  public int downKeyCode;
  public int screenWidth;
  public int screenHeight;
  /**
   * Off-screen image that paint draws into before copying it to the screen; it is only created
   * when the platform does not double-buffer, and paint checks it for null to choose the target.
   */
  public Image backBuffer;
  public ScreenRenderer menuScreen;
  public Game gameState;
  public Rally midlet;
  /**
   * Set to 1 once a key press has been acted on and cleared only on release, so a second press
   * that arrives before the matching release is ignored.
   */
  public int keyLocked = 0;
  /**
   * Counts paints spent on the logo in state 0; it is never reset here.
   */
  public int loadFrames = 0;
  /**
   * User key bindings copied from Settings by loadKeys; keyPressed and keyReleased match against
   * these during a race, and the binding screen overwrites them one at a time.
   */
  public int savedLeftKey;
  public int savedRightKey;
  public int savedFireKey;
  public int savedUpKey;
  public int savedDownKey;
  /**
   * Saved championship string read from SaveStore; when it is empty and no race is paused, the
   * main menu shows its shorter item list.
   */
  public String saveData = "";
  /**
   * Set when the binding screen stores a new key; the next release then resets the binding phase
   * and reloads every key from Settings.
   */
  public boolean keyBindingDirty = false;
  /**
   * Binding screen step: 0 browses rows, fire on a key row raises it to 1 and the same press
   * raises it to 2, and in phase 2 the next non-zero key pressed is stored for that row.
   */
  public byte keyBindPhase = 0;
  /**
   * Car tuning values that setCarType sets together; they keep these initial values until a car is
   * picked in the car menu.
   */
  public int hitSpeedLoss = 0;
  public int rivalBaseSpeed = 78644;
  public int lateralFactor = 0;
  public String carName = ScreenRenderer.strings[84];
  public String[] countryNames = {
    "Britain", "China", "France", "Germany", "Spain", "Australia"
  };
  /**
   * Step counter shared by loadImages and loadTrackData; loadImages leaves it at 7, so every
   * transition into the loading state 75 resets it to 0 first.
   */
  public int loadStep = 0;
  public int lastImageLoadStep = 7;
  public int trackLoadSteps = 3;
  public int finishFrame = 0;
  /**
   * Name used in championship save strings; it is copied from KeyboardLayout.typedName before each
   * save.
   */
  public String playerName = "player";

  /**
   * Reads the screen size and device key codes before creating the ScreenRenderer and the Game,
   * which both receive this canvas. The stored fire key is then normalised and the bindings
   * loaded; a failure there is only printed and can leave some saved*Key fields at 0. The back
   * buffer is created last, and only when the device does not double-buffer.
   */
  public RallyCanvas(Rally midlet) {
    this.midlet = midlet;
    // Full-screen mode is set before getWidth and getHeight because switching it can change the
    // canvas size they report.
    setFullScreenMode(true);
    screenWidth = getWidth();
    screenHeight = getHeight();
    fireKeyCode = getKeyCode(FIRE);
    leftKeyCode = getKeyCode(LEFT);
    rightKeyCode = getKeyCode(RIGHT);
    upKeyCode = getKeyCode(UP);
    downKeyCode = getKeyCode(DOWN);
    menuScreen = new ScreenRenderer(this);
    gameState = new Game(this);
    // A stored fire key of 8 is replaced with the device's own FIRE code. The one exception is a
    // FIRE key on the '5' key (code 53, the same value as '5'), which is stored as -5.
    if (Settings.getInt("keyFire") == 8) {
      if (getKeyCode(FIRE) == 53 || getKeyCode(FIRE) == '5')
        Settings.setInt("keyFire", -5);
      else
        Settings.setInt("keyFire", getKeyCode(FIRE));
    }
    try {
      loadKeys();
    } catch (Exception e) {
      System.out.println((new StringBuffer()).append("jkewhrkewjhr").append(e).toString());
    }
    if (!isDoubleBuffered())
      backBuffer = Image.createImage(screenWidth, screenHeight);
  }

  /**
   * Turns a key code into the label shown on the binding screen. The checks run in a fixed order
   * and the first match wins: raw codes -2, -5, -1 and -6 get the names also used for the LEFT,
   * RIGHT, UP and DOWN actions, and the digits '1' to '5' are tested before the fire check, so a
   * fire key on '5' is named "5". Game actions are looked up last.
   */
  public final String getKeyName(int keyCode) {
    try {
      if (keyCode == -2)
        return ScreenRenderer.strings[31];
      if (keyCode == -5)
        return ScreenRenderer.strings[32];
      if (keyCode == -1)
        return ScreenRenderer.strings[12];
      if (keyCode == -6)
        return ScreenRenderer.strings[30];
      if (keyCode == '1')
        return "1";
      if (keyCode == '2')
        return "2";
      if (keyCode == '3')
        return "3";
      if (keyCode == '4')
        return "4";
      if (keyCode == '5')
        return "5";
      if (keyCode == fireKeyCode || keyCode == -5)
        return ScreenRenderer.strings[70];
      if (keyCode == '6')
        return "6";
      if (keyCode == '7')
        return "7";
      if (keyCode == '8')
        return "8";
      if (keyCode == '9')
        return "9";
      if (keyCode == '#')
        return "#";
      if (keyCode == '*')
        return "*";
      // '0' and 48 are the same value, so the zero key is named with strings[38].
      if (keyCode == '0' || keyCode == 48)
        return ScreenRenderer.strings[38];
      // getGameAction throws IllegalArgumentException for a code the device does not know; the
      // catch then returns the bracketed form, so an unknown code 77 becomes "[ 77 ]". A valid
      // code with no matching action gets strings[39], a space and the number.
      if (getGameAction(keyCode) == LEFT)
        return ScreenRenderer.strings[31];
      if (getGameAction(keyCode) == RIGHT)
        return ScreenRenderer.strings[32];
      if (getGameAction(keyCode) == UP)
        return ScreenRenderer.strings[12];
      if (getGameAction(keyCode) == DOWN)
        return ScreenRenderer.strings[30];
      else
        return (new StringBuffer()).append(ScreenRenderer.strings[39]).append(" ").append(keyCode).toString();
    } catch (Exception e) {
      System.out.println((new StringBuffer()).append("asdgjh ").append(e).toString());
    }
    return (new StringBuffer()).append("[ ").append(keyCode).append(" ]").toString();
  }

  /**
   * Copies the five bindings from Settings into the saved*Key fields. When all four direction
   * bindings read 0, it stores and uses the keypad digits 4, 6, 2 and 8 (codes 52, 54, 50 and 56)
   * for left, right, up and down; the fire binding gets no default here.
   */
  public final void loadKeys() {
    savedLeftKey = Settings.getInt("keyLeft");
    savedRightKey = Settings.getInt("keyRight");
    savedFireKey = Settings.getInt("keyFire");
    savedUpKey = Settings.getInt("keyUp");
    savedDownKey = Settings.getInt("keyDown");
    if (savedLeftKey == 0 && savedRightKey == 0 && savedUpKey == 0 && savedDownKey == 0) {
      Settings.setInt("keyLeft", 52);
      Settings.setInt("keyRight", 54);
      Settings.setInt("keyUp", 50);
      Settings.setInt("keyDown", 56);
      savedLeftKey = 52;
      savedRightKey = 54;
      savedUpKey = 50;
      savedDownKey = 56;
    }
  }

  /**
   * Writes the five saved*Key fields back to Settings; it runs when the binding screen is closed
   * from its last row.
   */
  public final void saveKeys() {
    Settings.setInt("keyRight", savedRightKey);
    Settings.setInt("keyLeft", savedLeftKey);
    Settings.setInt("keyFire", savedFireKey);
    Settings.setInt("keyUp", savedUpKey);
    Settings.setInt("keyDown", savedDownKey);
  }

  // Loads the images one step per frame while the splash screen is shown.
  private void loadImages() {
    // Each paint runs one case. loadStep is only incremented after every image in the case has
    // been created, so an exception prints the step and the same case is retried on the next
    // paint. The last case does not increment; it moves on to the sound question (808) and leaves
    // loadStep at 7.
    try {
      switch (loadStep) {
      case 0:
        menuScreen.keyboardImage = Image.createImage("/k.png");
        menuScreen.headerImage = Image.createImage("/ts.png");
        RaceScreen.minimapImages[0] = Image.createImage("/0.png");
        RaceScreen.minimapImages[1] = Image.createImage("/1.png");
        RaceScreen.minimapImages[2] = Image.createImage("/2.png");
        loadStep++;
        break;

      case 1:
        gameState.carMarker = Image.createImage("/bt.png");
        RaceScreen.minimapImages[3] = Image.createImage("/3.png");
        loadStep++;
        break;

      case 2:
        gameState.skyImage = Image.createImage("/skyBg.png");
        gameState.nightSkyImage = Image.createImage("/skyBg1.png");
        RaceScreen.smokeImages[0] = Image.createImage("/st1.png");
        RaceScreen.smokeImages[1] = Image.createImage("/st2.png");
        RaceScreen.smokeImages[2] = Image.createImage("/st3.png");
        loadStep++;
        break;

      case 3:
        RaceScreen.carImages[0] = Image.createImage("/car0.png");
        RaceScreen.carImages[1] = Image.createImage("/car1.png");
        RaceScreen.carImages[2] = Image.createImage("/car2.png");
        loadStep++;
        break;

      case 4:
        RaceScreen.opponentImages[0][0] = Image.createImage("/yaircar0.png");
        RaceScreen.opponentImages[0][1] = Image.createImage("/yaircar1.png");
        RaceScreen.opponentImages[0][2] = Image.createImage("/yaircar2.png");
        RaceScreen.opponentImages[0][3] = Image.createImage("/yaircar3.png");
        RaceScreen.opponentImages[0][4] = Image.createImage("/yaircar4.png");
        loadStep++;
        break;

      case 5:
        RaceScreen.opponentImages[1][0] = Image.createImage("/gaircar0.png");
        RaceScreen.opponentImages[1][1] = Image.createImage("/gaircar1.png");
        RaceScreen.opponentImages[1][2] = Image.createImage("/gaircar2.png");
        RaceScreen.opponentImages[1][3] = Image.createImage("/gaircar3.png");
        RaceScreen.opponentImages[1][4] = Image.createImage("/gaircar4.png");
        loadStep++;
        break;

      case 6:
        RaceScreen.bannerImages[0] = Image.createImage("/banner0.png");
        RaceScreen.bannerImages[1] = Image.createImage("/banner1.png");
        RaceScreen.bannerImages[2] = Image.createImage("/banner2.png");
        RaceScreen.bannerImages[3] = Image.createImage("/banner3.png");
        RaceScreen.bannerImages[4] = Image.createImage("/banner4.png");
        Image.createImage("/panel.png");
        loadStep++;
        break;

      case 7:
        menuScreen.sunnyIcon = Image.createImage("/sunny.png");
        menuScreen.nightIcon = Image.createImage("/cloudy.png");
        // The snow icon reuses the night icon image rather than loading one of its own.
        menuScreen.snowIcon = menuScreen.nightIcon;
        menuScreen.splashImage = Image.createImage("/t.png");
        state = 808;
        break;
      }
    } catch (Exception e) {
      System.out.println((new StringBuffer()).append("here ").append(e).append(" loadCtr = ").append(loadStep).toString());
    }
  }

  // Loads the selected track's data one step per frame, then starts the race.
  private void loadTrackData() {
    // Runs one case per paint while state is 75, with the same retry on exception as loadImages.
    // Case 0 copies the tables for gameState.trackIndex into RaceScreen's current-track fields, so
    // trackIndex must be a valid row of each table; the track menu only gives 0 to 3. The final
    // case switches to the race state 10.
    try {
      switch (loadStep) {
      case 0:
        System.out.println((new StringBuffer()).append("LOADIO!").append(gameState.trackIndex).toString());
        RaceScreen.loopLength = RaceScreen.minimapOffsets[gameState.trackIndex];
        RaceScreen.skyColor = RaceScreen.skyColors[gameState.trackIndex][0];
        RaceScreen.roadLight = RaceScreen.skyColors[gameState.trackIndex][1];
        RaceScreen.roadDark = RaceScreen.skyColors[gameState.trackIndex][2];
        RaceScreen.roadSegments = RaceScreen.trackSegments[gameState.trackIndex];
        RaceScreen.sectorTable = RaceScreen.curveTables[gameState.trackIndex];
        loadStep++;
        break;

      case 1:
        // The hill image name is built from the track index, so trackIndex 2 loads "/f2.png".
        gameState.hillImage = Image.createImage((new StringBuffer()).append("/f").append(gameState.trackIndex).append(".png").toString());
        loadStep++;
        break;

      case 2:
        gameState.treeImage = Image.createImage("/f.png");
        state = 10;
        break;
      }
    } catch (Exception e) {
      System.out.println((new StringBuffer()).append("loadTrackData()").append(e).toString());
    }
  }

  /**
   * Pending in-race key work is done first, except on the binding screen, where keyPressed and
   * keyReleased handle keys directly. Drawing then goes to the back buffer when one exists. State
   * 10 is tested before the switch as the per-frame race path, and any other state picks one
   * screen.
   */
  public final void paint(Graphics g) {
    if (state != 200) {
      if (gameState.keyPending)
        processKeyAction();
      if (gameState.releasePending)
        resetKeys();
    }
    // Keeps the screen's Graphics so the back buffer can be copied onto it at the end.
    Graphics mainGraphics = g;
    if (backBuffer != null)
      g = backBuffer.getGraphics();
    if (state == 10)
      gameState.renderFrame(g);
    else
      switch (state) {
      case -1:
        loadImages();
        menuScreen.drawSplashLogo(g);
        break;

      // While sound is on, music is started on each paint in this state. Without the logo image
      // this step is skipped at once; otherwise the logo is drawn for 15 paints and the 16th paint
      // moves to the start screen.
      case 0:
        if (gameState.soundOn)
          Effects.startMusic();
        if (menuScreen.dbLogoImage == null) {
          state = 1;
          break;
        }
        loadFrames++;
        if (loadFrames > 15)
          state = 1;
        else
          menuScreen.drawLogo(g);
        break;

      case 1:
        menuScreen.drawStartScreen(g);
        break;

      // Entering the main menu releases the splash image and stops any sounds; a failure to stop
      // them is only printed.
      case 2:
        menuScreen.splashImage = null;
        try {
          Effects.stopSounds();
        } catch (Exception e) {
          System.out.println((new StringBuffer()).append("Unable to stop crash sounds--").append(e).toString());
        }
        // The longer item list is used when a race is paused or a save exists; processKeyAction
        // uses the same test to choose the row indexes, so both places must change together.
        if (gameState.inProgress || saveData != "" && saveData != null) {
          String menuItems2[] = { ScreenRenderer.strings[2], ScreenRenderer.strings[3], ScreenRenderer.strings[4], ScreenRenderer.strings[5],
            ScreenRenderer.strings[27], ScreenRenderer.strings[7], ScreenRenderer.strings[8], ScreenRenderer.strings[9]
          };
          menuScreen.drawMenuItems(g, menuItems2);
        } else {
          String menuItems1[] = { ScreenRenderer.strings[2], ScreenRenderer.strings[3], ScreenRenderer.strings[5], ScreenRenderer.strings[27],
            ScreenRenderer.strings[7], ScreenRenderer.strings[8], ScreenRenderer.strings[9]
          };
          menuScreen.drawMenuItems(g, menuItems1);
        }
        break;

      case 3:
        // Help text is read lazily into a 50-slot array and set back to null when the help screen
        // is left, so it is read again on each visit.
        if (menuScreen.helpLines == null) {
          menuScreen.helpLines = new String[50];
          menuScreen.loadTextLines("help", menuScreen.helpLines, 0);
        }
        menuScreen.drawListScreen(g, ScreenRenderer.strings[5], menuScreen.helpLines);
        break;

      case 4:
        // The about text is sized to the file's line count plus two, with the MIDlet-Name and
        // MIDlet-Version application properties as the first two lines. Its length also sets the
        // down-scroll limit for state 4.
        if (menuScreen.textLines == null) {
          menuScreen.textLines = new String[2 + menuScreen.countLines("about")];
          menuScreen.textLines[0] = midlet.getAppProperty("MIDlet-Name");
          menuScreen.textLines[1] = midlet.getAppProperty("MIDlet-Version");
          menuScreen.loadTextLines("about", menuScreen.textLines, 2);
        }
        menuScreen.drawListScreen(g, ScreenRenderer.strings[8], menuScreen.textLines);
        break;

      case 5:
        menuScreen.drawHighScores(g);
        break;

      case 31:
        String menuItems5[] = { ScreenRenderer.strings[26], ScreenRenderer.strings[23], ScreenRenderer.strings[22], ScreenRenderer.strings[93],
          ScreenRenderer.strings[24], ScreenRenderer.strings[2]
        };
        menuScreen.drawMenuItems(g, menuItems5);
        break;

      case 15:
        String menuItems4[] = { ScreenRenderer.strings[7], ScreenRenderer.strings[15], ScreenRenderer.strings[21], ScreenRenderer.strings[11],
          ScreenRenderer.strings[16], ScreenRenderer.strings[68], ScreenRenderer.strings[2]
        };
        // Items 1 and 4 get their current value appended, and item 5 shows one of two labels
        // depending on the auto-accelerate flag.
        menuItems4[1] = (new StringBuffer()).append(ScreenRenderer.strings[15]).append(gameState.soundOn ? ScreenRenderer.strings[28] : ScreenRenderer.strings[29]).toString();
        menuItems4[4] = (new StringBuffer()).append(ScreenRenderer.strings[16]).append(carName).toString();
        menuItems4[5] = gameState.autoAccel ? ScreenRenderer.strings[90] : ScreenRenderer.strings[91];
        menuScreen.drawMenuItems(g, menuItems4);
        break;

      case 17:
        String menuItems3[] = { ScreenRenderer.strings[15], ScreenRenderer.strings[28], ScreenRenderer.strings[29] };
        menuScreen.drawMenuItems(g, menuItems3);
        break;

      case 16:
        String menuItems_2[] = { ScreenRenderer.strings[16], ScreenRenderer.strings[85], ScreenRenderer.strings[84], ScreenRenderer.strings[83] };
        menuScreen.drawMenuItems(g, menuItems_2);
        break;

      case 18:
      default:
        break;

      case 19:
        menuScreen.drawLanguageMenu(g);
        break;

      case 36:
        try {
          menuScreen.drawTrackChoice(g);
        } catch (Exception e) {
          System.out.println("track error");
        }
        break;

      case 100:
        menuScreen.drawNameEntry(g);
        break;

      case 75:
        try {
          loadTrackData();
          menuScreen.drawLoading(g);
        } catch (Exception e) {
          System.out.println((new StringBuffer()).append("loader 1 error = ").append(e).toString());
          e.printStackTrace();
        }
        break;

      case 80:
        menuScreen.drawRaceResults(g);
        break;

      case 85:
        menuScreen.drawRacePoints(g);
        break;

      case 90:
        menuScreen.drawChampionshipTable(g);
        break;

      case 200:
        menuScreen.drawControls(g);
        break;

      case 700:
        menuScreen.drawExitQuestion(g);
        break;

      case 800:
        menuScreen.drawTrackRecord(g);
        break;

      case 803:
        menuScreen.drawLapChoice(g);
        break;

      case 802:
        menuScreen.drawWeather(g, true);
        break;

      case 801:
        menuScreen.drawWeather(g, false);
        break;

      case 804:
        menuScreen.drawVersion(g);
        break;

      case 807:
        String menuItems6[] = { ScreenRenderer.strings[108], ScreenRenderer.strings[110], ScreenRenderer.strings[109], ScreenRenderer.strings[112],
          ScreenRenderer.strings[114], ScreenRenderer.strings[2]
        };
        // The label of item 3 follows RaceScreen.active.
        menuItems6[3] = RaceScreen.active ? ScreenRenderer.strings[112] : ScreenRenderer.strings[113];
        menuScreen.drawMenuItems(g, menuItems6);
        break;

      case 809:
        menuScreen.drawPitStops(g);
        break;

      case 810:
        menuScreen.drawIntro(g);
        break;

      case 805:
        menuScreen.drawSetupValue(g, false);
        break;

      case 806:
        menuScreen.drawSetupValue(g, true);
        break;

      case 811:
        menuScreen.drawRaceStandings(g);
        break;

      case 808:
        menuScreen.drawSoundQuestion(g);
        break;
      }
    // When drawing went to the back buffer, the buffer is copied to the screen at 0,0 with anchor
    // 20, which is Graphics.TOP | Graphics.LEFT.
    if (g != mainGraphics)
      mainGraphics.drawImage(backBuffer, 0, 0, 20);
  }

  /**
   * Outside the binding screen this sets Game's held-key flags, and only the first matching branch
   * sets one. In menus, the device FIRE and direction codes, the raw codes -5, -3, -4, -1 and -2,
   * and the digits 5, 4, 6, 2 and 8 all count, and the action runs at once. In a race only the
   * saved bindings and those digits count, fire is never set, and the action is left for paint
   * through keyPending.
   */
  public final void keyPressed(int keyCode) {
    if (state != 200) {
      if (state != 10) {
        if (keyCode == fireKeyCode || -5 == keyCode || keyCode == '5')
          gameState.fireHeld = true;
        else if (keyCode == leftKeyCode || -3 == keyCode || keyCode == '4')
          gameState.leftHeld = true;
        else if (keyCode == rightKeyCode || -4 == keyCode || keyCode == '6')
          gameState.rightHeld = true;
        else if (keyCode == upKeyCode || -1 == keyCode || keyCode == '2')
          gameState.upHeld = true;
        else if (keyCode == downKeyCode || -2 == keyCode || keyCode == '8')
          gameState.downHeld = true;
        else
        if (keyCode == 48)
          gameState.zeroHeld = true;
        else {
          int action = getGameAction(keyCode);
          if (action == FIRE)
            gameState.fireHeld = true;
        }
        processKeyAction();
      } else {
        if (keyCode == savedLeftKey || keyCode == '4')
          gameState.leftHeld = true;
        else if (keyCode == savedRightKey || keyCode == '6')
          gameState.rightHeld = true;
        else if (keyCode == savedUpKey || keyCode == '2')
          gameState.upHeld = true;
        else if (keyCode == savedDownKey || keyCode == '8')
          gameState.downHeld = true;
        else
        if (keyCode == 48)
          gameState.zeroHeld = true;
        else {
          int action = getGameAction(keyCode);
          if (action == UP || action == '2')
            gameState.upHeld = true;
          else
          if (action == DOWN || action == '8')
            gameState.downHeld = true;
          else
          if (action == LEFT || action == '4')
            gameState.leftHeld = true;
          else
          if (action == RIGHT || action == '6')
            gameState.rightHeld = true;
        }
        gameState.keyPending = true;
      }
      // A transition that set resetRequested (pause, resume or hideNotify) makes the next key
      // event clear the direction and fire flags and both pending markers; zeroHeld is left as it
      // is. In a race this drops the key just pressed before paint can act on it, while in menus
      // processKeyAction has already run.
      if (gameState.resetRequested) {
        gameState.keyPending = false;
        gameState.releasePending = false;
        gameState.upHeld = false;
        gameState.downHeld = false;
        gameState.leftHeld = false;
        gameState.rightHeld = false;
        gameState.fireHeld = false;
        gameState.resetRequested = false;
      }
    } else {
      // Key binding screen
      if (keyLocked == 0) {
        if (keyCode == upKeyCode || keyCode == '2' || -1 == keyCode) {
          if (keyBindPhase == 0)
            if (menuScreen.selected > 0) {
              if (menuScreen.selected == 4)
                menuScreen.showHint = false;
              menuScreen.selected--;
            } else {
              menuScreen.selected = 4;
              menuScreen.showHint = false;
            }
        } else
        if (keyCode == downKeyCode || keyCode == '8' || -2 == keyCode) {
          if (keyBindPhase == 0)
            if (menuScreen.selected < 4)
              menuScreen.selected++;
            else {
              menuScreen.selected = 0;
              menuScreen.showHint = false;
            }
        } else
        if (keyCode == fireKeyCode || keyCode == '5' || -5 == keyCode)
          switch (menuScreen.selected) {
          // Row 4 closes the screen in phase 0. While hasFreeSlot finds a zero slot the screen
          // stays open with the hint shown; otherwise the bindings are saved and the options menu
          // (15) comes back with row 0 selected.
          case 4:
            if (keyBindPhase < 1) {
              if (hasFreeSlot()) {
                menuScreen.showHint = true;
                state = 200;
                break;
              }
              state = 15;
              saveKeys();
              menuScreen.selected = 0;
            }
            break;

          // Fire on rows 0 to 3 starts a binding; the block below raises the phase again in this
          // same call.
          default:
            if (keyBindPhase < 1)
              keyBindPhase = 1;
            menuScreen.showHint = true;
            break;
          }
        // Worked trace: on row 1, fire moves the phase from 0 to 1 to 2 in one press, and its
        // release unlocks. The next press, say '3' (51), is stored as keyRight and sets
        // keyBindingDirty; its release resets the phase to 0 and reloads from Settings. Codes 0
        // and '0' are never stored, and in phase 2 even fire or the up and down keys are stored as
        // bindings.
        if (keyBindPhase > 0)
          if (keyBindPhase == 1 && (keyCode == fireKeyCode || keyCode == '5' || -5 == keyCode))
            keyBindPhase++;
          else
          if (keyCode != 0 && keyCode != '0') {
            // Rows 0 to 3 map to left, right, up and down; the code goes to Settings at once and
            // into the matching saved field.
            switch (menuScreen.selected) {
            case 0:
              Settings.setInt("keyLeft", keyCode);
              savedLeftKey = keyCode;
              break;

            case 1:
              Settings.setInt("keyRight", keyCode);
              savedRightKey = keyCode;
              break;

            case 2:
              Settings.setInt("keyUp", keyCode);
              savedUpKey = keyCode;
              break;

            case 3:
              Settings.setInt("keyDown", keyCode);
              savedDownKey = keyCode;
              break;
            }
            keyBindingDirty = true;
          }
      }
      // Set on every press here, so only the first press before a release acts.
      keyLocked = 1;
    }
  }

  /**
   * Clears the same held flags that keyPressed sets, using the same key tests. In menus it unlocks
   * at once through resetKeys, and in a race it leaves that to paint through releasePending. On
   * the binding screen it unlocks directly and, after a key was stored, ends the binding step.
   */
  public final void keyReleased(int keyCode) {
    if (state != 200) {
      if (state != 10) {
        if (keyCode == fireKeyCode || -5 == keyCode || keyCode == '5')
          gameState.fireHeld = false;
        else if (keyCode == leftKeyCode || -3 == keyCode || keyCode == '4')
          gameState.leftHeld = false;
        else if (keyCode == rightKeyCode || -4 == keyCode || keyCode == '6')
          gameState.rightHeld = false;
        else if (keyCode == upKeyCode || -1 == keyCode || keyCode == '2')
          gameState.upHeld = false;
        else if (keyCode == downKeyCode || -2 == keyCode || keyCode == '8')
          gameState.downHeld = false;
        else
        if (keyCode == 48)
          gameState.zeroHeld = false;
        else {
          int action = getGameAction(keyCode);
          if (action == FIRE)
            gameState.fireHeld = false;
        }
        resetKeys();
      } else {
        if (keyCode == savedLeftKey || keyCode == '4')
          gameState.leftHeld = false;
        else if (keyCode == savedRightKey || keyCode == '6')
          gameState.rightHeld = false;
        else if (keyCode == savedUpKey || keyCode == '2')
          gameState.upHeld = false;
        else if (keyCode == savedDownKey || keyCode == '8')
          gameState.downHeld = false;
        else
        if (keyCode == 48)
          gameState.zeroHeld = false;
        else {
          int action = getGameAction(keyCode);
          if (action == UP || action == '2')
            gameState.upHeld = false;
          else
          if (action == DOWN || action == '8')
            gameState.downHeld = false;
          else
          if (action == LEFT || action == '4')
            gameState.leftHeld = false;
          else
          if (action == RIGHT || action == '6')
            gameState.rightHeld = false;
        }
        gameState.releasePending = true;
      }
      // Same reset as in keyPressed, here applied to the release event.
      if (gameState.resetRequested) {
        gameState.keyPending = false;
        gameState.releasePending = false;
        gameState.upHeld = false;
        gameState.downHeld = false;
        gameState.leftHeld = false;
        gameState.rightHeld = false;
        gameState.fireHeld = false;
        gameState.resetRequested = false;
      }
    } else {
      if (keyLocked == 1)
        keyLocked = 0;
      if (keyBindingDirty) {
        keyBindPhase = 0;
        menuScreen.showHint = false;
        loadKeys();
        keyBindingDirty = false;
      }
    }
  }

  /**
   * Acts on at most one held flag per call, in the order right, left, up, down, fire, and only
   * while keyLocked is 0; in the race only the zero key is handled. It always clears keyPending,
   * and when it was unlocked it sets keyLocked at the end even if no flag matched, so nothing more
   * happens until a release. Most screens use selected as the row index, and fire moves state
   * along the screen flow.
   */
  private void processKeyAction() {
    gameState.keyPending = false;
    if (keyLocked == 0) {
      if (state == 10) {
        // The zero key pauses the race and marks it in progress, so the main menu offers to
        // continue it. For the championship (gameType 32) a save string is also written: for
        // trackIndex 1, name "player" and score 120 it starts "1#player@120", followed by whatever
        // encodeOpponentScores returns.
        if (gameState.zeroHeld) {
          menuScreen.selected = 0;
          gameState.inProgress = true;
          if (gameState.gameType == 32) {
            playerName = KeyboardLayout.typedName;
            saveData = (new StringBuffer()).append("").append(gameState.trackIndex).append("#").append(playerName).append("@").append(gameState.score).append(gameState.encodeOpponentScores()).toString();
            System.out.println((new StringBuffer()).append("48 temp1 = ").append(saveData).toString());
            SaveStore.saveGame(saveData);
          }
          // resetRequested makes the next key event clear the held flags, and pauseTime is
          // recorded for the pause accounting done on resume.
          gameState.resetRequested = true;
          state = 2;
          gameState.pauseTime = System.currentTimeMillis();
        }
      } else if (gameState.rightHeld)
        switch (state) {
        default:
          break;

        // The setup value screens keep bodyWidth (805) and bodyHeight (806) within 20 to 70, and
        // each right press raises the value by 1.
        case 805:
          if (RaceScreen.bodyWidth < 70)
            RaceScreen.bodyWidth++;
          break;

        case 806:
          if (RaceScreen.bodyHeight < 70)
            RaceScreen.bodyHeight++;
          break;

        // Right raises the lap count with no cap here; left stops at 1.
        case 803:
          Game.totalLaps++;
          break;

        case 100:
          // Name entry receives 0 for left, 1 for right, 2 for up, 3 for down and 4 for fire
          // through KeyboardLayout.handleKey.
          KeyboardLayout.handleKey(1);
          break;

        // The weather row cycles through 0, 1 and 2 and wraps. Row 0 clears both flags, row 1 sets
        // nightMode, and row 2 sets nightMode and snowing, each with its own label string.
        case 802:
          menuScreen.selected++;
          if (menuScreen.selected > 2)
            menuScreen.selected = 0;
          switch (menuScreen.selected) {
          default:
            break;

          case 0:
            RaceScreen.label = ScreenRenderer.strings[96];
            RaceScreen.nightMode = false;
            RaceScreen.snowing = false;
            break;

          case 1:
            RaceScreen.label = ScreenRenderer.strings[95];
            RaceScreen.nightMode = true;
            RaceScreen.snowing = false;
            break;

          case 2:
            RaceScreen.label = ScreenRenderer.strings[97];
            RaceScreen.nightMode = true;
            RaceScreen.snowing = true;
            break;
          }
          break;

        // On the pit screen row 0 is the number of stops and rows 1 to 3 are the lap of each stop.
        case 809:
          switch (menuScreen.selected) {
          case 0:
            // Adding a stop, up to 3, respaces all three stop laps evenly with integer division:
            // with 10 laps, going from 1 to 2 stops gives laps 3, 6 and 10.
            if (RaceScreen.pitStops < 3) {
              RaceScreen.pitStops++;
              RaceScreen.pitStopLaps.setElementAt(new Integer(Game.totalLaps / (RaceScreen.pitStops + 1)), 0);
              RaceScreen.pitStopLaps.setElementAt(new Integer(2 * Game.totalLaps / (RaceScreen.pitStops + 1)), 1);
              RaceScreen.pitStopLaps.setElementAt(new Integer(3 * Game.totalLaps / (RaceScreen.pitStops + 1)), 2);
            }
            break;

          case 1:
            // Moving a stop later keeps it below the next stop in use, or below totalLaps - 1 when
            // it is the last stop in use. With 2 stops at laps 3 and 6, stop 1 can rise to 5.
            if (RaceScreen.pitStops <= 1) {
              if (((Integer) RaceScreen.pitStopLaps.elementAt(0)).intValue() < Game.totalLaps - 1)
                RaceScreen.pitStopLaps.setElementAt(new Integer(((Integer) RaceScreen.pitStopLaps.elementAt(0)).intValue() + 1), 0);
            } else if (((Integer) RaceScreen.pitStopLaps.elementAt(0)).intValue() < ((Integer) RaceScreen.pitStopLaps.elementAt(1)).intValue() - 1)
              RaceScreen.pitStopLaps.setElementAt(new Integer(((Integer) RaceScreen.pitStopLaps.elementAt(0)).intValue() + 1), 0);
            break;

          case 2:
            if (RaceScreen.pitStops <= 2) {
              if (((Integer) RaceScreen.pitStopLaps.elementAt(1)).intValue() < Game.totalLaps - 1)
                RaceScreen.pitStopLaps.setElementAt(new Integer(((Integer) RaceScreen.pitStopLaps.elementAt(1)).intValue() + 1), 1);
            } else if (((Integer) RaceScreen.pitStopLaps.elementAt(1)).intValue() < ((Integer) RaceScreen.pitStopLaps.elementAt(2)).intValue() - 1)
              RaceScreen.pitStopLaps.setElementAt(new Integer(((Integer) RaceScreen.pitStopLaps.elementAt(1)).intValue() + 1), 1);
            break;

          case 3:
            if (((Integer) RaceScreen.pitStopLaps.elementAt(2)).intValue() < Game.totalLaps - 1)
              RaceScreen.pitStopLaps.setElementAt(new Integer(((Integer) RaceScreen.pitStopLaps.elementAt(2)).intValue() + 1), 2);
            break;
          }
          break;

        // Track choice wraps selected over 0 to 3 and copies it straight into trackIndex.
        case 36:
          menuScreen.selected++;
          if (menuScreen.selected > 3)
            menuScreen.selected = 0;
          switch (menuScreen.selected) {
          case 0:
            gameState.trackIndex = 0;
            break;

          case 1:
            gameState.trackIndex = 1;
            break;

          case 2:
            gameState.trackIndex = 2;
            break;

          case 3:
            gameState.trackIndex = 3;
            break;
          }
          break;
        }
      else if (gameState.leftHeld)
        switch (state) {
        default:
          break;

        case 805:
          if (RaceScreen.bodyWidth > 20)
            RaceScreen.bodyWidth--;
          break;

        case 806:
          if (RaceScreen.bodyHeight > 20)
            RaceScreen.bodyHeight--;
          break;

        case 803:
          if (Game.totalLaps > 1)
            Game.totalLaps--;
          break;

        case 100:
          KeyboardLayout.handleKey(0);
          break;

        case 802:
          menuScreen.selected--;
          if (menuScreen.selected < 0)
            menuScreen.selected = 2;
          switch (menuScreen.selected) {
          default:
            break;

          case 0:
            RaceScreen.label = ScreenRenderer.strings[96];
            RaceScreen.nightMode = false;
            RaceScreen.snowing = false;
            break;

          case 1:
            RaceScreen.label = ScreenRenderer.strings[95];
            RaceScreen.nightMode = true;
            RaceScreen.snowing = false;
            break;

          case 2:
            RaceScreen.label = ScreenRenderer.strings[97];
            RaceScreen.nightMode = true;
            RaceScreen.snowing = true;
            break;
          }
          break;

        case 809:
          switch (menuScreen.selected) {
          case 0:
            // Removing a stop keeps at least 1 and leaves the stored laps as they are.
            if (RaceScreen.pitStops > 1)
              RaceScreen.pitStops--;
            break;

          case 1:
            // Moving a stop earlier keeps stop 1 at lap 1 or later, and each later stop at least
            // one lap after the stop before it.
            if (((Integer) RaceScreen.pitStopLaps.elementAt(0)).intValue() > 1)
              RaceScreen.pitStopLaps.setElementAt(new Integer(((Integer) RaceScreen.pitStopLaps.elementAt(0)).intValue() - 1), 0);
            break;

          case 2:
            if (((Integer) RaceScreen.pitStopLaps.elementAt(1)).intValue() > ((Integer) RaceScreen.pitStopLaps.elementAt(0)).intValue() + 1)
              RaceScreen.pitStopLaps.setElementAt(new Integer(((Integer) RaceScreen.pitStopLaps.elementAt(1)).intValue() - 1), 1);
            break;

          case 3:
            if (((Integer) RaceScreen.pitStopLaps.elementAt(2)).intValue() > ((Integer) RaceScreen.pitStopLaps.elementAt(1)).intValue() + 1)
              RaceScreen.pitStopLaps.setElementAt(new Integer(((Integer) RaceScreen.pitStopLaps.elementAt(2)).intValue() - 1), 2);
            break;
          }
          break;

        case 36:
          menuScreen.selected--;
          if (menuScreen.selected < 0)
            menuScreen.selected = 3;
          switch (menuScreen.selected) {
          case 0:
            gameState.trackIndex = 0;
            break;

          case 1:
            gameState.trackIndex = 1;
            break;

          case 2:
            gameState.trackIndex = 2;
            break;

          case 3:
            gameState.trackIndex = 3;
            break;
          }
          break;
        }
      else if (gameState.upHeld)
        switch (state) {
        default:
          break;

        // The exit and sound questions have two rows and wrap between 0 and 1.
        case 700:
        case 808:
          if (menuScreen.selected > 0)
            menuScreen.selected--;
          else
            menuScreen.selected = 1;
          break;

        case 807:
          if (menuScreen.selected > 0)
            menuScreen.selected--;
          else
            menuScreen.selected = 4;
          break;

        case 16:
          if (menuScreen.selected > 0)
            menuScreen.selected--;
          else
            menuScreen.selected = 2;
          break;

        case 17:
          if (menuScreen.selected > 0)
            menuScreen.selected--;
          else
            menuScreen.selected = 1;
          break;

        case 19:
          if (menuScreen.selected > 0)
            menuScreen.selected--;
          else
            menuScreen.selected = menuScreen.languageCount - 1;
          break;

        // The main menu wraps at 6 when a save exists or a race is paused, otherwise at 5; paint
        // uses the same test to pick its item list.
        case 2:
          int maxIndex = 5;
          if (gameState.inProgress || saveData != "" && saveData != null)
            maxIndex = 6;
          if (menuScreen.selected > 0)
            menuScreen.selected--;
          else
            menuScreen.selected = maxIndex;
          break;

        case 15:
          if (menuScreen.selected > 0)
            menuScreen.selected--;
          else
            menuScreen.selected = 5;
          break;

        case 31:
          if (menuScreen.selected > 0)
            menuScreen.selected--;
          else
            menuScreen.selected = 4;
          break;

        // Scrolling up moves menuScreen.scrollOffset back by 8 per step. Once it reaches 0 or
        // more, both offsets and the row are reset to 0, so the list cannot scroll past its top.
        case 4:
          menuScreen.selectedRow--;
          scrollOffset--;
          menuScreen.scrollOffset += 8;
          if (menuScreen.scrollOffset >= 0) {
            menuScreen.scrollOffset = 0;
            scrollOffset = 0;
            menuScreen.selectedRow = 0;
          }
          break;

        case 3:
        case 5:
        case 80:
        case 85:
        case 90:
        case 811:
          menuScreen.selectedRow--;
          scrollOffset--;
          menuScreen.scrollOffset += 8;
          if (menuScreen.scrollOffset >= 0) {
            menuScreen.scrollOffset = 0;
            scrollOffset = 0;
            menuScreen.selectedRow = 0;
          }
          break;

        case 100:
          KeyboardLayout.handleKey(2);
          break;

        // Pit rows wrap from 0 to pitStops, so only the rows for stops in use can be reached.
        case 809:
          if (menuScreen.selected > 0)
            menuScreen.selected--;
          else
            menuScreen.selected = RaceScreen.pitStops;
          break;
        }
      else
      if (gameState.downHeld)
        switch (state) {
        default:
          break;

        case 700:
        case 808:
          if (menuScreen.selected < 1)
            menuScreen.selected++;
          else
            menuScreen.selected = 0;
          break;

        case 807:
          if (menuScreen.selected < 4)
            menuScreen.selected++;
          else
            menuScreen.selected = 0;
          break;

        case 16:
          if (menuScreen.selected < 2)
            menuScreen.selected++;
          else
            menuScreen.selected = 0;
          break;

        case 17:
          if (menuScreen.selected < 1)
            menuScreen.selected++;
          else
            menuScreen.selected = 0;
          break;

        case 19:
          if (menuScreen.selected < menuScreen.languageCount - 1)
            menuScreen.selected++;
          else
            menuScreen.selected = 0;
          break;

        case 2:
          int maxIndex = 5;
          if (gameState.inProgress || saveData != "" && saveData != null)
            maxIndex = 6;
          if (menuScreen.selected < maxIndex)
            menuScreen.selected++;
          else
            menuScreen.selected = 0;
          break;

        case 15:
          if (menuScreen.selected < 5)
            menuScreen.selected++;
          else
            menuScreen.selected = 0;
          break;

        case 31:
          if (menuScreen.selected < 4)
            menuScreen.selected++;
          else
            menuScreen.selected = 0;
          break;

        case 4:
          if (menuScreen.selectedRow < menuScreen.textLines.length - 7)
            menuScreen.selectedRow++;
          if (scrollOffset < menuScreen.textLines.length - 7) {
            scrollOffset++;
            menuScreen.scrollOffset -= 8;
          }
          break;

        // Scrolling down stops once the step count reaches the line count minus 7: with 50 help
        // lines that is 43 steps, which leaves menuScreen.scrollOffset at -344.
        case 3:
          if (menuScreen.selectedRow < menuScreen.helpLines.length - 7)
            menuScreen.selectedRow++;
          if (scrollOffset < menuScreen.helpLines.length - 7) {
            menuScreen.scrollOffset -= 8;
            scrollOffset++;
          }
          break;

        case 5:
        case 80:
        case 85:
        case 90:
        case 811:
          // Score and result lists allow at most 5 down steps.
          if (menuScreen.selectedRow < 5)
            menuScreen.selectedRow++;
          if (scrollOffset < 5) {
            menuScreen.scrollOffset -= 8;
            scrollOffset++;
          }
          break;

        case 100:
          KeyboardLayout.handleKey(3);
          break;

        case 809:
          if (menuScreen.selected < RaceScreen.pitStops)
            menuScreen.selected++;
          else
            menuScreen.selected = 0;
          break;
        }
      else
      if (gameState.fireHeld)
        switch (state) {
        // Language entries hold a name and a code separated by a comma. The part after the first
        // comma, for example "xx" from "Name,xx", becomes languageCode, and the shared text
        // strings are reloaded with stringCount set from loadTextLines.
        case 19:
          String name = menuScreen.languageNames[menuScreen.selected];
          if (menuScreen.languageCode != name.substring(name.indexOf(',') + 1, name.length())) {
            menuScreen.languageCode = name.substring(name.indexOf(',') + 1, name.length());
            menuScreen.stringCount = menuScreen.loadTextLines("texts", ScreenRenderer.strings, 0);
          }
          state = 15;
          break;

        // The answer sets soundOn before the logo state 0, which starts the music when sound is
        // on.
        case 808:
          switch (menuScreen.selected) {
          case 0:
            gameState.soundOn = true;
            break;

          case 1:
            gameState.soundOn = false;
            break;
          }
          menuScreen.selected = 0;
          state = 0;
          break;

        // Leaving the start screen reads any saved championship from SaveStore, so the main menu
        // can offer to continue it.
        case 1:
          saveData = SaveStore.loadGame();
          Effects.playClick();
          state = 2;
          break;

        // With a save or a paused race the rows are 0 mode select, 1 continue, 2 help, 3 high
        // scores, 4 options, 5 about and 6 exit question. Without one, the continue row is absent
        // and the rest move up by one.
        case 2:
          if (gameState.inProgress || saveData != "" && saveData != null) {
            menuScreen.savedSelection = menuScreen.selected;
            switch (menuScreen.selected) {
            default:
              break;

            case 1:
              // A paused race resumes straight into state 10; the pause time is added to
              // totalPauseMillis only when countdownTicks is 2 or less.
              if (gameState.inProgress) {
                menuScreen.savedSelection = menuScreen.selected;
                state = 10;
                gameState.inProgress = false;
                gameState.resetRequested = true;
                if (gameState.countdownTicks <= 2) {
                  gameState.resumeTime = System.currentTimeMillis();
                  gameState.totalPauseMillis += gameState.accumulatePause();
                }
              } else {
                // With no paused race, the saved string is loaded into Game and then cleared in
                // SaveStore so it is used only once, and loadStep is reset for the track loader.
                try {
                  saveData = SaveStore.loadGame();
                  System.out.println((new StringBuffer()).append(" getting game from rms ").append(saveData).toString());
                } catch (Exception e) {
                  menuScreen.savedSelection = menuScreen.selected;
                  System.out.println(e);
                }
                if (saveData != null && !saveData.equals("")) {
                  gameState.loadRaceState(saveData);
                  System.gc();
                  saveData = "";
                  SaveStore.saveGame(saveData);
                  loadStep = 0;
                }
              }
              break;

            case 0:
              menuScreen.savedSelection = menuScreen.selected;
              menuScreen.selected = 0;
              state = 31;
              break;

            case 2:
              menuScreen.selected = 0;
              menuScreen.scrollOffset = 0;
              state = 3;
              break;

            case 3:
              menuScreen.selected = 0;
              menuScreen.scrollOffset = 0;
              state = 5;
              break;

            case 4:
              menuScreen.selected = 0;
              state = 15;
              break;

            case 5:
              menuScreen.selected = 0;
              menuScreen.scrollOffset = 0;
              state = 4;
              break;

            case 6:
              menuScreen.selected = 0;
              state = 700;
              break;
            }
          } else {
            menuScreen.savedSelection = menuScreen.selected;
            switch (menuScreen.selected) {
            case 0:
              menuScreen.selected = 0;
              state = 31;
              break;

            case 1:
              menuScreen.selected = 0;
              menuScreen.scrollOffset = 0;
              state = 3;
              break;

            case 2:
              menuScreen.selected = 0;
              state = 5;
              break;

            case 3:
              menuScreen.selected = 0;
              state = 15;
              break;

            case 4:
              menuScreen.selected = 0;
              menuScreen.scrollOffset = 0;
              state = 4;
              break;

            case 5:
              menuScreen.selected = 0;
              state = 700;
              break;
            }
          }
          break;

        // After the track is chosen, modes 20 and 42 get a random weather that is shown without a
        // choice (801), while mode 50 and any other mode let the player choose (802). If nextInt
        // returns Integer.MIN_VALUE, Math.abs stays negative, the remainder is -2 and no case
        // runs, so the weather already set is kept.
        case 36:
          if (menuScreen.selected == 0)
            gameState.trackIndex = 0;
          menuScreen.selected = 0;
          if (20 == gameState.gameType) {
            state = 801;
            switch (Math.abs(RaceScreen.random.nextInt()) % 3) {
            case 0:
              RaceScreen.label = ScreenRenderer.strings[96];
              RaceScreen.nightMode = false;
              RaceScreen.snowing = false;
              break;

            case 1:
              RaceScreen.label = ScreenRenderer.strings[95];
              RaceScreen.nightMode = true;
              RaceScreen.snowing = false;
              break;

            case 2:
              RaceScreen.label = ScreenRenderer.strings[97];
              RaceScreen.nightMode = true;
              RaceScreen.snowing = true;
              break;
            }
          } else if (50 == gameState.gameType)
            state = 802;
          else if (42 == gameState.gameType) {
            state = 801;
            switch (Math.abs(RaceScreen.random.nextInt()) % 3) {
            case 0:
              RaceScreen.label = ScreenRenderer.strings[96];
              RaceScreen.nightMode = false;
              RaceScreen.snowing = false;
              break;

            case 1:
              RaceScreen.label = ScreenRenderer.strings[95];
              RaceScreen.nightMode = true;
              RaceScreen.snowing = false;
              break;

            case 2:
              RaceScreen.label = ScreenRenderer.strings[97];
              RaceScreen.nightMode = true;
              RaceScreen.snowing = true;
              break;
            }
          } else
            state = 802;
          break;

        default:
          break;

        case 34:
          state = 10;
          break;

        // Mode select first drops the logo images and resets the weather to day. Row 0 picks
        // gameType 20 with 3 laps, row 1 picks 50 with the laps unchanged, and row 2 picks 42 with
        // 3 laps, all going to track choice. Row 3 picks 32 at track 0 and goes to lap choice
        // (803), and row 4 returns to the main menu.
        case 31:
          menuScreen.dbLogoImage = null;
          menuScreen.logoImage = null;
          RaceScreen.snowing = false;
          RaceScreen.nightMode = false;
          RaceScreen.label = ScreenRenderer.strings[96];
          switch (menuScreen.selected) {
          default:
            break;

          case 4:
            state = 2;
            menuScreen.selected = 0;
            break;

          case 0:
            gameState.gameType = 20;
            Game.totalLaps = 3;
            state = 36;
            break;

          case 1:
            gameState.gameType = 50;
            state = 36;
            break;

          case 2:
            gameState.gameType = 42;
            Game.totalLaps = 3;
            state = 36;
            break;

          case 3:
            gameState.gameType = 32;
            gameState.trackIndex = 0;
            state = 803;
            break;
          }
          menuScreen.selected = 0;
          break;

        case 17:
          switch (menuScreen.selected) {
          case 0:
            gameState.soundOn = true;
            menuScreen.selected = 0;
            state = 15;
            break;

          case 1:
            gameState.soundOn = false;
            menuScreen.selected = 0;
            state = 15;
            break;
          }
          break;

        case 18:
          switch (menuScreen.selected) {
          case 0:
          case 1:
            menuScreen.selected = 0;
            state = 15;
            break;
          }
          break;

        // Options rows: 0 toggles sound, 1 opens language, 2 opens key binding, 3 opens car
        // choice, 4 toggles auto-accelerate and 5 returns to the main menu.
        case 15:
          switch (menuScreen.selected) {
          case 0:
            menuScreen.selected = 0;
            gameState.soundOn = !gameState.soundOn;
            break;

          case 1:
            menuScreen.selected = 0;
            state = 19;
            break;

          case 2:
            menuScreen.selected = 0;
            state = 200;
            break;

          case 3:
            menuScreen.selected = 0;
            state = 16;
            break;

          case 4:
            gameState.autoAccel = !gameState.autoAccel;
            break;

          case 5:
            menuScreen.selected = 0;
            state = 2;
            if (gameState.inProgress)
              state = 2;
            break;
          }
          break;

        case 16:
          // Car rows 0 to 2 are passed straight to setCarType.
          setCarType(menuScreen.selected);
          menuScreen.selected = 0;
          state = 15;
          break;

        // After a result screen, championship mode advances trackIndex and goes to the track
        // record screen 800; any other mode returns to the main menu.
        case 80:
          System.out.println((new StringBuffer()).append("dsdsadsadsa").append(gameState.gameType).toString());
          if (32 == gameState.gameType) {
            System.out.println("QATAS");
            gameState.gameType = 32;
            gameState.trackIndex++;
            state = 800;
          } else {
            state = 2;
          }
          break;

        // Standings after a race of type 34 or 40 start a race of type 32 or 42 respectively,
        // reloading the track through state 75.
        case 811:
          if (gameState.gameType == 34) {
            System.out.println("QUALIF OK");
            gameState.startRace((byte) 32);
            System.gc();
            loadStep = 0;
            state = 75;
          } else if (gameState.gameType == 40) {
            gameState.startRace((byte) 42);
            System.gc();
            loadStep = 0;
            state = 75;
          }
          break;

        // The intro before a mode 42 or 32 race starts a race of type 40 or 34 first.
        case 810:
          if (42 == gameState.gameType)
            gameState.startRace((byte) 40);
          if (32 == gameState.gameType)
            gameState.startRace((byte) 34);
          System.gc();
          loadStep = 0;
          state = 75;
          break;

        // Mode 20 reloads the key bindings and starts the race straight from the weather screen;
        // other modes go on to the setup menu 807.
        case 801:
          if (20 == gameState.gameType) {
            loadKeys();
            gameState.startRace((byte) 20);
            System.gc();
            loadStep = 0;
            state = 75;
          } else {
            state = 807;
          }
          break;

        case 802:
          state = 807;
          break;

        case 803:
          state = 800;
          break;

        case 806:
          state = 807;
          break;

        case 805:
          state = 807;
          break;

        // Setup rows: 0 edits bodyHeight (806), 1 edits bodyWidth (805), 2 toggles
        // RaceScreen.active, 3 starts and 4 returns to the main menu.
        case 807:
          switch (menuScreen.selected) {
          case 0:
            state = 806;
            break;

          case 1:
            state = 805;
            break;

          case 2:
            RaceScreen.active = !RaceScreen.active;
            break;

          case 3:
            // maxSpeed drops by 983 for each unit that the average of width and height (the +
            // binds before >>) exceeds 20. Both at 20 give 142866, and both at 70 give 142866 - 50
            // * 983 = 93716.
            RaceScreen.maxSpeed = 142866 - ((RaceScreen.bodyWidth + RaceScreen.bodyHeight >> 1) - 20) * 983;
            System.out.println((new StringBuffer()).append("type:").append(gameState.gameType).toString());
            if (50 == gameState.gameType) {
              gameState.startRace((byte) 50);
              System.gc();
              loadStep = 0;
              state = 75;
            } else if (42 == gameState.gameType)
              state = 810;
            else if (32 == gameState.gameType) {
              System.out.println("gahnto");
              state = 810;
            }
            break;

          case 4:
            menuScreen.selected = 0;
            state = 2;
            break;
          }
          break;

        case 800:
          state = 801;
          break;

        case 809:
          menuScreen.selected = 0;
          state = 807;
          break;

        // Row 0 exits the MIDlet and row 1 returns to the main menu; the main menu row is restored
        // from savedSelection.
        case 700:
          switch (menuScreen.selected) {
          case 0:
            midlet.exitMIDlet();
            break;

          case 1:
            state = 2;
            break;
          }
          menuScreen.selected = menuScreen.savedSelection;
          break;

        // Leaving help or about clears the text and both scroll offsets, so the next visit starts
        // at the top.
        case 3:
          menuScreen.helpLines = null;
          menuScreen.scrollOffset = 0;
          menuScreen.selectedRow = 0;
          scrollOffset = 0;
          menuScreen.selected = menuScreen.savedSelection;
          state = 2;
          break;

        case 4:
          menuScreen.textLines = null;
          menuScreen.scrollOffset = 0;
          menuScreen.selectedRow = 0;
          scrollOffset = 0;
          menuScreen.selected = menuScreen.savedSelection;
          state = 2;
          break;

        // handleKey(4) returns true once the name is confirmed, and the next screen depends on the
        // mode: 32 goes to points (85), 20 and 42 to results (80), and 34 and 40 to standings
        // (811).
        case 100:
          boolean confirmed = KeyboardLayout.handleKey(4);
          try {
            if (confirmed) {
              if (gameState.gameType == 32) {
                playerName = KeyboardLayout.typedName;
                menuScreen.scrollOffset = 0;
                state = 85;
              } else if (gameState.gameType == 20) {
                menuScreen.scrollOffset = 0;
                state = 80;
              } else if (gameState.gameType == 34) {
                menuScreen.scrollOffset = 0;
                System.out.println("going to ccqualstats!");
                state = 811;
              } else if (gameState.gameType == 40) {
                menuScreen.scrollOffset = 0;
                System.out.println("going to qualstats!");
                state = 811;
              } else if (gameState.gameType == 42) {
                menuScreen.scrollOffset = 0;
                System.out.println("going to gprace stats!");
                state = 80;
              }
            }
          } catch (Exception e) {
            System.out.println((new StringBuffer()).append("fiund ").append(e).toString());
            e.printStackTrace();
          }
          break;

        // Leaving high scores also puts the name-entry cursor back at row 0, column 0.
        case 5:
          state = 2;
          scrollOffset = 0;
          menuScreen.selectedRow = 0;
          menuScreen.selected = menuScreen.savedSelection;
          KeyboardLayout.cursorRow = 0;
          KeyboardLayout.cursorColumn = 0;
          break;

        case 6:
          menuScreen.selected = menuScreen.savedSelection;
          state = 2;
          break;

        case 85:
          if (gameState.gameType == 32) {
            menuScreen.scrollOffset = 0;
            state = 90;
          }
          break;

        // The championship table resets ScoreTable. For mode 32 it then either resets the game for
        // the next track while trackIndex is below 3, or, after the last track, adds the score
        // under the typed name and clears the save.
        case 90:
          ScoreTable.reset();
          state = 2;
          menuScreen.scrollOffset = 0;
          if (gameState.gameType == 32)
            if (gameState.trackIndex < 3)
              try {
                gameState.resetGame();
                state = 800;
              } catch (Exception e) {
                System.out.println((new StringBuffer()).append("reset error = ").append(e).toString());
                e.printStackTrace();
              }
            else
            {
              ScoreTable.add(gameState.score, KeyboardLayout.typedName);
              saveData = "";
              SaveStore.saveGame(saveData);
            }
          break;
        }
      keyLocked = 1;
    }
  }

  /**
   * Returns true when any of Settings.slots at indexes 1 to 5 is 0; index 0 is not checked. The
   * binding screen stays open while this is true.
   */
  private static boolean hasFreeSlot() {
    for (int i = 1; i < 6; i++)
      if (Settings.slots[i] == 0)
        return true;

    return false;
  }

  /**
   * Release handling, run from keyReleased in menus and from paint during a race. It clears
   * releasePending and unlocks key actions, and after a key was stored it ends the binding step
   * and reloads all keys.
   */
  private void resetKeys() {
    gameState.releasePending = false;
    if (keyLocked == 1)
      keyLocked = 0;
    if (keyBindingDirty) {
      keyBindPhase = 0;
      menuScreen.showHint = false;
      loadKeys();
      keyBindingDirty = false;
    }
  }

  /**
   * The platform calls this when the canvas leaves the screen. A running race is paused in the
   * same way as with the zero key, championship progress is saved, and any exception is only
   * printed.
   */
  public final void hideNotify() {
    try {
      if (state == 10) {
        gameState.inProgress = true;
        gameState.resetRequested = true;
        state = 2;
        gameState.pauseTime = System.currentTimeMillis();
        if (gameState.gameType == 32) {
          playerName = KeyboardLayout.typedName;
          String temp = (new StringBuffer()).append("").append(gameState.trackIndex).append("#").append(playerName).append("@").append(gameState.score).append(gameState.encodeOpponentScores()).toString();
          System.out.println((new StringBuffer()).append("hide notify = ").append(temp).toString());
          SaveStore.saveGame(temp);
        }
      }
    } catch (Exception e) {
      System.out.println((new StringBuffer()).append("hideNotify").append(e).toString());
    }
  }

  /**
   * Sets the three tuning fields and the car name for car rows 0 to 2; any other value changes
   * nothing. Row 0 uses strings[85], row 1 strings[84] and row 2 strings[83], the same order as
   * the car menu's items.
   */
  public final void setCarType(int sel)
  {
    switch(sel)
    {
      case 0:
        this.hitSpeedLoss = 0;
        this.rivalBaseSpeed = 95749;
        this.lateralFactor = 64;
        this.carName = ScreenRenderer.strings[85];
        break;
      case 1:
        this.hitSpeedLoss = 917;
        this.rivalBaseSpeed = 100000;
        this.lateralFactor = 80;
        this.carName = ScreenRenderer.strings[84];
        break;
      case 2:
        this.hitSpeedLoss = 3538;
        this.rivalBaseSpeed = 111000;
        this.lateralFactor = 80;
        this.carName = ScreenRenderer.strings[83];
        break;
    }
  }
}
