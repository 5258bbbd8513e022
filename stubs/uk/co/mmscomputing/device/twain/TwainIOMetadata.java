/*
 * Stand-in for the scanner library: the event data of a TWAIN scanner, which hands on its source.
 */
package uk.co.mmscomputing.device.twain;

import uk.co.mmscomputing.device.scanner.ScannerIOMetadata;

public class TwainIOMetadata extends ScannerIOMetadata {

	private final TwainSource source;

	public TwainIOMetadata(TwainSource source) {
		super(source);
		this.source = source;
	}

	public TwainSource getSource() {
		return source;
	}
}
