/*
 * Maps a stored action name to a launcher action, falling back to PLAY, and supplies the title,
 * instructions and short hint shown for each action.
 */
package com.caltania.wowmobile.official;

/** Launcher actions for WoW Forever; only PLAY launches the game automatically. */
public enum ForeverAccountAction {
	PLAY,
	SWITCH_WOW_ACCOUNT,
	SIGN_OUT,
	MANAGE_DOWNLOAD;

	public static ForeverAccountAction parse(String value) {
		if (SWITCH_WOW_ACCOUNT.name().equals(value)) return SWITCH_WOW_ACCOUNT;
		if (MANAGE_DOWNLOAD.name().equals(value)) return MANAGE_DOWNLOAD;
		if (SIGN_OUT.name().equals(value)) return SIGN_OUT;
		// PLAY is never matched by name: null and every unrecognised string yield it.
		return PLAY;
	}

	public boolean automaticPlay() {
		return this == PLAY;
	}

	public String title() {
		if (this == MANAGE_DOWNLOAD) return "Open Battle.net";
		if (this == SIGN_OUT) return "Sign out of Battle.net";
		// PLAY falls through to this title and to the account-switch instructions and hint below.
		return "Switch WoW account";
	}

	public String instructions() {
		if (this == MANAGE_DOWNLOAD) return "Open Battle.net";
		if (this == SIGN_OUT)
			return "Open the profile menu in Battle.net and choose Log Out. "
					+ "You can then sign in with another Battle.net account.";
		return "In Battle.net, choose your WoW account and region above Play, "
				+ "for example WoW1 (EU) or WoW2 (EU). Then press Play. "
				+ "Battle.net remembers your selection.";
	}

	public String readyHint() {
		if (this == SIGN_OUT) return "Profile menu > Log Out";
		return "Choose your WoW account above Play";
	}
}
