/*
 * Computes chain-mode status for the points of a folder from PhotoTakes. The chain start plus
 * every number any take opened form the open set, and taken titles form the taken set. Each point
 * is then TAKEN, OPEN or CLOSED against these sets. All comparisons go through norm, so "07", "7"
 * and "КП 7" match.
 */
package com.tortavan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Режим марш-броска. Чистые функции без Android;
 * номера с обеих сторон сравниваются через одну norm().
 */
final class ChainMode {

    enum State { CLOSED, OPEN, TAKEN }

    /**
     * Matches a digit run optionally joined to more runs by a hyphen, one of several Unicode
     * dashes or the minus sign, so "3–8" is one number.
     */
    private static final Pattern NUM = Pattern.compile("\\d+(?:[-\u2010\u2011\u2012\u2013\u2014\u2212]\\d+)*");

    private ChainMode() {}

    /**
     * ЕДИНАЯ нормализация. Снимаем ведущие нули на каждой группе:
     *  - "07"   -> "7"  (ведущий ноль в одиночном);
     *  - "07-03" -> "7-3" (ведущие нули на каждой группе через дефис);
     *  - "15"   -> "15" (без нулей не трогаем);
     *  - "Старт" -> без цифр -> lowercase "старт".
     * Берём ПОСЛЕДНЕЕ число в имени (префикс-категория не мешает).
     */
    static String norm(String title) {
        if (title == null) return "";
        String s = title.trim();
        Matcher m = NUM.matcher(s);
        String last = null;
        while (m.find()) last = m.group();
        // Trimmed before lowercasing, so " Старт " and "старт" give the same key.
        if (last == null) return s.toLowerCase(Locale.ROOT);
        StringBuilder b = new StringBuilder();
        // Splits on the dash so each group is stripped separately and rejoined with an ASCII
        // hyphen: "07–03" becomes "7-3". The lookahead keeps one digit, so "000" becomes "0".
        for (String g : last.split("[^0-9]")) {
            if (b.length() > 0) b.append('-');
            b.append(g.replaceFirst("^0+(?=\\d)", ""));
        }
        return b.toString();
    }

    /** Открытые номера = start + всё, что когда-либо открыл любой взятый. Множество, не MAX. */
    static Set<String> openSet(PhotoTakes p, String folderKey) {
        Set<String> r = new HashSet<>();
        PhotoTakes.Chain c = p.chain(folderKey);
        // No chain record means chain mode is off, so nothing is open.
        if (c == null) return r;
        if (c.start != null && !c.start.isEmpty()) r.add(norm(c.start));
        for (PhotoTakes.Take t : p.takes(folderKey)) {
            if (t.opens == null) continue;
            // Blank entries are dropped; a number opened by several takes appears once.
            for (String n : t.opens) if (n != null && !n.trim().isEmpty()) r.add(norm(n));
        }
        return r;
    }

    /** Откуда открылся этот номер: "старт" и номера взятых, открывших его. */
    static List<String> openedBy(PhotoTakes p, String folderKey, String pointTitle) {
        List<String> r = new ArrayList<>();
        PhotoTakes.Chain c = p.chain(folderKey);
        if (c == null) return r;
        String k = norm(pointTitle);
        if (c.start != null && !c.start.isEmpty() && norm(c.start).equals(k)) r.add("старт");
        for (PhotoTakes.Take t : p.takes(folderKey)) {
            if (t.opens == null) continue;
            // Only the first matching open of each take is needed. A title shared by two takes is
            // listed once.
            for (String n : t.opens) if (n != null && norm(n).equals(k)) {
                if (!r.contains(t.pointTitle)) r.add(t.pointTitle);
                break;
            }
        }
        return r;
    }

    /** Сколько номеров из списка реально взято (счётчик "взято: n из N"). */
    static int takenCount(PhotoTakes p, String folderKey, List<String> titles) {
        Set<String> taken = takenSet(p, folderKey);
        Set<String> seen = new HashSet<>();
        for (String t : titles) {
            String k = norm(t);
            // Counting distinct normalized keys stops "7" and "07" in titles from being counted
            // twice.
            if (taken.contains(k)) seen.add(k);
        }
        return seen.size();
    }

    static Set<String> takenSet(PhotoTakes p, String folderKey) {
        Set<String> r = new HashSet<>();
        for (PhotoTakes.Take t : p.takes(folderKey)) r.add(norm(t.pointTitle));
        return r;
    }

    /** Состояние точки. null = папка не в режиме марш-броска (обычная работа). */
    static State state(PhotoTakes p, String folderKey, String pointTitle) {
        if (p.chain(folderKey) == null) return null;
        String k = norm(pointTitle);
        // Taken wins over open; every call rebuilds both sets from PhotoTakes.
        if (takenSet(p, folderKey).contains(k)) return State.TAKEN;
        if (openSet(p, folderKey).contains(k)) return State.OPEN;
        return State.CLOSED;
    }

    /** Номера, которых нет среди названий точек папки. */
    static List<String> unknown(List<String> nums, List<String> titles) {
        Set<String> have = new HashSet<>();
        for (String t : titles) have.add(norm(t));
        List<String> r = new ArrayList<>();
        // Returns the input strings as given, not their normalized form, so the caller can display
        // them.
        for (String n : nums) if (!have.contains(norm(n))) r.add(n);
        return r;
    }

    /** Текст "что открыто": номера через запятую или "ничего". */
    static String opensText(List<String> opens) {
        if (opens == null || opens.isEmpty()) return "ничего";
        StringBuilder b = new StringBuilder();
        for (String n : opens) {
            if (b.length() > 0) b.append(", ");
            b.append(n);
        }
        return b.toString();
    }

}
