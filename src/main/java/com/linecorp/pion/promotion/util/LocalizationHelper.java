/*
 * Maps a language code to one of three fixed strings for each built-in dialog title, button and
 * the checkbox label. Every public method goes through text, which picks Korean for codes starting
 * "ko", Japanese for "ja", and English otherwise, including null.
 */
package com.linecorp.pion.promotion.util;

/**
 * Words of the promotion screen's built-in dialogs and checkbox, in Korean, Japanese and English;
 * English for any other language.
 */
public class LocalizationHelper {
    /**
     * Prefix matching lets regional codes such as "ko-KR" or "ja_JP" pick their language; the
     * checks are case-sensitive, so "KO" falls to English.
     */
    private static String text(String langCode, String english, String korean, String japanese) {
        if (langCode != null && langCode.startsWith("ko")) {
            return korean;
        }
        if (langCode != null && langCode.startsWith("ja")) {
            return japanese;
        }
        return english;
    }

    public static String CheckBoxTitle(String langCode) {
        return text(langCode, "Don't show again today", "오늘 하루 보지 않기", "今日は表示しない");
    }

    public static class DialogTitle {
        public static String Alarm(String langCode) {
            return text(langCode, "Notice", "알림", "お知らせ");
        }

        public static String Confirm(String langCode) {
            return text(langCode, "Confirm", "확인", "確認");
        }

        public static String Input(String langCode) {
            return text(langCode, "Input", "입력", "入力");
        }
    }

    public static class Button {
        public static String Ok(String langCode) {
            return text(langCode, "OK", "확인", "OK");
        }

        public static String Yes(String langCode) {
            return text(langCode, "Yes", "예", "はい");
        }

        public static String No(String langCode) {
            return text(langCode, "No", "아니오", "いいえ");
        }
    }
}
