/*
 * Stand-in for a TWAIN data source: the scanner device and its driver, which can't be had here.
 * Its capabilities are the TWAIN ones that the applet looks for; ICAP_XRESOLUTION comes from the system
 * property scanner.resolutions: a range "min-max" (75-600 when unset) or a list "100,200,300".
 * Each setting handed to it is printed on a line of its own; of them it applies only the feeder and the
 * transfer count to the pages it gives from the folder that the system property scanner.paper names.
 */
package uk.co.mmscomputing.device.twain;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import uk.co.mmscomputing.device.scanner.ScannerDevice;
import uk.co.mmscomputing.device.scanner.ScannerIOException;

public class TwainSource implements ScannerDevice {

	static final int CAP_XFERCOUNT = 1;
	static final int CAP_FEEDERENABLED = 4098;
	static final int ICAP_XRESOLUTION = 4376;

	private final String name;
	private final TwainCapability[] capabilities;

	public TwainSource(String name) {
		this.name = name;
		String resolutions = System.getProperty("scanner.resolutions", "75-600");
		TwainCapability resolution;
		if (resolutions.contains("-")) {
			String[] range = resolutions.split("-");
			resolution = new TwainCapability(ICAP_XRESOLUTION, "ICAP_XRESOLUTION", TwainCapability.RANGE, true,
					Double.valueOf(range[0]), Double.valueOf(range[1]));
		} else {
			List<Double> values = new ArrayList<>();
			for (String value : resolutions.split(","))
				values.add(Double.valueOf(value));
			resolution = new TwainCapability(ICAP_XRESOLUTION, "ICAP_XRESOLUTION", TwainCapability.ENUMERATION, true,
					values.toArray());
		}
		capabilities = new TwainCapability[] {
				resolution,
				new TwainCapability(257, "ICAP_PIXELTYPE", TwainCapability.ENUMERATION, true, 0, 1, 2),
				new TwainCapability(4110, "CAP_UICONTROLLABLE", TwainCapability.ONE_VALUE, false, true),
				new TwainCapability(4114, "CAP_DUPLEX", TwainCapability.ONE_VALUE, false, 0),
				new TwainCapability(CAP_FEEDERENABLED, "CAP_FEEDERENABLED", TwainCapability.ONE_VALUE, true, false),
				new TwainCapability(4103, "CAP_AUTOFEED", TwainCapability.ONE_VALUE, true, false),
				new TwainCapability(CAP_XFERCOUNT, "CAP_XFERCOUNT", TwainCapability.ONE_VALUE, true, -1)};
	}

	public TwainCapability[] getCapabilities() throws ScannerIOException {
		return capabilities.clone();
	}

	public TwainCapability getCapability(int id) throws ScannerIOException {
		for (TwainCapability capability : capabilities)
			if (capability.id == id)
				return capability;
		throw new ScannerIOException(name + " has no capability " + id);
	}

	public void setCapability(int id, int value) throws ScannerIOException {
		System.out.println(name + ": capability " + id + " = " + value);
		getCapability(id).set(value);
	}

	public void setCapability(int id, boolean value) throws ScannerIOException {
		System.out.println(name + ": capability " + id + " = " + value);
		getCapability(id).set(value);
	}

	public void setShowUserInterface(boolean show) {
		System.out.println(name + ": user interface " + show);
	}

	public void setShowProgressBar(boolean show) {
		System.out.println(name + ": progress bar " + show);
	}

	public void setResolution(double dpi) throws ScannerIOException {
		System.out.println(name + ": resolution " + dpi);
		getCapability(ICAP_XRESOLUTION).set(dpi);
	}

	public void setCancel(boolean cancel) {
		System.out.println(name + ": cancel " + cancel);
	}

	/**
	 * The pages of one acquisition as RGB images: with the feeder off the first image of the paper
	 * folder in name order (the sheet on the glass); with it on, the images in name order, as many as
	 * CAP_XFERCOUNT says (-1: all).
	 */
	public List<BufferedImage> feed() throws IOException {
		File[] files = new File(System.getProperty("scanner.paper", "")).listFiles();
		if (files == null)
			files = new File[0];
		Arrays.sort(files);
		boolean feeder = (Boolean) getCapability(CAP_FEEDERENABLED).getItems()[0];
		int count = feeder ? (Integer) getCapability(CAP_XFERCOUNT).getItems()[0] : 1;
		List<BufferedImage> pages = new ArrayList<>();
		for (File file : files) {
			if (count >= 0 && pages.size() >= count)
				break;
			BufferedImage image = ImageIO.read(file);
			if (image == null)
				continue;
			BufferedImage page = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D graphics = page.createGraphics();
			graphics.drawImage(image, 0, 0, Color.WHITE, null);
			graphics.dispose();
			pages.add(page);
		}
		return pages;
	}
}
