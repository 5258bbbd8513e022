/*
 * Checks how ImageArea scales and centres an image: a portrait image is fitted to the area's
 * height and any other to its width, with white left around it. The filled and paint helpers are
 * shared with ScannerUITest.
 */
package ru.gardetra.webscan.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class ImageAreaTest {

	/**
	 * Color.getRGB includes an opaque alpha, which matches what getRGB returns from a TYPE_INT_RGB
	 * image.
	 */
	static final int WHITE = Color.WHITE.getRGB();
	static final int RED = Color.RED.getRGB();

	static BufferedImage filled(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.RED);
		graphics.fillRect(0, 0, width, height);
		graphics.dispose();
		return image;
	}

	/**
	 * The shot has the area's own size, so pixels outside the image show what the area paints as
	 * background.
	 */
	static BufferedImage paint(ImageArea area) {
		BufferedImage shot = new BufferedImage(area.getWidth(), area.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = shot.createGraphics();
		area.paint(graphics);
		graphics.dispose();
		return shot;
	}

	@Test
	void fitsPortraitToTheHeightAndOthersToTheWidthCentred() {
		ImageArea area = new ImageArea();
		area.setSize(400, 300);

		// the example of its comment: koef 1.5, w 150, x 125
		area.setImage(filled(100, 200));
		// 400 × 300 area with a 100 × 200 image: 300 / 200 = 1.5, width 100 × 1.5 = 150, x = (400
		// − 150) / 2 = 125, so the red columns run from 125 to 274.
		BufferedImage shot = paint(area);
		assertEquals(WHITE, shot.getRGB(124, 150));
		assertEquals(RED, shot.getRGB(125, 0));
		assertEquals(RED, shot.getRGB(274, 299));
		assertEquals(WHITE, shot.getRGB(275, 150));

		// landscape: koef 2, h 200, y 50
		area.setImage(filled(200, 100));
		// 200 × 100 image: 400 / 200 = 2, height 100 × 2 = 200, y = (300 − 200) / 2 = 50, so the
		// red rows run from 50 to 249.
		shot = paint(area);
		assertEquals(WHITE, shot.getRGB(200, 49));
		assertEquals(RED, shot.getRGB(0, 50));
		assertEquals(RED, shot.getRGB(399, 249));
		assertEquals(WHITE, shot.getRGB(200, 250));
	}
}
