/*
 * Holds a finger count and a one-byte timeout, set by constructor or setters and read by getters
 * with no range checks.
 */
package com.evdetra.api;

public class FpsConfig {

	int noOfFinger;
	byte timeOut;

	public FpsConfig() {
	}

	public FpsConfig( int noOfFinger, byte timeOut) {

		this.noOfFinger = noOfFinger;
		this.timeOut = timeOut;
	}

	public int getNoOfFinger() {
		return noOfFinger;
	}

	public byte getTimeOut() {
		return timeOut;
	}

	public void setNoOfFinger( int noOfFinger ) {
		this.noOfFinger=noOfFinger;
	}

	public void setTimeOut( byte timeOut ) {
		this.timeOut = timeOut;
	}
}
