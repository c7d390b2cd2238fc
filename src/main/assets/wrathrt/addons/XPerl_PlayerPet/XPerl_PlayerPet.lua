-- XPerl_PlayerPet, bundled in minimal form: it loads and adds nothing.
local name = "XPerl_PlayerPet"
