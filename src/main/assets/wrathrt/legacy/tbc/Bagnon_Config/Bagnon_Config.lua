-- Bagnon_Config, bundled in minimal form: it loads and adds nothing.
local name = "Bagnon_Config"
