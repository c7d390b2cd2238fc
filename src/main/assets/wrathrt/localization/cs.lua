-- UI language for the WoW Imito add-ons.
ImitoLanguageCode = "cs"
ImitoLanguageText = {
 ["Play"] = "Hrát",
 ["Options"] = "Možnosti",
 ["Close"] = "Zavřít",
 ["Cancel"] = "Zrušit",
 ["OK"] = "OK",
}
