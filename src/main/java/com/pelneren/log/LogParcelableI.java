package com.pelneren.log;

/**
 * An item the log keeps: written to a LogParcel and read back from one in the same field order.
 */
public interface LogParcelableI {
	void writeToParcel(LogParcel p);

	void readFromParcel(LogParcelableI dst, LogParcel src);
}
