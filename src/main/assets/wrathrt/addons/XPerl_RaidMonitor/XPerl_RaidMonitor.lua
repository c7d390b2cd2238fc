-- XPerl_RaidMonitor, bundled in minimal form: it loads and adds nothing.
local name = "XPerl_RaidMonitor"
