-- DBM-AQ20, bundled in minimal form: it loads and adds nothing.
local name = "DBM-AQ20"
