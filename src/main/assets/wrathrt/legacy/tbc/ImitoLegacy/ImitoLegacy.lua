ImitoLegacy = ImitoLegacy or {}
