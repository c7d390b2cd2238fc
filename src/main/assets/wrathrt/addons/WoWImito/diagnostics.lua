WoWImito.diagnostics = WoWImito.diagnostics or {}
