package net.ralnevo.installtv.ui

/**
 * The main menu's tiles. text is the tile's subtitle; disabledText replaces it while the tile is
 * greyed out.
 */
enum class MenuField(val title: String, val text: String, val disabledText: String = "Nedostupné") {
    ADB("ADB", "Nastavení ADB ladění"),
    KODI_RESTRORE("Obnovit Kodi", "Obnovení zálohy Kodi"),
    KODI_RESTRORE2("Obnovit Kodi", "Obnovení zálohy Kodi přes ADB", "Nejdřív zapni ADB"),
    KODI_MARKET("Kodi", "Instalace Kodi z obchodu"),
    SLEDOVACI_MARKET("Sledování TV", "Instalace Sledování TV z obchodu"),
    APP_INSTALL("Instalace APK", "Užitečné aplikace mimo Google Play"),
    REMOTE_HELP("Vzdálená pomoc", "Připojení technika přes ADB", "Nejdřív zapni ADB"),
    ADB_REBOOT("Restart", "Restart zařízení přes ADB", "Nejdřív zapni ADB"),
    SETTINGS("Nastavení", "Systémová nastavení"),
    DISABLE_YOUTUBE("Vypnout YouTube", "Zakázání aplikace YouTube"),
    VYHUDROVAT_STREAM_CINEMA("Vyhudrovat Stream Cinema", "Promazání cache Kodi"),
    UNINSTALL("Odinstalovat", "Odinstalace PF Tools"),
    UPDATE("Aktualizace", "Je dostupná nová verze", "Máš nejnovější verzi")
}
