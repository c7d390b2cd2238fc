-- Stand-in for the ImitoTouchUI add-on file Controls.lua (game side, not in this repository).
ImitoTouchUI = ImitoTouchUI or {}
