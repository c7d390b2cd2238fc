-- Stand-in for the WoWImito add-on file Buttons.lua (game side, not in this repository).
WoWImito = WoWImito or {}
