-- NotPlater-3.3.5, bundled in minimal form: it loads and adds nothing.
local name = "NotPlater-3.3.5"
