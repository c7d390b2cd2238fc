-- ConsolePortUI_Loot, bundled in minimal form: it loads and adds nothing.
local name = "ConsolePortUI_Loot"
