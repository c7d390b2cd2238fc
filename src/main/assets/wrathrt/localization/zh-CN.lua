-- UI language for the WoW Imito add-ons.
ImitoLanguageCode = "zh-CN"
ImitoLanguageText = {
 ["Play"] = "开始游戏",
 ["Options"] = "选项",
 ["Close"] = "关闭",
 ["Cancel"] = "取消",
 ["OK"] = "确定",
}
