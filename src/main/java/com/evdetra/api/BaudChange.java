package com.evdetra.api;

/**
 * Class BaudChange. State of a baud rate change on the device: the thread that drains what the
 * device sends while it switches, and the flag that ends the drain. BaudChangeInterruptTask stops
 * a drain that takes too long.
 */
class BaudChange {

	/** Field help. Gates logging, as in the other peripherals. */
	static volatile boolean help = Setup.help;

	/** Field junkDrainer. Thread reading and dropping input during the change. */
	Thread junkDrainer;

	/** Field junkFlushed. Set once the drain has ended, which releases the waiting caller. */
	volatile boolean junkFlushed = false;
}
