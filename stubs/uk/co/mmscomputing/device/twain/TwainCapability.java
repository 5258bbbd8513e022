/*
 * Stand-in for the scanner library: one capability of a TWAIN scanner, held as one value, an enumeration
 * or a range (items minimum and maximum).
 */
package uk.co.mmscomputing.device.twain;

import java.util.Arrays;

import uk.co.mmscomputing.device.scanner.ScannerIOException;

public class TwainCapability {

	static final String ONE_VALUE = "TwainOneValue";
	static final String ENUMERATION = "TwainEnumeration";
	static final String RANGE = "TwainRange";

	final int id;
	private final String name;
	private final String container;
	private final boolean settable;
	private Object[] items;

	TwainCapability(int id, String name, String container, boolean settable, Object... items) {
		this.id = id;
		this.name = name;
		this.container = container;
		this.settable = settable;
		this.items = items;
	}

	public String getName() {
		return name;
	}

	public Object[] getItems() {
		return items.clone();
	}

	/** A range gives its bounds a line each, the number after "minValue    = " or "maxValue    = ". */
	public String toString() {
		if (container.equals(RANGE))
			return name + " " + container + "\nminValue    = " + items[0] + "\nmaxValue    = " + items[1] + "\n";
		return name + " " + container + " " + Arrays.toString(items);
	}

	/** Takes a value that the capability offers: one of an enumeration, within a range, or a new one value. */
	void set(Object value) throws ScannerIOException {
		boolean offered;
		if (container.equals(ENUMERATION))
			offered = Arrays.asList(items).contains(value);
		else if (container.equals(RANGE))
			offered = ((Number) items[0]).doubleValue() <= ((Number) value).doubleValue()
					&& ((Number) value).doubleValue() <= ((Number) items[1]).doubleValue();
		else
			offered = settable && items[0].getClass().equals(value.getClass());
		if (!offered)
			throw new ScannerIOException(name + " can't be set to " + value);
		if (container.equals(ONE_VALUE))
			items = new Object[] {value};
	}
}
