/*
 * Turns installed Battle.net build metadata into the single active wowf build for one region. The
 * metadata is a pipe-separated table that starts with a header line. readInstalled checks the
 * region, lets rows decode and validate the table into column-name maps, and filters those maps.
 * It then hands the match to Build, whose constructor checks the version, build number and hex
 * keys again. Every rejection is an IOException built by invalid.
 */
package com.caltania.wowmobile.official;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Reads the single active Forever build record from installed Battle.net metadata. */
public final class BlizzardPatchCatalog {
	private static final List<String> REGIONS = Arrays.asList("us", "eu", "kr", "tw", "cn");

	/**
	 * Exactly one row may match: none fails after the loop, and a second fails inside it. The
	 * build id comes from the version's tail, so "1.15.2.55140" gives 55140. The product key is
	 * always passed empty.
	 */
	public static Build readInstalled(byte[] metadata, String region) throws IOException {
		checkedRegion(region);
		Build installed = null;
		for (Map<String, String> row : rows(metadata, "Branch", "Active", "Build Key", "CDN Key", "Version", "Product")) {
			if (!"wowf".equals(row.get("Product"))) continue;
			if (!region.equals(row.get("Branch")) || !"1".equals(row.get("Active"))) continue;
			if (installed != null) throw invalid("Multiple active Forever builds");
			String version = row.get("Version");
			installed = new Build(region, version, row.get("Build Key"), row.get("CDN Key"),
					"", versionBuild(version));
		}
		if (installed == null) throw invalid("No active Forever installation for the selected region");
		return installed;
	}

	private static List<Map<String, String>> rows(byte[] metadata, String... required) throws IOException {
		if (metadata == null || metadata.length == 0 || metadata.length > 1048576) throw invalid("Missing or oversized metadata");
		String text;
		try {
			CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
			// REPORT makes malformed UTF-8 throw instead of being replaced, so the whole input
			// fails.
			text = decoder
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(metadata)).toString();
		} catch (CharacterCodingException error) {
			throw invalid("Invalid metadata encoding");
		}
		// Dropping a byte-order mark keeps it out of the first header name.
		if (text.startsWith("\ufeff")) text = text.substring(1);
		if (text.indexOf(0) >= 0) throw invalid("Invalid metadata character");
		List<Map<String, String>> rows = new ArrayList<>();
		String[] columns = null;
		// The -1 limit keeps trailing empty cells. LF and CRLF both split, and blank or #-prefixed
		// lines are skipped before any size check.
		for (String line : text.split("\\r?\\n", -1)) {
			if (line.isEmpty() || line.startsWith("#")) continue;
			if (line.length() > 65536) throw invalid("Oversized metadata row");
			String[] cells = line.split("\\|", -1);
			if (columns == null) {
				if (cells.length > 64) throw invalid("Too many metadata columns");
				columns = new String[cells.length];
				for (int index = 0; index < cells.length; index++) {
					// Header cells carry a "!TYPE:size" suffix after the column name.
					int suffix = cells[index].indexOf('!');
					String name = suffix < 0 ? cells[index] : cells[index].substring(0, suffix);
					if (name.isEmpty() || !name.equals(name.trim())) throw invalid("Invalid metadata header");
					for (int previous = 0; previous < index; previous++)
						if (name.equals(columns[previous])) throw invalid("Duplicate metadata column");
					columns[index] = name;
				}
				// Required columns are checked right after the header, before any data row is
				// read.
				for (String column : required)
					if (!Arrays.asList(columns).contains(column)) throw invalid("Missing metadata column: " + column);
			} else {
				// A row must have exactly the header's cell count, so a truncated last line is
				// rejected.
				if (cells.length != columns.length) throw invalid("Truncated or malformed metadata row");
				if (rows.size() >= 256) throw invalid("Too many metadata rows");
				Map<String, String> row = new LinkedHashMap<>();
				for (int index = 0; index < columns.length; index++) row.put(columns[index], cells[index]);
				rows.add(row);
			}
		}
		// A header with no data rows also fails, so callers always get at least one row.
		if (columns == null || rows.isEmpty()) throw invalid("Empty metadata table");
		return rows;
	}

	private static String checkedRegion(String region) throws IOException {
		if (!REGIONS.contains(region)) throw invalid("Unsupported Battle.net region");
		return region;
	}

	private static String checkedKey(String value) throws IOException {
		// Mixed-case hex is accepted and stored in lower case.
		if (value == null || !value.matches("[a-fA-F0-9]{32}")) throw invalid("Invalid content key");
		return value.toLowerCase(Locale.ROOT);
	}

	private static long versionBuild(String version) throws IOException {
		if (version == null) throw invalid("Missing game version");
		int suffix = version.lastIndexOf('.');
		if (suffix < 0) throw invalid("Invalid game version");
		try {
			return Long.parseLong(version.substring(suffix + 1));
		} catch (NumberFormatException error) {
			throw invalid("Invalid game build");
		}
	}

	private static IOException invalid(String message) {
		return new IOException(message + ".");
	}

	public static final class Build {
		public final String region;
		public final String version;
		public final long buildId;
		public final String buildKey;
		public final String cdnKey;
		public final String productKey;

		private Build(String region, String version, String buildKey, String cdnKey,
				String productKey, long buildId) throws IOException {
			this.region = checkedRegion(region);
			// The first three parts hold 1 to 5 digits and the last up to 10, so the parseLong in
			// versionBuild cannot overflow here.
			if (version == null || !version.matches("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,10}"))
				throw invalid("Invalid game version");
			// The id must fit in unsigned 32 bits and equal the version's last part.
			if (buildId < 1 || buildId > 0xffffffffL || versionBuild(version) != buildId)
				throw invalid("Inconsistent build identity");
			this.version = version;
			this.buildId = buildId;
			this.buildKey = checkedKey(buildKey);
			this.cdnKey = checkedKey(cdnKey);
			this.productKey = productKey == null || productKey.isEmpty() ? "" : checkedKey(productKey);
		}
	}
}
