package com.example.game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.gfx.GameImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Jobs 3 and 5, what the screen is drawn from, on a bare GameView without the engine thread:
 * anchored sprite regions, the village map through the tile buffer, a repeating background
 * layer and a tinted sprite's palette.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawingTest {
	private static final int RED = 0xFFFF0000;

	@Before
	public void bareView() {
		GameMIDlet.screenWidth = 320;
		GameMIDlet.screenHeight = 470;
		new GameView(Robolectric.buildActivity(GameMIDlet.class).get());
	}

	@Test
	public void aVcenterRegionIsCentredOnItsPointVertically() {
		GameImage target = GameImage.create(100, 100);
		target.getGraphics().drawImageTransformed(solid(10, 20), 0, 0, 10, 20, 0, 50, 50, 2);
		Bitmap screen = target.getBitmap();
		assertEquals("top left", RED, screen.getPixel(50, 40));
		assertEquals("bottom right", RED, screen.getPixel(59, 59));
		assertEquals("nothing above", 0, screen.getPixel(55, 39));
		assertEquals("nothing left", 0, screen.getPixel(49, 50));
	}

	@Test
	public void theMapAndARepeatingLayerFillTheView() {
		Stage map = Stage.load(0, 240, 320);
		map.bufferEnabled = true;
		map.prepare();
		// the view straddles the tile buffer's right and bottom edges (256 x 336), so it is drawn in four blocks
		map.scrollX = 100;
		map.scrollY = 100;
		GameImage buffered = GameImage.create(240, 320);
		GameImage direct = GameImage.create(240, 320);
		map.paintBuffered(buffered.getGraphics(), 0, map.layerCount - 1);
		map.paint(direct.getGraphics(), 0, map.layerCount - 1);
		assertTrue("the buffer shows what direct drawing shows", buffered.getBitmap().sameAs(direct.getBitmap()));

		// type 1 with cells[0] 3 repeats a 20 x 20 image across and down at step 100%
		Entity layer = new Entity(map);
		layer.type = 1;
		layer.cells = new short[]{3, 100};
		layer.image = solid(20, 20);
		map.layers = new Entity[]{layer};
		map.layerCount = 1;
		map.scrollX = 5;
		map.scrollY = 7;
		GameImage view = GameImage.create(240, 320);
		map.paint(view.getGraphics(), 0, 0);
		for (int x = 0; x < 240; x += 10) {
			for (int y = 0; y < 320; y += 10) {
				assertEquals("pixel " + x + "," + y, RED, view.getBitmap().getPixel(x, y));
			}
		}
	}

	@Test
	public void tintThreeMovesThePaletteTwoThirdsTowardWhite() {
		Bitmap plain = TextUtil.loadImage(0, "/ani/hero.png").getBitmap();
		Bitmap tinted = TextUtil.loadImage(3, "/ani/hero.png").getBitmap();
		int checked = 0;
		for (int x = 0; x < plain.getWidth(); x++) {
			for (int y = 0; y < plain.getHeight(); y++) {
				int p = plain.getPixel(x, y);
				if (Color.alpha(p) == 255) {
					int t = tinted.getPixel(x, y);
					assertEquals(Color.red(p) + (255 - Color.red(p)) * 2 / 3, Color.red(t));
					assertEquals(Color.green(p) + (255 - Color.green(p)) * 2 / 3, Color.green(t));
					assertEquals(Color.blue(p) + (255 - Color.blue(p)) * 2 / 3, Color.blue(t));
					checked++;
				}
			}
		}
		assertTrue(checked > 0);
	}

	private static GameImage solid(int width, int height) {
		GameImage image = GameImage.create(width, height);
		image.getGraphics().fillRect(0, 0, width, height, RED);
		return image;
	}
}
