-- DBM-Party-Classic, bundled in minimal form: it loads and adds nothing.
local name = "DBM-Party-Classic"
