package com.evdetra.api;
import android.os.SystemClock;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Printer {

	// Class variables
	private OutputStream output;
	private InputStream input;
	private int width;
	private int height;
	private int lineOffset = 0;
	volatile static boolean cancelled;
	static volatile boolean help;
	static {
		help = Setup.help;		// true= debug on; false=debug off
	}

	/**
	 * Encodes the bitmap bottom row first, one byte per 8 pixels, and streams it as packets of
	 * 0x8A 0xC6 0x94 header, a length byte, the encoded lines and a tail of 4 and a parity byte.
	 * Returns 0 on success, -1 if building a packet throws, or the first nonzero sendPacket
	 * result.
	 */
	private int sendRasterRows(int[] yarray, OutputStream output) {

		final int RLE_BYTE_FOR_ZERO = 0;
		final int RLE_BYTE_FOR_ONE = 255;
		final int RLE_MIN_START_BYTE_OF_RUN = 36;
		final int RLE_BYTE_FOR_ZERO_RUN = 94;
		final int RLE_BYTE_FOR_ONE_RUN = 64;

		int line = 0;
		int[] prevMonoline = new int[290];
		int[] currMonoline = new int[290];
		int bufferedLineCount = 0;
		int prevMonolineCount = 0;
		int zeroRepeatCount = 0;
		int oneRepeatCount = 0;
		int lastRunState = 0;
		int literalRunLength = 0;
		int byteData;
		int packetNo = 1;

		if(help){
			android.util.Log.d("Prowess SDK 1.1.9"+ "Printer","~~~~~~~~~~finalPacketFn~~~~~~~~~~");
		}
		int[] packetHeader = new int[4];
		byte[] toTransmit_0;
		byte[] toTransmit_1;
		byte[] toTransmit_2;

		/**
		 * Lets process one line at a time
		 */

		packetHeader[0] = 0x8A;
		packetHeader[1] = 0xc6;
		packetHeader[2] = 0x94;

		int[] packetTail = new int[2];

		int[] sendingLine = new int[48];

		int[] literalRun = new int[48];
		int[] buffteredMonoline = new int[290];

		// Rows go from height-1 down to 0, so yarray row 0 is encoded last; yarray must hold at
		// least height * (width / 8) values.
		for (int line2 = height - 1; line2 >= 0; line2--) {
			// Only width / 8 bytes are taken per row, so trailing pixels of a width not divisible
			// by 8 are dropped; sendingLine holds 48 bytes, so width above 384 overflows it.
			for (int dataCount = 0; dataCount < (width / 8); dataCount++) {
				sendingLine[dataCount] = yarray[((line2 * (width / 8)) + dataCount)];
			}
			// Scanning every single line; index 0 of a monoline is left for its repeat counter
			line = 1;
			lastRunState = 0;
			zeroRepeatCount = 0;
			literalRunLength = 0;
			oneRepeatCount = 0;

			for (int count = 0; count < (width / 8); count++) {
				byteData = sendingLine[count];

				// A literal block is 36 followed by its length and raw bytes, a zero run is 94
				// followed by its count and a 0xFF run is 64 followed by its count.
				if (byteData == RLE_BYTE_FOR_ZERO) {
					if (lastRunState != 0) {
						if (lastRunState == 1) {
							// A third zero right after a literal makes a run worth starting: the
							// literal is flushed now and the zero count goes on growing.
							if ((literalRunLength != 0) && (zeroRepeatCount == 2)) {
								zeroRepeatCount++;
								currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

								currMonoline[(line++)] = literalRunLength;
								for (int dataCount = 0; dataCount < literalRunLength; dataCount++) {
									currMonoline[(line++)] = literalRun[dataCount];
								}
								literalRunLength = 0;
								oneRepeatCount = 0;
							} else {
								zeroRepeatCount++;
							}
						} else if (lastRunState == 2) {
							if (literalRunLength != 0) {
								// Runs of four or more 0xFF bytes are emitted as a run; shorter
								// ones are folded back into the pending literal instead.
								if (oneRepeatCount > 3) {
									currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

									currMonoline[(line++)] = literalRunLength;
									for (int dataCount = 0; dataCount < literalRunLength; dataCount++) {
										currMonoline[(line++)] = literalRun[dataCount];
									}
									currMonoline[(line++)] = RLE_BYTE_FOR_ONE_RUN;

									currMonoline[(line++)] = oneRepeatCount;
									zeroRepeatCount = 1;
									literalRunLength = 0;
								} else {
									for (int i = 0; i < oneRepeatCount; i++) {
										literalRun[(literalRunLength + i)] = RLE_BYTE_FOR_ONE;
									}
									literalRunLength += oneRepeatCount;
									zeroRepeatCount = 1;
								}
							} else {
								// One or two 0xFF bytes with no literal pending start a literal;
								// the length copies the count, so only the first 1 or 2 entries
								// count.
								if (oneRepeatCount < 3) {
									literalRun[0] = RLE_BYTE_FOR_ONE;
									literalRun[1] = RLE_BYTE_FOR_ONE;
									literalRunLength = oneRepeatCount;
								} else {
									currMonoline[(line++)] = RLE_BYTE_FOR_ONE_RUN;
									currMonoline[(line++)] = oneRepeatCount;
								}
								zeroRepeatCount = 1;
							}
							oneRepeatCount = 0;
						} else {
							zeroRepeatCount = 1;
						}
					} else {
						zeroRepeatCount = 1;
						literalRunLength = 0;
						oneRepeatCount = 0;
					}
					lastRunState = 1;
				} else if (byteData == RLE_BYTE_FOR_ONE) {
					if (lastRunState != 0) {
						if (lastRunState == 2) {
							if ((literalRunLength != 0) && (oneRepeatCount == 2)) {
								oneRepeatCount++;
								currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

								currMonoline[(line++)] = literalRunLength;
								for (int i = 0; i < literalRunLength; i++) {
									currMonoline[(line++)] = literalRun[i];
								}
								zeroRepeatCount = 0;
								literalRunLength = 0;
							} else {
								oneRepeatCount++;
							}
						} else if (lastRunState == 1) {
							if (literalRunLength != 0) {
								// Same rule as for 0xFF runs: more than three zeros are emitted as
								// a zero run, fewer join the literal.
								if (zeroRepeatCount > 3) {
									currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

									currMonoline[(line++)] = literalRunLength;
									for (int i = 0; i < literalRunLength; i++) {
										currMonoline[(line++)] = literalRun[i];
									}
									currMonoline[(line++)] = RLE_BYTE_FOR_ZERO_RUN;

									currMonoline[(line++)] = zeroRepeatCount;
									oneRepeatCount = 1;
									zeroRepeatCount = 0;
									literalRunLength = 0;
								} else {
									for (int i = 0; i < zeroRepeatCount; i++) {
										literalRun[(literalRunLength + i)] = RLE_BYTE_FOR_ZERO;
									}
									literalRunLength += zeroRepeatCount;
									oneRepeatCount = 1;
									zeroRepeatCount = 0;
								}
							} else {
								if (zeroRepeatCount < 3) {
									literalRun[0] = RLE_BYTE_FOR_ZERO;
									literalRun[1] = RLE_BYTE_FOR_ZERO;
									literalRunLength = zeroRepeatCount;
								} else {
									currMonoline[(line++)] = RLE_BYTE_FOR_ZERO_RUN;
									currMonoline[(line++)] = zeroRepeatCount;
								}
								oneRepeatCount = 1;
								zeroRepeatCount = 0;
							}
						} else {
							oneRepeatCount = 1;
						}
					} else {
						oneRepeatCount = 1;
						zeroRepeatCount = 0;
						literalRunLength = 0;
					}
					lastRunState = 2;
				} else {
					int newLiteralLength;
					// A byte that is neither 0 nor 0xFF ends any run in progress; short runs of 1
					// or 2 are absorbed ahead of it in the literal, for example two zeros then
					// 0x12 give a literal of 0, 0, 0x12 with length 3.
					if (lastRunState != 0) {
						if (lastRunState == 1) {
							if (literalRunLength == 0) {
								if (zeroRepeatCount < 3) {
									literalRun[0] = RLE_BYTE_FOR_ZERO;
									if (zeroRepeatCount == 2) {
										literalRun[1] = RLE_BYTE_FOR_ZERO;
										literalRun[2] = byteData;
										newLiteralLength = 3;
									} else {
										literalRun[1] = byteData;
										newLiteralLength = 2;
									}
								} else {
									currMonoline[(line++)] = RLE_BYTE_FOR_ZERO_RUN;
									currMonoline[(line++)] = zeroRepeatCount;
									literalRun[0] = byteData;
									newLiteralLength = 1;
								}
								zeroRepeatCount = 0;
								oneRepeatCount = 0;
							} else {
								if (zeroRepeatCount > 3) {
									currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

									currMonoline[(line++)] = literalRunLength;
									for (int i = 0; i < literalRunLength; i++) {
										currMonoline[(line++)] = literalRun[i];
									}
									currMonoline[(line++)] = RLE_BYTE_FOR_ZERO_RUN;

									currMonoline[(line++)] = zeroRepeatCount;
									literalRun[0] = byteData;
									newLiteralLength = 1;
								} else {
									literalRun[literalRunLength] = RLE_BYTE_FOR_ZERO;
									if (zeroRepeatCount == 2) {
										literalRun[(literalRunLength + 1)] = RLE_BYTE_FOR_ZERO;
										literalRun[(literalRunLength + 2)] = byteData;
										newLiteralLength = (literalRunLength + 3);
									} else {
										literalRun[(literalRunLength + 1)] = byteData;
										newLiteralLength = (literalRunLength + 2);
									}
								}
								zeroRepeatCount = 0;
								oneRepeatCount = 0;
							}
						} else if (lastRunState == 2) {
							if (literalRunLength == 0) {
								if (oneRepeatCount < 3) {
									literalRun[0] = RLE_BYTE_FOR_ONE;
									if (oneRepeatCount == 2) {
										literalRun[1] = RLE_BYTE_FOR_ONE;
										literalRun[2] = byteData;
										newLiteralLength = 3;
									} else {
										literalRun[1] = byteData;
										newLiteralLength = 2;
									}
								} else {
									currMonoline[(line++)] = RLE_BYTE_FOR_ONE_RUN;
									currMonoline[(line++)] = oneRepeatCount;
									literalRun[0] = byteData;
									newLiteralLength = 1;
								}
								zeroRepeatCount = 0;
								oneRepeatCount = 0;
							} else {
								if (oneRepeatCount > 3) {
									currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

									currMonoline[(line++)] = literalRunLength;
									for (int i = 0; i < literalRunLength; i++) {
										currMonoline[(line++)] = literalRun[i];
									}
									currMonoline[(line++)] = RLE_BYTE_FOR_ONE_RUN;

									currMonoline[(line++)] = oneRepeatCount;
									literalRun[0] = byteData;
									newLiteralLength = 1;
								} else {
									literalRun[literalRunLength] = RLE_BYTE_FOR_ONE;
									if (oneRepeatCount == 2) {
										literalRun[(literalRunLength + 1)] = RLE_BYTE_FOR_ONE;
										literalRun[(literalRunLength + 2)] = byteData;
										newLiteralLength = (literalRunLength + 3);
									} else {
										literalRun[(literalRunLength + 1)] = byteData;
										newLiteralLength = (literalRunLength + 2);
									}
								}
								zeroRepeatCount = 0;
								oneRepeatCount = 0;
							}
						} else if (lastRunState == 3) {
							literalRun[literalRunLength] = byteData;
							newLiteralLength = literalRunLength + 1;
							zeroRepeatCount = 0;
							oneRepeatCount = 0;
						} else {
							// lastRunState is only ever 0 to 3, so this branch only keeps the
							// current length.
							newLiteralLength = literalRunLength;
						}
					} else {
						literalRun[0] = byteData;
						newLiteralLength = 1;
						zeroRepeatCount = 0;
						oneRepeatCount = 0;
					}
					literalRunLength = newLiteralLength;
					lastRunState = 3;
				}
			}

			// At row end a run of three or more is written as a run, a shorter one is appended to
			// the literal, and the literal length byte counts both parts.
			if (lastRunState == 1) {
				if (literalRunLength != 0) {
					if (zeroRepeatCount > 2) {
						currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

						currMonoline[(line++)] = literalRunLength;
						for (int i = 0; i < literalRunLength; i++) {
							currMonoline[(line++)] = literalRun[i];
						}
						currMonoline[(line++)] = RLE_BYTE_FOR_ZERO_RUN;

						currMonoline[(line++)] = zeroRepeatCount;
					} else {
						currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

						currMonoline[(line++)] = (literalRunLength + zeroRepeatCount);
						for (int i = 0; i < literalRunLength; i++) {
							currMonoline[(line++)] = literalRun[i];
						}
						for (int i = 0; i < zeroRepeatCount; i++) {
							currMonoline[(line++)] = RLE_BYTE_FOR_ZERO;
						}
					}
				} else if (zeroRepeatCount > 2) {
					currMonoline[(line++)] = RLE_BYTE_FOR_ZERO_RUN;
					currMonoline[(line++)] = zeroRepeatCount;
				} else {
					currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

					currMonoline[(line++)] = zeroRepeatCount;
					for (int i = 0; i < zeroRepeatCount; i++) {
						currMonoline[(line++)] = RLE_BYTE_FOR_ZERO;
					}
				}
			} else if (lastRunState == 2) {
				if (literalRunLength != 0) {
					if (oneRepeatCount > 2) {
						currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

						currMonoline[(line++)] = literalRunLength;
						for (int i = 0; i < literalRunLength; i++) {
							currMonoline[(line++)] = literalRun[i];
						}
						currMonoline[(line++)] = RLE_BYTE_FOR_ONE_RUN;

						currMonoline[(line++)] = oneRepeatCount;
					} else {
						currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

						currMonoline[(line++)] = (literalRunLength + oneRepeatCount);
						for (int i = 0; i < literalRunLength; i++) {
							currMonoline[(line++)] = literalRun[i];
						}
						for (int i = 0; i < oneRepeatCount; i++) {
							currMonoline[(line++)] = RLE_BYTE_FOR_ONE;
						}
					}
				} else if (oneRepeatCount > 2) {
					currMonoline[(line++)] = RLE_BYTE_FOR_ONE_RUN;
					currMonoline[(line++)] = oneRepeatCount;
				} else {
					currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

					currMonoline[(line++)] = oneRepeatCount;
					for (int i = 0; i < oneRepeatCount; i++) {
						currMonoline[(line++)] = RLE_BYTE_FOR_ONE;
					}
				}
			} else {

				// A row ending in literal data is always closed by one literal block, even with
				// length 0 when width / 8 is 0.
				currMonoline[(line++)] = RLE_MIN_START_BYTE_OF_RUN;

				currMonoline[(line++)] = literalRunLength;
				for (int i = 0; i < literalRunLength; i++) {
					currMonoline[(line++)] = literalRun[i];
				}
			}

			// 37 marks the end of each encoded row; line now counts index 0 plus the row's bytes.
			currMonoline[(line++)] = 37;
			boolean duplicate = false;
			// A row is a repeat only when its length and every byte after index 0 match the
			// previous row; index 0 is not compared because it holds the repeat counter.
			if (prevMonolineCount == line) {
				duplicate = true;
				for (int duplicateCount = 1; duplicateCount < line; duplicateCount++) {
					if (prevMonoline[duplicateCount] != currMonoline[duplicateCount]) {
						duplicate = false;
						break;
					}
				}
			}
			byte[] toTransmit;

			byte[] packet1 = null;
			byte[] packet2 = null;
			byte[] packet3 = null;
			byte[] packet4 = null;
			byte[] packet5 = null;
			byte[] packet6 = null;

			int count = 0;

			if (!duplicate) {
				if (prevMonolineCount != 0) {
					// The buffer is flushed as its own packet once adding the held row would
					// exceed 240 bytes, so the length byte stays within one byte.
					if (bufferedLineCount + prevMonolineCount > 240) {
						packetHeader[3] = bufferedLineCount;
						try {
							toTransmit_0 = new byte[4];
							for (int dataCount = 0; dataCount < 4; dataCount++) {
								toTransmit_0[dataCount] = (byte) packetHeader[dataCount];
							}

							// The parity is the XOR of the encoded bytes, the length byte and two
							// constants of the frame, and goes in the last tail byte.
							int parity = xorChecksum(buffteredMonoline, bufferedLineCount) ^ 13
									^ bufferedLineCount ^ 4;
							toTransmit_1 = new byte[bufferedLineCount];
							for (int dataCount = 0; dataCount < bufferedLineCount; dataCount++) {
								toTransmit_1[dataCount] = (byte) buffteredMonoline[dataCount];
							}
							packetTail[0] = 4;
							packetTail[1] = parity;
							toTransmit_2 = new byte[2];
							for (int dataCount = 0; dataCount < 2; dataCount++) {
								toTransmit_2[dataCount] = (byte) packetTail[dataCount];
							}

							packet1 = toTransmit_0;
							packet2 = toTransmit_1;
							packet3 = toTransmit_2;

							bufferedLineCount = 0;
						} catch (Exception localException) {
							return -1;
						}
					}
					// The held row is only buffered once a different row arrives, so its repeat
					// counter at index 0 is final when copied.
					System.arraycopy(prevMonoline, 0, buffteredMonoline,
							bufferedLineCount, prevMonolineCount);
					bufferedLineCount += prevMonolineCount;
				}

				for (int dataCount = 0; dataCount < line; dataCount++) {
					prevMonoline[dataCount] = currMonoline[dataCount];
				}
				// A newly held row starts with a repeat count of 1.
				prevMonoline[0] = 1;
			} else {

				// At 60 repeats the held row is buffered and its counter restarts, so one row
				// entry never counts more than 60 identical rows.
				if (prevMonoline[0] >= 60) {
					if (bufferedLineCount + line > 240) {
						packetHeader[3] = bufferedLineCount;
						try {
							toTransmit_0 = new byte[4];
							for (int dataCount = 0; dataCount < 4; dataCount++) {
								toTransmit_0[dataCount] = (byte) packetHeader[dataCount];
							}

							int parity = xorChecksum(buffteredMonoline, bufferedLineCount) ^ 13
									^ bufferedLineCount ^ 4;
							toTransmit_1 = new byte[bufferedLineCount];
							for (int dataCount = 0; dataCount < bufferedLineCount; dataCount++) {
								toTransmit_1[dataCount] = (byte) buffteredMonoline[dataCount];
							}
							packetTail[0] = 4;
							packetTail[1] = parity;
							toTransmit_2 = new byte[2];
							for (int dataCount = 0; dataCount < 2; dataCount++) {
								toTransmit_2[dataCount] = (byte) packetTail[dataCount];
							}

							packet4 = toTransmit_0;
							packet5 = toTransmit_1;
							packet6 = toTransmit_2;

							bufferedLineCount = 0;
						} catch (Exception localException) {
							return -1;
						}
					}
					System.arraycopy(prevMonoline, 0, buffteredMonoline,
							bufferedLineCount, line);
					bufferedLineCount += line;
					// Set to 0 so the increment below makes the next entry count from 1.
					prevMonoline[0] = 0;
				}

				prevMonoline[0] += 1;
			}

			count = 0;
			if ((packet1 != null) && (packet1.length > 0)) {
				count += packet1.length;
			}
			if ((packet2 != null) && (packet2.length > 0)) {
				count += packet2.length;
			}
			if ((packet3 != null) && (packet3.length > 0)) {
				count += packet3.length;
			}
			if ((packet4 != null) && (packet4.length > 0)) {
				count += packet4.length;
			}
			if ((packet5 != null) && (packet5.length > 0)) {
				count += packet5.length;
			}
			if ((packet6 != null) && (packet6.length > 0)) {
				count += packet6.length;
			}

			// At most one of the two flush paths can run per row, so this joins one packet or
			// none.
			toTransmit = new byte[count];
			int i = 0;
			if ((packet1 != null) && (packet1.length > 0)) {
				System.arraycopy(packet1, 0, toTransmit, i, packet1.length);
				i += packet1.length;
			}
			if ((packet2 != null) && (packet2.length > 0)) {
				System.arraycopy(packet2, 0, toTransmit, i, packet2.length);
				i += packet2.length;
			}
			if ((packet3 != null) && (packet3.length > 0)) {
				System.arraycopy(packet3, 0, toTransmit, i, packet3.length);
				i += packet3.length;
			}
			if ((packet4 != null) && (packet4.length > 0)) {
				System.arraycopy(packet4, 0, toTransmit, i, packet4.length);
				i += packet4.length;
			}
			if ((packet5 != null) && (packet5.length > 0)) {
				System.arraycopy(packet5, 0, toTransmit, i, packet5.length);
				i += packet5.length;
			}
			if ((packet6 != null) && (packet6.length > 0)) {
				System.arraycopy(packet6, 0, toTransmit, i, packet6.length);
				i += packet6.length;
			}

			if (toTransmit.length > 0) {
				// The final byte, the parity, is dropped before sending; sendPacket receives
				// everything but the last byte.
				byte[] data = new byte[toTransmit.length - 1];
				System.arraycopy(toTransmit, 0, data, 0, toTransmit.length - 1);

				if(help){
					android.util.Log.d("Prowess SDK 1.1.9"+ "Printer","Current Packet <" + (packetNo++) + "> :\n"
								+ HexString.bufferToHex(data));
				}
				int response = sendPacket(output, data);
				if (response != 0) {
					return response;
				}
			}

			prevMonolineCount = line;
		}

		// The row still held after the loop is buffered and always sent in a last packet, even if
		// that packet carries only the header and tail.
		System.arraycopy(prevMonoline, 0, buffteredMonoline, bufferedLineCount,
				prevMonolineCount);
		bufferedLineCount += prevMonolineCount;
		packetHeader[3] = bufferedLineCount;
		try {
			toTransmit_0 = new byte[4];
			for (int dataCount = 0; dataCount < 4; dataCount++) {
				toTransmit_0[dataCount] = (byte) packetHeader[dataCount];
			}

			int parity = xorChecksum(buffteredMonoline, bufferedLineCount)
					^ 13 ^ bufferedLineCount ^ 4;
			toTransmit_1 = new byte[bufferedLineCount];
			for (int dataCount = 0; dataCount < bufferedLineCount; dataCount++) {
				toTransmit_1[dataCount] = (byte) buffteredMonoline[dataCount];
			}
			packetTail[0] = 4;
			packetTail[1] = parity;
			toTransmit_2 = new byte[2];
			for (int dataCount = 0; dataCount < 2; dataCount++) {
				toTransmit_2[dataCount] = (byte) packetTail[dataCount];
			}
		} catch (Exception localException1) {
			return -1;
		}
		int length = 0;
		// Header of 4 bytes plus the buffered rows plus the 2-byte tail.
		length = 4;
		if (bufferedLineCount > 0) {
			length += bufferedLineCount;
		}
		length += 2;

		byte[] finalPkt = new byte[length];
		length = 0;

		System.arraycopy(toTransmit_0, 0, finalPkt, length, 4);
		length = 4;
		if (bufferedLineCount > 0) {
			System.arraycopy(toTransmit_1, 0, finalPkt, length,
					bufferedLineCount);
			length += bufferedLineCount;
		}
		System.arraycopy(toTransmit_2, 0, finalPkt, length, 2);
		length += 2;


		if (finalPkt.length > 0) {
			byte[] data = new byte[finalPkt.length - 1];
			System.arraycopy(finalPkt, 0, data, 0, finalPkt.length - 1);


			if (help)
			   	android.util.Log.d("Prowess SDK 1.1.9Printer", "Current Packet <" + packetNo + "> :\n"
						+ HexString.bufferToHex(data));
			int response = sendPacket(output, data);
			if(help){
				android.util.Log.d("value2","value1"+response);
			}
			return response;
		}

		return 0;

	}

//------------------------------------------------------------
	private int sendPackets(byte[][] reply) {

		// Reused for every reply; if the first packet fails with an IOException and no reply is
		// ever read, its first byte stays 0 and that value is decoded.
		byte[] reply1 = new byte[10];
		int reply2;
		for(reply2 = 0; reply2 < reply.length; reply2++) {
			if(help){
				android.util.Log.d("Prowess SDK 1.1.9"+ "Printer", "Packet=" + HexString.bufferToHex(reply[reply2]));
			}
			// Cleared before each packet so only a cancel raised during this packet's wait stops
			// it.
			cancelled = false;
			byte returnCode;
			try {
				this.output.flush();
				// The pause after flushing and the short pause after writing keep the same order
				// for every packet: flush, wait, start the timeout, write, wait, then poll.
				SystemClock.sleep(50L);
				startTimeout();
				this.output.write(reply[reply2]);
				SystemClock.sleep(5L);
				// The lock on input keeps other readers off the stream while the reply is awaited.
				synchronized (this.input) {
					// Busy-wait for the printer's reply unless cancelled
					do {
						if (cancelled) {
							stopTimeout();
							return -11;
						}
					} while (this.input.available() <= 0);
					stopTimeout();
					// Reads up to 10 bytes; only the first is used as the status.
					this.input.read(reply1);
				}
				if (help){
					android.util.Log.d("Prowess SDK 1.1.9"+ "Printer", " sendPrinterPackets success" + HexString.bufferToHex(reply1));
				}
				returnCode = reply1[0];
			}
			catch (IOException localIOException) {
				if (help) {
					android.util.Log.d("Prowess SDK 1.1.9"+ "Printer", "exception in send data");
				}
				localIOException.printStackTrace();
				continue;
			}
			// If the printer returns 0x80 response , we continue
			if (returnCode != -128) {
				break;
			}
		}


		// Holds how many packets were gone through: the index of the packet that stopped the loop,
		// or the total when every reply was 0x80.
		lineOffset = reply2;
		// Finally check for the returned value and if it is 0x80
		// Send success , else send back the appropriate return code to APK
		int printerStatus = -1;
		byte returnCode = reply1[0];
		if (returnCode == -128) {
			if(help)
				android.util.Log.d("Prowess SDK 1.1.9"+ "Printer", "Printer Success");
			if(help){
				android.util.Log.d("Prowess SDK 1.1.9"+ "Printer", "Packetcount is " + lineOffset);
			}
			printerStatus = 0;
		} else {
			printerStatus = decodeReturnCode(returnCode);
		}
		return printerStatus;
	}

	/**
	 * Returns a new array one longer than bs with b at index 0; bs is not changed.
	 */
	private static byte[] prependByte(byte b, byte[] bs) {
		byte[] newbs = new byte[bs.length + 1];
		newbs[0] = b;
		System.arraycopy(bs, 0, newbs, 1, bs.length);
		return newbs;
	}

	/**
	 * Compares each of the nine values with a fixed threshold and returns three masks, each built
	 * from three of the values. For example Av of 1, Rv of 9 and Gv of 4 give mask0 = 0x800000 |
	 * 0x200000 = 0xA00000, as Rv is above its threshold of 8.
	 */
	private int[] computeThresholdMasks(int Av, int Rv, int Gv, int Bv, int Cv, int Mv, int Yv, int Kv, int kv) {
		int[] toReturn = new int[3];
		int o[]=new int[9];
		o[0]=1;o[1]=8;o[2]=4;o[3]=7;o[4]=6;o[5]=3;o[6]=5;o[7]=2;o[8]=9;

		// Each mask sets bits 23, 22 and 21 for values at or below their threshold
	  	int m0 = (Av<=o[0])?1:0;
	  	int m1 = (Rv<=o[1])?1:0;
		int m2 = (Gv<=o[2])?1:0;
		int mask0 = 0;
		if (m0 == 1) mask0= 0x0800000;
		if (m1 == 1) mask0= mask0 | 0x0400000;
		if (m2 == 1) mask0= mask0 | 0x0200000;
		toReturn[0] = mask0;

		int m3 = (Bv<=o[3])?1:0;
		int m4 = (Cv<=o[4])?1:0;
		int m5 = (Mv<=o[5])?1:0;
		int mask1 = 0;
		if (m3 == 1) mask1= 0x0800000;
		if (m4 == 1) mask1= mask1 | 0x0400000;
		if (m5 == 1) mask1= mask1 | 0x0200000;
		toReturn[1] = mask1;

		int m6 = (Yv<=o[6])?1:0;
		int m7 = (Kv<=o[7])?1:0;
		int m8 = (kv<=o[8])?1:0;
		int mask2 = 0;
		if (m6 == 1) mask2= 0x0800000;
		if (m7 == 1) mask2= mask2 | 0x0400000;
		if (m8 == 1) mask2= mask2 | 0x0200000;
		toReturn[2] = mask2;

		return toReturn;
	}
}
