-- Stand-in for the ImitoTouchUI add-on file Layout.lua (game side, not in this repository).
ImitoTouchUI = ImitoTouchUI or {}
