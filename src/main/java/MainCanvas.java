/*
 * Drives a keypad game on a full-screen MIDP canvas: it loads resources, builds the menus, keeps
 * progress in a record store and runs a state machine on its own thread. run() steps through
 * runState: 1 shows the canvas and restarts run on a new thread, 2 loads everything, 3 is the menu
 * loop, 4 loads a level and 5 plays it. Key events only store pendingKey or go straight to the
 * LevelScreen. The loop consumes pendingKey, and menu choices come back through onButton, which
 * swaps screens with setScreen and sets runState. paint() picks what to draw from screenState and
 * the current ListMenu's flag bits.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class MainCanvas extends FullCanvas implements Runnable
{
   /**
    * Time after which the menu loop starts music 0. Long.MAX_VALUE means nothing is pending;
    * handleResume sets it to one second after the canvas is shown again.
    */
   public long idleTimeout;
   /**
    * Height of the side panel behind menus, set in run() to the canvas height minus 62, so a
    * 208-pixel canvas gives 146.
    */
   private int panelHeight;
   /**
    * Height limit for level pages and the settings screen, ten pixels less than panelHeight.
    */
   private int menuY;
   public static String[] texts;
   public static String[] goalTexts;
   public static String[] missTexts;
   public static String[] scriptTexts;
   public static String[][] questionTexts;
   /**
    * Questions of the record on screen. It is set to null once the last one is shown, or straight
    * away when there is only one.
    */
   private String[] currentQuestions;
   private int questionIndex;
   /**
    * Level being played, counted over both parts: indexes below firstPartLevels belong to the
    * first part and the rest to the second.
    */
   public static int currentLevel = 0;
   public static GMIDlet midlet;
   public static LevelScreen game;
   public final Display display;
   /**
    * Total level count, replaced by a byte read from "/l" in run(); firstPartLevels is read right
    * after it.
    */
   public static int levelCount = 1;
   public static int firstPartLevels = levelCount;
   /**
    * State of run(): 1 start, 2 loading, 3 menu loop, 4 load a level, 5 play loop. Any other value
    * except -1 just spins the outer loop, and -1 ends it and destroys the MIDlet.
    */
   public static int runState = 1;
   public MenuItem continueButton;
   public MenuItem exitButton;
   public MenuItem helpButton;
   public MenuItem aboutButton;
   public MenuItem infoButton;
   public MenuItem playButton;
   public MenuItem questionButton;
   public MenuItem settingsButton;
   public MenuItem levelsButton;
   public MenuItem startButton;
   /**
    * One byte per level. onButton refuses to start a level holding 0, unlocking sets 1, and
    * finishing a level that holds 1 sets 2.
    */
   public static byte[] levelProgress;
   /**
    * Widest level label measured by createLevelPage; the value only grows.
    */
   public static int maxLabelWidth;
   private MenuItem quitButton;
   private MenuItem soundOption;
   private MenuItem speedOption;
   private MenuItem saveButton;
   private MenuItem languageSelector;
   public static int languageCount = 1;
   /**
    * Index into languageNames; it selects the "/text__" and "/sp__" resources and is the first
    * byte of the save record.
    */
   public static int languageIndex = 0;
   public static String[] languageNames;
   public byte[][] slotData;
   public ListMenu mainMenu;
   public ListMenu pauseMenu;
   public ListMenu currentScreen;
   private ListMenu languageMenu;
   /**
    * Selects the paint branch: -3 splash image, -1 loading scene, 1 the running game, 2 the
    * current ListMenu.
    */
   public int screenState;
   private ListMenu lastScreen;
   private ListMenu previousScreen;
   private Image splashImage;
   /**
    * Loading is not finished before this time, so the splash and loading scene stay up for at
    * least two seconds.
    */
   public long splashDeadline;
   /**
    * Counts 0 to 7, advancing by one on every paint.
    */
   public static byte animFrame;
   /**
    * The two help pages as item vectors; textPage is the one on screen, paged by the menu loop.
    */
   private Vector[] textPages;
   private int textPage;
   private long[] bestTimes;
   private String[] savedNames;
   private ListMenu pendingScreen;
   public static byte listCursorSpriteId;
   public static byte effectSpriteId;
   public static byte levelCursorSpriteId;
   public static byte cursorSpriteId;
   public static byte pointerSpriteId;
   private Animation cursorSprite;
   private Animation pointerSprite;
   private Animation backgroundSprite;
   public static byte mainTileId;
   public static byte bonusTileId;
   public static byte talkCode;
   public static byte examineCode;
   public static Animation loadingSprite;
   /**
    * Set by handleResume when the canvas comes back while not in play. While it is set, setScreen
    * and the idle timeout start no music; onButton clears it on the next button.
    */
   public boolean keepAwake;
   public int savedExtra;
   /**
    * One row per question record and one entry per question; an entry times three is the
    * pointerSprite animation shown with that question.
    */
   private static byte[][] answerTable;
   public static long lastTick;
   public static byte[] levelStages;
   public static byte[] jumpData;
   public ListMenu levelsSelectMenu;
   public ListMenu firstPartMenu;
   public ListMenu secondPartMenu;
   public static Random random;
   public static int speedFactor = 1;
   /**
    * Keys typed after '#' are collected here while cheatActive is set.
    */
   private StringBuffer cheatBuffer;
   private boolean cheatActive;
   public static Thread gameThread;
   /**
    * Last key stored by keyPressed. The run loop copies it and resets it to 0, so a key is handled
    * once.
    */
   public int pendingKey;
   /**
    * Set by showNotify and hideNotify. handleResume treats a nonzero hideTime as a hide and then
    * waits until showTime is positive again.
    */
   public long showTime;
   public long hideTime;
   /**
    * Horizontal slide of the menu panel. setScreen sets it to the canvas width for panel screens,
    * and paint lowers it by 25 per frame down to 0.
    */
   public static int scrollOffset;
   /**
    * Three bytes per question record: the level it belongs to, a sprite index and a title image
    * offset. Records are walked in order through recordPos.
    */
   public byte[] questionRecords;
   /**
    * Offset into questionRecords. The search in onButton leaves it at the start of a record, and
    * buildQuestionScreen moves it past the record it reads.
    */
   public int recordPos;
   public Animation portraitSprite;
   /**
    * Image index of the question title, 26 plus the third byte of the record.
    */
   public int titleImageId;
   /**
    * Held while loadTexts replaces the text arrays and while screens with flag 0x80 paint, so such
    * a screen never draws half-loaded texts.
    */
   private final Object paintLock;
   /**
    * The menu loop, the play loop's resume and handleResume wait on it for up to 100 ms at a time.
    */
   private final Object waitLock;
   
   /**
    * Deletes the "op" store, and also the "le" store when n is positive. A store that does not
    * exist raises RecordStoreException, which is ignored.
    */
   public static final void clearSaves(final int n) {
      try {
         RecordStore.deleteRecordStore("op");
      }
      catch (final RecordStoreException ex) {
      }
      if (n > 0) {
         try {
            RecordStore.deleteRecordStore("le");
         }
         catch (final RecordStoreException ex2) {}
      }
   }
   
   /**
    * Starts in splash state -3 with no idle timeout and savedExtra at -1 until a save record is
    * read. The shared Random is seeded from the clock.
    */
   public MainCanvas(final GMIDlet gmidlet) {
      this.idleTimeout = Long.MAX_VALUE;
      this.slotData = new byte[5][];
      this.screenState = -3;
      this.textPage = 0;
      this.savedExtra = -1;
      this.cheatBuffer = new StringBuffer(10);
      this.paintLock = new Object();
      this.waitLock = new Object();
      MainCanvas.midlet = gmidlet;
      this.display = Display.getDisplay(gmidlet);
      MainCanvas.random = new Random(System.currentTimeMillis());
   }
   
   /**
    * With runState at 1 this starts the game thread again through the same path as the first call.
    */
   public final void runAgain() {
      this.run();
   }
   
   public final void paint(final Graphics graphics) {
      GMIDlet.graphics = graphics;
      // Advances animFrame once per paint, wrapping from 8 back to 0.
      if (++MainCanvas.animFrame >= 8) {
         MainCanvas.animFrame = 0;
      }
      final int width = this.getWidth();
      final int height = this.getHeight();
      final int n = width >> 1;
      final int n2 = height >> 1;
      // width / 5 + width / 8 is the panel's left edge; a 176-pixel canvas gives 35 + 22 = 57.
      final int n3 = width / 5;
      final int n5 = width >> 3;
      // Undoes any translation left by an earlier paint so every branch starts at the origin.
      GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
      GMIDlet.graphics.setClip(0, 0, width, height);
      if (this.screenState == 1) {
         MainCanvas.game.paint();
      }
      else if (this.screenState == -3) {
         if (this.splashImage != null) {
            GMIDlet.graphics.setColor(16777215);
            GMIDlet.graphics.fillRect(0, 0, width, height);
            GMIDlet.drawAnchored(this.splashImage, n, n2, Graphics.HCENTER | Graphics.VCENTER);
         }
      }
      else if (this.screenState == -1) {
         this.drawLevelScene();
      }
      else if (this.currentScreen != null) {
         // Screens with flag 0x10 draw over a full background instead of the sliding panel.
         if ((this.currentScreen.flags & 0x10) != 0x0) {
            // Flag 0x20 or 0x8 draws a plain framed page with its content shifted 5 pixels right.
            // Text pages use flags 536, which is 0x200 | 0x10 | 0x8.
            if ((this.currentScreen.flags & 0x20) != 0x0 || (this.currentScreen.flags & 0x8) != 0x0) {
               GMIDlet.graphics.setColor(16777215);
               GMIDlet.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
               GMIDlet.graphics.setColor(16769393);
               GMIDlet.graphics.fillRect(4, 4, width - 8, height - 8);
               this.drawFrame();
               GMIDlet.graphics.translate(5 + MainCanvas.scrollOffset - GMIDlet.graphics.getTranslateX(), 0);
            }
            else {
               this.drawLevelScene();
            }
            // Flag 0x4 marks the loading screen, whose flags 20 are 0x10 | 0x4. The intro scene is
            // drawn over the level scene, with the loading sprite centred near the bottom.
            if ((this.currentScreen.flags & 0x4) != 0x0) {
               this.drawIntroScene();
               MainCanvas.loadingSprite.draw(n, height - (-MainCanvas.loadingSprite.getOriginY() + MainCanvas.loadingSprite.getFrameHeight()));
            }
            // Flag 0x80 screens paint under paintLock, so a language change in loadTexts can't
            // swap the texts in the middle of a frame.
            if ((this.currentScreen.flags & 0x80) != 0x0) {
               synchronized (this.paintLock) {
                  this.currentScreen.paint(GMIDlet.graphics);
               }
            }
            else {
               this.currentScreen.paint(GMIDlet.graphics);
            }
         }
         else if ((this.currentScreen.flags & 0x40) != 0x0) {
            // Question screens use flags 576, which is 0x200 | 0x40, without 0x10.
            this.drawQuestionScene();
         }
         else {
            final int drawLevelScene = this.drawLevelScene();
            // Slide-in animation. On a 176-pixel canvas the offset goes 151, 126, and so on down
            // to 1, then 0, eight frames in all.
            if (MainCanvas.scrollOffset > 0) {
               MainCanvas.scrollOffset -= 25;
               if (MainCanvas.scrollOffset < 0) {
                  MainCanvas.scrollOffset = 0;
               }
            }
            final int n7 = n3 + n5;
            GMIDlet.graphics.setColor(16769393);
            GMIDlet.graphics.fillRect(n7 + MainCanvas.scrollOffset, 8, width - n7, this.panelHeight);
            GMIDlet.graphics.setColor(8982027);
            GMIDlet.graphics.drawRect(n7 + MainCanvas.scrollOffset, 8, width - n7 + 1, this.panelHeight);
            GMIDlet.graphics.setColor(12875841);
            GMIDlet.graphics.drawRect(n7 + MainCanvas.scrollOffset + 1, 9, width - n7 + 1, this.panelHeight - 2);
            // The top half of images[16] caps the panel top and the bottom half caps its bottom
            // edge.
            final int n8 = GMIDlet.images[16].getHeight() >> 1;
            final int width2 = GMIDlet.images[16].getWidth();
            GMIDlet.graphics.drawRegion(GMIDlet.images[16], 0, 0, width2, n8, 0, n7 + MainCanvas.scrollOffset, 8, 0);
            GMIDlet.graphics.drawRegion(GMIDlet.images[16], 0, n8, width2, n8, 0, n7 + MainCanvas.scrollOffset, 8 + this.panelHeight - n8 + 1, 0);
            this.cursorSprite.animate();
            // drawLevelScene returns 99, so the cursor sits at height - 99 - 24, which is height -
            // 123.
            this.cursorSprite.draw(5 - MainCanvas.scrollOffset, height - drawLevelScene - (drawLevelScene >> 2));
            GMIDlet.graphics.translate(5 + MainCanvas.scrollOffset - GMIDlet.graphics.getTranslateX(), 0);
            // A negative limitHeight is filled in on the first paint with the space left below
            // offsetY.
            if (this.currentScreen.limitHeight < 0) {
               this.currentScreen.limitHeight = height - this.currentScreen.offsetY;
               this.currentScreen.updateSelection();
            }
            if ((this.currentScreen.flags & 0x80) != 0x0) {
               synchronized (this.paintLock) {
                  this.currentScreen.paint(GMIDlet.graphics);
               }
            }
            else {
               this.currentScreen.paint(GMIDlet.graphics);
            }
         }
         // Resets the translation set for the menu content so later drawing starts at the origin.
         GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
      }
   }
   
   public final void showNotify() {
      this.showTime = System.currentTimeMillis();
   }
   
   /**
    * Clearing showTime makes handleResume wait for the next showNotify. The idle music timeout is
    * cancelled, sound stops and a running game is paused.
    */
   public final void hideNotify() {
      this.hideTime = System.currentTimeMillis();
      this.showTime = 0L;
      this.idleTimeout = Long.MAX_VALUE;
      GMIDlet.stopSound();
      if (MainCanvas.game != null) {
         MainCanvas.game.pause();
      }
   }
   
   /**
    * Shows page n of the language's text file: 0 is the about page, 1 the help pages. A page is a
    * short count followed by that many strings in readUTF form, a short length and then the bytes,
    * so skipBytes(readShort()) skips one string. Any failure, such as a missing resource, leaves
    * the current screen as it was.
    */
   private final void showTextPage(final int n, final ListMenu listMenu) {
      try {
         final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/text__").append(MainCanvas.languageNames[MainCanvas.languageIndex]).append(".txt").toString()));
         final ListMenu textScreen = new ListMenu(this.getWidth() - 10, this.getHeight(), -1, -1);
         textScreen.flags = 536;
         textScreen.itemWidth = 20;
         textScreen.offsetX = 5;
         // The default item leads back to the menu that opened the page.
         textScreen.defaultItem = new MenuItem(3, 14, listMenu);
         // skip the text pages that come before the requested one
         for (int i = 0; i < n; ++i) {
            final int short1 = dataInputStream.readShort();
            for (int j = 0; j < short1; ++j) {
               dataInputStream.skipBytes(dataInputStream.readShort());
            }
         }
         for (int int1 = dataInputStream.readShort(); int1 > 0; --int1) {
            textScreen.appendItem(2, dataInputStream.readUTF(), 1);
         }
         // Help spans two pages. They are kept in textPages and paged in the menu loop with the
         // arrow flags, starting at page 0.
         if (n == 1) {
            textScreen.flags |= 32;
            textScreen.hasRightArrow = true;
            this.textPages = new Vector[2];
            // appendItem adds to textScreen.items, so the first page's vector is moved aside and a
            // fresh one collects the second page, then the first is put back on screen.
            this.textPages[0] = textScreen.items;
            textScreen.items = new Vector();
            for (int int2 = dataInputStream.readShort(); int2 > 0; --int2) {
               textScreen.appendItem(2, dataInputStream.readUTF(), 1);
            }
            this.textPages[1] = textScreen.items;
            this.textPage = 0;
            textScreen.items = this.textPages[0];
         }
         dataInputStream.close();
         // The about page ends with texts[25] and the application's MIDlet-Version property.
         if (n == 0) {
            textScreen.appendItem(2, new StringBuffer().append(MainCanvas.texts[25]).append(": ").append(MainCanvas.midlet.getAppProperty("MIDlet-Version")).toString(), 1);
         }
         textScreen.updateSelection();
         this.setScreen(textScreen);
      }
      catch (final Exception ex) {}
   }
   
   /**
    * The save record is, in order, languageIndex, options, savedExtra and then one byte per level
    * of levelProgress. The load in run() reads the same order back, so both must change together.
    * writeByte keeps the low 8 bits, so a savedExtra of -1 reads back as -1 through readByte.
    */
   public final void saveProgress() {
      try {
         final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(150);
         final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
         dataOutputStream.writeByte(MainCanvas.languageIndex);
         dataOutputStream.writeByte(GMIDlet.options);
         dataOutputStream.writeByte(this.savedExtra);
         dataOutputStream.write(MainCanvas.levelProgress);
         byteArrayOutputStream.close();
         dataOutputStream.close();
         final byte[] byteArray = byteArrayOutputStream.toByteArray();
         boolean b = false;
         RecordStore openRecordStore = null;
         try {
            openRecordStore = RecordStore.openRecordStore("op", true);
            // The store holds a single record. The first save adds it, which in a new store gets
            // ID 1, and later saves overwrite record 1.
            if (openRecordStore.getNumRecords() == 0) {
               openRecordStore.addRecord(byteArray, 0, byteArray.length);
            }
            else {
               openRecordStore.setRecord(1, byteArray, 0, byteArray.length);
            }
         }
         catch (final Exception ex2) {
            b = true;
         }
         finally {
            try {
               if (openRecordStore != null) {
                  openRecordStore.closeRecordStore();
               }
               // A failed write deletes the store, so the next start finds no record and keeps the
               // defaults.
               if (b) {
                  RecordStore.deleteRecordStore("op");
               }
            }
            catch (final RecordStoreException ex3) {}
         }
      }
      catch (final IOException ex) {}
   }
   
   public final void run() {
      this.splashDeadline = 0L;
      while (MainCanvas.runState != -1) {
         switch (MainCanvas.runState) {
            // The calling thread returns here. The new thread reenters run() with runState 2 and
            // does all loading and looping.
            case 1: {
               if (this.display.getCurrent() != this) {
                  this.display.setCurrent(this);
               }
               MainCanvas.runState = 2;
               MainCanvas.gameThread = new Thread(this);
               MainCanvas.gameThread.start();
               return;
            }
            
            case 2: {
               this.panelHeight = this.getHeight() - 6 - 6 - 50;
               this.menuY = this.panelHeight - 10;
               // Stays true unless a save record gives a language. Together with several
               // languages, that makes the language menu the first screen.
               boolean b = true;
               try {
                  try {
                     final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream("/br"));
                     this.splashImage = GMIDlet.loadImage(dataInputStream, -1);
                     dataInputStream.close();
                     this.repaint();
                  }
                  catch (final Exception ex) {}
                  // The two-second minimum starts once the splash image is shown; the remainder is
                  // slept off near the end of loading.
                  this.splashDeadline = System.currentTimeMillis() + 2000L;
                  ListMenu.display = this;
                  // "/l0" holds a skipped short, the key code table, three config bytes, the
                  // sounds and the loading sprite. The first config byte is the number of images
                  // in "/l".
                  final DataInputStream dataInputStream2 = new DataInputStream(this.getClass().getResourceAsStream("/l0"));
                  dataInputStream2.readShort();
                  dataInputStream2.readFully(GMIDlet.keyCodes);
                  final byte byte1 = dataInputStream2.readByte();
                  GMIDlet.initConfig(byte1, dataInputStream2.readByte(), dataInputStream2.readByte());
                  GMIDlet.loadSounds(dataInputStream2);
                  (MainCanvas.loadingSprite = new Animation()).load(dataInputStream2);
                  dataInputStream2.close();
                  MainCanvas.loadingSprite.mode = 1;
                  MainCanvas.loadingSprite.prepare();
                  MainCanvas.loadingSprite.locked = true;
                  MainCanvas.loadingSprite.init();
                  MainCanvas.loadingSprite.setProgress(0, 0);
                  final DataInputStream dataInputStream3 = new DataInputStream(this.getClass().getResourceAsStream("/lang"));
                  try {
                     MainCanvas.languageNames = GMIDlet.readStrings(dataInputStream3);
                     MainCanvas.languageCount = MainCanvas.languageNames.length;
                  }
                  catch (final Exception ex2) {}
                  dataInputStream3.close();
                  RecordStore openRecordStore = null;
                  try {
                     // Only the language byte is needed this early, because it picks the "/sp__"
                     // sprite file; the full record is read after loading.
                     openRecordStore = RecordStore.openRecordStore("op", false);
                     final byte[] record = openRecordStore.getRecord(1);
                     MainCanvas.languageIndex = record[0];
                     b = false;
                  }
                  catch (final Exception ex3) {}
                  finally {
                     if (openRecordStore != null) {
                        try {
                           openRecordStore.closeRecordStore();
                        }
                        catch (final RecordStoreException ex4) {}
                     }
                  }
                  final DataInputStream dataInputStream5 = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/sp__").append(MainCanvas.languageNames[MainCanvas.languageIndex]).toString()));
                  (this.backgroundSprite = new Animation()).load(dataInputStream5);
                  dataInputStream5.close();
                  this.backgroundSprite.mode = 1;
                  this.backgroundSprite.prepare();
                  this.backgroundSprite.locked = true;
                  this.backgroundSprite.init();
                  this.backgroundSprite.posX = this.getWidth() >> 1;
                  this.backgroundSprite.posY = this.getHeight() >> 1;
                  this.backgroundSprite.setAnim(0, false);
                  final DataInputStream dataInputStream6 = new DataInputStream(this.getClass().getResourceAsStream("/l"));
                  int n = 0;
                  // The first two images are loaded before switching to the loading scene, because
                  // drawFrame draws images[0] and drawLevelScene tiles images[1].
                  GMIDlet.loadImage(dataInputStream6, n++);
                  GMIDlet.loadImage(dataInputStream6, n++);
                  this.splashImage = null;
                  this.screenState = -1;
                  this.repaint();
                  this.serviceRepaints();
                  while (n < byte1) {
                     GMIDlet.loadImage(dataInputStream6, n++);
                     // Progress runs from 0 to 12 over the images; with 24 images, the twelfth
                     // gives 12 * 12 / 24 = 6.
                     MainCanvas.loadingSprite.setProgress(0, n * 12 / byte1);
                     this.repaint();
                  }
                  MainCanvas.levelCount = dataInputStream6.readByte();
                  MainCanvas.firstPartLevels = dataInputStream6.readByte();
                  MainCanvas.levelProgress = new byte[MainCanvas.levelCount];
                  // The first three levels and the first level of the second part start at 1, so
                  // they can be played without unlocking.
                  MainCanvas.levelProgress[0] = 1;
                  MainCanvas.levelProgress[1] = 1;
                  MainCanvas.levelProgress[2] = 1;
                  MainCanvas.levelProgress[MainCanvas.firstPartLevels] = 1;
                  MainCanvas.listCursorSpriteId = dataInputStream6.readByte();
                  MainCanvas.effectSpriteId = dataInputStream6.readByte();
                  dataInputStream6.readByte();
                  dataInputStream6.readByte();
                  MainCanvas.levelCursorSpriteId = dataInputStream6.readByte();
                  MainCanvas.cursorSpriteId = dataInputStream6.readByte();
                  MainCanvas.pointerSpriteId = dataInputStream6.readByte();
                  MainCanvas.levelStages = new byte[dataInputStream6.readShort()];
                  dataInputStream6.readFully(MainCanvas.levelStages);
                  MainCanvas.jumpData = new byte[dataInputStream6.readShort()];
                  dataInputStream6.readFully(MainCanvas.jumpData);
                  LevelScreen.frameWidth = new byte[dataInputStream6.readShort()];
                  LevelScreen.frameX = new byte[LevelScreen.frameWidth.length];
                  LevelScreen.offsetX = new byte[LevelScreen.frameWidth.length];
                  dataInputStream6.readFully(LevelScreen.frameWidth);
                  int n2 = 0;
                  for (int i = 0; i < LevelScreen.frameWidth.length; ++i) {
                     LevelScreen.frameX[i] = (byte)n2;
                     // Parsed as (16 - width) >> 1, which centres a frame in 16 pixels: width 10
                     // gives 3. frameX holds running sums, the start of each frame.
                     LevelScreen.offsetX[i] = (byte)(16 - LevelScreen.frameWidth[i] >> 1);
                     n2 += LevelScreen.frameWidth[i];
                  }
                  LevelScreen.glyphWidth = new byte[dataInputStream6.readShort()];
                  LevelScreen.glyphX = new byte[LevelScreen.glyphWidth.length];
                  dataInputStream6.readFully(LevelScreen.glyphWidth);
                  int n3 = 0;
                  for (int j = 0; j < LevelScreen.glyphWidth.length; ++j) {
                     LevelScreen.glyphX[j] = (byte)n3;
                     // Running sums of glyph widths: widths 5, 7, 4 give starts 0, 5, 12.
                     n3 += LevelScreen.glyphWidth[j];
                  }
                  MainCanvas.mainTileId = dataInputStream6.readByte();
                  MainCanvas.bonusTileId = dataInputStream6.readByte();
                  TileMap.tiles = new byte[dataInputStream6.readShort()][];
                  for (int k = 0; k < TileMap.tiles.length; ++k) {
                     TileMap.tiles[k] = new byte[dataInputStream6.readShort()];
                     dataInputStream6.readFully(TileMap.tiles[k]);
                  }
                  MainCanvas.answerTable = new byte[dataInputStream6.readShort()][];
                  for (int l = 0; l < MainCanvas.answerTable.length; ++l) {
                     MainCanvas.answerTable[l] = new byte[dataInputStream6.readShort()];
                     dataInputStream6.readFully(MainCanvas.answerTable[l]);
                  }
                  // The short counts records, and each record is three bytes.
                  this.questionRecords = new byte[dataInputStream6.readShort() * 3];
                  dataInputStream6.readFully(this.questionRecords);
                  MainCanvas.loadingSprite.setProgress(0, 13);
                  this.repaint();
                  GMIDlet.readFooter(dataInputStream6);
                  dataInputStream6.close();
                  DataInputStream fontStream = null;
                  try {
                     GMIDlet.loadFont(fontStream = new DataInputStream(this.getClass().getResourceAsStream("/font")));
                     MainCanvas.loadingSprite.setProgress(0, 14);
                     this.repaint();
                  }
                  catch (final Exception ex5) {}
                  finally {
                     try {
                        if (fontStream != null) {
                           fontStream.close();
                        }
                     }
                     catch (final Exception ex6) {}
                  }
                  final int height = this.getHeight();
                  final DataInputStream dataInputStream7 = new DataInputStream(this.getClass().getResourceAsStream("/spr"));
                  final short spriteCount = dataInputStream7.readShort();
                  // All sprites are loaded first and prepared in a second pass, with mode 1 during
                  // prepare and 0 after. Progress 14 + i * 6 / count stays below 20.
                  Animation.allocate(spriteCount);
                  for (int i2 = 0; i2 < spriteCount; ++i2) {
                     final Animation animation = new Animation();
                     animation.load(dataInputStream7);
                     animation.index = i2;
                     Animation.sprites[i2] = animation;
                  }
                  dataInputStream7.close();
                  for (int i3 = 0; i3 < spriteCount; ++i3) {
                     final Animation animation2 = Animation.sprites[i3];
                     animation2.mode = 1;
                     animation2.prepare();
                     animation2.mode = 0;
                     MainCanvas.loadingSprite.setProgress(0, 14 + i3 * 6 / spriteCount);
                     this.repaint();
                  }
                  this.repaint();
                  (ListMenu.cursor = new Animation(Animation.sprites[MainCanvas.listCursorSpriteId])).prepare();
                  ListMenu.cursor.init();
                  ListMenu.cursor.repeat = 1;
                  ListMenu.cursor.setAnim(0, false);
                  (LevelScreen.effectSprite = new Animation(Animation.sprites[MainCanvas.effectSpriteId])).prepare();
                  (LevelScreen.cursorSprite = new Animation(Animation.sprites[MainCanvas.levelCursorSpriteId])).prepare();
                  (this.cursorSprite = new Animation(Animation.sprites[MainCanvas.cursorSpriteId])).prepare();
                  this.cursorSprite.init();
                  this.cursorSprite.setup();
                  this.cursorSprite.posX = 0;
                  this.cursorSprite.posY = 0;
                  this.cursorSprite.setAnim(0, false);
                  (this.pointerSprite = new Animation(Animation.sprites[MainCanvas.pointerSpriteId])).prepare();
                  this.pointerSprite.init();
                  this.pointerSprite.setup();
                  this.pointerSprite.locked = true;
                  this.pointerSprite.posX = 0;
                  this.pointerSprite.posY = 0;
                  // Sets entry 5 of frames 0, 3, 6, 9, 12 and 15 to 32, the same value
                  // buildQuestionScreen gives the portrait's frame 0.
                  for (int n5 = 0; n5 < 6; ++n5) {
                     this.pointerSprite.frames[n5 * 3][5] = 32;
                  }
                  ListMenu.display = this;
               }
               catch (IOException ex13) {
               }
               // Full save read. A missing or unreadable store is deleted, and saveStream stays
               // null.
               DataInputStream saveStream = null;
               RecordStore saveStore = null;
               boolean b4 = false;
               try {
                  saveStore = RecordStore.openRecordStore("op", false);
                  saveStream = new DataInputStream(new ByteArrayInputStream(saveStore.getRecord(1)));
               }
               catch (final Exception ex7) {
                  b4 = true;
               }
               finally {
                  if (saveStore != null) {
                     try {
                        saveStore.closeRecordStore();
                     }
                     catch (final RecordStoreException ex8) {}
                  }
                  if (b4) {
                     try {
                        RecordStore.deleteRecordStore("op");
                     }
                     catch (final RecordStoreException ex9) {}
                  }
               }
               this.bestTimes = new long[5];
               this.savedNames = new String[5];
               try {
                  // Same order as saveProgress. With a null saveStream, readByte throws
                  // NullPointerException, and the catch clears bestTimes and savedNames and leaves
                  // the defaults.
                  MainCanvas.languageIndex = saveStream.readByte();
                  GMIDlet.options = saveStream.readByte();
                  this.savedExtra = saveStream.readByte();
                  saveStream.readFully(MainCanvas.levelProgress);
               }
               catch (Exception ex10) {
                  for (int i4 = 0; i4 < 5; ++i4) {
                     this.bestTimes[i4] = 0L;
                     this.savedNames[i4] = null;
                  }
               }
               finally {
                  if (saveStream != null) {
                     try {
                        saveStream.close();
                     }
                     catch (IOException ex11) {
                     }
                  }
               }
               // Texts load only now, since the saved language index may have just been replaced.
               this.loadTexts();
               LevelScreen.setViewport(this.getWidth(), this.getHeight(), MainCanvas.levelCount);
               this.repaint();
               this.mainMenu = new ListMenu(this.getWidth() - 10, this.getHeight(), -1, -1);
               this.mainMenu.flags = 0;
               this.settingsButton = new MenuItem(0, 3);
               this.helpButton = new MenuItem(0, 7);
               this.aboutButton = new MenuItem(0, 8);
               this.exitButton = new MenuItem(0, 13);
               this.levelsButton = new MenuItem(0, 4);
               this.startButton = new MenuItem(0, 1);
               this.mainMenu.addItem(this.levelsButton);
               this.mainMenu.addItem(this.settingsButton);
               this.mainMenu.addItem(this.helpButton);
               this.mainMenu.addItem(this.aboutButton);
               this.mainMenu.addItem(this.exitButton);
               this.mainMenu.updateSelection();
               this.mainMenu.listener = this;
               // continueButton and questionButton share label 6 but are separate objects, because
               // onButton tells buttons apart by identity.
               this.playButton = new MenuItem(0, 17);
               this.continueButton = new MenuItem(0, 6);
               this.questionButton = new MenuItem(0, 6);
               this.infoButton = new MenuItem(0, 1);
               this.buildLevelMenu();
               // The pause menu reuses the main menu's settings and help buttons; onButton returns
               // to whichever menu passed them in.
               this.pauseMenu = new ListMenu(this.getWidth() - 10, this.getHeight(), -1, -1);
               this.pauseMenu.addItem(this.playButton);
               this.pauseMenu.addItem(this.settingsButton);
               this.pauseMenu.addItem(this.helpButton);
               this.pauseMenu.addItem(this.infoButton);
               this.pauseMenu.updateSelection();
               this.pauseMenu.listener = this;
               this.repaint();
               // The first sound choice is texts[22] and the rest are bars, so choice 0 to 3
               // matches option 3 of GMIDlet.
               this.soundOption = new MenuItem(0, -1, new String[] { MainCanvas.texts[22], "II", "IIII", "IIIIII" });
               this.soundOption.width = 18;
               this.speedOption = new MenuItem(0, -1, new String[] { "II", "IIII", "IIIIII" });
               this.speedOption.width = 33;
               // languageSelector exists only with several languages, and code that uses it checks
               // languageCount first.
               if (MainCanvas.languageCount > 1) {
                  final int[] citems = new int[MainCanvas.languageCount];
                  for (int i5 = 0; i5 < MainCanvas.languageCount; ++i5) {
                     citems[i5] = 12;
                  }
                  this.languageSelector = new MenuItem(0, citems, null);
                  this.languageSelector.width = 11;
               }
               MainCanvas.loadingSprite.setProgress(0, 19);
               this.repaint();
               // Sleeps whatever is left of the splash deadline, so a fast load still shows the
               // splash for two seconds.
               final long n7 = this.splashDeadline - System.currentTimeMillis();
               if (n7 > 0L) {
                  try {
                     Thread.sleep(n7);
                  }
                  catch (InterruptedException ex12) {}
               }
               // no saved language yet: let the player pick one first
               if (b && MainCanvas.languageCount > 1) {
                  this.languageMenu = new ListMenu(this.getWidth() - 10, this.getHeight(), -1, -1);
                  this.languageSelector.choice = MainCanvas.languageIndex;
                  this.languageMenu.addItem(this.languageSelector);
                  this.saveButton = new MenuItem(3, 0, this.mainMenu);
                  this.languageMenu.defaultItem = this.saveButton;
                  this.languageMenu.updateSelection();
                  this.languageMenu.listener = this;
                  // Flag 0x80 makes this screen paint under paintLock, because changing the
                  // language reloads texts while it is shown.
                  this.languageMenu.flags |= 0x80;
                  this.setScreen(this.languageMenu);
               }
               else {
                  this.setScreen(this.mainMenu);
               }
               if (GMIDlet.soundPlayers[0] == null && !this.keepAwake) {
                  GMIDlet.playMusic(6);
               }
               MainCanvas.runState = 3;
               if (this.backgroundSprite != null) {
                  // The background sprite is drawn only while screenState is -1, which ends once a
                  // screen is set.
                  this.backgroundSprite.unload();
               }
               continue;
            }

            case 3: {
               while (MainCanvas.runState == 3) {
                  this.handleResume();
                  // Idle music starts once the timeout passes, unless keepAwake is set; the
                  // timeout is cleared so it fires once.
                  if (System.currentTimeMillis() > this.idleTimeout) {
                     this.idleTimeout = Long.MAX_VALUE;
                     if (!this.keepAwake) {
                        GMIDlet.playMusic(0);
                     }
                  }
                  // Copying and clearing pendingKey before acting means a key pressed during
                  // handling is kept for the next pass.
                  final int pendingKey = this.pendingKey;
                  this.pendingKey = 0;
                  if (pendingKey != 0 && this.currentScreen != null) {
                     // Flag 0x20 screens hold paged text. keyCodes[10] or 6 moves forward and
                     // keyCodes[9] or 4 moves back, and only when the matching arrow is showing.
                     if ((this.currentScreen.flags & 0x20) != 0x0) {
                        if (pendingKey == GMIDlet.keyCodes[10] || pendingKey == GMIDlet.keyCodes[9] || pendingKey == Canvas.KEY_NUM4 || pendingKey == Canvas.KEY_NUM6) {
                           if (pendingKey == GMIDlet.keyCodes[10] || pendingKey == Canvas.KEY_NUM6) {
                              if (this.currentScreen.hasRightArrow) {
                                 this.currentScreen.hasLeftArrow = true;
                                 // With two pages, moving right from page 0 reaches page 1, the
                                 // last one, so the right arrow goes off and the left arrow on.
                                 if (++this.textPage == this.textPages.length - 1) {
                                    this.currentScreen.hasRightArrow = false;
                                 }
                                 else {
                                    this.currentScreen.hasRightArrow = true;
                                 }
                              }
                           }
                           else if (this.currentScreen.hasLeftArrow) {
                              this.currentScreen.hasRightArrow = true;
                              if (--this.textPage == 0) {
                                 this.currentScreen.hasLeftArrow = false;
                              }
                              else {
                                 this.currentScreen.hasLeftArrow = true;
                              }
                           }
                           this.currentScreen.items = this.textPages[this.textPage];
                           this.currentScreen.updateSelection();
                        }
                        else {
                           this.currentScreen.handleKey(pendingKey);
                        }
                     }
                     else {
                        this.currentScreen.handleKey(pendingKey);
                     }
                  }
                  // About ten passes a second: repaint, wait for it to finish, then wait up to 100
                  // ms.
                  this.repaint();
                  this.serviceRepaints();
                  synchronized (this.waitLock) {
                     try {
                        this.waitLock.wait(100L);
                     }
                     catch (InterruptedException ex14) {}
                  }
               }
               continue;
            }
            
            case 4: {
               // Loads the LevelScreen created in onButton, then enters the play loop.
               MainCanvas.game.loadGame();
               MainCanvas.runState = 5;
               continue;
            }
            
            case 5: {
               while (MainCanvas.runState == 5) {
                  final boolean handleResume = this.handleResume();
                  // The game advances only while the canvas was not just resumed, the pause key
                  // keyCodes[0] is not pending, and the last tick is under a second old. A tick
                  // 1.5 s old drops to the pause menu instead.
                  if (!handleResume && this.pendingKey != GMIDlet.keyCodes[0] && (MainCanvas.game.lastTickMillis == 0L || System.currentTimeMillis() - MainCanvas.game.lastTickMillis < 1000L)) {
                     // A true result from update leads to the finish steps below; false keeps
                     // looping.
                     if (!MainCanvas.game.update()) {
                        continue;
                     }
                     if (MainCanvas.game != null) {
                        MainCanvas.game.requestExit();
                     }
                     // The loading screen shows the next level's number, except at the start of
                     // the second part or past the last level. With 8 and 16 levels, finishing
                     // level 7 gives 8, so no number is shown.
                     final int n8 = MainCanvas.currentLevel + 1;
                     this.setScreen(this.createLoadingScreen(false, (n8 != MainCanvas.firstPartLevels && n8 != MainCanvas.levelCount) ? n8 : -1));
                     this.repaint();
                     this.serviceRepaints();
                     GMIDlet.stopSound();
                     // a finished level unlocks the next locked level of the same part
                     if (MainCanvas.levelProgress[MainCanvas.currentLevel] == 1) {
                        MainCanvas.levelProgress[MainCanvas.currentLevel] = 2;
                        if (MainCanvas.currentLevel < MainCanvas.firstPartLevels) {
                           // Unlocks the first locked level after this one in the same part: with
                           // firstPartLevels 8, finishing level 2 while levels 3 to 7 hold 0 sets
                           // level 3 to 1.
                           for (int n9 = MainCanvas.currentLevel + 1; n9 < MainCanvas.firstPartLevels; ++n9) {
                              if (MainCanvas.levelProgress[n9] == 0) {
                                 MainCanvas.levelProgress[n9] = 1;
                                 break;
                              }
                           }
                        }
                        if (MainCanvas.currentLevel >= MainCanvas.firstPartLevels) {
                           for (int n10 = MainCanvas.currentLevel + 1; n10 < MainCanvas.levelCount; ++n10) {
                              if (MainCanvas.levelProgress[n10] == 0) {
                                 MainCanvas.levelProgress[n10] = 1;
                                 break;
                              }
                           }
                        }
                     }
                     this.saveProgress();
                     MainCanvas.game.requestExit();
                     MainCanvas.game = null;
                     // After the first part the question screen comes next. Inside either part
                     // play goes on to the next level, after its questions where it has a record,
                     // and after the last level it returns to the main menu.
                     if (++MainCanvas.currentLevel < MainCanvas.firstPartLevels) {
                        // Continuing through pauseMenu keeps recordPos as it is, so onButton
                        // checks the record after the last one shown.
                        this.onButton(this.continueButton, this.pauseMenu);
                        break;
                     }
                     if (MainCanvas.currentLevel == MainCanvas.firstPartLevels) {
                        final ListMenu buildQuestionScreen = this.buildQuestionScreen();
                        // With one question, the screen's owner returns to the main menu; with
                        // more, questionButton pages through them.
                        if (this.currentQuestions.length > 1) {
                           buildQuestionScreen.owner = this.questionButton;
                        }
                        else {
                           buildQuestionScreen.owner = new MenuItem(3, 0, this.mainMenu);
                           this.currentQuestions = null;
                        }
                        buildQuestionScreen.listener = this;
                        buildQuestionScreen.updateSelection();
                        this.setScreen(buildQuestionScreen);
                        MainCanvas.runState = 3;
                        break;
                     }
                     if (MainCanvas.currentLevel < MainCanvas.levelCount) {
                        this.onButton(this.continueButton, this.pauseMenu);
                        break;
                     }
                     this.setScreen(this.mainMenu);
                     MainCanvas.runState = 3;
                     break;
                  }
                  // Pause path: the key is dropped, the game pauses and the pause menu shows.
                  // Sound is stopped here only when the pause did not come from a resume.
                  this.pendingKey = 0;
                  MainCanvas.runState = 3;
                  MainCanvas.game.pause();
                  this.pauseMenu.updateSelection();
                  this.setScreen(this.pauseMenu);
                  if (!handleResume) {
                     GMIDlet.stopSound();
                  }
                  break;
               }
               continue;
            }
            
            default:
               continue;
         }
      }
      MainCanvas.midlet.notifyDestroyed();
   }
   
   /**
    * levelsSelectMenu is created before the pages, because each page's back item points at it, and
    * mainMenu must already exist. It is rebuilt after a language change so labels use the new
    * texts[28].
    */
   private void buildLevelMenu() {
      this.levelsSelectMenu = new ListMenu(this.getWidth() - 10, this.getHeight(), -1, -1);
      this.secondPartMenu = this.createLevelPage(false);
      this.firstPartMenu = this.createLevelPage(true);
      // The item labelled 9 opens the second-part page and the item labelled 34 opens the
      // first-part page.
      this.levelsSelectMenu.addItem(new MenuItem(3, 9, this.secondPartMenu));
      this.levelsSelectMenu.addItem(new MenuItem(3, 34, this.firstPartMenu));
      this.levelsSelectMenu.defaultItem = new MenuItem(3, 14, this.mainMenu);
      this.levelsSelectMenu.updateSelection();
      this.levelsSelectMenu.listener = this;
   }
   
   private ListMenu createLevelPage(final boolean b) {
      int n = 0;
      final ListMenu listMenu = new ListMenu(this.getWidth() - 10, this.getHeight(), -1, -1);
      listMenu.limitHeight = this.menuY;
      // One item per level of the chosen part, labelled texts[28] and a number from 1. With 16
      // levels and 8 in the first part, each page has 8 items.
      for (int i = 0; i < (b ? MainCanvas.firstPartLevels : (MainCanvas.levelCount - MainCanvas.firstPartLevels)); ++i) {
         final MenuItem menuItem = new MenuItem(0, -1, new StringBuffer().append(MainCanvas.texts[28]).append(" ").append(i + 1).toString());
         listMenu.addItem(menuItem);
         if (menuItem.measure() > n) {
            n = menuItem.measure();
         }
      }
      if (MainCanvas.maxLabelWidth < n) {
         MainCanvas.maxLabelWidth = n;
      }
      listMenu.defaultItem = new MenuItem(3, 14, this.levelsSelectMenu);
      listMenu.updateSelection();
      listMenu.listener = this;
      return listMenu;
   }
   
   public final void keyPressed(final int n) {
      // debug key sequences, started with '#' and ended with '*'
      if (this.cheatActive) {
         this.cheatBuffer.append((char)n);
         // A sequence is checked once ten keys are collected or '*' is pressed; the '#' that
         // started it is not stored.
         if (this.cheatBuffer.length() == 10 || n == Canvas.KEY_STAR) {
            final String string = this.cheatBuffer.toString();
            // Recognised sequences clear the options store, clear both stores, step to the next
            // language and rebuild texts and level pages, set every level to 2, end the running
            // game into state 5, or set the game's four arrow counts to 9. Any other sequence is
            // dropped.
            if (string.equals("57*")) {
               clearSaves(0);
            }
            else if (string.equals("58*")) {
               clearSaves(1);
            }
            else if (string.equals("59*")) {
               if (MainCanvas.languageIndex++ == MainCanvas.languageNames.length) {
                  MainCanvas.languageIndex = 0;
               }
               this.loadTexts();
               this.buildLevelMenu();
            }
            else if (string.equals("865625255*")) {
               for (int i = 0; i < MainCanvas.levelCount; ++i) {
                  MainCanvas.levelProgress[i] = 2;
               }
            }
            else if (string.equals("56*")) {
               if (MainCanvas.game != null) {
                  MainCanvas.runState = 5;
                  MainCanvas.game.endGame();
               }
            }
            else if (string.equals("746636673*") && MainCanvas.game != null) {
               MainCanvas.game.upArrows = 9;
               MainCanvas.game.downArrows = 9;
               MainCanvas.game.leftArrows = 9;
               MainCanvas.game.rightArrows = 9;
            }
            this.cheatBuffer.setLength(0);
            this.cheatActive = false;
         }
         else if (this.cheatBuffer.length() > 10 || n == Canvas.KEY_STAR) {
            this.cheatBuffer.setLength(0);
            this.cheatActive = false;
         }
      }
      else if (n == Canvas.KEY_POUND) {
         this.cheatActive = true;
      }
      // During play every key except the pause key goes straight to the game; the pause key and
      // all menu keys wait in pendingKey for the run loop.
      if (this.screenState == 1 && n != GMIDlet.keyCodes[0]) {
         MainCanvas.game.pressKey(n);
         return;
      }
      this.pendingKey = n;
   }
   
   public final void keyReleased(final int n) {
      if (this.screenState == 1) {
         MainCanvas.game.releaseKey(n);
      }
   }
   
   /**
    * Dispatches by button identity. The first chain handles navigation, level starts, questions
    * and the text pages; the second handles exit, the quit prompt, settings and options. A button
    * can pass through both chains, as exitButton does.
    */
   public final void onButton(final MenuItem menuItem, final ListMenu listMenu) {
      this.keepAwake = false;
      if (menuItem == null) {
         return;
      }
      if (menuItem == this.levelsButton) {
         this.setScreen(this.levelsSelectMenu);
      }
      else if (menuItem == this.continueButton || (listMenu == this.firstPartMenu && menuItem != this.firstPartMenu.defaultItem) || (listMenu == this.secondPartMenu && menuItem != this.secondPartMenu.defaultItem)) {
         if (listMenu == this.firstPartMenu || listMenu == this.secondPartMenu) {
            try {
               LevelScreen.readHeader(null, -1);
            }
            catch (IOException ex) {
            }
            // The selected row becomes the level index, and second-part rows are shifted by
            // firstPartLevels: row 2 with 8 first-part levels is level 10.
            MainCanvas.currentLevel = listMenu.selectedIndex;
            if (listMenu == this.secondPartMenu) {
               MainCanvas.currentLevel += MainCanvas.firstPartLevels;
            }
         }
         final boolean b = MainCanvas.levelProgress[MainCanvas.currentLevel] != 0;
         if (b) {
            // Choosing from the first-part page restarts the record search. It stops at the first
            // record whose level is at least currentLevel: with records for levels 0, 3 and 5 and
            // level 4 chosen, it stops at offset 6, whose level 5 does not match.
            if (listMenu == this.firstPartMenu) {
               this.recordPos = 0;
               do {
                  if (this.questionRecords[this.recordPos] >= MainCanvas.currentLevel) {
                     break;
                  }
                  this.recordPos += 3;
               } while (this.recordPos < this.questionRecords.length);
            }
            if (this.portraitSprite != null) {
               this.portraitSprite = null;
            }
            // If a question record belongs to this level, its questions come before the level
            // starts, in the menu loop (runState 3, also when continuing from the play loop).
            // Otherwise a new LevelScreen is created, and runState 4 makes the game thread load it.
            if (listMenu != this.secondPartMenu && this.recordPos != this.questionRecords.length && this.questionRecords[this.recordPos] == MainCanvas.currentLevel) {
               final ListMenu buildQuestionScreen = this.buildQuestionScreen();
               if (this.currentQuestions.length > 1) {
                  buildQuestionScreen.owner = this.questionButton;
               }
               else {
                  buildQuestionScreen.owner = this.continueButton;
                  this.currentQuestions = null;
               }
               buildQuestionScreen.listener = this;
               buildQuestionScreen.updateSelection();
               this.setScreen(buildQuestionScreen);
               MainCanvas.runState = 3;
            }
            else {
               // The old game is released before a new LevelScreen is made, and runState 4 makes
               // the game thread load it.
               if (MainCanvas.game != null) {
                  MainCanvas.game.requestExit();
                  MainCanvas.game = null;
               }
               this.setScreen(this.createLoadingScreen(false, MainCanvas.currentLevel));
               (MainCanvas.game = new LevelScreen(this)).initSaveData();
               MainCanvas.runState = 4;
            }
         }
      }
      else if (menuItem == this.questionButton) {
         // recordPos is already past the current record, so recordPos / 3 - 1 is its index into
         // answerTable.
         final int n = this.recordPos / 3 - 1;
         ++this.questionIndex;
         listMenu.items = new Vector();
         listMenu.appendItem(2, this.currentQuestions[this.questionIndex], 1);
         listMenu.updateSelection();
         this.pointerSprite.setAnim(MainCanvas.answerTable[n][this.questionIndex] * 3, false);
         // After the last question the screen's owner starts the next level in the first part, or
         // goes back to the main menu from the second part.
         if (this.questionIndex == this.currentQuestions.length - 1) {
            if (MainCanvas.currentLevel < MainCanvas.firstPartLevels) {
               listMenu.owner = this.continueButton;
            }
            else {
               listMenu.owner = new MenuItem(3, 0, this.mainMenu);
            }
            this.currentQuestions = null;
         }
      }
      else if (menuItem != this.playButton && menuItem != this.startButton) {
         if (menuItem == this.aboutButton) {
            this.showTextPage(0, listMenu);
         }
         else if (menuItem == this.helpButton) {
            this.showTextPage(1, listMenu);
         }
      }
      else {
         // Play or start resumes the game: setScreen(null) switches to screenState 1, and runState
         // 5 restarts the play loop.
         ListMenu.lastMenu = null;
         MenuItem.lastItem = null;
         this.setScreen(null);
         MainCanvas.runState = 5;
      }
      if (menuItem == this.exitButton) {
         MainCanvas.midlet.quit();
         return;
      }
      if (menuItem == this.infoButton) {
         // Quit prompt: quitButton, labelled 23, leaves for the main menu, and the default item,
         // labelled 24, returns to the pause menu.
         final ListMenu listMenu2 = new ListMenu(this.getWidth() - this.getWidth() / 3 - 30, this.getHeight(), -1, -1);
         listMenu2.appendItem(2, MainCanvas.texts[5], 1);
         listMenu2.width = this.getWidth() - 10;
         listMenu2.itemWidth = 20;
         if (this.quitButton == null) {
            this.quitButton = new MenuItem(0, 23, this.mainMenu);
         }
         listMenu2.owner = this.quitButton;
         listMenu2.defaultItem = new MenuItem(3, 24, this.pauseMenu);
         listMenu2.listener = this;
         listMenu2.updateSelection();
         this.setScreen(listMenu2);
         return;
      }
      if (menuItem == this.quitButton) {
         this.quitButton = null;
         this.setScreen(this.mainMenu);
         // The prompt is only reachable from the pause menu, so a game is present when quitButton
         // is pressed.
         MainCanvas.game.requestExit();
         MainCanvas.game.unload();
         MainCanvas.game = null;
         return;
      }
      if (menuItem == this.settingsButton) {
         final ListMenu listMenu3 = new ListMenu(this.getWidth() - 10, this.getHeight(), -1, -1);
         // The menu is filled from the stored options each time it opens. The language choice is
         // offered only with no game running and several languages.
         this.soundOption.choice = GMIDlet.getOption(3);
         listMenu3.addItem(this.soundOption);
         this.speedOption.choice = GMIDlet.getOption(96);
         listMenu3.addItem(this.speedOption);
         if (MainCanvas.game == null && MainCanvas.languageCount > 1) {
            this.languageSelector.choice = MainCanvas.languageIndex;
            listMenu3.addItem(this.languageSelector);
            listMenu3.flags |= 0x80;
         }
         // The save item goes back to the menu that opened the settings and writes the save record
         // through onButton.
         this.saveButton = new MenuItem(3, 14, listMenu);
         listMenu3.defaultItem = this.saveButton;
         listMenu3.limitHeight = this.menuY;
         listMenu3.listener = this;
         listMenu3.updateSelection();
         this.setScreen(listMenu3);
         return;
      }
      if (menuItem == this.soundOption) {
         GMIDlet.setOption(3, this.soundOption.choice);
         return;
      }
      if (menuItem == this.speedOption) {
         GMIDlet.setOption(96, this.speedOption.choice);
         // Option value 2 gives speed 8, 1 gives 4, and anything else gives 2.
         if (GMIDlet.getOption(96) == 2) {
            LevelScreen.moveSpeed = 8;
            return;
         }
         if (GMIDlet.getOption(96) == 1) {
            LevelScreen.moveSpeed = 4;
            return;
         }
         LevelScreen.moveSpeed = 2;
         return;
      }
      else {
         // Only the save item needs work here; other buttons that reach this point do nothing.
         if (MainCanvas.languageCount <= 1 || menuItem != this.languageSelector) {
            if (menuItem == this.saveButton) {
               this.saveButton = null;
               if (this.languageSelector != null) {
                  // The selector choice is reset, and it is loaded again from languageIndex
                  // whenever the selector is shown.
                  this.languageSelector.choice = 0;
               }
               this.saveProgress();
            }
            return;
         }
         // A language choice takes effect at once: texts reload, the current screen relabels
         // itself and the level pages are rebuilt.
         MainCanvas.languageIndex = this.languageSelector.choice;
         this.loadTexts();
         this.currentScreen.updateLabels();
         this.buildLevelMenu();
      }
   }
   
   /**
    * Reads the record at recordPos, which must be its first byte, and builds the question screen.
    * From offset 3 it reads bytes 4 and 5, leaves recordPos at 6 and uses record index 6 / 3 - 1 =
    * 1 for questionTexts and answerTable. The portrait sprite and the first question's pointer
    * animation are set up here for drawQuestionScene.
    */
   private ListMenu buildQuestionScreen() {
      ++this.recordPos;
      final byte b = this.questionRecords[this.recordPos++];
      final byte b2 = this.questionRecords[this.recordPos++];
      this.portraitSprite = Animation.sprites[b];
      this.portraitSprite.frames[0][5] = 32;
      this.portraitSprite.init();
      this.portraitSprite.setAnim(0, false);
      final int n = this.recordPos / 3 - 1;
      this.pointerSprite.setAnim(MainCanvas.answerTable[n][0] * 3, false);
      final ListMenu listMenu = new ListMenu(this.getWidth() - 10, this.getHeight(), -1, -1);
      listMenu.offsetX = 7;
      listMenu.itemWidth = 20;
      listMenu.flags = 576;
      this.questionIndex = 0;
      this.currentQuestions = MainCanvas.questionTexts[n];
      listMenu.appendItem(2, this.currentQuestions[this.questionIndex], 1);
      this.titleImageId = 26 + b2;
      // The text starts 25 pixels below the top plus the title image's height, so it clears the
      // title.
      listMenu.offsetY = 25 + GMIDlet.imageHeight(this.titleImageId);
      return listMenu;
   }
   
   /**
    * Builds the loading screen with flags 20 (0x10 | 0x4). A non-negative n adds a label numbered
    * within its part: with firstPartLevels 8, level 10 shows 3. b restarts the loading sprite's
    * animation instead of resetting its progress.
    */
   public final ListMenu createLoadingScreen(final boolean b, final int n) {
      final ListMenu listMenu = new ListMenu(this.getWidth() - 10, this.getHeight(), -1, -1);
      listMenu.flags = 20;
      ListMenu.display = this;
      listMenu.itemWidth = 17;
      listMenu.offsetX = this.getWidth() >> 1;
      listMenu.offsetY = 10;
      if (n >= 0) {
         final int n2 = (n >= MainCanvas.firstPartLevels) ? (n - MainCanvas.firstPartLevels) : n;
         listMenu.addItem(new MenuItem(1, -1, new StringBuffer().append(MainCanvas.texts[28]).append(" ").append(Integer.toString(n2 + 1)).toString()));
      }
      listMenu.addItem(new MenuItem(1, 31, null));
      if (b) {
         MainCanvas.loadingSprite.setAnim(0, false);
      }
      else {
         MainCanvas.loadingSprite.setProgress(0, 0);
      }
      listMenu.showTime = false;
      listMenu.listener = this;
      listMenu.updateSelection();
      return listMenu;
   }
   
   /**
    * Shows a menu, or with null returns to play, which needs MainCanvas.game to be set. Panel
    * screens (without 0x10) start fully slid out at the canvas width, and full-screen ones start
    * at 0. Showing the main menu starts music 0 unless keepAwake is set.
    */
   public final void setScreen(final ListMenu listMenu) {
      if (this.pendingScreen == listMenu) {
         this.pendingScreen = null;
      }
      if (listMenu != null) {
         if ((listMenu.flags & 0x10) == 0x0) {
            MainCanvas.scrollOffset = this.getWidth();
         }
         else {
            MainCanvas.scrollOffset = 0;
         }
         this.currentScreen = listMenu;
         this.screenState = 2;
         this.currentScreen.updateLabels();
         if (listMenu != this.lastScreen) {
            this.lastScreen = null;
         }
         else if (listMenu != this.previousScreen) {
            this.previousScreen = null;
         }
         if (listMenu == this.mainMenu && !this.keepAwake) {
            GMIDlet.playMusic(0);
         }
      }
      else {
         ListMenu.renderThread = null;
         this.screenState = 1;
         MainCanvas.game.resume();
         GMIDlet.playMusic(1);
      }
   }
   
   /**
    * Rereads all text arrays for languageIndex under paintLock. After skipping three pages it
    * reads texts, goalTexts, missTexts and scriptTexts, then a count and one string set per
    * question record.
    */
   private final void loadTexts() {
      try {
         synchronized (this.paintLock) {
            final DataInputStream dataInputStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/text__").append(MainCanvas.languageNames[MainCanvas.languageIndex]).append(".txt").toString()));
            // The first three text pages are the about page and the two help pages read by
            // showTextPage.
            for (int i = 0; i < 3; ++i) {
               final int short1 = dataInputStream.readShort();
               for (int j = 0; j < short1; ++j) {
                  dataInputStream.skipBytes(dataInputStream.readShort());
               }
            }
            MainCanvas.texts = null;
            MainCanvas.texts = GMIDlet.readStrings(dataInputStream);
            MainCanvas.goalTexts = null;
            MainCanvas.goalTexts = GMIDlet.readStrings(dataInputStream);
            MainCanvas.missTexts = null;
            MainCanvas.missTexts = GMIDlet.readStrings(dataInputStream);
            MainCanvas.scriptTexts = null;
            MainCanvas.scriptTexts = GMIDlet.readStrings(dataInputStream);
            MainCanvas.questionTexts = null;
            MainCanvas.questionTexts = new String[dataInputStream.readShort()][];
            for (int k = 0; k < MainCanvas.questionTexts.length; ++k) {
               MainCanvas.questionTexts[k] = GMIDlet.readStrings(dataInputStream);
            }
            dataInputStream.close();
         }
      }
      catch (Exception ex) {
         // fall back to the first language
         if (MainCanvas.languageIndex != 0) {
            MainCanvas.languageIndex = 0;
            this.loadTexts();
         }
      }
   }
   
   /**
    * After a hide, this blocks in 100 ms waits until showNotify sets showTime, then returns true
    * so callers know a resume happened. In a menu with no game, music restarts one second later
    * through idleTimeout.
    */
   public final boolean handleResume() {
      if (this.hideTime > 0L) {
         this.hideTime = 0L;
         if (this.screenState != 1) {
            this.keepAwake = true;
         }
         while (this.showTime <= 0L) {
            synchronized (this.waitLock) {
               try {
                  this.waitLock.wait(100L);
               }
               catch (InterruptedException ex) {
               }
            }
         }
         if (this.screenState == 2 && MainCanvas.game == null) {
            this.idleTimeout = this.showTime + 1000L;
         }
         return true;
      }
      return false;
   }
   
   /**
    * Paints the two-colour backdrop, a strip of image 1 and the frame. The strip sits 20 pixels
    * above centre: height 208 with a 48-pixel image gives (208 - 48) / 2 - 20 = 60. The return
    * value 99 sets the cursor height in paint.
    */
   public final int drawLevelScene() {
      GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
      final int width = this.getWidth();
      final int height = this.getHeight();
      final int n = width >> 1;
      final int n2 = height >> 1;
      final int tileWidth = GMIDlet.imageWidth(1);
      final int n4 = (height - GMIDlet.imageHeight(1) >> 1) - 20;
      GMIDlet.graphics.setColor(12117246);
      GMIDlet.graphics.fillRect(0, 0, width, n2);
      GMIDlet.graphics.setColor(11653432);
      GMIDlet.graphics.fillRect(0, n2, width, n2);
      if (GMIDlet.images[1] != null) {
         for (int i = 0; i < width; i += tileWidth) {
            // Anchor 20 is TOP | LEFT, so tiles are laid edge to edge from x 0 across the width.
            GMIDlet.drawImage(1, i, n4, 20);
         }
      }
      if (this.screenState == -1) {
         this.backgroundSprite.animate();
         this.backgroundSprite.draw(0, 0);
         MainCanvas.loadingSprite.draw(n, height - (-MainCanvas.loadingSprite.getOriginY() + MainCanvas.loadingSprite.getFrameHeight()));
      }
      this.drawFrame();
      return 99;
   }
   
   /**
    * Same backdrop as drawLevelScene but tiled with image 19. images[17] is drawn top-centred
    * (anchor 17) at y 33.
    */
   private final void drawIntroScene() {
      final int width = this.getWidth();
      final int height = this.getHeight();
      GMIDlet.graphics.setColor(16777215);
      GMIDlet.graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
      final int n = width >> 1;
      final int n2 = height >> 1;
      final int tileWidth = GMIDlet.imageWidth(19);
      final int n3 = (height - GMIDlet.imageHeight(19) >> 1) - 20;
      GMIDlet.graphics.setColor(12117246);
      GMIDlet.graphics.fillRect(0, 0, width, n2);
      GMIDlet.graphics.setColor(11653432);
      GMIDlet.graphics.fillRect(0, n2, width, n2);
      if (GMIDlet.images[19] != null) {
         for (int i = 0; i < width; i += tileWidth) {
            GMIDlet.drawImage(19, i, n3, 20);
         }
      }
      if (this.screenState == -1) {
         this.backgroundSprite.animate();
         this.backgroundSprite.draw(0, 0);
         MainCanvas.loadingSprite.draw(n, height - (-MainCanvas.loadingSprite.getOriginY() + MainCanvas.loadingSprite.getFrameHeight()));
      }
      this.drawFrame();
      GMIDlet.graphics.drawImage(GMIDlet.images[17], this.getWidth() >> 1, 33, 17);
   }
   
   /**
    * Draws the question screen: a 20-pixel band, the title image top-centred below it, and the
    * portrait and answer pointer on the title's vertical centre. Below the title it fills with the
    * band colour, then adds three-line borders at y 17 to 19 and below the title, white margins
    * and the frame, and finally the question text.
    */
   private final void drawQuestionScene() {
      final int width = this.getWidth();
      final int height = this.getHeight();
      GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());
      GMIDlet.graphics.setColor(16769393);
      GMIDlet.graphics.fillRect(0, 0, this.getWidth(), 20);
      GMIDlet.drawImage(this.titleImageId, this.getWidth() >> 1, 20, 17);
      final int n2 = 20 + GMIDlet.imageHeight(this.titleImageId);
      this.portraitSprite.animate();
      this.portraitSprite.draw(this.getWidth() >> 1, 20 + (GMIDlet.imageHeight(this.titleImageId) >> 1));
      GMIDlet.graphics.setClip(0, 0, width, height);
      GMIDlet.graphics.fillRect(0, n2, this.getWidth(), this.getHeight() - n2);
      GMIDlet.graphics.setColor(8982027);
      GMIDlet.graphics.drawLine(0, 19, width, 19);
      GMIDlet.graphics.drawLine(0, n2, width, n2);
      GMIDlet.graphics.setColor(12875838);
      GMIDlet.graphics.drawLine(0, 18, width, 18);
      GMIDlet.graphics.drawLine(0, n2 + 1, width, n2 + 1);
      GMIDlet.graphics.setColor(16769393);
      GMIDlet.graphics.drawLine(0, 17, width, 17);
      GMIDlet.graphics.drawLine(0, n2 + 2, width, n2 + 2);
      GMIDlet.graphics.setColor(16777215);
      GMIDlet.graphics.fillRect(0, 0, width, 5);
      GMIDlet.graphics.fillRect(0, 0, 5, height);
      GMIDlet.graphics.fillRect(0, height - 15, width, 20);
      GMIDlet.graphics.fillRect(width - 5, 0, 5, height);
      this.drawFrame();
      this.pointerSprite.animate();
      this.pointerSprite.draw(this.getWidth() >> 1, 20 + (GMIDlet.imageHeight(this.titleImageId) >> 1));
      this.currentScreen.paint(GMIDlet.graphics);
   }
   
   /**
    * Draws a 4-pixel white margin, a 16-pixel bottom strip and a black inner border. Corners come
    * from the quarters of images[0], each half its width square: a 16-pixel image gives four 8 by
    * 8 corners.
    */
   private final void drawFrame() {
      final int width = this.getWidth();
      final int height = this.getHeight();
      GMIDlet.graphics.setColor(16777215);
      GMIDlet.graphics.fillRect(0, 0, width, 4);
      GMIDlet.graphics.fillRect(0, 0, 4, height);
      GMIDlet.graphics.fillRect(width - 4, 0, 4, height);
      GMIDlet.graphics.fillRect(0, height - 16, width, 16);
      GMIDlet.graphics.setColor(0);
      GMIDlet.graphics.drawRect(4, 4, width - 8 - 1, height - 16 - 4);
      if (GMIDlet.images[0] != null) {
         final int n = GMIDlet.images[0].getWidth() >> 1;
         GMIDlet.graphics.drawRegion(GMIDlet.images[0], 0, 0, n, n, 0, 4, 4, 20);
         GMIDlet.graphics.drawRegion(GMIDlet.images[0], n, 0, n, n, 0, width - 4 - n, 4, 20);
         GMIDlet.graphics.drawRegion(GMIDlet.images[0], 0, n, n, n, 0, 4, height - 16 - n + 1, 20);
         GMIDlet.graphics.drawRegion(GMIDlet.images[0], n, n, n, n, 0, width - 4 - n, height - 16 - n + 1, 20);
      }
   }
}
