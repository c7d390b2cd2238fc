-- XPerl_PlayerBuffs, bundled in minimal form: it loads and adds nothing.
local name = "XPerl_PlayerBuffs"
