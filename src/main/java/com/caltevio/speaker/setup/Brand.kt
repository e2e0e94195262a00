/*
 * Device-maker families the setup flow recognizes, each with a user-facing label naming its brands
 * and system skins.
 */
package com.caltevio.speaker.setup

enum class Brand(val label: String) {
    XIAOMI("Xiaomi / Redmi / POCO (MIUI, HyperOS)"),
    OPPO("Oppo (ColorOS)"),
    REALME("Realme"),
    VIVO("Vivo / iQOO (Funtouch, OriginOS)"),
    SAMSUNG("Samsung (One UI)"),
    HUAWEI("Huawei / Honor"),
    ONEPLUS("OnePlus (OxygenOS)"),
    OTHER("Stock Android / other")
}
