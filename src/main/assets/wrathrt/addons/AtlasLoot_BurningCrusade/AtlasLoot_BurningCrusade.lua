-- AtlasLoot_BurningCrusade, bundled in minimal form: it loads and adds nothing.
local name = "AtlasLoot_BurningCrusade"
