-- Stand-in for the WoWImito add-on file Bindings.lua (game side, not in this repository).
WoWImito = WoWImito or {}
