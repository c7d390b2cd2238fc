/*
 * Remembers the account selector hash the user confirmed, stored as 64 ASCII characters in a file
 * under the install root. The constructor loads that file, or deletes it for SWITCH_WOW_ACCOUNT
 * and SIGN_OUT so the choice must be made again. Callers feed progress snapshots to observe. offer
 * returns a hash once it has been steady for three seconds, accepts checks against it, and
 * rememberManualPlay persists it.
 */
package com.caltania.wowmobile.official;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/** Persists a confirmed WoW account/region selection as its selector hash. */
public final class ForeverAccountChoice {
	private final File file;
	private String confirmed = "";
	private String stableHash = "";
	private String stableLabel = "";
	private long stableSince;

	public ForeverAccountChoice(File installRoot, ForeverAccountAction action) throws IOException {
		file = new File(installRoot, ".imito-wow-account-choice");
		if (action == ForeverAccountAction.SWITCH_WOW_ACCOUNT
				|| action == ForeverAccountAction.SIGN_OUT) {
			Files.deleteIfExists(file.toPath());
			return;
		}
		// A file of any other length, or with content that is not lower-case hex, leaves the
		// choice unconfirmed.
		if (!file.isFile() || file.length() != 64) return;
		String value = new String(Files.readAllBytes(file.toPath()),
				StandardCharsets.US_ASCII);
		if (valid(value)) confirmed = value;
	}

	public boolean confirmed() {
		return !confirmed.isEmpty();
	}

	public boolean matches(String hash) {
		return confirmed() && confirmed.equals(hash);
	}

	/** Tracks how long the selected account hash has stayed unchanged, along with its label. */
	public void observe(ForeverProgress progress, long observedAtMs) {
		// A snapshot that is not ready, cannot request, or has no label makes the candidate empty,
		// which also restarts the timer.
		String candidate = progress != null && progress.mainWindowReady
				&& ForeverLaunchRequest.canRequest(progress)
				&& !progress.selectedAccountLabel().isEmpty()
				? progress.selectedAccountHash() : "";
		// stableSince moves only when the hash changes. A hash first seen at 1000 ms is therefore
		// offered from 4000 ms onwards.
		if (!candidate.equals(stableHash)) {
			stableHash = candidate;
			stableSince = observedAtMs;
		}
		stableLabel = candidate.isEmpty() ? "" : progress.selectedAccountLabel();
	}

	/** Offers the stable hash once it has been unchanged for three seconds and is not yet confirmed. */
	public String offer(long observedAtMs) {
		return valid(stableHash) && !matches(stableHash)
				&& observedAtMs - stableSince >= 3000L ? stableHash : "";
	}

	public String label() {
		return stableLabel;
	}

	/** Accepts only the hash that is currently on offer. */
	public boolean accepts(String confirmedHash, long observedAtMs) {
		return valid(confirmedHash) && confirmedHash.equals(offer(observedAtMs));
	}

	public void rememberManualPlay(String currentHash) throws IOException {
		if (!valid(currentHash) || matches(currentHash)) return;
		File temporary = new File(file.getParentFile(), file.getName() + ".pending");
		// Writing to a .pending file first keeps a failed write from truncating the existing
		// choice. confirmed changes only after the move succeeds, and finally removes any leftover
		// temporary file.
		try {
			Files.write(temporary.toPath(), currentHash.getBytes(StandardCharsets.US_ASCII));
			Files.move(temporary.toPath(), file.toPath(),
					StandardCopyOption.REPLACE_EXISTING);
			confirmed = currentHash;
		} finally {
			Files.deleteIfExists(temporary.toPath());
		}
	}

	private static boolean valid(String value) {
		return value != null && value.matches("[0-9a-f]{64}");
	}
}
