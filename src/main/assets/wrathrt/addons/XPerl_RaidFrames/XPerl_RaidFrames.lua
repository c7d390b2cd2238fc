-- XPerl_RaidFrames, bundled in minimal form: it loads and adds nothing.
local name = "XPerl_RaidFrames"
