-- UI language for the WoW Imito add-ons.
ImitoLanguageCode = "tr"
ImitoLanguageText = {
 ["Play"] = "Oyna",
 ["Options"] = "Seçenekler",
 ["Close"] = "Kapat",
 ["Cancel"] = "İptal",
 ["OK"] = "Tamam",
}
