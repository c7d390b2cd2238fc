/*
 * Builds the launcher's settings tab switching, sizes its dialogs to the screen, and shows a
 * three-tab controller guide dialog. bindPages wires existing tab views to their pages.
 * showControllerGuide builds its whole view tree in code: it picks each page's text through
 * controllerGuidePage, passes it through localizedGuide and shows it in a ReleaseNotesView.
 * Whether a Runnable for optional add-ons is supplied decides both the extra dialog button and
 * which guide text is shown. All sizes go through dp, so they scale with screen density.
 */
package com.caltania.wowmobile;

import android.app.AlertDialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import pub.wowimito.R;

final class LauncherOptions {
    /**
     * tabs and pages are parallel arrays, so index i of one belongs with index i of the other, and
     * adding a tab needs a page at the same position. Only the first tab starts selected; page
     * visibility is left as the layout declares it until a tab is clicked.
     */
    static void bindPages(View root) {
        int[] tabs = {R.id.ImitoSettingsGameTab, R.id.ImitoSettingsGraphicsTab, R.id.ImitoSettingsKeyboardTab, R.id.ImitoSettingsControllerTab, R.id.ImitoSettingsSupportTab};
        int[] pages = {R.id.ImitoSettingsGamePage, R.id.ImitoSettingsGraphicsPage, R.id.ImitoSettingsKeyboardPage, R.id.ImitoSettingsControllerPage, R.id.ImitoSettingsSupportPage};
        ScrollView scroll = root.findViewById(R.id.ImitoSettingsScroll);
        for (int i = 0; i < tabs.length; ++i) {
            View tab = root.findViewById(tabs[i]);
            tab.setSelected(i == 0);
            // Copy of the loop index, because the lambda can only capture an effectively final
            // variable.
            int selected = i;
            tab.setOnClickListener(view -> {
                // Every click walks all five pairs, so exactly one tab ends up selected and one
                // page visible, whatever the state was before.
                for (int j = 0; j < tabs.length; ++j) {
                    root.findViewById(tabs[j]).setSelected(j == selected);
                    root.findViewById(pages[j]).setVisibility(j == selected ? View.VISIBLE : View.GONE);
                }
                // The scroll back to the top runs as a posted task, so it happens after the click
                // handler returns and the new page has been swapped in, not against the old page's
                // content.
                scroll.post(() -> scroll.scrollTo(0, 0));
            });
        }
    }

    /**
     * Caps the window at 880 by 600 dp but keeps a margin on small screens: 32 dp less than the
     * screen width and 16 dp less than its height. Example at density 2 on a 1080 by 2400 pixel
     * screen: width is min(1760, 1080 - 64) = 1016 px and height is min(1200, 2400 - 32) = 1200
     * px. Does nothing when the dialog has no window.
     */
    static void size(AlertDialog dialog) {
        if (dialog.getWindow() == null) return;
        DisplayMetrics metrics = dialog.getContext().getResources().getDisplayMetrics();
        dialog.getWindow().setLayout(Math.min(dp(dialog.getContext(), 880), metrics.widthPixels - dp(dialog.getContext(), 32)), Math.min(dp(dialog.getContext(), 600), metrics.heightPixels - dp(dialog.getContext(), 16)));
    }

    /**
     * A non-null optionalPage adds an Optional add-ons button that runs it. Its null check is also
     * passed as the second argument of controllerGuidePage, so it selects the full guide text
     * instead of the shorter one.
     */
    static void showControllerGuide(Context context, Runnable optionalPage) {
        AlertDialog.Builder builder = PublicTheme.dialog(context)
            .setTitle(ImitoLanguage.label(context, "Controller guide"));
        if (optionalPage != null) builder.setNeutralButton("Optional add-ons", (dialog, which) -> optionalPage.run());
        // Views are built with the builder's context so they pick up the dialog's theme rather
        // than the caller's.
        Context dialogContext = builder.getContext();
        LinearLayout header = new LinearLayout(dialogContext);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(dialogContext, 20), dp(dialogContext, 6), dp(dialogContext, 20), dp(dialogContext, 8));
        TextView title = new TextView(dialogContext);
        PublicTheme.text(title);
        ImitoLanguage.set(title, "Controller guide");
        title.setTextSize(23);
        title.setTextColor(0xffe7c77e);
        title.setAccessibilityHeading(true);
        // Width 0 with weight 1 lets the title take all the space the close button leaves.
        header.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button close = new Button(dialogContext, null, 0, R.style.ImitoSettingsAction);
        ImitoLanguage.set(close, "Close");
        close.setMinHeight(dp(dialogContext, 48));
        header.addView(close, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout layout = new LinearLayout(dialogContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        HorizontalScrollView tabScroll = new HorizontalScrollView(dialogContext);
        tabScroll.setHorizontalScrollBarEnabled(false);
        tabScroll.setPadding(dp(dialogContext, 20), 0, dp(dialogContext, 12), dp(dialogContext, 12));
        LinearLayout tabs = new LinearLayout(dialogContext);
        tabScroll.addView(tabs);
        layout.addView(tabScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout content = new FrameLayout(dialogContext);
        // Height 0 with weight 1 gives the page area whatever height remains under the tab row.
        layout.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // Tab labels. The index of each label is the page number given to controllerGuidePage, so
        // this order must match GUIDE and FOREVER_GUIDE.
        String[] pages = {"Getting started", "Buttons", "Device tips"};
        Button[] tabButtons = new Button[pages.length];
        for (int i = 0; i < pages.length; ++i) {
            Button tab = new Button(dialogContext, null, 0, R.style.ImitoSettingsTab);
            ImitoLanguage.set(tab, pages[i]);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMarginEnd(dp(dialogContext, 8));
            tabs.addView(tab, params);
            tabButtons[i] = tab;
            int page = i;
            // Each click rebuilds the page: the old view is removed and a fresh ReleaseNotesView
            // is made from the localized page text, so nothing is kept between switches.
            tab.setOnClickListener(view -> {
                for (int j = 0; j < tabButtons.length; ++j) tabButtons[j].setSelected(j == page);
                content.removeAllViews();
                content.addView(new ReleaseNotesView(dialogContext, localizedGuide(dialogContext, controllerGuidePage(page, optionalPage != null)), ImitoLanguage.label(dialogContext, "Controller guide")),
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            });
        }
        // Fills the first page before the dialog is created, so the dialog opens with content and
        // tab 0 selected.
        tabButtons[0].performClick();
        AlertDialog dialog = builder
            .setCustomTitle(header)
            .setView(layout)
            .create();
        // Set after create because the listener needs the dialog it dismisses.
        close.setOnClickListener(view -> dialog.dismiss());
        dialog.show();
        // Sizing follows show(); size returns early if the dialog has no window.
        size(dialog);
    }

    /**
     * Full guide text, one Markdown-style string per tab, in tab order. A leading '## ' or '- ' on
     * a line stays as it is in localizedGuide, and the rest of each line is passed whole to
     * ImitoLanguage.label. Page 0's step 3 sentence must stay identical to the text that
     * controllerGuidePage replaces.
     */
    private static final String[] GUIDE = {
        "## Set up once\n\n" +
        "- **1. Connect** your controller to Android by Bluetooth or USB.\n" +
        "- **2. Enable controller input** in Options > Controller.\n" +
        "- **3. Open AddOns** in game with /imito, or at character selection. Enable **ConsolePort** and reload.\n" +
        "- **4. Keep WoW Imito Input enabled** for shared controller and keyboard support. On original Vanilla and TBC, keep **WoW Imito Touch UI / ImitoLegacy** enabled; ConsolePort Legacy uses its input bridge.\n\n" +
        "## Choose your interface\n\n" +
        "ConsolePort and WoW Imito Touch UI are alternative interfaces. On Vanilla and TBC, enabling ConsolePort hides the touch action bars; disable ConsolePort and reload to restore them.\n\n" +
        "ConsolePort is optional and off by default. Connecting or disconnecting a controller never changes your addon selection. Your spell assignments and settings are retained when reloading.\n\n" +
        "## Match the button labels\n\n" +
        "Start with **Automatic** in Options > Controller > Controller labels. Choose your device manually if the labels differ from its buttons. Change action assignments in ConsolePort **Bindings**.\n\n" +
        "On original **Vanilla 1.12.1 / TBC 2.4.3**, drag spells, items or macros onto the controller slots outside combat. Hold a modifier to assign that layer. These slots use the game's native action bars. Open **ConsolePort** on the action bar, or type **/cp**, for the legacy guide.\n",
        "## Movement & actions\n\n" +
        "- **Left stick:** move. **Right stick:** turn the camera.\n" +
        "- **A / Cross:** jump on the base layer.\n" +
        "- **LT / L2 and RT / R2:** hold either trigger, or both, to select another action layer.\n" +
        "- **Face buttons, bumpers and D-pad:** use the actions shown on ConsolePort.\n\n" +
        "## Shortcuts\n\n" +
        "The combinations below use Xbox button names.\n\n" +
        "- **View / Share / Create:** bags. **Menu / Options:** game menu.\n" +
        "- **LT + LB:** next enemy.\n" +
        "- **LT + Menu:** autorun. **RT + Menu:** party or raid selection.\n" +
        "- **Both triggers + Menu:** chat.\n" +
        "- **Both triggers + A:** utility ring. Move the left stick, then release A to select.\n\n" +
        "The party-selection and utility-ring shortcuts above belong to the Wrath/Forever addons. **ConsolePort Legacy** uses those positions as ordinary action slots.\n\n" +
        "## Windows & free cursor\n\n" +
        "In windows, the left stick navigates and the right stick moves the cursor. Press **R3** to toggle the free cursor.\n\n" +
        "On original **Vanilla and TBC**, windows use the cursor directly: left stick scrolls, right stick points, A clicks and B closes.\n\n" +
        "- **A:** click or drag. **X:** right-click.\n" +
        "- **B:** go back. **Y:** Android keyboard.\n" +
        "- **Left stick:** scroll in free-cursor mode.\n" +
        "- **DualSense touchpad:** move the cursor, or turn the camera during gameplay. Tap or press clicks only in cursor mode.\n\n" +
        "## Gems & modified clicks\n\n" +
        "With ConsolePort, press **R3** for the free cursor. Point at the socketed item, hold **LT / L2 (Shift)** and press **X / Square (right-click)**. Release X before LT. If you changed ConsolePort modifiers to LB/LT or LB/RB, hold **LB / L1** instead.\n\n" +
        "Without ConsolePort, open your bags or press **View / Share / Create** for the cursor, then hold **LT / L2** and press **X / Square**. LT remains Jump during gameplay.\n\n" +
        "With Touch UI, tap the item and choose **Socket gems**. For equipped gear, tap its equipment slot, then **Socket gems**. In the socket window, pick up a gem from your bag, place it into a socket and confirm with the game's button.\n",
        "## Odin 2\n\n" +
        "Native Odin and Xbox firmware modes are supported. Analog, Digital and Both trigger modes are accepted.\n\n" +
        "The face-button letters differ in Xbox mode. Choose the matching **Odin 2** label option if Automatic cannot identify the firmware mode. M1/M2 follow your firmware mapping.\n\n" +
        "## Razer Kishi V2 for Android\n\n" +
        "Connect directly by USB-C. ABXY, L1/R1, L2/R2 and L3/R3 use native Android input.\n\n" +
        "Nexus is optional for M1/M2 remapping. Keep its **Virtual Controller mode off** for WoW Imito. Nexus/Share may be reserved by Android. Choose Kishi labels manually if needed.\n\n" +
        "## Other Android controllers\n\n" +
        "Xbox, DualShock, DualSense, Backbone, GameSir, 8BitDo and other Android HID gamepads use standard buttons and axes.\n\n" +
        "Use **Android/HID** or a compatible **X-input** mode. Disable screen-touch mapping and virtual mouse overlays. For remapped buttons or third-party PlayStation editions, choose the labels manually.\n\n" +
        "Guide/Home, extra paddles and vibration depend on what Android exposes.\n"
    };

    /**
     * Shorter text, used when no optional-page callback was given. It has only two pages, so tab 2
     * falls back to GUIDE[2].
     */
    private static final String[] FOREVER_GUIDE = {
        "## Set up once\n\n" +
        "- **1. Connect** your controller to Android by Bluetooth or USB.\n" +
        "- **2. Enable controller input** in Options > Controller.\n" +
        "- **3.** Enable WoW Imito Input and WoW Imito Touch UI in the game's AddOns menu.\n\n" +
        "## Match the button labels\n\n" +
        "Use **Automatic** in Options > Controller > Controller labels. Select your controller if the labels differ.\n",
        "## Movement & actions\n\n" +
        "- **Left stick:** move. **Right stick:** turn the camera.\n" +
        "- **Face buttons:** use the actions shown on WoW Imito Touch UI. **LT / L2:** jump.\n" +
        "- **View / Share / Create:** toggle the cursor. **Menu / Options:** game menu.\n\n" +
        "## Windows & free cursor\n\n" +
        "- **A:** click or drag. **X:** right-click.\n" +
        "- **B:** go back. **Y:** Android keyboard.\n" +
        "- **Left stick:** scroll in free-cursor mode.\n" +
        "- **DualSense touchpad:** move the cursor, or turn the camera during gameplay. Tap or press clicks only in cursor mode.\n"
    };

    /**
     * With wrath false, pages 0 and 1 come from FOREVER_GUIDE and page 2 comes from GUIDE: (1,
     * false) gives FOREVER_GUIDE[1] and (2, false) gives GUIDE[2]. With wrath true, every page
     * comes from GUIDE, and page 0 has step 3 swapped for the Optional add-ons instructions. page
     * must be 0 to 2; larger values throw ArrayIndexOutOfBoundsException.
     */
    static String controllerGuidePage(int page, boolean wrath) {
        if (!wrath && page < FOREVER_GUIDE.length) return FOREVER_GUIDE[page];
        String text = GUIDE[page];
        if (page == 0 && wrath) {
            // String.replace matches the text literally, so if GUIDE's step 3 wording changes
            // without this copy changing too, the page is left as it is.
            text = text.replace(
                "**3. Open AddOns** in game with /imito, or at character selection. Enable **ConsolePort** and reload.",
                "**3. Select ConsolePort** in **Optional add-ons**, tap **Apply**, then press **Play** to install it. At character selection, open **AddOns** and enable ConsolePort."
            );
        }
        return text;
    }

    /**
     * Translates the guide line by line, keeping any leading heading or list marker out of the
     * translated part.
     */
    static String localizedGuide(Context context, String text) {
        // Limit -1 keeps trailing empty strings, so blank lines and the final newline survive the
        // join. CRLF endings come back as plain LF.
        String[] lines = text.split("\\r?\\n", -1);
        for (int i = 0; i < lines.length; ++i) {
            String line = lines[i];
            // Marker length is 3 for '## ', 2 for '# ' or '- ', and 0 otherwise. Example: '-
            // **A:** click or drag.' becomes '- ' followed by the label for '**A:** click or
            // drag.'.
            int prefix = line.startsWith("## ") ? 3 : (line.startsWith("# ") || line.startsWith("- ") ? 2 : 0);
            // Empty lines and lines that hold only a marker are left as they are.
            if (line.length() > prefix) lines[i] = line.substring(0, prefix) + ImitoLanguage.label(context, line.substring(prefix));
        }
        return String.join("\n", lines);
    }

    /**
     * Converts dp to pixels, rounding to the nearest whole number: 20 dp at density 2.625 is 52.5,
     * which rounds to 53.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
