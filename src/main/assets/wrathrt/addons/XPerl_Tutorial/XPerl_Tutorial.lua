-- XPerl_Tutorial, bundled in minimal form: it loads and adds nothing.
local name = "XPerl_Tutorial"
