-- AtlasLoot_OriginalWoW, bundled in minimal form: it loads and adds nothing.
local name = "AtlasLoot_OriginalWoW"
