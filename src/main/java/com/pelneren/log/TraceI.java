package com.pelneren.log;

/**
 * Trace output of the log framework; content may be null.
 */
public interface TraceI {
	void fmtI(String tag, String content);

	void fmtE(String tag, String content);
}
