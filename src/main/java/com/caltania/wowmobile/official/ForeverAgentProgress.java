/*
 * Extracts download progress for the product coded wowf from the Agent's product.db, which is
 * protobuf-encoded. read loads the whole file with size and change checks. parse walks top-level
 * messages through product, state, base and update, which fill one Product, and turns it into a
 * fraction plus byte counts. Any parse error, duplicate product or inconsistent count yields null
 * instead of an exception.
 */
package com.caltania.wowmobile.official;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/** Download progress of the Forever product taken from the Blizzard Agent product database. */
public final class ForeverAgentProgress {
	private static final int MAX_FILE_BYTES = 4 * 1024 * 1024;

	/**
	 * Ranges from 0 to 1 and is forced to 1.0 when installed, playable and updated all hold. It
	 * stays -1 when neither a progress field nor usable byte counts exist.
	 */
	public final double fraction;
	public final long totalBytes;
	public final long remainingBytes;
	public final boolean complete;
	public final long modified;

	private ForeverAgentProgress(double fraction, long totalBytes, long remainingBytes,
			boolean complete, long modified) {
		this.fraction = fraction;
		this.totalBytes = totalBytes;
		this.remainingBytes = remainingBytes;
		this.complete = complete;
		this.modified = modified;
	}

	/** Reads the bounded Agent product database; any failure yields null. */
	public static ForeverAgentProgress read(File install) {
		File file = new File(install, "drive_c/ProgramData/Battle.net/Agent/product.db");
		// The timestamp is taken before opening, so a rewrite during the read shows up as a
		// change.
		long expectedModified = file.lastModified();
		try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
			long expectedLength = input.length();
			if (expectedLength < 1 || expectedLength > MAX_FILE_BYTES) return null;
			byte[] data = new byte[(int) expectedLength];
			input.readFully(data);
			// Discard reads that raced with the Agent rewriting the file.
			if (input.length() != expectedLength || file.lastModified() != expectedModified) return null;
			return parse(data, expectedModified);
		} catch (IOException | SecurityException e) {
			return null;
		}
	}

	static ForeverAgentProgress parse(byte[] data, long modified) {
		if (data == null || data.length == 0 || data.length > MAX_FILE_BYTES) return null;
		try {
			Cursor reader = new Cursor(data, 0, data.length);
			Product candidate = null;
			while (reader.more()) {
				int tag = reader.tag();
				// Tag 10 is field 1 with wire type 2, a length-delimited message. Every other
				// field is skipped by its wire type.
				if (tag != 10) {
					reader.skip(tag);
					continue;
				}
				Product product = product(reader.message());
				if (!product.uid.equals("wowf") && !product.code.equals("wowf")) continue;
				// A second matching product makes the result ambiguous, so null is returned.
				if (candidate != null) return null;
				candidate = product;
			}
			if (candidate == null) return null;
			boolean complete = candidate.installed && candidate.playable && candidate.updated;
			double fraction = candidate.progress;
			long total = candidate.total;
			long remaining = candidate.remaining;
			if (total >= 0 && remaining >= 0) {
				if (remaining > total) return null;
				// Without an explicit fraction, one is derived from the byte counts: total 1000
				// and remaining 250 give 1.0 - 0.25 = 0.75. A zero total leaves -1.
				if (fraction < 0 && total > 0) fraction = 1.0 - ((double) remaining / total);
			}
			if (complete) fraction = 1.0;
			return new ForeverAgentProgress(fraction, total, candidate.remaining, complete, modified);
		} catch (IOException e) {
			return null;
		}
	}

	private static Product product(Cursor reader) throws IOException {
		Product product = new Product();
		while (reader.more()) {
			int tag = reader.tag();
			// Fields 1 and 2 both carry a product code, and parse accepts a match on either one.
			if (tag == 10) product.uid = reader.productCode();
			else if (tag == 18) product.code = reader.productCode();
			else if (tag == 34) state(reader.message(), product);
			else reader.skip(tag);
		}
		return product;
	}

	private static void state(Cursor reader, Product product) throws IOException {
		while (reader.more()) {
			int tag = reader.tag();
			if (tag == 10) base(reader.message(), product);
			else if (tag == 34) update(reader.message(), product);
			else reader.skip(tag);
		}
	}

	private static void base(Cursor reader, Product product) throws IOException {
		while (reader.more()) {
			int tag = reader.tag();
			// Varint fields 1, 2 and 3 are flags that count only when their value is exactly 1.
			if (tag == 8) product.installed = reader.number() == 1;
			else if (tag == 16) product.playable = reader.number() == 1;
			else if (tag == 24) product.updated = reader.number() == 1;
			else reader.skip(tag);
		}
	}

	private static void update(Cursor reader, Product product) throws IOException {
		while (reader.more()) {
			int tag = reader.tag();
			// Tag 17 is field 2 holding the fixed 64-bit pattern of a double. A non-finite or
			// out-of-range value fails the whole parse.
			if (tag == 17) {
				double progress = Double.longBitsToDouble(reader.fixed64());
				if (!Double.isFinite(progress) || progress < 0 || progress > 1) throw new IOException();
				product.progress = progress;
			} else if (tag == 32) product.total = reader.number();
			else if (tag == 40) product.remaining = reader.number();
			else reader.skip(tag);
		}
	}

	private static final class Product {
		String uid = "";
		String code = "";
		boolean installed;
		boolean playable;
		boolean updated;
		double progress = -1;
		long total = -1;
		long remaining = -1;
	}

	/** Minimal protobuf wire-format reader over a bounded slice of the buffer. */
	private static final class Cursor {
		final byte[] data;
		final int end;
		int offset;

		Cursor(byte[] data, int offset, int end) {
			this.data = data;
			this.offset = offset;
			this.end = end;
		}

		boolean more() {
			return offset < end;
		}

		int tag() throws IOException {
			long value = number();
			// A tag below 8 would mean field number 0, which the wire format does not allow.
			if (value < 8 || value > Integer.MAX_VALUE) throw new IOException();
			return (int) value;
		}

		long number() throws IOException {
			long value = 0;
			// Reads up to nine 7-bit groups, least significant first. For example, bytes 0x96 0x01
			// give 22 + (1 << 7) = 150. A value needing more groups is rejected.
			for (int shift = 0; shift < 63; shift += 7) {
				if (!more()) throw new IOException();
				byte next = data[offset++];
				value |= (long) (next & 0x7f) << shift;
				if (0 == (next & 0x80)) return value;
			}
			throw new IOException();
		}

		long fixed64() throws IOException {
			require(8);
			long value = 0;
			for (int index = 0; index < 8; index++) value |= (long) (data[offset++] & 0xff) << (index * 8);
			return value;
		}

		void require(long bytes) throws IOException {
			// Negative lengths and lengths past this cursor's end both fail.
			if (bytes < 0 || bytes > end - offset) throw new IOException();
		}

		Cursor message() throws IOException {
			long length = number();
			require(length);
			// The child shares the array but stops at its own end, so nested reads cannot run past
			// the parent's slice.
			Cursor child = new Cursor(data, offset, offset + (int) length);
			offset += (int) length;
			return child;
		}

		String productCode() throws IOException {
			Cursor child = message();
			// Codes over 64 bytes, or with characters other than lower-case letters, digits and
			// underscore, become empty and never match.
			if (child.end - child.offset > 64) return "";
			String value = new String(data, child.offset, child.end - child.offset, StandardCharsets.US_ASCII);
			return value.matches("[a-z0-9_]{1,64}") ? value : "";
		}

		void skip(int tag) throws IOException {
			// The low three bits are the wire type: varint, 64-bit, length-delimited or 32-bit.
			// Group types 3 and 4 fail.
			switch (tag & 7) {
				case 0:
					for (int index = 0; index < 10; index++) {
						require(1);
						if (0 == (data[offset++] & 0x80)) return;
					}
					throw new IOException();
				case 1:
					require(8);
					offset += 8;
					break;
				case 2:
					message();
					break;
				case 5:
					require(4);
					offset += 4;
					break;
				default:
					throw new IOException();
			}
		}
	}
}
