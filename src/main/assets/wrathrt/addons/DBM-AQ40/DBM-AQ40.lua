-- DBM-AQ40, bundled in minimal form: it loads and adds nothing.
local name = "DBM-AQ40"
