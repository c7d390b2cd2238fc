/*
 * Rewrites the Battle.net client settings JSON so the Forever game entries launch with -d3d11 and
 * GameLaunchWindowBehavior is "2". When the launcher surface is translucent, it can also turn
 * hardware acceleration off. configure returns the original text unless something actually
 * changed. Otherwise it re-serialises with four-space indent and a trailing newline, keeping any
 * byte-order mark.
 */
package com.caltania.wowmobile.official;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class ForeverBattleNetSettings {
	public static String configure(String rawJson, boolean translucentLauncherSurface)
			throws JSONException {
		boolean bom = rawJson.startsWith("\ufeff");
		JSONObject root = new JSONObject(rawJson.substring(bom ? 1 : 0));
		Object gamesValue = root.opt("Games");
		JSONObject games = gamesValue instanceof JSONObject ? (JSONObject) gamesValue : null;
		if (games == null) {
			// A Games value that is not an object stops everything, and the input is returned
			// unchanged.
			if (root.has("Games")) return rawJson;
			games = new JSONObject();
			root.put("Games", games);
		}
		boolean found = false;
		boolean configured = false;
		boolean modified = false;
		// Both product keys are handled. A non-object entry counts as found but is not configured.
		for (String product : new String[]{"wowf", "wow_forever"}) {
			if (!games.has(product)) continue;
			found = true;
			Object productValue = games.opt(product);
			if (!(productValue instanceof JSONObject)) continue;
			modified |= configureGame((JSONObject) productValue);
			configured = true;
		}
		// With neither key present, a wowf entry is created and configured.
		if (!found) {
			JSONObject game = new JSONObject();
			games.put("wowf", game);
			modified |= configureGame(game);
			configured = true;
		}
		if (configured) modified |= configureClient(root, translucentLauncherSurface);
		return modified ? (bom ? "\ufeff" : "") + root.toString(4) + '\n' : rawJson;
	}

	private static boolean configureClient(JSONObject root, boolean translucentLauncherSurface)
			throws JSONException {
		Object clientValue = root.opt("Client");
		JSONObject client = clientValue instanceof JSONObject ? (JSONObject) clientValue : null;
		if (client == null) {
			if (root.has("Client")) return false;
			client = new JSONObject();
			root.put("Client", client);
		}
		// An existing HardwareAcceleration value is never overridden; only a missing one is set.
		boolean modified = translucentLauncherSurface && !client.has("HardwareAcceleration");
		if (modified) client.put("HardwareAcceleration", "false");
		Object mode = client.opt("GameLaunchWindowBehavior");
		// A non-string mode is left alone. Only a missing or different string becomes "2".
		if ((mode != null && !(mode instanceof String)) || "2".equals(mode)) return modified;
		client.put("GameLaunchWindowBehavior", "2");
		return true;
	}

	private static boolean configureGame(JSONObject game) throws JSONException {
		Object argumentsValue = game.opt("AdditionalLaunchArguments");
		if (argumentsValue != null && !(argumentsValue instanceof String)) return false;
		String arguments = argumentsValue == null ? "" : (String) argumentsValue;
		String updated = directX11Arguments(arguments);
		if (arguments.equals(updated)) return false;
		game.put("AdditionalLaunchArguments", updated);
		return true;
	}

	/** Drops any Direct3D selection switches and appends -d3d11. */
	public static String directX11Arguments(String existing) {
		// Tokens are quoted strings or runs without spaces or quotes. For example, -foo "-d3d12"
		// -d3d11legacy becomes -foo -d3d11.
		Matcher matcher = Pattern.compile("\"[^\"]*\"|[^\\s\"]+").matcher(existing);
		StringBuilder arguments = new StringBuilder();
		while (matcher.find()) {
			String token = matcher.group();
			String value = token.startsWith("\"") && token.endsWith("\"")
					? token.substring(1, token.length() - 1) : token;
			if (value.matches("(?i)-d3d(?:11(?:legacy)?|12)")) continue;
			if (arguments.length() != 0) arguments.append(' ');
			arguments.append(token);
		}
		if (arguments.length() != 0) arguments.append(' ');
		arguments.append("-d3d11");
		return arguments.toString();
	}
}
