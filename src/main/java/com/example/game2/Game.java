package com.example.game2;

import android.content.Context;
import android.util.Log;

import app.gfx.GameImage;
import app.gfx.Graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The engine: one thread that shows the start menu and then plays stage after stage, plus the
 * game's global state. Every member other classes use is static; the one GameView is
 * GameView.instance and Game.screen is its back-buffer Graphics.
 */
public final class Game implements Runnable {

	/** Gold of billing item 1. A constant, because TextUtil reads it in its static initializer. */
	public static final int goldReward = 3000;

	/** Length of one frame in ms, as in Scene.play. */
	static final long FRAME_MS = 80L;

	public static Graphics screen;

	// ---- party and heroes ----
	public static Party party;
	/** Every hero, member or not, indexed by character id (typeId). */
	public static PlayerCharacter[] heroes;

	// ---- script registers and flags (saved in record 1) ----
	/** Script registers: 0 story gate, 7 and 14 countdown, 12 insight, 78 chests of kind 110. */
	public static int[] registers = new int[128];
	/** One bit per treasure chest, per stage. */
	public static int[] stageFlags = new int[128];
	public static int currentStage;
	public static int achievementCount;
	public static boolean[] achievements = new boolean[16];
	public static String pendingText = "";
	public static int pendingValue;
	public static byte clockHours;
	public static int clockMinutes;
	public static int fireStep;
	public static boolean insightOn;
	public static boolean tutorialDone;

	// ---- bought and unlocked flags (saved in record 2) ----
	public static int unlockLevel;
	public static boolean gameCleared;
	public static boolean fastMode;
	public static boolean quickHandsOn;
	public static boolean expCapLifted;
	public static boolean fullVersion;

	// ---- screen state ----
	/** 0 field, 1 battle loading, 2 battle running (setPhase). */
	public static int gameState;
	/** 0 ignores the field menu keys. */
	public static int inputMode = 1;
	public static boolean hideMap;
	public static boolean waveEffect;
	public static boolean scrollEffect;
	public static boolean flashEffect;
	public static Hud hud = new Hud();
	/** Loading tips; Scene.loadStage picks tipIndex at random among them. */
	public static final String[] loadingTips = {"按5键或中间键调查、对话", "在存档点按返回键可以存档", "按菜单键打开系统菜单"};
	public static int tipIndex;
	/** [table][row][chance, kind (0 item, 1 equipment), id, amount]; row 0 is not used. */
	public static short[][][] gambleTable = {
			{{0, 0, 0, 0}, {5, 1, 0, 1}, {20, 0, 1, 2}, {40, 0, 0, 3}},
			{{0, 0, 0, 0}, {10, 1, 1, 1}, {30, 0, 1, 1}, {50, 0, 0, 5}}};
	/** Shop: item id and price, per row. */
	public static final short[][] storeItems = {{0, 20}, {1, 30}};

	// ---- levels, rates and caps ----
	/** Exp needed to leave each level (index = level). */
	public static final int[] levelExpTable = new int[100];
	public static int maxLevel = 30;
	/** Skill learned on reaching each level, per character; -1 = none. */
	public static final short[][] skillTable = new short[4][100];
	/** Equipment ids of the five sets: sword, shield, armor, helm, boots. */
	public static final short[][] equipGroups = {{2, 3}, {44, 45, 46}, {47, 48, 49, 50, 51}, {52, 53, 54}, {55, 56}};
	public static int hpGain = 50;
	public static int mpGain = 20;
	public static int baseHpGain = 2;
	public static int baseMpGain = 2;
	public static int baseAtkGain = 2;
	public static int baseDefGain = 2;
	public static int baseRageGain = 2;
	public static boolean bonusFlag;
	public static int expRate = 1;
	public static int goldRate = 1;
	public static int actorSharePercent = 20;
	public static int levelPenaltyPercent = 10;
	public static int attackDownPct = 10;
	public static int attackUpPct = 10;
	public static int defenseBuffPct = 20;
	public static int debuffPercent = 80;
	public static int rageGain = 5;
	public static int maxDamage;
	/** Help text ids for battle command 3 (TextUtil.getHelpText). */
	public static final byte[][] textIds = {{0, 0}};
	public static short[] initialItemIds = {0, 1};
	public static short[] initialItemCounts = {3, 1};
	public static short[] initialEquipIds = {0, 1, 2, 3};
	public static short[] initialEquipCounts = {1, 1, 1, 1};

	static {
		for (int i = 0; i < levelExpTable.length; i++) {
			levelExpTable[i] = 30 * i * i;
		}
		for (int i = 0; i < skillTable.length; i++) {
			for (int j = 0; j < skillTable[i].length; j++) {
				skillTable[i][j] = -1;
			}
		}
		// skill ids are table 2 rows: 0 fireball, 1 revive (passive), 2 rally
		skillTable[0][2] = 1;
		skillTable[1][3] = 0;
		skillTable[3][3] = 2;
	}

	// ---- engine ----
	/** The stage being played; null outside the field. */
	public static Scene stage;
	private static int nextScene = -1;
	private static int nextX = -1;
	private static int nextY = -1;
	private static int nextDir = -1;
	private static long frameStart;
	private static final Hashtable images = new Hashtable();

	/** Runs on the UI thread: makes the one GameView. GameMIDlet.screenWidth must be set. */
	public static Game create(GameMIDlet midlet) {
		new GameView(midlet);
		screen = GameView.instance.getBufferGraphics();
		return new Game();
	}

	public void run() {
		try {
			loadTables();
			load(2);
			while (true) {
				if (nextScene < 0) {
					startMenu();
				}
				int scene = nextScene;
				nextScene = -1;
				// set first: the chests read their opened bits of this stage while it loads
				currentStage = scene;
				stage = Scene.loadStage(scene);
				if (nextX >= 0 && stage.playerActor != null) {
					stage.moveActor(stage.playerActor, nextDir >= 0 ? nextDir : stage.playerActor.animSet, nextX, nextY);
				}
				gameState = 0;
				stage.play();
				stage = null;
				if (nextScene == 0 && nextX < 0) {
					// scene 0 with no position (defeat, the ending) goes back to the start menu
					nextScene = -1;
				}
				System.gc();
			}
		} catch (Exception e) {
			logError("run", e);
		}
	}

	/** New game, or continue when a save exists. */
	private static void startMenu() {
		boolean saved = new File(GameMIDlet.instance.getFilesDir(), "save1").exists();
		String[] options = saved ? new String[]{"新游戏", "继续游戏"} : new String[]{"新游戏"};
		int choice = -1;
		while (choice < 0) {
			choice = MenuRenderer.showMenu(screen, "主菜单", options);
		}
		newGame();
		if (choice != 1 || !load(1)) {
			if (choice == 1) {
				newGame();
			}
			setScene(0, -1, -1, -1);
		}
	}

	/** Fresh heroes and the party template. */
	private static void newGame() {
		byte[][] records = readRecords("/data/hero.bin");
		heroes = new PlayerCharacter[records.length];
		for (int i = 0; i < heroes.length; i++) {
			heroes[i] = new PlayerCharacter();
			heroes[i].load(record(records[i]));
			heroes[i].initStats();
			heroes[i].reset();
		}
		party = new Party();
		party.members = new PlayerCharacter[4];
		for (int i = 0; i < party.members.length; i++) {
			party.members[i] = heroes[i];
		}
		try {
			DataInputStream in = new DataInputStream(GameView.instance.getResourceAsStream("/data/party.bin"));
			party.load(in);
			in.close();
		} catch (Exception e) {
			logError("party", e);
		}
		party.members[0].active = true;
		for (int i = 0; i < registers.length; i++) {
			registers[i] = 0;
		}
		for (int i = 0; i < stageFlags.length; i++) {
			stageFlags[i] = 0;
		}
		for (int i = 0; i < achievements.length; i++) {
			achievements[i] = false;
		}
		achievementCount = 0;
		pendingText = "";
		pendingValue = 0;
		tutorialDone = false;
		insightOn = false;
		resetTimers();
		clockHours = 0;
	}

	private static void loadTables() {
		try {
			DataInputStream in = new DataInputStream(GameView.instance.getResourceAsStream("/data/tables.bin"));
			GameData.readTable(in, 0);
			GameData.readTable(in, 1);
			GameData.readTable(in, 2);
			in.close();
		} catch (Exception e) {
			logError("tables", e);
		}
	}

	/** Reads a container of s16 count, then count x {s16 length; that many bytes}. */
	private static byte[][] readRecords(String path) {
		try {
			DataInputStream in = new DataInputStream(GameView.instance.getResourceAsStream(path));
			byte[][] records = new byte[in.readShort()][];
			for (int i = 0; i < records.length; i++) {
				records[i] = new byte[in.readShort()];
				in.readFully(records[i]);
			}
			in.close();
			return records;
		} catch (Exception e) {
			logError(path, e);
			return new byte[0][];
		}
	}

	private static DataInputStream record(byte[] bytes) {
		return new DataInputStream(new ByteArrayInputStream(bytes));
	}

	/** Monster records for the given ids, indexed by monster id. */
	public static Monster[] loadMonsters(short[] ids) {
		byte[][] records = readRecords("/data/monster.bin");
		int size = 0;
		for (int i = 0; i < ids.length; i++) {
			size = Math.max(size, ids[i] + 1);
		}
		Monster[] monsters = new Monster[size];
		for (int i = 0; i < ids.length; i++) {
			monsters[ids[i]] = new Monster();
			monsters[ids[i]].load(record(records[ids[i]]));
		}
		return monsters;
	}

	/** Ends the running stage; the engine then loads scene and puts the player at x,y (-1 keeps the stage's own place) with animation dir. */
	public static void setScene(int scene, int x, int y, int dir) {
		nextScene = scene;
		nextX = x;
		nextY = y;
		nextDir = dir;
		if (stage != null) {
			stage.running = false;
		}
	}

	/** Clock and countdown back to zero. */
	public static void resetTimers() {
		clockMinutes = 0;
		fireStep = 0;
		registers[14] = 0;
	}

	public static void setPhase(int phase) {
		gameState = phase;
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** Waits out the rest of the current frame. */
	public static void waitFrame() {
		long left = frameStart + FRAME_MS - System.currentTimeMillis();
		if (left > 0) {
			sleep(left);
		}
		frameStart = System.currentTimeMillis();
	}

	/** One frame of a loop outside Scene.play: input for the next frame, then the frame wait. */
	public static void tick() {
		GameView.clearKeyState();
		waitFrame();
		GameView.updateKeyState();
	}

	/** Counts released sprite parts (Actor.release) and lets the collector run after every 64. */
	public static void unloadPart(int parts) {
		releasedParts += parts;
		if (releasedParts >= 64) {
			releasedParts = 0;
			System.gc();
		}
	}

	private static int releasedParts;

	public static void logError(String where, Exception e) {
		Log.e("Game", where, e);
	}

	// ---- images: cached by path and tint ----
	public static GameImage loadImage(String path) {
		return loadImage(path, 0);
	}

	/** Tint 1..9 recolours the palette (TextUtil.loadImage). A path without ".png" gets it. */
	public static GameImage loadImage(String path, int variant) {
		if (path == null) {
			return null;
		}
		if (!path.endsWith(".png")) {
			path = path + ".png";
		}
		String key = path + "#" + variant;
		GameImage image = (GameImage) images.get(key);
		if (image == null) {
			image = variant == 0 ? GameImage.loadAsset(path) : TextUtil.loadImage(variant, path);
			if (image != null) {
				images.put(key, image);
			}
		}
		return image;
	}

	public static void releaseImage(String path) {
		releaseImage(path, 0);
	}

	public static void releaseImage(String path, int variant) {
		if (path == null) {
			return;
		}
		if (!path.endsWith(".png")) {
			path = path + ".png";
		}
		images.remove(path + "#" + variant);
	}

	// ---- shop ----
	public static void openStore() {
		while (true) {
			String[] options = new String[storeItems.length];
			for (int i = 0; i < storeItems.length; i++) {
				options[i] = GameData.loadRecord(1, storeItems[i][0]).name + " " + storeItems[i][1] + "金";
			}
			int choice = MenuRenderer.showMenu(screen, "商店 金:" + party.money, options);
			if (choice < 0) {
				return;
			}
			if (party.money < storeItems[choice][1]) {
				MenuRenderer.showMessage(screen, "金不足", -1, 0);
			} else {
				party.money -= storeItems[choice][1];
				party.addItem(storeItems[choice][0], 1);
				MenuRenderer.showMessage(screen, "购买了" + options[choice], -1, 0);
			}
		}
	}

	// ---- saving: record 1 = progress, record 2 = bought and unlocked flags ----
	public static void save(int record) {
		try {
			DataOutputStream out = new DataOutputStream(GameMIDlet.instance.openFileOutput("save" + record, Context.MODE_PRIVATE));
			if (record == 1) {
				out.writeShort(currentStage);
				Actor player = stage != null ? stage.playerActor : null;
				out.writeShort(player != null ? player.posX : -1);
				out.writeShort(player != null ? player.posY : -1);
				out.writeShort(player != null ? player.animSet : -1);
				writeInts(out, registers);
				writeInts(out, stageFlags);
				out.writeShort(achievements.length);
				for (int i = 0; i < achievements.length; i++) {
					out.writeBoolean(achievements[i]);
				}
				out.writeShort(achievementCount);
				out.writeUTF(pendingText);
				out.writeInt(pendingValue);
				out.writeByte(clockHours);
				out.writeShort(clockMinutes);
				out.writeShort(fireStep);
				out.writeBoolean(insightOn);
				out.writeBoolean(tutorialDone);
				party.saveParty(out);
			} else {
				out.writeByte(unlockLevel);
				out.writeBoolean(gameCleared);
				out.writeBoolean(fastMode);
				out.writeBoolean(quickHandsOn);
				out.writeBoolean(expCapLifted);
				out.writeBoolean(fullVersion);
			}
			out.close();
		} catch (Exception e) {
			logError("save" + record, e);
		}
	}

	/** Reads a record written by save; record 1 also sets the scene to continue in. False when there is none. */
	public static boolean load(int record) {
		try {
			DataInputStream in = new DataInputStream(GameMIDlet.instance.openFileInput("save" + record));
			if (record == 1) {
				int scene = in.readShort();
				int x = in.readShort();
				int y = in.readShort();
				int dir = in.readShort();
				readInts(in, registers);
				readInts(in, stageFlags);
				int n = in.readShort();
				for (int i = 0; i < n; i++) {
					achievements[i] = in.readBoolean();
				}
				achievementCount = in.readShort();
				pendingText = in.readUTF();
				pendingValue = in.readInt();
				clockHours = in.readByte();
				clockMinutes = in.readShort();
				fireStep = in.readShort();
				insightOn = in.readBoolean();
				tutorialDone = in.readBoolean();
				party.loadParty(in);
				for (int i = 0; i < party.memberCount; i++) {
					party.members[i].active = true;
				}
				setScene(scene, x, y, dir);
			} else {
				unlockLevel = in.readByte();
				gameCleared = in.readBoolean();
				fastMode = in.readBoolean();
				quickHandsOn = in.readBoolean();
				expCapLifted = in.readBoolean();
				fullVersion = in.readBoolean();
			}
			in.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	private static void writeInts(DataOutputStream out, int[] values) throws IOException {
		out.writeShort(values.length);
		for (int i = 0; i < values.length; i++) {
			out.writeInt(values[i]);
		}
	}

	private static void readInts(DataInputStream in, int[] values) throws IOException {
		int n = in.readShort();
		for (int i = 0; i < n; i++) {
			values[i] = in.readInt();
		}
	}

	/**
	 * The battle banner and caption: draw wipes the field away before a battle loads, show/hide
	 * and setTitle hold the battle caption that MenuRenderer.renderFrame draws, refresh redraws
	 * the field.
	 */
	public static final class Hud {
		public boolean visible;
		public String title;
		public String subtitle;

		/** Closes the screen in steps bands of colour rgb from top and bottom, one frame each. */
		public void draw(Graphics g, int steps, int rgb) {
			g.setColor(rgb);
			for (int i = 1; i <= steps; i++) {
				int h = 160 * i / steps;
				g.fillRect(0, 0, 240, h);
				g.fillRect(0, 320 - h, 240, h);
				GameView.instance.render();
				waitFrame();
			}
		}

		public void refresh() {
			if (stage != null) {
				stage.redrawIfReady();
			}
			GameView.instance.render();
		}

		public void show() {
			visible = true;
		}

		public void hide() {
			visible = false;
			title = null;
			subtitle = null;
		}

		public void setTitle(String title, String subtitle) {
			this.title = title;
			this.subtitle = subtitle;
		}
	}
}
