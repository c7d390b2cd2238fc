-- UI language for the WoW Imito add-ons.
ImitoLanguageCode = "it"
ImitoLanguageText = {
 ["Play"] = "Gioca",
 ["Options"] = "Opzioni",
 ["Close"] = "Chiudi",
 ["Cancel"] = "Annulla",
 ["OK"] = "OK",
}
