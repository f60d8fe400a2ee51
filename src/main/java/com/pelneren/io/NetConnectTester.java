package com.pelneren.io;

/**
 * Tells whether the network can be used now. LogSubmitManager asks it before a submit, so a
 * submit made while offline does not count as a failed try of the submit files.
 */
public interface NetConnectTester {
	boolean isConnected();
}
