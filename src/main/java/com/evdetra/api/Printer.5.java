package com.evdetra.api;
import android.util.Log;
import java.io.InputStream;

public class Printer {
	static volatile boolean help = Setup.help;

	private int width;
	private int height;
	int status = 0;
	private InputStream input;

	/*
	 * Encodes the bitmap rows, last row first, into printer packets.
	 * Row encoding: 0x24 n followed by n raw bytes, 0x5e n for a run of n 0x00 bytes,
	 * 0x40 n for a run of n 0xff bytes, 0x25 closes the row. Element 0 of a row holds
	 * how many times that row repeats. Rows are grouped into packets of at most 240
	 * data bytes, each with a 4 byte header and a 2 byte trailer.
	 */
	private byte[][] buildPrintPackets(int[] bits) {
		if (help) {
			Log.d("Prowess SDK 1.1.9Printer", "finalPacketFnNew...");
		}

		// Room for at most 2000 packets; a bitmap needing more overruns this array, and the unused
		// slots are dropped when the result is copied out below.
		byte[][] packets = new byte[2000][];

		int[] header = new int[4];
		header[0] = 138;
		header[1] = 198;
		header[2] = 148;
		int[] trailer = new int[2];

		int[] row_data = new int[48];
		int[] literal = new int[48];
		// 290 values hold one encoded row; the worst case of 48 raw bytes plus codes stays under
		// that, and group_data is also 290 so one group never passes it.
		int[] prev_data = new int[290];
		int[] curr_data = new int[290];
		int[] group_data = new int[290];

		int prev_data_len = 0;
		int group_len = 0;
		int packetsCtr = 0;
		int packetNo = 1;

		// Rows are walked from the bottom up, so the first encoded row is the last row of the
		// bitmap.
		for (int address = height - 1; address >= 0; address--) {

			// Each row is width / 8 bytes, one bit per pixel; row_data holds 48 values, so width
			// must not exceed 384.
			for (int cnt = 0; cnt < width / 8; cnt++) {
				row_data[cnt] = bits[address * (width / 8) + cnt];
			}

			// state: 0 = start, 1 = run of 0x00, 2 = run of 0xff, 3 = raw bytes
			int lit_len = 0;
			int ff_run = 0;
			int pos = 1;
			int state = 0;
			int zero_run = 0;

			for (int k = 0; k < width / 8; k++) {
				int value = row_data[k];
				if (value == 0) {
					if (state != 0) {
						if (state == 1) {
							// A third 0x00 in a row after raw bytes ends the raw block here, so
							// the run that follows is written as its own 0x5e code.
							if (lit_len != 0 && zero_run == 2) {
								zero_run++;
								curr_data[pos++] = 0x24;
								curr_data[pos++] = lit_len;
								for (int j = 0; j < lit_len; j++) {
									curr_data[pos++] = literal[j];
								}
								lit_len = 0;
								ff_run = 0;
							} else {
								zero_run++;
							}
						} else if (state == 2) {
							if (lit_len == 0) {
								// A run of one or two 0xff after a leading 0x00 run is cheaper as
								// raw bytes than as a 0x40 code, so it starts the raw block
								// instead.
								if (ff_run < 3) {
									literal[0] = 255;
									literal[1] = 255;
									lit_len = ff_run;
								} else {
									curr_data[pos++] = 0x40;
									curr_data[pos++] = ff_run;
								}
							} else if (ff_run > 3) {
								curr_data[pos++] = 0x24;
								curr_data[pos++] = lit_len;
								for (int j = 0; j < lit_len; j++) {
									curr_data[pos++] = literal[j];
								}
								curr_data[pos++] = 0x40;
								curr_data[pos++] = ff_run;
								lit_len = 0;
							} else {
								for (int j = 0; j < ff_run; j++) {
									literal[lit_len + j] = 255;
								}
								lit_len += ff_run;
							}
							zero_run = 1;
							ff_run = 0;
						} else {
							zero_run = 1;
						}
					} else {
						lit_len = 0;
						zero_run = 1;
						ff_run = 0;
					}
					state = 1;
				} else if (value == 255) {
					if (state != 0) {
						if (state == 2) {
							if (lit_len != 0 && ff_run == 2) {
								ff_run++;
								curr_data[pos++] = 0x24;
								curr_data[pos++] = lit_len;
								for (int j = 0; j < lit_len; j++) {
									curr_data[pos++] = literal[j];
								}
								lit_len = 0;
								zero_run = 0;
							} else {
								ff_run++;
							}
						} else if (state == 1) {
							if (lit_len == 0) {
								// Runs of one or two 0x00 before the first raw byte are kept as
								// raw bytes rather than a 0x5e code.
								if (zero_run < 3) {
									literal[0] = 0;
									literal[1] = 0;
									lit_len = zero_run;
								} else {
									curr_data[pos++] = 0x5e;
									curr_data[pos++] = zero_run;
								}
							} else if (zero_run > 3) {
								curr_data[pos++] = 0x24;
								curr_data[pos++] = lit_len;
								for (int j = 0; j < lit_len; j++) {
									curr_data[pos++] = literal[j];
								}
								curr_data[pos++] = 0x5e;
								curr_data[pos++] = zero_run;
								lit_len = 0;
							} else {
								for (int j = 0; j < zero_run; j++) {
									literal[lit_len + j] = 0;
								}
								lit_len += zero_run;
							}
							ff_run = 1;
							zero_run = 0;
						} else {
							ff_run = 1;
						}
					} else {
						lit_len = 0;
						ff_run = 1;
						zero_run = 0;
					}
					state = 2;
				} else {
					if (state != 0) {
						if (state == 1) {
							if (lit_len == 0) {
								// A short 0x00 run is joined to the new byte as one raw block,
								// e.g. 0x00 0x00 0x33 becomes three raw bytes.
								if (zero_run < 3) {
									literal[0] = 0;
									if (zero_run == 2) {
										literal[1] = 0;
										literal[2] = value;
										lit_len = 3;
									} else {
										literal[1] = value;
										lit_len = 2;
									}
								} else {
									curr_data[pos++] = 0x5e;
									curr_data[pos++] = zero_run;
									literal[0] = value;
									lit_len = 1;
								}
							} else {
								if (zero_run > 3) {
									curr_data[pos++] = 0x24;
									curr_data[pos++] = lit_len;
									for (int j = 0; j < lit_len; j++) {
										curr_data[pos++] = literal[j];
									}
									curr_data[pos++] = 0x5e;
									curr_data[pos++] = zero_run;
									literal[0] = value;
									lit_len = 1;
								} else {
									literal[lit_len++] = 0;
									if (zero_run == 2) {
										literal[lit_len++] = 0;
									}
									literal[lit_len++] = value;
								}
							}
							ff_run = 0;
							zero_run = 0;
						} else if (state == 2) {
							if (lit_len == 0) {
								if (ff_run < 3) {
									literal[0] = 255;
									if (ff_run == 2) {
										literal[1] = 255;
										literal[2] = value;
										lit_len = 3;
									} else {
										literal[1] = value;
										lit_len = 2;
									}
								} else {
									curr_data[pos++] = 0x40;
									curr_data[pos++] = ff_run;
									literal[0] = value;
									lit_len = 1;
								}
							} else {
								if (ff_run > 3) {
									curr_data[pos++] = 0x24;
									curr_data[pos++] = lit_len;
									for (int j = 0; j < lit_len; j++) {
										curr_data[pos++] = literal[j];
									}
									curr_data[pos++] = 0x40;
									curr_data[pos++] = ff_run;
									literal[0] = value;
									lit_len = 1;
								} else {
									literal[lit_len++] = 255;
									if (ff_run == 2) {
										literal[lit_len++] = 255;
									}
									literal[lit_len++] = value;
								}
							}
							ff_run = 0;
							zero_run = 0;
						} else if (state == 3) {
							// In state 3 the byte simply extends the raw block; lit_len is bounded
							// by the row width.
							literal[lit_len] = value;
							lit_len++;
							ff_run = 0;
							zero_run = 0;
						}
					} else {
						literal[0] = value;
						lit_len = 1;
						ff_run = 0;
						zero_run = 0;
					}
					state = 3;
				}
			}

			// flush what is left at the end of the row
			if (state == 1) {
				if (lit_len != 0) {
					// At row end, a trailing 0x00 run of 3 or more gets its own 0x5e code; a
					// shorter one is added to the raw block and its length.
					if (zero_run > 2) {
						curr_data[pos++] = 0x24;
						curr_data[pos++] = lit_len;
						for (int j = 0; j < lit_len; j++) {
							curr_data[pos++] = literal[j];
						}
						curr_data[pos++] = 0x5e;
						curr_data[pos++] = zero_run;
					} else {
						curr_data[pos++] = 0x24;
						curr_data[pos++] = lit_len + zero_run;
						for (int j = 0; j < lit_len; j++) {
							curr_data[pos++] = literal[j];
						}
						curr_data[pos++] = 0;
						if (zero_run == 2) {
							curr_data[pos++] = 0;
						}
					}
				} else {
					if (zero_run > 2) {
						curr_data[pos++] = 0x5e;
						curr_data[pos++] = zero_run;
					} else {
						curr_data[pos++] = 0x24;
						curr_data[pos++] = zero_run;
						curr_data[pos++] = 0;
						if (zero_run == 2) {
							curr_data[pos++] = 0;
						}
					}
				}
			} else if (state != 2) {
				curr_data[pos++] = 0x24;
				curr_data[pos++] = lit_len;
				for (int j = 0; j < lit_len; j++) {
					curr_data[pos++] = literal[j];
				}
			} else if (lit_len != 0) {
				if (ff_run > 2) {
					curr_data[pos++] = 0x24;
					curr_data[pos++] = lit_len;
					for (int j = 0; j < lit_len; j++) {
						curr_data[pos++] = literal[j];
					}
					curr_data[pos++] = 0x40;
					curr_data[pos++] = ff_run;
				} else {
					curr_data[pos++] = 0x24;
					curr_data[pos++] = lit_len + ff_run;
					for (int j = 0; j < lit_len; j++) {
						curr_data[pos++] = literal[j];
					}
					curr_data[pos++] = 255;
					if (ff_run == 2) {
						curr_data[pos++] = 255;
					}
				}
			} else {
				if (ff_run > 2) {
					curr_data[pos++] = 0x40;
					curr_data[pos++] = ff_run;
				} else {
					curr_data[pos++] = 0x24;
					curr_data[pos++] = ff_run;
					curr_data[pos++] = 255;
					if (ff_run == 2) {
						curr_data[pos++] = 255;
					}
				}
			}

			// 0x25 ends the row; data_len counts element 0 as well, so a row of one raw byte 0x33
			// has data_len 5.
			curr_data[pos++] = 0x25;
			int data_len = pos;

			// element 0 holds the repeat count and is not compared
			boolean equal = false;
			// Rows of equal length are compared from element 1 on, since element 0 is the repeat
			// count and differs.
			if (prev_data_len == data_len) {
				equal = true;
				for (int x = 1; x < data_len; x++) {
					if (prev_data[x] != curr_data[x]) {
						equal = false;
						break;
					}
				}
			}

			byte[] first_data = null;
			byte[] data = null;
			byte[] check_sum = null;

			if (!equal) {
				if (prev_data_len != 0) {
					// A packet is closed before adding the held row would push the group past 240
					// bytes, so header byte 3 always fits in one byte as long as a single row
					// stays under 240.
					if (group_len + prev_data_len > 240) {
						header[3] = group_len;
						try {
							first_data = new byte[4];
							for (int begin = 0; begin < 4; begin++) {
								first_data[begin] = (byte) header[begin];
							}
							// The checksum is the XOR of every group byte with 0x0d, the group
							// length and 4; e.g. group bytes 0x24 0x01 0xaa 0x25 with length 4
							// give 0x24^0x01^0xaa^0x25^0x0d^0x04^0x04 = 0xa3.
							int checksum = xorChecksum(group_data, group_len) ^ 0xd ^ group_len ^ 4;
							data = new byte[group_len];
							for (int begin = 0; begin < group_len; begin++) {
								data[begin] = (byte) group_data[begin];
							}
							trailer[0] = 4;
							trailer[1] = checksum;
							check_sum = new byte[2];
							for (int begin = 0; begin < 2; begin++) {
								check_sum[begin] = (byte) trailer[begin];
							}
						} catch (Exception e) {
						}
						group_len = 0;
					}
					// A row is added to the group only after the next row proves it differs, so
					// repeated rows fold into one entry with a count.
					System.arraycopy(prev_data, 0, group_data, group_len, prev_data_len);
					group_len += prev_data_len;
				}
				for (int x = 0; x < data_len; x++) {
					prev_data[x] = curr_data[x];
				}
				// The new row starts with a repeat count of 1; it is written to the group only
				// once a different row (or the end of the bitmap) arrives.
				prev_data[0] = 1;
			} else {
				// A repeat count never passes 60: once it reaches 60, a copy of the row with that
				// count is written to the group and a new count starts, so element 0 always fits
				// in one byte.
				if (prev_data[0] >= 60) {
					if (group_len + data_len > 240) {
						header[3] = group_len;
						try {
							first_data = new byte[4];
							for (int begin = 0; begin < 4; begin++) {
								first_data[begin] = (byte) header[begin];
							}
							int checksum = xorChecksum(group_data, group_len) ^ 0xd ^ group_len ^ 4;
							data = new byte[group_len];
							for (int begin = 0; begin < group_len; begin++) {
								data[begin] = (byte) group_data[begin];
							}
							trailer[0] = 4;
							trailer[1] = checksum;
							check_sum = new byte[2];
							for (int begin = 0; begin < 2; begin++) {
								check_sum[begin] = (byte) trailer[begin];
							}
						} catch (Exception e) {
						}
						group_len = 0;
					}
					System.arraycopy(prev_data, 0, group_data, group_len, data_len);
					group_len += data_len;
					prev_data[0] = 0;
				}
				prev_data[0]++;
			}

			// For most rows no packet is closed and len stays 0, so nothing is added for that row.
			int len = 0;
			if (first_data != null && first_data.length > 0) {
				len += first_data.length;
			}
			if (data != null && data.length > 0) {
				len += data.length;
			}
			if (check_sum != null && check_sum.length > 0) {
				len += check_sum.length;
			}

			byte[] row_ans = new byte[len];
			int offset = 0;

			if (first_data != null && first_data.length > 0) {
				System.arraycopy(first_data, 0, row_ans, 0, first_data.length);
				offset += first_data.length;
			}
			if (data != null && data.length > 0) {
				System.arraycopy(data, 0, row_ans, offset, data.length);
				offset += data.length;
			}
			if (check_sum != null && check_sum.length > 0) {
				System.arraycopy(check_sum, 0, row_ans, offset, check_sum.length);
			}

			if (len > 0) {
				if (help) {
					Log.d("Prowess SDK 1.1.9Printer", "==================================================");
				}
				if (help) {
					Log.d("Prowess SDK 1.1.9Printer", "Packet :" + packetNo++ + " Length : " + len);
				}
				if (help) {
					Log.d("Prowess SDK 1.1.9Printer", "Packet Data :\n" + HexString.bufferToHex(row_ans, 0, len));
				}
				// The last byte of each packet is left off, so the second trailer byte (the
				// checksum) is never sent; each packet is header, group bytes and the fixed 4
				// only.
				packets[packetsCtr] = new byte[len - 1];
				System.arraycopy(row_ans, 0, packets[packetsCtr], 0, len - 1);
				packetsCtr++;
			}

			prev_data_len = data_len;
		}

		// The last held row is always added after the loop, even if it makes this final packet
		// longer than 240 bytes.
		System.arraycopy(prev_data, 0, group_data, group_len, prev_data_len);
		int total_len = group_len + prev_data_len;
		header[3] = total_len;

		byte[] first_data = null;
		byte[] data = null;
		byte[] check_sum = null;

		try {
			first_data = new byte[4];
			for (int begin = 0; begin < 4; begin++) {
				first_data[begin] = (byte) header[begin];
			}
			int checksum = xorChecksum(group_data, total_len) ^ 0xd ^ total_len ^ 4;
			data = new byte[total_len];
			for (int begin = 0; begin < total_len; begin++) {
				data[begin] = (byte) group_data[begin];
			}
			trailer[0] = 4;
			trailer[1] = checksum;
			check_sum = new byte[2];
			for (int begin = 0; begin < 2; begin++) {
				check_sum[begin] = (byte) trailer[begin];
			}
		} catch (Exception e) {
		}

		int len = 0;
		if (first_data != null && first_data.length > 0) {
			len += first_data.length;
		}
		if (data != null && data.length > 0) {
			len += data.length;
		}
		if (check_sum != null && check_sum.length > 0) {
			len += check_sum.length;
		}

		byte[] row_ans = new byte[len];
		int offset = 0;

		if (first_data != null && first_data.length > 0) {
			System.arraycopy(first_data, 0, row_ans, 0, first_data.length);
			offset += first_data.length;
		}
		if (data != null && data.length > 0) {
			System.arraycopy(data, 0, row_ans, offset, data.length);
			offset += data.length;
		}
		if (check_sum != null && check_sum.length > 0) {
			try {
				System.arraycopy(check_sum, 0, row_ans, offset, check_sum.length);
			} catch (Exception e) {
				if (help) {
					Log.d("Prowess SDK 1.1.9Printer", "Error in logo packet...");
				}
				e.printStackTrace();
			}
		}

		if (len > 0) {
			// The final packet is cut by one byte in the same way as the packets built inside the
			// loop.
			packets[packetsCtr] = new byte[len - 1];
			System.arraycopy(row_ans, 0, packets[packetsCtr], 0, len - 1);
			packetsCtr++;
		}

		if (help) {
			Log.d("Prowess SDK 1.1.9Printer", "Total packets : " + packetsCtr);
		}

		byte[][] ans;
		// The list is cut to the packets really built; a failure here sets status to -1 and
		// returns null.
		try {
			ans = new byte[packetsCtr][];
			if (help) {
				Log.d("Prowess SDK 1.1.9Printer", "\n<><><><><><><><><><><><><><><><><><><><><><><>");
			}
			if (help) {
				Log.d("Prowess SDK 1.1.9Printer", "Total Packets: " + packetsCtr);
			}
			for (int i = 0; i < packetsCtr; i++) {
				int currentLen = packets[i].length;
				ans[i] = new byte[currentLen];
				if (help) {
					Log.d("Prowess SDK 1.1.9Printer", "Row : " + i + " Curr Len : " + currentLen);
				}
				System.arraycopy(packets[i], 0, ans[i], 0, currentLen);
				if (help) {
					Log.d("Prowess SDK 1.1.9Printer", "Content : " + HexString.bufferToHex(ans[i]));
				}
			}
			if (help) {
				Log.d("Prowess SDK 1.1.9Printer", "\n************************************************");
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = -1;
			return null;
		}

		// status 0 marks a finished build; callers read it after this returns.
		status = 0;
		return ans;
	}

}
