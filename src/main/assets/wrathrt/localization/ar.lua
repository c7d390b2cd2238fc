-- UI language for the WoW Imito add-ons.
ImitoLanguageCode = "ar"
ImitoLanguageText = {
 ["Play"] = "تشغيل",
 ["Options"] = "خيارات",
 ["Close"] = "إغلاق",
 ["Cancel"] = "إلغاء",
 ["OK"] = "موافق",
}
