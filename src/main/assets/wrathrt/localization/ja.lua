-- UI language for the WoW Imito add-ons.
ImitoLanguageCode = "ja"
ImitoLanguageText = {
 ["Play"] = "プレイ",
 ["Options"] = "オプション",
 ["Close"] = "閉じる",
 ["Cancel"] = "キャンセル",
 ["OK"] = "OK",
}
