-- NotPlater-2.4.3, bundled in minimal form: it loads and adds nothing.
local name = "NotPlater-2.4.3"
