-- UI language for the WoW Imito add-ons.
ImitoLanguageCode = "ru"
ImitoLanguageText = {
 ["Play"] = "Играть",
 ["Options"] = "Настройки",
 ["Close"] = "Закрыть",
 ["Cancel"] = "Отмена",
 ["OK"] = "ОК",
}
