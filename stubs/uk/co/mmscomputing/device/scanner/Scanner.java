/*
 * Stand-in for the scanner library and its TWAIN scanners, which drive native drivers and a device that
 * can't be had here. Its settings are system properties, read when used:
 * scanner.devices - the scanners' names, comma-separated (none when unset);
 * scanner.paper - a folder of image files, the paper that the scanners take (see TwainSource);
 * scanner.resolutions - what ICAP_XRESOLUTION offers (see TwainSource).
 */
package uk.co.mmscomputing.device.scanner;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import uk.co.mmscomputing.device.twain.TwainIOMetadata;
import uk.co.mmscomputing.device.twain.TwainSource;

public class Scanner {

	private final List<ScannerListener> listeners = new ArrayList<>();
	private String selected = null;

	public static Scanner getDevice() {
		return new Scanner();
	}

	public void addListener(ScannerListener listener) {
		listeners.add(listener);
	}

	public String[] getDeviceNames() throws ScannerIOException {
		String names = System.getProperty("scanner.devices", "");
		return names.isEmpty() ? new String[0] : names.split(",");
	}

	public void select(String name) throws ScannerIOException {
		if (!Arrays.asList(getDeviceNames()).contains(name))
			throw new ScannerIOException("No scanner named " + name);
		selected = name;
	}

	public String getSelectedDeviceName() throws ScannerIOException {
		if (selected == null)
			throw new ScannerIOException("No scanner selected");
		return selected;
	}

	/**
	 * Returns at once; the device's part runs on a thread of its own: negotiation, then a page a
	 * ACQUIRED event (or an EXCEPTION when there is no paper), then the closing state change.
	 */
	public void acquire() throws ScannerIOException {
		final String name = getSelectedDeviceName();
		final TwainSource source = new TwainSource(name);
		new Thread(new Runnable() {
			public void run() {
				ScannerIOMetadata negotiation = new TwainIOMetadata(source);
				fire(ScannerIOMetadata.NEGOTIATE, negotiation);
				if (!negotiation.cancel) {
					try {
						List<BufferedImage> pages = source.feed();
						if (pages.isEmpty())
							throw new ScannerIOException("No paper in " + name);
						for (BufferedImage page : pages) {
							ScannerIOMetadata acquired = new ScannerIOMetadata(source);
							acquired.image = page;
							fire(ScannerIOMetadata.ACQUIRED, acquired);
						}
					} catch (IOException e) {
						ScannerIOMetadata failure = new ScannerIOMetadata(source);
						failure.exception = e;
						fire(ScannerIOMetadata.EXCEPTION, failure);
					}
				}
				ScannerIOMetadata closing = new ScannerIOMetadata(source);
				closing.lastState = 4;
				closing.state = 3;
				fire(ScannerIOMetadata.STATECHANGE, closing);
			}
		}, "scanner " + name).start();
	}

	private void fire(ScannerIOMetadata.Type type, ScannerIOMetadata metadata) {
		for (ScannerListener listener : listeners)
			listener.update(type, metadata);
	}
}
