WoWImito = WoWImito or {}
