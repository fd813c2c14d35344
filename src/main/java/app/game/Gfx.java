/*
 * Drives a MIDP game from one full-screen canvas: a background thread measures frame time, lets
 * the current Screen update and pick the next scene id, starts any queued sound, then repaints,
 * while paint draws sprites and the scene with an optional horizontal shake. Key events are folded
 * into a static bit mask that scenes poll with hasKey, consumeKey and clearKey. Static helpers
 * serve the scenes: big-endian byte packing, PNG loading with palette swaps, language string
 * tables, a bitmap font with word wrap, paging, typewriter and scrolling text, soft-key icons,
 * multi-tap text entry, a random generator, the save record and a single sound player. The drawing
 * helpers use the Graphics stored during paint, so they work only from inside a paint call.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The constructor stores the single instance in instance, and most state is static so scenes can
 * call the helpers without a reference.
 */
public final class Gfx extends Canvas implements Runnable, CommandListener {

	/**
	 * Wall-clock time of the previous frame; showNotify and switchScene reset it so the first
	 * delta after a pause or scene change stays small.
	 */
	private long lastFrameTime;
	/**
	 * Milliseconds between the last two loop passes, clamped to 70 while a scene runs; paint uses
	 * it for the shake and the text helpers for their timing.
	 */
	public static int frameDelta = 1;
	public static int elapsedTime = 0;
	/**
	 * Set by pause and cleared by the next key or pointer press; while set the loop skips scene
	 * updates and paint shows only the resume message.
	 */
	private static boolean paused;
	/**
	 * Once true the run loop ends; switchScene sets it when createScene returns no scene.
	 */
	private static boolean exiting;
	private static Gfx instance;
	/**
	 * Valid only while paint runs; the static drawing helpers draw through it.
	 */
	private static Graphics currentGraphics;
	private Thread loopThread = null;
	/**
	 * Shake state: shakeOffset is a pixel offset scaled by 1024, shakeTime counts down the
	 * remaining milliseconds, shakeDuration keeps the start value and shakeTimer spaces the sign
	 * flips 33 ms apart.
	 */
	private static int shakeOffset = 0;
	private static int shakeTime = 0;
	private static int shakeDuration = 0;
	private static int shakeTimer = 0;
	public static int screenWidth;
	public static int eighthWidth;
	public static int sixteenthWidth;
	public static int screenHeight;
	public static int clipWidth;
	public static int halfWidth;
	public static int eighthWidthAlt;
	public static int sixteenthWidthAlt;
	public static int clipHeight;
	public static int halfHeight;
	public static int quarterHeight;
	public static int eighthHeight;
	public static int sixteenthHeight;
	/**
	 * Id of the running scene; the loop switches only when update returns a different id.
	 */
	private static int sceneId;
	/**
	 * Handshake between the loop and paint: the loop sets it before repainting and paint clears it
	 * after drawing, so the loop does not advance again until that frame has been painted.
	 */
	private boolean needsRedraw;
	private static String catalogUrl = null;
	public static boolean hasCatalog = false;
	private static MainMIDlet midlet;
	private static Screen scene;
	public static int lastChar;
	/**
	 * Bit set of held keys built from mapKeyToMask; only the low 20 bits survive, because clearKey
	 * masks with 0xFFFFF.
	 */
	private static int keyState;
	private static int keyPendingBits = 0;

	static {
		int[] sinTable = { 0, 36, 71, 107, 143, 178, 213, 248, 282, 316, 350, 384, 416, 449, 481, 512, 543, 573, 602,
				630, 658, 685, 711, 737, 761, 784, 807, 828, 849, 868, 887, 904, 920, 935, 949, 962, 974, 984, 994, 1002,
				1008, 1014, 1018, 1022, 1023, 1024 };
		int[] lineHeights = { 12, 12, 12 };
	}

	/**
	 * Goes through instance, so it can only be used after the constructor has stored it.
	 */
	public static InputStream openResource(String resName) {
		return instance.getClass().getResourceAsStream(resName);
	}

	/**
	 * Failures of platformRequest, including a null URL, are swallowed.
	 */
	public static void openCatalogUrl() {
		try {
			midlet.platformRequest(catalogUrl);
		} catch (Exception e) {
		}
	}

	public final void commandAction(Command c, Displayable d) {
	}

	/**
	 * Derived sizes come from shifts; a 240 by 320 screen gives halfWidth 120, eighthWidth 30,
	 * sixteenthWidth 15, halfHeight 160 and quarterHeight 80. The clip sizes start equal to the
	 * screen.
	 */
	protected final void sizeChanged(int w, int h) {
		screenWidth = w;
		clipWidth = w;
		halfWidth = screenWidth >> 1;
		eighthWidthAlt = eighthWidth = screenWidth >> 3;
		sixteenthWidthAlt = sixteenthWidth = screenWidth >> 4;
		screenHeight = h;
		clipHeight = h;
		halfHeight = screenHeight >> 1;
		quarterHeight = screenHeight >> 2;
		eighthHeight = screenHeight >> 3;
		sixteenthHeight = screenHeight >> 4;
	}

	public Gfx(MainMIDlet midlet) {
		setFullScreenMode(true);
		Gfx.midlet = midlet;
		sizeChanged(getWidth(), getHeight());
		try {
			// The application properties are optional: a missing default-lang gives -1, and a
			// non-numeric value throws into the catch, which also sets -1.
			if (midlet.getAppProperty("MIDlet-Version") != null)
				GameState.version = midlet.getAppProperty("MIDlet-Version");
			if (midlet.getAppProperty("default-lang") != null)
				GameState.defaultLang = (byte) Integer.parseInt(midlet.getAppProperty("default-lang"));
			else
				GameState.defaultLang = -1;
			String s;
			// hasCatalog is true only when the catalog URL property is present.
			if ((s = midlet.getAppProperty("UNITYGAMECATALOGURL")) != null)
				catalogUrl = s.trim();
			if (catalogUrl != null)
				hasCatalog = true;
		} catch (Exception e) {
			GameState.defaultLang = -1;
		}
		scene = null;
		// instance must be set before GameState.init and the first scene, because openResource
		// goes through it.
		instance = this;
		GameState.init();
		// The loop thread does not exist yet; showNotify starts it once the canvas is shown.
		switchScene(1);
	}

	/**
	 * Called by the platform when the canvas becomes visible, and by the key and pointer handlers
	 * right after they clear paused.
	 */
	protected final void showNotify() {
		if (!paused) {
			// The loop thread is created only once; later calls just repaint.
			if (loopThread == null) {
				loopThread = new Thread(this);
				loopThread.start();
			} else {
				repaint();
			}
			// Resetting the frame clock keeps the time spent hidden out of the next frameDelta.
			lastFrameTime = System.currentTimeMillis();
			// Restarts the last sound that was played, if any.
			if (lastScene >= 0)
				requestScene(lastScene, true);
			if (scene != null)
				scene.onRefresh();
			// Clearing the flag releases the run loop, which stalls while paused because paint
			// returns early without clearing it.
			needsRedraw = false;
			System.gc();
		} else {
			// While still paused the sound stays stopped.
			stopScene();
		}
	}

	protected final void hideNotify() {
		// pause sets paused before calling back into hideNotify, so the nested call only clears
		// keys and the recursion stops after one level.
		if (!paused) {
			pause();
			repaint();
			// serviceRepaints forces the resume message to be painted before the canvas goes away.
			serviceRepaints();
		}
		// Drops held keys so none stay pressed while the canvas is hidden.
		keyState = 0;
	}

	/**
	 * Order matters: paused must be true before hideNotify runs, otherwise hideNotify would call
	 * pause again.
	 */
	public final void pause() {
		paused = true;
		if (scene != null)
			scene.onHide();
		stopScene();
		hideNotify();
	}

	public final void run() {
		try {
			while (!exiting) {
				if (!needsRedraw) {
					long now;
					// frameDelta is measured on every pass, even while paused, but clamped and
					// added to elapsedTime only when a scene updates; a 200 ms hitch counts as 70.
					frameDelta = (int) ((now = System.currentTimeMillis()) - lastFrameTime);
					lastFrameTime = now;
					needsRedraw = true;
					if (!paused && scene != null) {
						if (frameDelta > 70)
							frameDelta = 70;
						elapsedTime += frameDelta;
						try {
							// The scene's update returns the id of the scene to run next;
							// returning its own id keeps it running.
							int nextScene = scene.update(
									frameDelta);
							// Bits 5 and 7 are cleared after every update, so they act as
							// one-frame presses that a scene sees at most once.
							clearKey(32 | 128);
							if (nextScene != sceneId)
								switchScene(nextScene);
						} catch (Exception ex) {
						} catch (OutOfMemoryError me) {
						} catch (Throwable t) {
						}
					}
					// Sound requests are queued by requestScene and started here on the loop
					// thread, only when the id is below playerCount and sound is enabled.
					if (pendingScene >= 0) {
						// Start the queued sound on the player
						int soundId = pendingScene;
						boolean loop = pendingFlag;
						if (soundId >= 0 && soundId < playerCount && GameState.soundEnabled
								&& soundPlayers[0] != null) {
							// Remembered so showNotify can restart it after the canvas is shown
							// again.
							lastScene = soundId;
							soundPlayers[0].play(loop);
						}
						// The request is cleared even when it was not played.
						pendingScene = -1;
					}
					repaint();
					serviceRepaints();
				}
				Thread.yield();
				try {
					// Aims at about 20 ms per frame: a 12 ms frame sleeps 8 ms, while frames of 17
					// ms or more sleep only 3 ms.
					if (frameDelta < 17)
						Thread.sleep(20 - frameDelta);
					else
						Thread.sleep(3L);
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Starts a shake of 10 pixels (10240 scaled by 1024) that fades out linearly over duration
	 * milliseconds.
	 */
	public static void startShake(int duration) {
		shakeOffset = 10240;
		shakeDuration = duration;
		shakeTime = duration;
	}

	/**
	 * Synchronized so currentGraphics is not swapped by another paint while the helpers use it.
	 */
	public final synchronized void paint(Graphics g) {
		currentGraphics = g;
		g.setColor(0);
		g.setClip(0, 0, getWidth(), getHeight());
		g.fillRect(0, 0, getWidth(), getHeight());
		// Every 33 ms the offset flips sign and shrinks by the remaining fraction; with duration
		// 330 and 297 ms left, 10240 becomes -9216, drawn as -9 pixels.
		if (shakeTime > 0) {
			shakeTimer -= frameDelta;
			shakeTime -= frameDelta;
			if (shakeTimer < 0) {
				shakeTimer += 33;
				shakeOffset = (-shakeOffset * shakeTime) / shakeDuration;
			}
		} else {
			shakeOffset = 0;
		}
		// The shift turns the scaled offset into pixels; the same translation is undone at the
		// end.
		g.translate(shakeOffset >> 10, 0);
		try {
			// While paused only string 225 is drawn, centred both ways by align 5, and needsRedraw
			// stays set.
			if (paused) {
				selectFont(0);
				selectFontImage(0);
				fillScreen(0);
				drawIdText(225, halfWidth, halfHeight, 5);
				currentGraphics = null;
				return;
			}
			// Scene drawing happens only when the loop has produced a new frame; other repaints
			// only clear the screen.
			if (needsRedraw) {
				if (scene == null) {
					selectFont(0);
					selectFontImage(0);
					drawIdText(167, halfWidth, halfHeight, 5);
				} else {
					try {
						// Sprites are drawn first so the scene paints on top of them.
						Sprite.paintAll(g);
						scene.paint(g);
					} catch (RuntimeException ex) {
					}
				}
				needsRedraw = false;
			}
		} catch (Exception ex) {
		}
		g.translate(-(shakeOffset >> 10), 0);
		currentGraphics = null;
	}

	/**
	 * The old scene is disposed and memory collected before the next one is built, so both are
	 * never held at once.
	 */
	private void switchScene(int nextId) {
		if (scene != null) {
			scene.onDispose();
			scene = null;
			System.gc();
		}
		// A null scene from createScene ends the application: sound is released, the loop is told
		// to stop and the MIDlet is destroyed.
		if ((scene = GameState.createScene(nextId)) != null) {
			scene.onShow();
		} else {
			if (scene != null)
				scene.onDispose();
			destroyScene();
			instance = null;
			exiting = true;
			midlet.destroyApp(false);
		}
		// The frame clock restarts so the time spent building the scene is not counted as frame
		// time.
		lastFrameTime = (int) System.currentTimeMillis();
		sceneId = nextId;
		needsRedraw = false;
	}

	protected final void keyPressed(int keyCode) {
		// While paused a key only resumes the game; the press itself is not recorded.
		if (paused) {
			paused = false;
			showNotify();
			return;
		}
		if (paused)
			return;
		lastChar = 0;
		// lastChar holds ASCII letters and key codes whose absolute value is 8, for text entry;
		// other keys leave it 0.
		if ((keyCode >= 65 && keyCode <= 90) || (keyCode >= 97 && keyCode <= 122)) {
			lastChar = keyCode;
		} else if (Math.abs(keyCode) == 8) {
			lastChar = keyCode;
		}
		int keyMask = mapKeyToMask(keyCode);
		// Masks with none of bits 5 to 7 are added to the held keys; a mask with one of those bits
		// replaces all held keys, so such a press stands alone.
		if ((keyMask & 0xe0) == 0)
			keyState |= keyMask;
		else
			keyState = keyMask;
	}

	/**
	 * Releasing a key clears exactly the bits its press set.
	 */
	protected final void keyReleased(int keyCode) {
		if (paused)
			return;
		lastChar = 0;
		int keyMask = mapKeyToMask(keyCode);
		clearKey(keyMask);
	}

	public final void pointerPressed(int x, int y) {
		// A touch only resumes a paused game; its position is not used.
		if (paused) {
			paused = false;
			showNotify();
			return;
		}
	}

	public final void pointerReleased(int x, int y) {
	}

	/**
	 * Key codes 48 to 57 map to bits 8 to 17 in order; 50, 52, 54 and 56 also set bits 0, 3, 1 and
	 * 2, which codes -1, -3, -4 and -2 set alone, and 53 also sets bit 4 like -5. Bits 5, 6, 7, 18
	 * and 19 come from -6, -20, -7, 42 and 35.
	 */
	private int mapKeyToMask(int keyCode) {
		int mask = 0;
		switch (keyCode) {
		case 35:
			mask = 1 << 19;
			break;
		case 42:
			mask = 1 << 18;
			break;
		case 48:
			mask = 1 << 8;
			break;
		case 53:
			mask = (1 << 4) | (1 << 13);
			break;
		}
		if (mask == 0) {
			switch (keyCode) {
			case -4:
				mask = 1 << 1;
				break;
			case -3:
				mask = 1 << 3;
				break;
			case -2:
				mask = 1 << 2;
				break;
			case -1:
				mask = 1 << 0;
				break;
			case 49:
				mask = 1 << 9;
				break;
			case 50:
				mask = 1 << 0 | 1 << 10;
				break;
			case 51:
				mask = 1 << 11;
				break;
			case 52:
				mask = (1 << 3) | (1 << 12);
				break;
			case 54:
				mask = (1 << 1) | (1 << 14);
				break;
			case 55:
				mask = 1 << 15;
				break;
			case 56:
				mask = (1 << 2) | (1 << 16);
				break;
			case 57:
				mask = 1 << 17;
				break;
			}
			switch (keyCode) {
			case -20:
				mask = 1 << 6;
				break;
			case -7:
				mask = 1 << 7;
				break;
			case -6:
				mask = 1 << 5;
				break;
			case -5:
				mask = 1 << 4;
				break;
			case 35:
				mask = 1 << 19;
				break;
			case 42:
				mask = 1 << 18;
				break;
			case 48:
				mask = 1 << 8;
				break;
			case 53:
				mask = (1 << 4) | (1 << 13);
				break;
			}
		}
		if (mask == 0) {
			switch (keyCode) {
			case 52:
				mask = (1 << 3) | (1 << 12);
				break;
			case 54:
				mask = (1 << 1) | (1 << 14);
				break;
			default:
				// Codes not matched above fall back to getGameAction; 1, 2, 5, 6 and 8 are Canvas
				// UP, LEFT, RIGHT, DOWN and FIRE, given the bits of keys 50, 52, 54, 56 and 53,
				// except that LEFT and RIGHT omit the digit bits.
				switch (getGameAction(keyCode)) {
				case 1:
					mask = 1 << 0 | (1 << 10);
					break;
				case 2:
					mask = 1 << 3;
					break;
				case 5:
					mask = 1 << 1;
					break;
				case 6:
					mask = (1 << 2) | (1 << 16);
					break;
				case 8:
					mask = (1 << 4) | (1 << 13);
					break;
				default:
					mask = 0;
				}
			}
		}
		return mask;
	}

	public static final boolean hasKey(int keyMask) {
		// True if any bit of the mask is held, so a mask of several bits tests for any of them.
		return (keyState & keyMask) != 0;
	}

	public static final void clearKey(int keyMask) {
		// XOR with 0xFFFFF is the complement within 20 bits; for mask 0x20 the AND keeps every
		// other low bit and drops bit 5.
		keyState &= 0xFFFFF ^ keyMask;
	}

	public static final boolean consumeKey(int keyMask) {
		// Reading and clearing in one call means a press is handled only once.
		boolean pressed = hasKey(keyMask);
		clearKey(keyMask);
		return pressed;
	}

	/**
	 * Format: a 4-byte big-endian count followed by that many 4-byte big-endian values; an
	 * IOException returns null or an array whose unread slots stay 0.
	 */
	private static int[] readIntArray(InputStream stream) {
		int[] ints = null;
		try {
			byte[] header = new byte[4];
			stream.read(header);
			int count;
			byte[] data = new byte[(count = readUnsigned(header, 0, 4)) << 2];
			ints = new int[count];
			stream.read(data);
			for (int i = 0; i < count; i++)
				ints[i] = readUnsigned(data, i << 2, 4);
		} catch (IOException e) {
		}
		return ints;
	}

	/**
	 * A 4-byte count of arrays, each stored in the readIntArray format one after another.
	 */
	public static int[][] readIntArrays(InputStream stream) {
		int[][] v = null;
		try {
			byte[] header = new byte[4];
			stream.read(header);
			int count;
			v = new int[count = readUnsigned(header, 0, 4)][];
			for (int i = 0; i < count; i++)
				v[i] = readIntArray(stream);
		} catch (IOException e) {
		}
		return v;
	}

	/**
	 * Big-endian: 258 is stored as 0, 0, 1, 2.
	 */
	public static void writeInt(byte[] data, int offset, int value) {
		data[offset + 3] = (byte) value;
		data[offset + 2] = (byte) (value >> 8);
		data[offset + 1] = (byte) (value >> 16);
		data[offset] = (byte) (value >>> 24);
	}

	public static void writeName(byte[] data, int offset, String value, int keyMask) {
		// Always writes exactly 8 bytes: the string's bytes in the platform default encoding, cut
		// at 8 or padded with zeros.
		byte[] v = value.getBytes();
		for (int i = 0; i < 8; i++) {
			if (i < v.length)
				data[i + offset] = v[i];
			else
				data[i + offset] = 0;
		}
	}

	public static void writeShort(byte[] data, int offset, short value) {
		// Big-endian, high byte first.
		data[offset + 1] = (byte) value;
		data[offset] = (byte) (value >> 8);
	}

	public static int readInt(byte[] data, int offset) {
		return readUnsigned(data, offset, 4);
	}

	public static short readShort(byte[] data, int offset) {
		// The cast gives the signed value, so bytes FF FF read as -1.
		return (short) readUnsigned(data, offset, 2);
	}

	/**
	 * Assembles size bytes big-endian as unsigned values; bytes past the array end count as zero,
	 * so {1, 2} with size 2 gives 258, while a 2-byte read starting at the last index keeps only
	 * the high byte.
	 */
	private static int readUnsigned(byte[] data, int offset, int size) {
		int v = 0;
		for (int i = 0; i < size && i + offset < data.length; i++)
			v |= (data[i + offset] & 0xFF) << 8 * (size - 1 - i);
		return v;
	}

	public static String readString(byte[] data, int offset, int size) {
		String s = new String();
		// Takes up to 8 bytes from offset, each cast to a char; zero bytes stay in the string.
		for (int i = offset; i < offset + 8 && i < data.length; i++)
			s = String.valueOf(s) + (char) data[i];
		return s;
	}

	public static final void clearArray(Object[] array) {
		// Nulls every slot so the elements can be collected; a null array is ignored.
		if (array != null)
			for (int i = array.length; --i >= 0;)
				array[i] = null;
	}

	public static final Image loadPng(int index, int frame) {
		Image img = null;
		try {
			// Reads /PNG_index whole, keeps the chunks filterChunks selects and decodes them;
			// frame 0 keeps the file's own palette and frame n picks alternative palette n - 1.
			// Any failure returns null.
			InputStream is = openResource("/PNG_" + index);
			byte[] data = new byte[is.available()];
			new DataInputStream(is).readFully(data);
			is.close();
			data = filterChunks(data, frame - 1);
			img = Image.createImage(data, 0, data.length);
		} catch (Exception ex) {
		}
		return img;
	}

	/**
	 * Rebuilds the PNG with its signature, IHDR, tRNS, IDAT and IEND chunks. For
	 * frame >= 0 the matching alternative palette chunk is written out as PLTE,
	 * otherwise the original PLTE chunk is kept.
	 */
	private static byte[] filterChunks(byte[] data, int frame) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(out);
		// The 8-byte PNG signature is copied unchanged.
		os.write(data, 0, 8);
		int pos = 8;
		int type;
		do {
			// Each chunk is a 4-byte length, a 4-byte type, length data bytes and a 4-byte CRC, so
			// a whole chunk is size + 12 bytes starting at pos - 4.
			int size = readUnsigned(data, pos, 4);
			pos += 4;
			type = readUnsigned(data, pos, 4);
			// Alternative palette chunks have consecutive type values starting at 1782666863, so
			// frame 1 looks for 1782666864; only that one is copied, with its type bytes rewritten
			// to the palette type for the copy and then restored in the buffer.
			if (type == frame + 1782666863 && frame >= 0) {
				writeInt(data, pos, 1347179589);
				os.write(data, pos - 4, size + 12);
				writeInt(data, pos, frame + 1782666863);
			} else if ((frame < 0 && type == 1347179589) || type == 1229472850 || type == 1229209940
					|| type == 1951551059 || type == 1229278788) {
				os.write(data, pos - 4, size + 12);
			}
			// Moves past the type, data and CRC to the next chunk's length field.
			pos = pos + size + 4;
			pos += 4;
		} while (type != 1229278788);
		return out.toByteArray();
	}

	/**
	 * Filled by loadImageTable from /IMGZ, one id and one flag per entry.
	 */
	public static int[] imageIds;
	public static int[] imageFlags;
	private static int imageCount;

	public static void loadImageTable() {
		try {
			InputStream res = new StringBuffer().getClass().getResourceAsStream("/IMGZ");
			DataInputStream stream = new DataInputStream(res);
			// The count is one unsigned byte, so the table holds at most 255 entries; each entry
			// is a flag byte followed by a 4-byte id.
			imageIds = new int[imageCount = stream.readUnsignedByte()];
			imageFlags = new int[imageCount];
			for (int i = 0; i < imageCount; i++) {
				imageFlags[i] = stream.readUnsignedByte();
				imageIds[i] = stream.readInt();
			}
			stream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * All sprites are TileSprite instances; createSprite passes an image with sequence 0,
	 * createSpriteAt passes no image and a sequence.
	 */
	private static Sprite newSprite(int type, Image img, int seq) {
		TileSprite s = new TileSprite();
		s.setup(type, img, seq);
		return s;
	}

	public static final Sprite createSprite(int type, Image img) {
		return newSprite(type, img, 0);
	}

	public static final Sprite createSpriteAt(int type, int seq) {
		return newSprite(type, null, seq);
	}

	public static final void fillScreen(int color) {
		currentGraphics.setColor(color);
		// The clip origin cancels the current translation, so the fill covers the whole screen
		// even while a shake offset is applied.
		currentGraphics.setClip(-currentGraphics.getTranslateX(), -currentGraphics.getTranslateY(), screenWidth,
				screenHeight);
		currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
	}

	public static final void resetClip() {
		// Restores the full clip in untranslated coordinates, needed after drawTextLine or
		// drawSoftKey narrow it.
		currentGraphics.setClip(-currentGraphics.getTranslateX(), -currentGraphics.getTranslateY(), clipWidth,
				clipHeight);
	}

	public static final void fillClipScreen(int color) {
		currentGraphics.setColor(color);
		currentGraphics.fillRect(-currentGraphics.getTranslateX(), -currentGraphics.getTranslateY(), clipWidth,
				clipHeight);
	}

	/**
	 * State of the scrolling text box, set by startText and advanced by updateText.
	 */
	private static String text;
	private static boolean textDone;
	private static int textW;
	private static int textH;
	private static int textX;
	private static int textY;

	public static void clearText() {
		text = null;
	}

	public static void startText(String t, int x, int y, int w, int h, int ignored1, int ignored2) {
		text = t;
		textDone = false;
		textX = x;
		textY = y;
		textW = w;
		textH = h;
		// Scroll positions are pixels scaled by 1024; starting at minus the box height places the
		// first line just below the box.
		scrollPos = -(h << 10);
		scrollIndex = 0;
		scrollIndex2 = 0;
		// The end position is the wrapped text height: 10 lines of 12 pixels give 120 << 10.
		scrollLimit = measureWrapLines(text, w) * fontLineHeights[scrollIndex] << 10;
	}

	private static int scrollIndex;
	private static int scrollIndex2;
	private static int scrollPos;
	private static int scrollLimit;

	public static int updateText() {
		// Returns 3 when bit 7 was pressed, 2 when bit 5 toggles auto-scroll, 1 once the text has
		// scrolled past its end and 0 otherwise.
		if (consumeKey(128)) {
			return 3;
		}
		if (hasKey(20)) {
			// Holding bit 2 or bit 4 scrolls about one pixel per 12 ms, with at least 10 scaled
			// units per frame.
			scrollPos += Math.max(((frameDelta << 10) / 12), 10);
		}
		if (hasKey(32)) {
			textDone = !textDone;
			return 2;
		}
		if (!textDone) {
			// Auto-scroll adds frameDelta * 16 scaled units, one pixel every 64 ms; a 20 ms frame
			// adds 320.
			int step = frameDelta << 9;
			scrollPos += (step >> 5);
		}
		if (scrollPos > scrollLimit) {
			clearKey(0xFFFFF);
			// Clearing every key and pushing the limit ahead keep the end from being reported
			// again right away.
			scrollLimit = scrollPos << 1;
			return 1;
		}
		return 0;
	}

	public static void drawText(Graphics g) {
		selectFont(scrollIndex);
		selectFontImage(scrollIndex2);
		g.setClip(textX, textY, textW, textH);
		// Align 1 | 16 centres each line and makes drawTextLine clip inside the box clip set
		// above; the scaled position is turned back into pixels.
		drawWrapped(text, textX, textY, textW, textH, scrollPos >> 10, 1 | 16);
	}

	public static void drawTextCursor(Graphics g) {
		// Shows icon 3 on the left while auto-scroll runs and icon 0 while it is stopped, with
		// icon 4 on the right.
		drawSoftKeyPair(g, textDone ? 0 : 3, 4);
	}

	private static Image cursorImage;
	private static int[] softKeyLabels;

	public static void initSoftKeys(int unused) {
		// Creates the label pair once with both hidden (-1) and loads the icon sheet from PNG 4
		// with its own palette.
		if (softKeyLabels == null) {
			softKeyLabels = new int[2];
			softKeyLabels[0] = softKeyLabels[1] = -1;
		}
		if (cursorImage == null) {
			cursorImage = loadPng(4, 0);
		}
	}

	public static final void setSoftKeys(int leftLabel, int rightLabel) {
		softKeyLabels[0] = leftLabel;
		softKeyLabels[1] = rightLabel;
	}

	public static final void drawSoftKeys(Graphics g) {
		drawSoftKeyPair(g, softKeyLabels[0], softKeyLabels[1]);
	}

	public static final void drawSoftKeyPair(Graphics g, int left, int right) {
		// Negative labels are not drawn; icons sit 2 pixels in from the bottom corners of the clip
		// area.
		if (left >= 0) {
			drawSoftKey(g, left, 2, clipHeight - 10 - 2);
		}
		if (right >= 0) {
			drawSoftKey(g, right, clipWidth - 10 - 2, clipHeight - 10 - 2);
		}
	}

	private static void drawSoftKey(Graphics g, int index, int x, int y) {
		g.setClip(x, y, 10, 10);
		if (cursorImage != null) {
			// The icon sheet is a grid of 10 by 10 cells two columns wide: the low bit of index
			// picks the column and the rest the row, so index 3 shifts the sheet 10 pixels left
			// and 10 up.
			g.drawImage(cursorImage, x - (10 * (index & 1)), y - (10 * (index >> 1)), 0);
		}
	}

	/**
	 * Strings below stringCount are held in strings; higher ids are read from the s file at
	 * stringOffsets[id - stringCount], with a one-entry cache.
	 */
	private static int stringCount;
	private static int offsetCount;
	private static int[] stringOffsets;
	private static String[] strings;
	private static int cachedStringId;
	private static String cachedString;

	/**
	 * Loads the strings kept in memory from the "f" file and the offsets of the
	 * remaining strings, which are read on demand from the "s" file.
	 */
	public static final void loadLanguage(byte lang) {
		try {
			// The f file holds an unsigned 16-bit count, then for each string a 16-bit length and
			// that many ISO-8859-1 bytes.
			InputStream res = new StringBuffer().getClass().getResourceAsStream("/FLANG_" + lang + "f");
			DataInputStream stream = new DataInputStream(res);
			// The old tables are dropped and collected before the new ones are allocated.
			stringOffsets = null;
			strings = null;
			System.gc();
			strings = new String[stringCount = stream.readUnsignedShort()];
			for (int i = 0; i < stringCount; i++) {
				byte[] bytes = new byte[stream.readUnsignedShort()];
				stream.readFully(bytes);
				strings[i] = new String(bytes, "ISO-8859-1");
			}
			stream.close();
			InputStream res2 = new StringBuffer().getClass().getResourceAsStream("/FLANG_" + lang + "s");
			DataInputStream stream2 = new DataInputStream(res2);
			// The s file starts with a 16-bit count and 16-bit offsets; each offset counts from
			// the start of the file and points at a length-prefixed string.
			stringOffsets = new int[offsetCount = stream2.readUnsignedShort()];
			for (int i = 0; i < offsetCount; i++) {
				stringOffsets[i] = stream2.readUnsignedShort();
			}
			stream2.close();
			GameState.currentLang = lang;
			// Invalidates the cached on-demand string, which belongs to the previous language.
			cachedStringId = -1;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final String getString(int id) {
		// With 100 strings in memory, id 105 skips stringOffsets[5] bytes of the s file; repeated
		// requests for one id reuse the cache, and read errors return null.
		if (id >= stringCount) {
			if (cachedStringId == id && cachedString != null) {
				return cachedString;
			}
			try {
				InputStream res = new StringBuffer().getClass()
						.getResourceAsStream("/FLANG_" + GameState.currentLang + "s");
				DataInputStream stream = new DataInputStream(res);
				stream.skipBytes(stringOffsets[id - stringCount]);
				byte[] bytes = new byte[stream.readUnsignedShort()];
				stream.readFully(bytes);
				stream.close();
				cachedStringId = id;
				return cachedString = new String(bytes, "ISO-8859-1");
			} catch (Exception e) {
				System.out.println("LANG GET ERROR! ID: " + id);
				e.printStackTrace();
				return null;
			}
		}
		return strings[id];
	}

	private static long randomSeed;

	public static final void initRandom() {
		// Seeds from the clock and discards one value.
		randomSeed = System.currentTimeMillis();
		random(0, 1);
	}

	/** Linear congruential generator returning a value in [min, max). */
	public static final int random(int min, int max) {
		// An empty range returns min without advancing the seed.
		if (max - min == 0) {
			return min;
		}
		long base = min;
		long r;
		// Advances a 64-bit linear congruential seed, scales it by 2^16 / 2147483647 and takes the
		// absolute value, so the remainder lies in [0, max - min) when max > min.
		if ((r = ((randomSeed = 1664525L * randomSeed + 1013904223L) << 16) / 2147483647L) < 0L) {
			r = -r;
		}
		return (int) (base + r % (max - min));
	}

	/** Integer square root by Newton iteration. */
	public static final int isqrt(int n) {
		int iterations = 0;
		int root = n;
		int prev = 0;
		while (prev != root && iterations <= 10) {
			prev = root;
			// Precedence makes this (n / root + root) >> 1; for n = 10 the root goes 10, 5, 3, 3
			// and stops when it repeats, with at most 11 steps.
			root = n / root + root >> 1;
			iterations++;
		}
		if (n != 3 && n != 24 && n != 35) {
			return root;
		}
		return root - 1;
	}

	private static RecordStore recordStore;
	public static byte[] saveData;

	/**
	 * Creates the record on first use, otherwise loads it into saveData when load
	 * is true or writes saveData back when it is false. Returns true when the
	 * store was empty.
	 */
	public static boolean syncSaveData(boolean load) {
		boolean created = false;
		try {
			// The store gfrec is opened, created if missing, and closed on every call; its single
			// record has id 1 and 191 bytes.
			if ((recordStore = RecordStore.openRecordStore("gfrec", true)).getNumRecords() <= 0) {
				// An empty store gets saveData as its record, a zeroed one when saveData does not
				// exist yet; created is true either way.
				if (saveData == null) {
					saveData = new byte[191];
				}
				recordStore.addRecord(saveData, 0, 191);
				created = true;
			} else if (load) {
				saveData = recordStore.getRecord(1);
			} else {
				recordStore.setRecord(1, saveData, 0, 191);
			}
			recordStore.closeRecordStore();
		} catch (Throwable e) {
			try {
				recordStore.closeRecordStore();
			} catch (Throwable notOpen) {
			}
			// Only a failed load is reported to GameState; failed writes are ignored.
			if (load) {
				GameState.onLoadFailed();
			}
		}
		return created;
	}

	/**
	 * A single player slot; pendingScene and pendingFlag hold a sound queued for the run loop, and
	 * lastScene the last one started.
	 */
	private static SoundPlayer[] soundPlayers;
	private static int pendingScene = -1;
	private static int lastScene = -1;
	private static boolean pendingFlag = false;
	private static int playerCount;

	public static void initSound(int unused) {
		playerCount = 1;
		soundPlayers = new SoundPlayer[1];
	}

	public static void requestScene(int id, boolean loop) {
		// Does nothing when sound is off; otherwise stops the current sound and queues id for the
		// run loop to start.
		if (!GameState.soundEnabled) {
			return;
		}
		stopScene();
		pendingScene = id;
		pendingFlag = loop;
	}

	public static void stopPlayer(int unused) {
		if (playerCount > 0 && soundPlayers[0] != null) {
			soundPlayers[0].stop();
		}
	}

	public static void stopScene() {
		if (soundPlayers[0] != null) {
			soundPlayers[0].stop();
		}
	}

	public static int loadSound(int index, int ignored1, int ignored2) {
		// Reuses the one player: it is created on first use, otherwise closed before loading the
		// file named by GameState.soundFiles[index].
		String name = GameState.soundFiles[index];
		if (soundPlayers[0] == null) {
			soundPlayers[0] = new DefaultSoundPlayer();
		} else {
			soundPlayers[0].close();
		}
		soundPlayers[0].load(name);
		return 0;
	}

	public static int destroyScene() {
		// Stops, closes and drops the player; loadSound creates a new one next time.
		if (soundPlayers[0] != null) {
			stopPlayer(0);
			soundPlayers[0].close();
			soundPlayers[0] = null;
		}
		return 0;
	}

	public static int[] fontLineHeights;
	public static int curFontSpacing;
	public static int curFontLineHeight;

	private static int[] fontSpacing;
	private static int[] glyphCount;
	private static short[][] glyphX;
	private static short[][] glyphY;
	private static byte[][] glyphWidths;
	private static Image[][] fontImages;

	public static final void initFontTables() {
		// Every font table has room for one font, index 0.
		glyphCount = new int[1];
		glyphX = new short[1][];
		glyphY = new short[1][];
		glyphWidths = new byte[1][];
		fontImages = new Image[1][];
		fontSpacing = new int[1];
		fontLineHeights = new int[1];
	}

	public static final void loadFont(int index) {
		// Loads once; the sheet images come from PNG 9, one per entry of
		// GameState.fontImageCounts[0], each the same glyphs under another palette.
		if (fontImages[0] != null)
			return;
		fontImages[0] = new Image[GameState.fontImageCounts[0]];
		for (int i = 0; i < GameState.fontImageCounts[0]; i++)
			fontImages[0][i] = loadPng(9, i);
		InputStream in = new StringBuffer().getClass().getResourceAsStream("/FON" + 0 + ".fnt");
		DataInputStream din = new DataInputStream(in);
		try {
			// The .fnt file holds a glyph count byte, then 5 bytes per glyph: character code, x
			// and y in the sheet, width and one unused byte. Tables have 255 slots indexed by
			// character code.
			glyphCount[0] = din.readUnsignedByte();
			glyphX[0] = new short[255];
			glyphY[0] = new short[255];
			glyphWidths[0] = new byte[255];
			for (int i = 0; i < glyphCount[0]; i++) {
				int c = din.readUnsignedByte();
				glyphX[0][c] = (short) din.readUnsignedByte();
				glyphY[0][c] = (short) din.readUnsignedByte();
				glyphWidths[0][c] = (byte) din.readUnsignedByte();
				din.readUnsignedByte();
			}
			// Spacing is the width of glyph 42, and every line is 12 pixels high.
			fontSpacing[0] = glyphWidths[0][42];
			fontLineHeights[0] = 12;
		} catch (Exception e) {
		}
		try {
			din.close();
		} catch (Exception e) {
		}
		selectFont(0);
	}

	private static int fontIndex = 0;
	/** Image index of current font **/
	private static int imageIndex = 0;

	public static void selectFont(int index) {
		// Does nothing before initFontTables; any index of 1 or more falls back to font 0.
		if (fontSpacing == null) {
			return;
		}
		if (index >= 1) {
			index = 0;
		}
		fontIndex = index;
		curFontSpacing = fontSpacing[fontIndex];
		curFontLineHeight = fontLineHeights[fontIndex];
		curLineHeightAlt = fontLineHeights[fontIndex];
	}

	public static void selectFontImage(int index) {
		// Out-of-range image indexes are clamped to the font's last image.
		if (index >= GameState.fontImageCounts[fontIndex]) {
			index = GameState.fontImageCounts[fontIndex] - 1;
		}
		imageIndex = index;
	}

	/**
	 * Returns the width in pixels of the string with the given id, using the
	 * currently selected font.
	 */
	public static final int stringWidthById(int id) {
		return measureString(getString(id));
	}

	/**
	 * Returns the width in pixels of the string s
	 * given the currently selected font.
	 */
	public static final int measureString(String s) {
		int width = 0;
		byte[] charWidths = glyphWidths[fontIndex];
		int len = s.length();
		while (0 < len--) {
			// Glyphs overlap by one pixel, as drawTextLine advances by width - 1, so widths 6 and
			// 5 measure 9.
			width += charWidths[s.charAt(len)] - 1;
		}
		return width;
	}

	/** Returns the width in pixels of the string with the given id in font 0. */
	public static final int measureStringId(int idx, int index) {
		String s = getString(idx);
		int width = 0;
		byte[] charWidths = glyphWidths[0];
		int len = s.length();
		while (0 < len--) {
			width += charWidths[s.charAt(len)] - 1;
		}
		return width;
	}

	/**
	 * Wrapped lines of the last text; wrapText and the paging code share them with lineCount and
	 * pageIndex.
	 */
	private static String[] lines = new String[256];
	/**
	 * wordBuffer collects the characters of the line being wrapped.
	 */
	private static StringBuffer lineBuilder = new StringBuffer(), wordBuffer = new StringBuffer();

	public static int lineCount;
	public static int pageIndex;
	/**
	 * Set by drawWrapped to the box height, which countPageChars and nextPage divide by the line
	 * height to get lines per page.
	 */
	public static int wrapWidth;
	private static int wrapWidthCache;
	private static int wrapFontCache;
	public static int curLineHeightAlt;
	private static int linesPerPage;
	/**
	 * Typewriter state: caretPos is the last revealed character on the page (-1 when not typing),
	 * caretLimit is what is left of it while lines are drawn, and keyRepeatDelay is the
	 * milliseconds between revealed characters.
	 */
	private static int keyRepeatDelay = 60;
	private static int keyTimer = 0;
	public static int caretPos = -1;
	private static int caretLimit = -1;
	private static boolean typingFlag = false;
	private static String lastText;

	/** Number of characters on the current page. */
	public static final int countPageChars() {
		int perPage = wrapWidth / curLineHeightAlt;
		int lineStart = perPage * pageIndex;
		int lineEnd = lineStart + perPage;
		if (lineEnd > lineCount) {
			lineEnd = lineCount;
		}
		int total = 0;
		for (int i = lineStart; i < lineEnd; i++) {
			total += lines[i].length();
		}
		return total;
	}

	public static final boolean nextPage(boolean resetLines) {
		int lastChar = countPageChars() - 1;
		// If typing has not yet revealed the whole page, this call only reveals it and returns
		// false.
		if (caretPos < lastChar && caretPos != -1) {
			caretPos = lastChar;
			return false;
		}
		int perPage = wrapWidth / curLineHeightAlt;
		// Otherwise moves to the next page when one exists and restarts typing; true is returned
		// only on the last page.
		if (lineCount > perPage && (pageIndex + 1) * perPage < lineCount) {
			pageIndex++;
			if (caretPos >= 0)
				resetCaret();
			return false;
		}
		if (resetLines)
			resetText();
		return true;
	}

	public static final void resetText() {
		// Only the first 64 line slots are cleared.
		for (int i = 0; i < 64; i++)
			lines[i] = null;
		lineBuilder.delete(0, lineBuilder.length());
		wordBuffer.delete(0, wordBuffer.length());
		lineCount = 0;
		pageIndex = 0;
		// Clearing lastText forces the next wrapText call to wrap again.
		lastText = null;
		resetCaret();
	}

	private static final void resetCaret() {
		keyTimer = 0;
		// A text being typed restarts at its first character; otherwise typing is off.
		if (typingFlag)
			caretPos = 0;
		else
			caretPos = -1;
		caretLimit = -1;
	}

	public static final boolean tickText(String text, int x, int y, int maxWidth, int maxHeight, int alignX,
			int alignY) {
		// typingFlag lasts for one draw, since drawWrapped clears it, so this must be called every
		// frame.
		typingFlag = true;
		keyTimer += frameDelta;
		if (caretPos < 0) {
			caretPos = 0;
		}
		// One more character is revealed each time more than keyRepeatDelay ms have gathered, up
		// to the page's last character.
		if (keyTimer > keyRepeatDelay) {
			boolean end = caretPos >= (countPageChars() - 1);
			if (!end) {
				caretPos++;
			}
			keyTimer = 0;
		}
		return drawWrapped(text, x, y, maxWidth, maxHeight, 0, 0);
	}

	public static final boolean drawStringId(int index, int x, int y, int maxWidth, int maxHeight, int alignX) {
		return drawWrapped(getString(index), x, y, maxWidth, maxHeight, 0, alignX);
	}

	public static final boolean drawString(String text, int x, int y, int maxWidth, int maxHeight, int alignX) {
		return drawWrapped(text, x, y, maxWidth, maxHeight, 0, alignX);
	}

	public static final boolean drawWrapped(String text, int x, int y, int maxWidth, int maxHeight, int scrollY,
			int align) {
		if (text == null)
			return false;
		// Lines per page is recomputed from the box height before wrapping, because wrapText pads
		// pages with it.
		linesPerPage = maxHeight / curLineHeightAlt;
		measureWrapLines(text, maxWidth);
		wrapWidth = maxHeight;
		wrapWidthCache = maxWidth;
		// On a later page the offset is whole pages of lines, replacing scrollY.
		if (pageIndex > 0) {
			scrollY = curLineHeightAlt * linesPerPage * pageIndex;
		}
		int firstLine = 0;
		if (scrollY >= 0) {
			firstLine = scrollY / curLineHeightAlt;
		}
		// While scrolling smoothly on the first page two extra lines are drawn so partly visible
		// lines at the bottom are covered.
		int lastLine = firstLine + linesPerPage + ((scrollY != 0 && pageIndex == 0) ? 2 : 0);
		if (lastLine > lineCount)
			lastLine = lineCount;
		if (align > 0) {
			// Bit 1 centres and bit 2 right-aligns the anchor within the box.
			if ((align & 1) != 0) {
				x += (maxWidth >> 1);
			} else if ((align & 2) != 0) {
				x += maxWidth;
			}
			// Bit 4 centres fewer than a page of lines vertically; with 4 lines per page in 48
			// pixels and 2 lines, y moves down 12. The bit is then cleared so drawTextLine does
			// not centre each line again.
			if ((align & 4) != 0) {
				int linesDrawn = lastLine - firstLine;
				if (linesDrawn != linesPerPage)
					y += ((maxHeight - ((maxHeight * linesDrawn) / linesPerPage)) >> 1);
				align &= 0xFFFFFFFB;
			}
		}
		if (typingFlag) {
			// While typing, caretLimit drops by each full line drawn; the line holding the caret
			// is drawn last and drawTextLine stops at caretLimit within it.
			caretLimit = caretPos;
			for (int line = firstLine; line < lastLine; line++) {
				int yy = y + (line * curLineHeightAlt) - scrollY;
				if (lines[line].length() > caretLimit) {
					drawTextLine(lines[line], x, yy, align);
					break;
				}
				drawTextLine(lines[line], x, yy, align);
				caretLimit -= lines[line].length();
			}
		} else {
			for (int line = firstLine; line < lastLine; line++) {
				int yy = y + (line * curLineHeightAlt) - scrollY;
				drawTextLine(lines[line], x, yy, align);
			}
		}
		typingFlag = false;
		// True once the scroll offset has passed the text height.
		if (curLineHeightAlt * lineCount < scrollY)
			return true;
		else
			return false;
	}

	private static int measureWrapLines(String text, int maxWidth) {
		// Wraps with the selected font and returns the line count.
		return wrapText(text, maxWidth, fontIndex);
	}

	/**
	 * Splits text into lines of at most maxWidth pixels, breaking at spaces where
	 * possible; '\n' ends a line and '|' pads to the next page.
	 */
	private static int wrapText(String text, int maxWidth, int font) {
		// The cache compares the text reference, not its contents, along with the width and font.
		if (lastText == text && maxWidth == wrapWidthCache && font == wrapFontCache) {
			return lineCount;
		}
		resetText();
		int i = 0;
		int lineWidth = 0;
		lineCount = 0;
		int space_size = 0;
		int textLength = text.length();
		while (i < textLength) {
			char c = text.charAt(i);
			lineWidth += glyphWidths[font][c] - 1;
			// '|' fills the rest of the current page with empty lines so the following text starts
			// on a new page.
			if (c == '|') {
				boolean endLine = (lineCount % linesPerPage) == 0;
				lineWidth = 0;
				while ((lineCount % linesPerPage) != 0) {
					lines[lineCount] = "";
					lineCount++;
				}
				if (endLine)
					i++;
				else
					lineCount--;
				i++;
				continue;
			}
			// On overflow mid-word, i walks back to the last space on the line and those
			// characters leave wordBuffer, so the word moves whole to the next line; a line with
			// no space breaks before the overflowing character. A space or '\n' at the break is
			// dropped.
			if (lineWidth > maxWidth || c == '\n') {
				if (c != ' ' && c != '\n') {
					if (space_size > 0) {
						while (text.charAt(i) != ' ' && i > 0) {
							if (wordBuffer.length() != 0) {
								wordBuffer.deleteCharAt(wordBuffer.length() - 1);
							}
							i--;
						}
						i++;
					}
				} else {
					i++;
				}
				space_size = 0;
				lineWidth = 0;
				lines[lineCount] = wordBuffer.toString();
				lineCount++;
				wordBuffer.delete(0, wordBuffer.length());
			} else {
				if (text.charAt(i) == ' ')
					space_size++;
				i++;
				wordBuffer.append(c);
			}
		}
		// The last partial line is always stored, so even empty text yields one line.
		lines[lineCount] = wordBuffer.toString();
		lineCount++;
		wordBuffer.delete(0, wordBuffer.length());
		lastText = text;
		wrapWidthCache = maxWidth;
		wrapFontCache = font;
		return lineCount;
	}

	public static final int measureWidth(String text, int width, int align) {
		// The third argument selects which font's line height is used.
		int lineCount = measureWrapLines(text, width);
		return lineCount * fontLineHeights[align];
	}

	public static final int idWidth(int index, int width) {
		int lineCount = measureWrapLines(getString(index), width);
		return lineCount * curFontLineHeight;
	}

	public static final int idLineWidth(int index, int width, int align) {
		// Always wraps with font 0 and its line height, whatever font is selected.
		int lineCount = wrapText(getString(index), width, 0);
		return lineCount * fontLineHeights[0];
	}

	public static final int drawIdText(int index, int x, int y, int align) {
		// Draws a single line with no wrapping; see drawTextLine for the align bits.
		return drawTextLine(getString(index), x, y, align);
	}

	/**
	 * Draws glyph by glyph: each glyph's cell is clipped at the pen and the sheet offset by its
	 * glyph position. Align bits: 1 centres on x, 2 ends at x by drawing backwards from the last
	 * character, 8 puts y at the bottom, 4 at the middle, 16 keeps the caller's clip by
	 * intersecting and restoring it. Returns the pen x of the last glyph, or -1 when nothing can
	 * be drawn.
	 */
	public static final int drawTextLine(String t, int x, int y, int align) {

		if (t.length() == 0 || fontImages == null || fontImages[fontIndex] == null)
			return -1;

		Image img = fontImages[fontIndex][imageIndex];

		if (img == null)
			return -1;

		int char_index = 0;
		boolean forward = true;
		boolean clip_start = true;

		int length = t.length();
		if (align > 0) {
			if ((align & 16) != 0)
				clip_start = false;
			if ((align & 1) != 0) {
				x -= (measureString(t) >> 1);
			} else if ((align & 2) != 0) {
				forward = false;
				char_index = length - 1;
				x -= glyphWidths[fontIndex][t.charAt(char_index)];
			}
			if ((align & 8) != 0)
				y -= fontLineHeights[fontIndex];
			else if ((align & 4) != 0)
				y -= (fontLineHeights[fontIndex] >> 1);
		}
		while (true) {
			// While typing, characters past caretLimit are not drawn.
			if (typingFlag && caretPos >= 0) {
				if (char_index > caretLimit)
					break;
			}
			char c = t.charAt(char_index);

			int char_width = glyphWidths[fontIndex][c];
			if (clip_start) {
				// Without bit 16 the clip is replaced and left on the last glyph's cell, so
				// callers reset it afterwards.
				currentGraphics.setClip(x, y, char_width, fontLineHeights[fontIndex]);

				currentGraphics.drawImage(img, x - (glyphX[fontIndex][c]), y - (glyphY[fontIndex][c]), 0);
			} else {
				int prev_clip_x = currentGraphics.getClipX();
				int prev_clip_y = currentGraphics.getClipY();
				int prev_clip_w = currentGraphics.getClipWidth();
				int prev_clip_h = currentGraphics.getClipHeight();
				currentGraphics.clipRect(x, y, char_width, fontLineHeights[fontIndex]);
				currentGraphics.drawImage(img, x - (glyphX[fontIndex][c]), y - (glyphY[fontIndex][c]), 0);
				currentGraphics.setClip(prev_clip_x, prev_clip_y, prev_clip_w, prev_clip_h);
			}
			if (forward) {
				char_index++;
				if (char_index >= length)
					break;
				x += char_width - 1;
			} else {
				char_index--;
				if (char_index < 0)
					break;
				x -= glyphWidths[fontIndex][t.charAt(char_index)] - 1;
			}

		}
		return x;
	}

	/**
	 * Multi-tap character rows indexed by digit; handleKeyInput reads only the first table.
	 */
	private static final String keyTables[][] = { { /* multitap */
			" 0",
			".?!,()1",
			"abc2",
			"def3",
			"ghi4",
			"jkl5",
			"mno6",
			"pqrs7",
			"tuv8",
			"wxyz9",
	}, { /* multitap caps */
			" 0",
			".?!,()1",
			"ABC2",
			"DEF3",
			"GHI4",
			"JKL5",
			"MNO6",
			"PQRS7",
			"TUV8",
			"WXYZ9",
	}, { /* numeric */
			"0",
			"1",
			"2",
			"3",
			"4",
			"5",
			"6",
			"7",
			"8",
			"9",
	} };
	/**
	 * Text being entered, the time of the last digit press, and whether the next press appends (1)
	 * or cycles the last character (2).
	 */
	private static String inputText;
	private static int inputCursor;
	private static long lastKeyTime;
	private static int multiTapState = 1;

	public static void setInputText(String text) {
		inputText = text;
		inputCursor = 0;
		lastKeyTime = 0;
	}

	public static String getInputText() {
		return inputText;
	}

	public static void backspaceInput() {
		if (inputText.length() > 0)
			inputText = inputText.substring(0, inputText.length() - 1);
		// Resetting the time means the next digit press starts a new character.
		lastKeyTime = 0;
	}

	public static synchronized void touchInput(long curTime) {
		// After a second without a press the next digit appends a new character.
		if (lastKeyTime == 0 || (lastKeyTime + 1000) < curTime)
			multiTapState = 1;
	}

	/**
	 * Multi-tap text entry: a repeated key press within one second cycles the
	 * last character, otherwise the key's first character is appended.
	 */
	private static synchronized boolean handleKeyInput(int keyMask, int maxLength) {
		String prevInput = inputText;
		if (lastChar != 0) {
			// A letter typed through keyPressed is appended directly while the text is shorter
			// than maxLength.
			if (multiTapState == 1 && inputText.length() < maxLength) {
				inputText = inputText + (char) lastChar;
				multiTapState = 1;
			}
		} else if ((keyMask >= (1 << 8)) && (keyMask <= (1 << 17))) {
			char last_input = '\0';
			int last_keyidx = -1;
			int next_input = -1;
			// Digit masks are the single bits 8 to 17, giving the row in keyTables; bit 10 selects
			// "abc2".
			for (int i = 8; i <= 17; i++)
				if (keyMask == (1 << i)) {
					next_input = i - 8;
					break;
				}
			String[] keys = keyTables[0];
			long now = System.currentTimeMillis();
			int state;
			// Within a second of the last press, a key with several characters cycles when it
			// produced the last character; a different key appends.
			if (lastKeyTime != 0 && lastKeyTime + 1000 >= now) {
				if (keys[next_input].length() != 1) {
					last_input = inputText.charAt(inputText.length() - 1);
					for (int i = 0; i < keys.length; i++) {
						if (keys[i].indexOf(last_input) != -1) {
							last_keyidx = i;
							break;
						}
					}
					state = (next_input == last_keyidx) ? 2 : 1;
				} else {
					state = 1;
				}
			} else {
				state = 1;
			}
			multiTapState = state;
			lastKeyTime = now;
			if (multiTapState == 1 && inputText.length() < maxLength) {
				// A first press of the bit 8 key on empty text gives "0" rather than a space.
				if (inputText.length() == 0 && keyMask == (1 << 8))
					inputText = "0";
				else {
					inputText = inputText + keys[next_input].charAt(0);
					multiTapState = 2;
				}
			} else if (multiTapState == 2) {
				int idx = keys[last_keyidx].indexOf(last_input);
				if (inputText.length() == 1 && keyMask == (1 << 8))
					inputText = "0";
				else if (idx != -1) {
					// Cycles within the row and wraps: after 'c' comes '2', then 'a'.
					int next = (idx + 1) % keys[last_keyidx].length();
					char nextChar = keys[last_keyidx].charAt(next);
					inputText = inputText.substring(0, inputText.length() - 1) + nextChar;
				}
			}
			// Text of only spaces is cleared, so a leading space cannot be entered.
			if (inputText.trim().length() == 0) {
				inputText = "";
			}
		} else {
			// Any other key ends the current multi-tap cycle.
			lastKeyTime = 0;
			multiTapState = 1;
		}
		// Reports whether the text changed, so callers know to redraw.
		return !inputText.equals(prevInput);
	}

	public static synchronized boolean processKey(int keyMask, int maxLength) {
		// Entry is capped at 8 characters.
		boolean updated = handleKeyInput(keyMask, 8);
		return updated;
	}
}
