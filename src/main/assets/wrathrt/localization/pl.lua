-- UI language for the WoW Imito add-ons.
ImitoLanguageCode = "pl"
ImitoLanguageText = {
 ["Play"] = "Graj",
 ["Options"] = "Opcje",
 ["Close"] = "Zamknij",
 ["Cancel"] = "Anuluj",
 ["OK"] = "OK",
}
