WoWImito.ui = WoWImito.ui or {}
