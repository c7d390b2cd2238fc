-- Stand-in for the WoWImito add-on file Status.lua (game side, not in this repository).
WoWImito = WoWImito or {}
