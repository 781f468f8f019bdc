package com.callaro.commonlibrary

import java.util.Locale

class GPPLocale {
    companion object {
        @JvmStatic
        fun getLanguage() : String {
            var currentLanguage = Locale.getDefault().language
            val currentLocale = Locale.getDefault()

            // 중국어는 간체(zh-hans)와 번체(zh-hant)로 구분한다.
            if (currentLanguage == "zh") {
                currentLanguage += "-"
                // zh_CN and locales with the Hans script count as simplified. Other Chinese
                // locales, such as zh_SG or zh_TW, become "zh-hant".
                currentLanguage += if (currentLocale == Locale.SIMPLIFIED_CHINESE || currentLocale.script == "Hans") {
                    "hans"
                } else {
                    "hant"
                }
            }
            return currentLanguage
        }

        @JvmStatic
        fun getCountryCode() : String {
            return Locale.getDefault().country
        }
    }
}
