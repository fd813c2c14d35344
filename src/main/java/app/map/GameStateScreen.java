/*
 * Drives the start-up sequence as a screen that the caller polls through update and paint. While
 * in state 1, update runs one loading step per frame through advanceState. Then it shows an
 * optional language menu (state 2) and a sound menu (state 3). Choosing sound shows a splash image
 * (state 5) while the remaining steps load, followed by an info screen (state 6) that exits on a
 * key press. All state lives in static fields apart from firstRun, so setState, update and paint
 * share it.
 */
package app.map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameStateScreen implements Updatable{
	/**
	 * Sums the elapsed values passed to update once the menus are done; it is clamped at 3000
	 * after the info screen appears and set to 15000 only by the key check.
	 */
	private static long elapsedTime;
	/**
	 * Loading step counter shared by both loading phases; start does not reset it, so it only
	 * begins at 0 on a fresh class load.
	 */
	private static int stateId;
	private static Image splashImage;

	private static int[] menuItems;
	private static int selectedItem;
	private static int currentState;
	/**
	 * Result of SaveStore.sync(true); when true, defaults are initialised instead of reading saved
	 * settings and records, and the language menu becomes possible.
	 */
	private boolean firstRun;

	/**
	 * Runs at most one loading step per call and always advances the counter, so ids without a
	 * branch simply pass through.
	 */
	private void advanceState(){
		if(stateId == 1){
			this.firstRun = SaveStore.sync(true);
			if(this.firstRun){
				GameState.initDefaults();
			} else {
				GameState.readSettings();
				GameState.readRecords();
			}
		} else if(stateId == 2){
		} else if(stateId == 3){
			StringTable.load(GameState.language);
		} else if(stateId == 4){
			BitmapFont.initArrays();
		} else if(stateId == 5){
			BitmapFont.loadFont(1);
		} else if(stateId == 6){
		} else if(stateId == 7){
			LevelLoader.init(9);
		} else if(stateId == 8){
			LevelLoader.playByName(0, 0, 0);
		} else if(stateId == 11){
			BitmapFont.loadFont(0);
			BitmapFont.loadFont(2);
		} else if(stateId == 14){
			ImageUtil.loadIndex();
		} else if(stateId == 16){
			Random.init();
		} else if(stateId == 17){
			ImageUtil.initIcons(4);
			GameState.ensureImages();
		}

		++stateId;
	}

	public final void start(){
		setState(1);
	}

	public final void pause(){}

	public final void resume(){}

	/**
	 * Case 5 needs no break because it is the last case; gc runs after each switch so the replaced
	 * menu array or image can be reclaimed.
	 */
	private static void setState(int state){
		switch(state){
			case 2:
				menuItems = new int[]{154, 155, 156, 157, 158, 159};
				break;
			case 3:
				menuItems = new int[]{239, 238};
				break;
			case 5:
				splashImage = ImageUtil.loadImage(20, 0);
				if(GameState.soundOn){
					LevelLoader.play(0, false);
				}
		}

		currentState = state;
		System.gc();
	}

	public final int update(int elapsed){
		if(currentState == 1){
			// Steps 0 to 9 run one per frame before any menu appears; the rest run later while the
			// splash is up.
			if(stateId < 10){
				advanceState();
				return 1;
			}

			ImageUtil.initIcons(4);
			if(this.firstRun){
				// Only when firstRun is true does the flow go through the language menu (state 2)
				// first, and only if defaultLanguage is negative.
				setState(GameState.defaultLanguage >= 0 ? 3 : 2);
				return 1;
			}

			setState(3);
			return 1;
		}

		// Reached only in states 5 and 6, where loading resumes one step per frame until 3000 has
		// accumulated.
		if(currentState != 2 && currentState != 3){
			elapsedTime += elapsed;
			if(elapsedTime >= 3000L){
				currentState = 6;
				// Clamping on every call means the 15000 exit threshold is reached only through
				// the key check below.
				elapsedTime = 3000L;
				if(Camera.consumeKey(1048575)){
					elapsedTime = 15000L;
				}

				// Exiting also needs loading to have passed step 17, so a key press before that
				// leaves the info screen up.
				if(elapsedTime >= 15000L && stateId > 17){
					GameState.writeSettings();
					LevelLoader.stop(0);
					GameState.menuState = 25;
					return 2;
				}

				return 1;
			}

			advanceState();
			return 1;
		}

		if(Camera.consumeKey(1)){
			--selectedItem;
		} else if(Camera.consumeKey(4)){
			++selectedItem;
		} else if(Camera.consumeKey(32) || Camera.consumeKey(16)){
			// Language entries 154 to 159 map to indices 0 to 5. Entries 238 and 239 set sound,
			// with 239 meaning on.
			switch(menuItems[selectedItem]){
				case 154:
				case 155:
				case 156:
				case 157:
				case 158:
				case 159:
					StringTable.load((byte)(menuItems[selectedItem] - 154));
					setState(3);
					break;
				case 238:
				case 239:
					GameState.soundOn = menuItems[selectedItem] == 239;
					setState(5);
			}

			selectedItem = 0;
		}

		// Wraps both ways: with six items, moving up from 0 gives 5, and moving down from 5 gives
		// 6 % 6 = 0.
		if(selectedItem < 0){
			selectedItem = menuItems.length - 1;
			return 1;
		}

		selectedItem %= menuItems.length;
		return 1;
	}

	public final void paint(Graphics graphics){
		int rowY;
		if(currentState == 2 || currentState == 3){
			ImageUtil.clearScreen(0);
			// Centres the block of rows; with two items and a 16-pixel cell height, the first row
			// starts 16 pixels above centreY.
			rowY = Screen.centerY - (BitmapFont.currentCellHeight * menuItems.length >> 1);

			for(int i = 0; i < menuItems.length; ++i){
				BitmapFont.drawString((new StringBuffer()).append(i == selectedItem ? "< " : "").append(StringTable.get(menuItems[i])).append(i == selectedItem ? " >" : "").toString(), Screen.centerX, rowY, 1);
				rowY += BitmapFont.currentCellHeight;
			}

			ImageUtil.drawIndicatorPair(graphics, 5, -1);
		} else if(currentState == 6){
			ImageUtil.clearScreen(0);
			BitmapFont.selectFont(1);
			BitmapFont.setFrame(0);
			BitmapFont.drawWrapped(StringTable.get(94), Screen.sixteenthWidth, 0, Screen.viewWidth - Screen.eighthWidth, Screen.viewHeight, 0, 5);
			// Shows the prompt only in the second half of each 512-unit cycle, so 0 to 255 hides
			// it and 256 to 511 shows it.
			if((Camera.totalTime & 511) >= 256){
				BitmapFont.drawString(StringTable.get(225), Screen.centerX, Screen.designHeight - BitmapFont.currentCellHeight, 1);
			}
		} else if(currentState != 1){
			ImageUtil.clearScreen(0);
			graphics.drawImage(splashImage, Screen.centerX - (splashImage.getWidth() >> 1), Screen.centerY - (splashImage.getHeight() >> 1), 0);
		}
	}

	public final void release(){
		menuItems = null;
		splashImage = null;
	}
}
