-- Stand-in for the WoWImito add-on file Core.lua (game side, not in this repository).
WoWImito = WoWImito or {}
