-- Stand-in for the WoWImito add-on file Touch.lua (game side, not in this repository).
WoWImito = WoWImito or {}
