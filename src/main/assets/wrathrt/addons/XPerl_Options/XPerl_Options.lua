-- XPerl_Options, bundled in minimal form: it loads and adds nothing.
local name = "XPerl_Options"
