-- XPerl_ArcaneBar, bundled in minimal form: it loads and adds nothing.
local name = "XPerl_ArcaneBar"
