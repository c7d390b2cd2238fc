-- UI language for the WoW Imito add-ons.
ImitoLanguageCode = "es"
ImitoLanguageText = {
 ["Play"] = "Jugar",
 ["Options"] = "Opciones",
 ["Close"] = "Cerrar",
 ["Cancel"] = "Cancelar",
 ["OK"] = "Aceptar",
}
