package com.tortavan;

final class RouteReentry {
    private RouteReentry() {}

    /**
     * Нужно ли сбросить takenAt у точки: да, если её индекс
     * лежит дальше текущего индекса маршрута.
     * @param enteredIndex        индекс точки
     * @param routeCurrentIdx     текущий индекс маршрута
     */
    static boolean shouldClearTaken(int enteredIndex, int routeCurrentIdx) {
        // An equal index is kept. Only points strictly beyond the current index are cleared.
        return enteredIndex > routeCurrentIdx;
    }
}
