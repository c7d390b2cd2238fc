-- XPerl_PartyPet, bundled in minimal form: it loads and adds nothing.
local name = "XPerl_PartyPet"
