-- DBM-MC, bundled in minimal form: it loads and adds nothing.
local name = "DBM-MC"
