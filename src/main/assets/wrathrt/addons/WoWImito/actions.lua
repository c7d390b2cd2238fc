WoWImito.actions = WoWImito.actions or {}
