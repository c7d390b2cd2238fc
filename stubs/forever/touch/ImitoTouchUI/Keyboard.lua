-- Stand-in for the ImitoTouchUI add-on file Keyboard.lua (game side, not in this repository).
ImitoTouchUI = ImitoTouchUI or {}
