-- OmniCC_Options, bundled in minimal form: it loads and adds nothing.
local name = "OmniCC_Options"
