package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.AiDriver;
import unnamed.Game;
import unnamed.ImageCache;
import unnamed.MenuCanvas;
import unnamed.RaceCanvas;
import unnamed.UpgradeMenu;

public class IsoRace extends MIDlet {
	// Field for the main menu
	private MenuCanvas menuScreen = null;
	// Field for the race screen
	private RaceCanvas raceScreen = null;
	private UpgradeMenu hudRenderer = null;
	// Field for the Game object
	private Game gameData;

	//the application display size
	public static int SCREEN_WIDTH = 0, SCREEN_HEIGHT = 0;

	public static int R_FUNCTION = -7;
	public static int L_FUNCTION = -6;

	//language information:
	public static byte cfg_lang = 0;
	public static byte cfg_game_mode = 0;
	public static byte currentSelectedTrack = 0;
	public static byte championshipTrack = 0;
	public static byte cfg_unlockedTrack = 9;
	public static byte selectedCar = 0;

	public static String[] cfg_nicks = { "HENRIK", "FREDY", "ALEX", "JOHN", "BELLA", "TONNY", "ANDY", "BOLEK", "LOLEK", "MORYC" };
	public static int[] cfg_scores = { 99000, 67890, 13560, 12345, 900, 800, 400, 300, 100, 80 };

	public static boolean cfg_kontynuacja = false;
	public static boolean cfg_vibration = true;
	public static boolean cfg_sound = false;
	public static boolean cfg_music = false;

	//hashtable for the strings:
	private static Hashtable strings = new Hashtable();

	//constructor:
	public IsoRace() {
	}

	/**
	 * Runs only on the first start; later calls return early above, so the saved settings are read
	 * and the menu is built only once.
	 */
	public void startApp() {
		// resumed after a pause: the menu or the race shown goes on
		if (menuScreen != null || raceScreen != null)
			return;
		loadConfiguration();
		// When both music and sound were saved as on, sound is switched off, so at most one of
		// them starts enabled.
		if (cfg_music && cfg_sound)
			cfg_sound = false;
		initGameData((cfg_sound), (cfg_music));
		ImageCache.loaded = false;

		// Create the main menu display.
		menuScreen = new MenuCanvas(this, false, gameData);

		// We need to load the main menu images straight away.
		try {
			ImageCache.loadMenuImages(true);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Init the main menu sprites.
		menuScreen.initSprites();

		// Show the main menu and start it.
		menuScreen.serviceRepaints();
		menuScreen.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(menuScreen);
		menuScreen.setScreen((byte) 0);
		menuScreen.start();

		// Built once here and handed to every RaceCanvas that startRace creates.
		hudRenderer = new UpgradeMenu(gameData);

		System.gc();

	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		// Reclaim some memory.
		try {
			raceScreen = null;

			// Save configuration to the RMS.
			saveConfiguration(false);

			// Destroy the application.
			notifyDestroyed();

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	//get/read language boundle file (UTF8):
	public void getBoundleFile(String filename) {
		// Cleared first so keys from a previously loaded language do not remain.
		strings.clear();
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(getClass().getResourceAsStream(filename));
			String s = null;
			while ((s = dis.readUTF()) != null) {
				// The file ends with this marker line. Without it, reading stops when readUTF
				// throws at end of stream, and that exception is caught below.
				if ("//#[ende]".equals(s))
					break;
				if (s == null)
					break;
				// Key is the text before the first '=' and the value is the rest, upper-cased:
				// "K=start" stores "START" under "K". A line with no '=' throws and ends the load,
				// keeping the keys read so far.
				strings.put(s.substring(0, s.indexOf("=")), s.substring(s.indexOf("=") + 1).toUpperCase());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dis != null)
					dis.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This method initialises and activates the race for the current level.
	 */
	public void startRace(byte initNewGame) {

		// Mark the images as not loaded while switching screens.
		ImageCache.loaded = false;

		// Stop the menu canvas.
		menuScreen.setScreen((byte) -25);
		// The menu is stopped and dropped before its images are released, so the game images load
		// into the freed memory.
		menuScreen.stop();
		menuScreen = null;

		// Reclaim some memory.
		ImageCache.releaseMenu();

		// Creating an arcade game display.
		raceScreen = new RaceCanvas(this, gameData, hudRenderer);
		try {
			// Load the arcade game images & sprites.
			ImageCache.loadGameImages();
			raceScreen.loadFonts();
			raceScreen.createMenuArrow();
			// Finished loading images ok.
			ImageCache.loaded = true;
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Check whether a championship is being continued and pick the track.
		if (cfg_kontynuacja) {
			//continuing previous game...
			cfg_game_mode = 1;
			raceScreen.currentTrack = championshipTrack;
		} else {
			raceScreen.currentTrack = currentSelectedTrack;
			championshipTrack = 0;
		}

		// Render the arcade game display on the screen.
		Display.getDisplay(this).setCurrent(raceScreen);
		raceScreen.startThread();
		raceScreen.setState(initNewGame);
		System.gc();
	}

	/**
	 * This method leaves the race and returns to the main menu.
	 * 
	 * @param isMainList
	 *            boolean value passed on to the menu canvas
	 * @param cameFromWatchdog
	 *            not used
	 * @param returnState
	 *            byte value telling which menu state to show.
	 * @param arcadeGameData
	 *            game data handed to the menu canvas
	 * @throws IOException
	 *             declared for loading the main menu images
	 */
	public void startMenu(boolean isMainList, boolean cameFromWatchdog, byte returnState, Game arcadeGameData) throws IOException {

		// Continuation is remembered only in championship mode past track 0. loadConfiguration
		// also drops it when the track is 0.
		if (cfg_game_mode == 1) {

			if (raceScreen.currentTrack > 0) {
				//championship is in progress...
				cfg_kontynuacja = true;
				championshipTrack = raceScreen.currentTrack;
			} else {
				cfg_kontynuacja = false;
			}
		} else {
			cfg_kontynuacja = false;
		}

		// Save current game's state.

		try {
			// A failed save is ignored so the return to the menu still happens.
			saveConfiguration(false);
		} catch (Exception e) {

		}

		// Stop the race canvas.
		raceScreen.setState((byte) -25);
		raceScreen.stopThread();

		// Reclaim some memory.
		raceScreen.release();
		ImageCache.releaseGame();
		ImageCache.loaded = false;
		raceScreen = null;

		// Recreate the main menu canvas.
		menuScreen = new MenuCanvas(this, isMainList, arcadeGameData);

		// Load the menu images.
		try {
			ImageCache.loadMenuImages(false);
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Init menu sprites.
		menuScreen.initSprites();

		// Show the new menu screen.
		menuScreen.serviceRepaints();
		menuScreen.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(menuScreen);

		// Finally start the menu canvas.
		menuScreen.start();
		// Here the screen is set after start(), while startApp sets it before.
		menuScreen.setScreen(returnState);
		System.gc();
	}

	public static String getString(String key) {
		// Returns null for an unknown key. getCharArray throws NullPointerException in that case.
		return (String) strings.get(key);
	}

	public static char[] getCharArray(String key) {
		return ((String) strings.get(key)).toCharArray();
	}

	public final void makeVibra() {
		try {
			// Vibrates for 20 ms. Any error from vibrate is ignored.
			Display.getDisplay(this).vibrate(20);
		} catch (Throwable er) {
		}
	}

	public final void makeVibra(int len) {
		try {
			Display.getDisplay(this).vibrate(len);
		} catch (Throwable er) {
		}
	}

	/**
	 * This method saves the game configuration settings to the application record.
	 * 
	 * @param editMode
	 *            when true, an existing record is not overwritten; a missing record is still created.
	 */
	public void saveConfiguration(boolean editMode) {

		// The field order written here must match the read order in loadConfiguration exactly.
		// Adding, removing or reordering a field needs the same change in both.
		RecordStore recordStore = null;
		try {
			recordStore = RecordStore.openRecordStore("cfgvb36", true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1);
			DataOutputStream dos = new DataOutputStream(baos);
			dos.writeByte(cfg_lang);
			dos.writeBoolean(cfg_sound);
			dos.writeBoolean(cfg_music);
			dos.writeBoolean(cfg_vibration);
			dos.writeBoolean(cfg_kontynuacja);
			dos.writeByte(selectedCar);
			dos.writeByte(AiDriver.padding[0]);
			dos.writeByte(AiDriver.padding[1]);
			dos.writeByte(AiDriver.padding[2]);
			dos.writeInt(AiDriver.steps);
			dos.writeInt(AiDriver.frames);
			dos.writeByte(championshipTrack);
			dos.writeByte(currentSelectedTrack);
			dos.writeByte(cfg_unlockedTrack);
			// The ten names and scores are interleaved as name, score pairs.
			for (int i = 0; i < cfg_nicks.length; i++) {
				dos.writeUTF(cfg_nicks[i]);
				dos.writeInt(cfg_scores[i]);
			}
			dos.flush();
			dos.close();
			byte[] dt = baos.toByteArray();
			//save it inside recordstore:
			if (recordStore.getNumRecords() == 0) {
				recordStore.addRecord(dt, 0, dt.length);
			} else {
				if (!editMode) {
					recordStore.setRecord(1, dt, 0, dt.length);
				}
			}
		} catch (Exception e) {
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e2) {
				}
			}
		}
	}

	/* Method that initializes the data that its needed for the game. */
	private void initGameData(boolean soundStartup, boolean musicStartup) {
		gameData = new Game((soundStartup), (musicStartup));
	}

	/**
	 * This method loads the game configuration settings from the applications record.
	 */
	private static void loadConfiguration() {
		RecordStore recordStore = null;
		try {
			// With false a missing store throws. The exception is caught and the default values
			// stay.
			recordStore = RecordStore.openRecordStore("cfgvb36", false);
			if (recordStore != null && recordStore.getNumRecords() > 0) {
				//load the configuration data:
				byte[] loadStringsRecord = recordStore.getRecord(1);
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(loadStringsRecord, 0, loadStringsRecord.length));
				cfg_lang = dis.readByte();
				cfg_sound = dis.readBoolean();
				cfg_music = dis.readBoolean();
				cfg_vibration = dis.readBoolean();
				cfg_kontynuacja = dis.readBoolean();
				selectedCar = dis.readByte();
				AiDriver.padding[0] = dis.readByte();
				AiDriver.padding[1] = dis.readByte();
				AiDriver.padding[2] = dis.readByte();
				AiDriver.steps = dis.readInt();
				AiDriver.frames = dis.readInt();
				System.out.println("upgradeLevel[0]=" + AiDriver.padding[0]);
				System.out.println("upgradeLevel[1]=" + AiDriver.padding[1]);
				System.out.println("upgradeLevel[2]=" + AiDriver.padding[2]);
				System.out.println("playerCash=" + AiDriver.steps);
				System.out.println("playerScore=" + AiDriver.frames);
				championshipTrack = dis.readByte();
				currentSelectedTrack = dis.readByte();
				cfg_unlockedTrack = dis.readByte();
				// A saved continuation at track 0 has nothing to resume, so it is cleared.
				if (cfg_kontynuacja && championshipTrack == 0) {
					cfg_kontynuacja = false;
				}
				// A record that ends before the high-score table keeps the remaining default
				// entries. Pairs read before the failure are kept.
				try {
					for (int i = 0; i < cfg_nicks.length; i++) {
						cfg_nicks[i] = dis.readUTF();
						cfg_scores[i] = dis.readInt();
					}
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (Exception e2) {
				}
			}
		}
	}

	/**
	 * The table is kept in descending order. The new score goes before the first strictly lower
	 * score, so a tie goes below the existing entry, and the last entry drops out. Example: 850
	 * lands at index 5, 800 moves to index 6 and the final 80 is lost.
	 */
	public void putHighScore(String name, int score) {
		int isNew = -1;
		for (int i = 0; i < cfg_nicks.length; i++) {
			if (score > cfg_scores[i]) {
				isNew = i;
				break;
			}
		}
		if (isNew > -1) {
			//shift results
			for (int i = cfg_nicks.length - 1; i > isNew; i--) {
				cfg_nicks[i] = cfg_nicks[(i - 1)];
				cfg_scores[i] = cfg_scores[(i - 1)];
			}
			cfg_nicks[isNew] = name;
			cfg_scores[isNew] = score;
		}
	}

	/**
	 * True when the score strictly beats some entry, which matches where putHighScore inserts.
	 */
	public boolean isNewRecord(int score) {
		for (int i = 0; i < cfg_nicks.length; i++) {
			if (score > cfg_scores[i]) {
				return true;
			}
		}
		return false;
	}
}
