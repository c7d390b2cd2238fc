/*
 * Decides whether the Forever client can be offered and whether it is chosen. A stored preference
 * records the choice. The reason texts come from checking the native page size and the device
 * memory through ForeverRequirements.
 */
package com.caltania.wowmobile.official;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import androidx.preference.PreferenceManager;

import com.caltania.core.NativeRuntime;

/** Owns WoW Forever availability policy. */
public final class ForeverClient {
	public static boolean available() {
		return true;
	}

	public static boolean selected(Context context) {
		return available() && PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("imito_official_forever_selected", false);
	}

	public static String unavailableReason(Context context) {
		if (!supportedPageSize()) {
			return "WoW Forever requires Android with 4 KB memory pages. Other WoW clients remain available.";
		}
		return ForeverRequirements.message(memory(context));
	}

	/** Short summary for the client selector; null when the device is supported. */
	public static String unavailableSummary(Context context) {
		if (!supportedPageSize()) return "Requires 4 KB memory pages";
		if (memory(context) == ForeverRequirements.Memory.SUPPORTED) return null;
		return "Requires at least 8 GB of physical RAM";
	}

	private static boolean supportedPageSize() {
		try {
			// A page size that cannot be read counts as unsupported, so the page-size message is
			// shown.
			return ForeverRequirements.supportsPageSize(NativeRuntime.pageSize());
		} catch (IllegalStateException e) {
			return false;
		}
	}

	private static ForeverRequirements.Memory memory(Context context) {
		ActivityManager manager = context.getSystemService(ActivityManager.class);
		// A missing service or a failing query reports UNKNOWN memory instead of throwing.
		if (manager == null) return ForeverRequirements.Memory.UNKNOWN;
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		try {
			manager.getMemoryInfo(info);
		} catch (RuntimeException e) {
			return ForeverRequirements.Memory.UNKNOWN;
		}
		// advertisedMem is read only from API 34 onwards; earlier versions pass 0.
		long marketingBytes = Build.VERSION.SDK_INT >= 34 ? info.advertisedMem : 0;
		return ForeverRequirements.memory(info.totalMem, marketingBytes);
	}
}
