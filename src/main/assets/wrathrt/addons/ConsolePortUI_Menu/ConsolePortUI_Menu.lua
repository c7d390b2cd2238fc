-- ConsolePortUI_Menu, bundled in minimal form: it loads and adds nothing.
local name = "ConsolePortUI_Menu"
