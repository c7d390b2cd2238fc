-- UI language for the WoW Imito add-ons.
ImitoLanguageCode = "de"
ImitoLanguageText = {
 ["Play"] = "Spielen",
 ["Options"] = "Optionen",
 ["Close"] = "Schließen",
 ["Cancel"] = "Abbrechen",
 ["OK"] = "OK",
}
