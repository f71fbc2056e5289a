package com.tortavan;

// Чистая (android-free) логика version-гейтинга согласий.
final class ConsentGate {

    // Текущая версия текста согласий.
    static final String VERSION = "2026-10-19";

    static final String URL_TERMS   = "https://trailapp.example/terms";
    static final String URL_PRIVACY = "https://trailapp.example/privacy";
    static final String URL_CONSENT = "https://trailapp.example/consent";
    // Отдельный документ согласия на геоданные.
    static final String URL_GEO_CONSENT = "https://trailapp.example/geo-consent";

    private ConsentGate() {}

    // true, если сохранённая версия согласия непуста и совпадает с текущей.
    static boolean isCurrent(String grantedVersion, String currentVersion) {
        // A null or empty stored version never counts as current, even when currentVersion is
        // itself empty.
        return grantedVersion != null && !grantedVersion.isEmpty()
                && grantedVersion.equals(currentVersion);
    }

    // Нужно ли заново показать чекбоксы согласий: достаточно, чтобы устарела
    // любая из версий, ToS или PD.
    static boolean needsTermsUpdate(String termsVersion,
                                    String pdVersion,
                                    String currentVersion) {
        // Both the ToS and the PD version must match the current version. If either is stale, the
        // checkboxes are shown again.
        return !isCurrent(termsVersion, currentVersion)
                || !isCurrent(pdVersion, currentVersion);
    }

    // Запрос кода разрешён только когда проставлены оба чекбокса.
    static boolean canRequestCode(boolean termsChecked, boolean pdChecked) {
        return termsChecked && pdChecked;
    }
}
