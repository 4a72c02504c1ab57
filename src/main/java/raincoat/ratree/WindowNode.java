/*
 * Describes a window over the stream, sized in minutes or in tuples, with a tick interval. It adds
 * no source mapping of its own.
 */
package raincoat.ratree;

import java.util.ArrayList;
import java.util.List;

import raincoat.sql.AlgebraOperator;

public class WindowNode extends Node {

	public static enum WindowType {
		MINUTES, TUPLES
	};

	private int tickInterval;
	private WindowType windowType;
	private int windowSize;

	public int getTickInterval() {
		return tickInterval;
	}

	public WindowType getType() {
		return windowType;
	}

	public int getWindowSize() {
		return windowSize;
	}

	public WindowNode(int tickInterval, WindowType windowType, int windowSize) {
		// No tuple names are given, so the input and output tuple sets start as null.
		super(AlgebraOperator.WINDOW, null, null);
		this.tickInterval = tickInterval;
		this.windowType = windowType;
		this.windowSize = windowSize;
	}

	@Override
	public List<String> getSourceIdentifier() {
		// A window refers to no source, so it reports an empty list.
		return new ArrayList<String>();
	}

	@Override
	public String toString() {
		return getOperator().toString() + ": tickInterval, windowSize, windowType: ["
				+ tickInterval + ", " + windowSize + ", "
				+ windowType.toString() + "]";
	}
}
