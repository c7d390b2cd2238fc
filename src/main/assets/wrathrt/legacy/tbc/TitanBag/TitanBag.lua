-- TitanBag, bundled in minimal form: it loads and adds nothing.
local name = "TitanBag"
