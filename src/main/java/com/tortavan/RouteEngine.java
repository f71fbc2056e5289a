package com.tortavan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Гибридный построитель кратчайшего пути.
 *
 * <p>Алгоритм:
 * <ol>
 *   <li>Находит ближайшие узлы графа к стартовой и конечной точке маршрута.</li>
 *   <li>Двунаправленный Dijkstra-подобный «подъём»: прямой от источника и обратный от цели.
 *       Реализовано на двух {@link PriorityQueue} с остановкой, как только минимальный ключ
 *       каждой из очередей не меньше длины уже найденного пути (мю).</li>
 *   <li>Восстанавливает итоговый путь: от стартовой точки к узлу-встрече, затем от
 *       узла-встречи к конечной точке; собирает непрерывную геометрию (lat/lon массивы).</li>
 *   <li>Возвращает сегменты {@link Segment}: проложенный по дорогам ({@link #SEG_ROAD})
 *       или декоративную прямую ({@link #SEG_DIRECT}).</li>
 * </ol>
 */
class RouteEngine {

    /** Тип сегмента результирующего маршрута. */
    static final int SEG_ROAD = 0;   // непрерывная сплошная линия — проложенный маршрут по дорогам
    static final int SEG_DIRECT = 1; // декоративная прямая от точки тапа до ближайшего узла дороги

    /**
     * Радиус поиска ближайшего узла дороги от точки, по которой щёлкнул пользователь, в метрах.
     * Точки дальше этого радиуса не привязываются к графу — вместо этого вся дистанция до
     * старта/финиша маршрута считается «декоративной» прямой.
     */
    static final double SNAP_THRESHOLD_M = 200;

    /** Непрерывный сегмент результирующего маршрута. */
    static class Segment {
        final int type;          // SEG_ROAD или SEG_DIRECT
        final List<double[]> points; // [lat, lon]

        Segment(int type, List<double[]> points) {
            this.type = type;
            this.points = points;
        }
    }

    /** Результат построения маршрута. */
    static class HybridRoute {
        final List<Segment> segments; // порядок: SEG_DIRECT(start) -> SEG_ROAD -> SEG_DIRECT(end), либо один SEG_DIRECT

        HybridRoute(List<Segment> segments) {
            this.segments = segments;
        }
    }

    private final RouteGraphRegion region;

    RouteEngine(RouteGraphRegion region) {
        this.region = region;
    }

    /**
     * Строит кратчайший маршрут между двумя произвольными точками (по щелчку пользователя).
     * Если одна из точек дальше {@link #SNAP_THRESHOLD_M} от любой дороги — вместо всей
     * дистанции используется запасной маршрут (одна прямая). Если обе точки привязались, но
     * между ними нет связного пути или данные графа повреждены — тоже запасной вариант.
     */
    HybridRoute findRoute(double fromLat, double fromLon, double toLat, double toLon) {
        try {
            RouteGraphRegion.SnapResult startSnap = region.nearestNode(fromLat, fromLon, SNAP_THRESHOLD_M);
            RouteGraphRegion.SnapResult endSnap = region.nearestNode(toLat, toLon, SNAP_THRESHOLD_M);
            if (startSnap == null || endSnap == null) {
                // Хотя бы одна точка дальше порога от любой дороги — запасной маршрут целиком.
                return directOnly(fromLat, fromLon, toLat, toLon);
            }

            NodeRef startRef = toRef(startSnap);
            NodeRef endRef = toRef(endSnap);

            // Двунаправленный подъём: прямой от источника и обратный от цели встречаются
            // в одном узле; итоговый кратчайший путь состоит из пути от источника до
            // узла-встречи и пути от узла-встречи до цели.
            ClimbResult climb = biDirectionalClimb(startRef, endRef);
            if (climb.meet == null) {
                // Связного пути по дорожной сети между привязанными точками не нашлось.
                return directOnly(fromLat, fromLon, toLat, toLon);
            }

            NodeRef meet = climb.meet;
            // Восстанавливаем часть пути в прямом направлении (от источника к встрече).
            List<double[]> forwardPts = reconstructPath(startRef, meet, climb.forward.prev, climb.forward.via);
            // Восстанавливаем часть пути от цели к встрече, и переворачиваем, чтобы пойти от встречи к цели.
            List<double[]> backwardPts = reconstructPath(endRef, meet, climb.backward.prev, climb.backward.via);
            // The backward prev chain is rooted at the target, so reconstructPath returns
            // target→meet. Reversing it gives meet→target.
            Collections.reverse(backwardPts);

            List<double[]> roadPoints = new ArrayList<>(forwardPts);
            // Точку встречи не дублируем — она одна и та же в обоих сторонах.
            for (int i = 1; i < backwardPts.size(); i++) roadPoints.add(backwardPts.get(i));

            List<Segment> segments = new ArrayList<>();
            // Декоративный отрезок от реальной точки тапа до ближайшего узла дороги.
            List<double[]> entry = new ArrayList<>();
            entry.add(new double[]{fromLat, fromLon});
            // roadPoints is never empty, because reconstructPath always starts with the coordinate
            // of its from node.
            entry.add(roadPoints.get(0));
            segments.add(new Segment(SEG_DIRECT, entry));
            // Сам непрерывный маршрут по дорогам.
            segments.add(new Segment(SEG_ROAD, roadPoints));
            // Декоративный отрезок от последнего узла дороги до реальной точки финиша.
            List<double[]> exit = new ArrayList<>();
            exit.add(roadPoints.get(roadPoints.size() - 1));
            exit.add(new double[]{toLat, toLon});
            segments.add(new Segment(SEG_DIRECT, exit));

            return new HybridRoute(segments);
        } catch (IOException e) {
            // Every IOException ends here: corrupted indices, broken or looping predecessor
            // chains, unknown cells and read errors. The caller still gets a straight line instead
            // of an exception.
            return directOnly(fromLat, fromLon, toLat, toLon);
        }
    }

    /**
     * Двунаправленный «подъём». Поддерживает два состояния поиска (от источника
     * и от цели), на каждом шаге расширяет ту сторону, у которой текущий минимальный ключ
     * меньше, и останавливается, когда ключи обеих очередей >= мю.
     */
    private ClimbResult biDirectionalClimb(NodeRef startRef, NodeRef endRef) throws IOException {
        SearchState f = new SearchState(startRef);
        SearchState b = new SearchState(endRef);

        double mu = Double.POSITIVE_INFINITY;
        NodeRef bestMeet = null;

        while (!f.pq.isEmpty() || !b.pq.isEmpty()) {
            double topF = f.topKey();
            double topB = b.topKey();
            // The search ends once neither frontier can produce a path shorter than mu. An empty
            // queue reports infinity, so a side that has run out never holds the loop open.
            if (topF >= mu && topB >= mu) break;

            // Расширяем ту сторону, у которой текущий минимальный ключ меньше
            // (классический алгоритм двунаправленной Дейкстры для графов).
            boolean advanceF = !f.pq.isEmpty() && (b.pq.isEmpty() || topF <= topB);
            SearchState cur = advanceF ? f : b;
            SearchState other = advanceF ? b : f;

            Object[] top = cur.pq.poll();
            NodeRef node = (NodeRef) top[0];
            // The queues can hold stale entries because relax adds a new entry instead of lowering
            // an existing key. Only the first poll of a node is processed and later polls are
            // skipped.
            if (cur.settled.contains(node)) continue;
            cur.settled.add(node);

            // After the first poll, dist holds the smallest value ever pushed for this node, which
            // is the same key that poll carried.
            double nodeDist = cur.dist.get(node);
            expandNode(node, nodeDist, cur);

            // Если эта же вершина уже окончательно обработана с другой стороны — пробуем обновить мю.
            if (other.settled.contains(node)) {
                // Worked example: forward settled the node at 120 m and backward at 340 m, so the
                // candidate path is 460 m.
                double total = nodeDist + other.dist.get(node);
                if (total < mu) {
                    mu = total;
                    bestMeet = node;
                }
            }
        }

        return new ClimbResult(bestMeet, f, b);
    }

    /** Разворачивает смежность узла и ослабляет целевые рёбра в {@code state}. */
    private void expandNode(NodeRef cur, double curDist, SearchState state) throws IOException {
        if (cur.core) {
            CoreGraph core = region.core;
            // Защита от некорректного/битого индекса узла в CSR-смежности ядра: без этой
            // проверки чтение core.adjStart[cur.coreIdx] может выйти за границы массива
            // и бросить непроверяемое ArrayIndexOutOfBounds; отсечка страхует от
            // повреждённых данных на диске.
            if (cur.coreIdx < 0 || cur.coreIdx >= core.nodeCount()) {
                throw new IOException("Некорректный индекс узла ядра при поиске маршрута: " + cur.coreIdx);
            }
            // CSR layout: the edges of node i occupy adjEdges[adjStart[i]] through
            // adjEdges[adjStart[i + 1] - 1]. The loop reads adjStart[i + 1], so adjStart needs one
            // more entry than there are nodes.
            for (int p = core.adjStart[cur.coreIdx]; p < core.adjStart[cur.coreIdx + 1]; p++) {
                int edgeIdx = core.adjEdges[p];
                NodeRef nref = new NodeRef(core.edgeTo[edgeIdx]);
                double nd = curDist + core.edgeWeight[edgeIdx];
                relaxCore(state, cur, nref, nd, edgeIdx);
            }
        } else {
            PeripheryCell cell = region.cellGraph(cur.cell);
            // Та же отсечка, что в ветке ядра выше (иначе cell.adjStart[cur.localIdx]
            // может бросить непроверяемое ArrayIndexOutOfBounds на кривых данных).
            if (cur.localIdx < 0 || cur.localIdx >= cell.nodeCount()) {
                throw new IOException("Некорректный локальный индекс узла периферии при поиске маршрута: " + cur.localIdx);
            }
            for (int p = cell.adjStart[cur.localIdx]; p < cell.adjStart[cur.localIdx + 1]; p++) {
                PeripheryCell.EdgeTarget t = cell.edgeTarget[p];
                // A periphery edge can lead into the core or into another cell. The target cell is
                // named only by its key and is loaded when that node is expanded.
                NodeRef nref = t.isCore
                        ? new NodeRef(t.coreIdx)
                        : new NodeRef(new RouteGraphRegion.CellKey(t.targetCellLat, t.targetCellLon), t.targetLocalIdx);
                double nd = curDist + cell.edgeWeight[p];
                // Periphery edge geometry is kept in EdgeUse during the search. Core edges keep
                // only their index, and their geometry is fetched in reconstructPath.
                relax(state, cur, nref, nd, cell.edgePathLat[p], cell.edgePathLon[p]);
            }
        }
    }

    /**
     * Only a strictly shorter distance replaces an entry. On equal distance the first predecessor
     * and edge found are kept. dist, prev and via are always written together.
     */
    private static void relax(SearchState state, NodeRef cur, NodeRef nref, double nd, double[] pathLat, double[] pathLon) {
        Double old = state.dist.get(nref);
        if (old == null || nd < old) {
            state.dist.put(nref, nd);
            state.prev.put(nref, cur);
            state.via.put(nref, new EdgeUse(pathLat, pathLon));
            state.pq.add(new Object[]{nref, nd});
        }
    }

    private static void relaxCore(SearchState state, NodeRef cur, NodeRef nref, double nd, int coreDirectedEdgeIdx) {
        Double old = state.dist.get(nref);
        if (old == null || nd < old) {
            state.dist.put(nref, nd);
            state.prev.put(nref, cur);
            state.via.put(nref, new EdgeUse(coreDirectedEdgeIdx));
            state.pq.add(new Object[]{nref, nd});
        }
    }

    /** Идёт от {@code to} назад по {@code prev} до {@code from}, разворачивает геометрию рёбер в порядке {@code from}→{@code to}. */
    private List<double[]> reconstructPath(NodeRef from, NodeRef to, Map<NodeRef, NodeRef> prev, Map<NodeRef, EdgeUse> via) throws IOException {
        LinkedList<NodeRef> chain = new LinkedList<>();
        NodeRef cur = to;
        // Защита от бесконечного цикла при некорректных Map prev (такого по построению
        // алгоритма не должно быть, но лучше поймать явно, чем зависнуть намертво).
        Set<NodeRef> seenInChain = new HashSet<>();
        // A path of k edges makes k passes. The seen set turns a prev cycle into an IOException
        // instead of an endless loop.
        while (!cur.equals(from)) {
            if (!seenInChain.add(cur)) {
                throw new IOException("Обнаружен цикл при восстановлении маршрута (повреждённые данные)");
            }
            chain.addFirst(cur);
            cur = prev.get(cur);
            if (cur == null) throw new IOException("Разрыв цепочки предков при восстановлении маршрута (повреждённые данные)");
        }

        List<double[]> points = new ArrayList<>();
        // The first point is the from node, and each edge then adds its points after the first.
        // Worked example: two edges with 3 and 4 points give 1 + 2 + 3 = 6 points.
        points.add(coordOf(from));
        for (NodeRef node : chain) {
            // via has an entry for every node in the chain, because relax stores via whenever it
            // stores prev.
            EdgeUse e = via.get(node);
            double[] pathLat;
            double[] pathLon;
            if (e.isCoreEdge) {
                double[][] geom = region.core.geometryOfDirectedEdge(e.coreDirectedEdgeIdx);
                pathLat = geom[0];
                pathLon = geom[1];
            } else {
                pathLat = e.pathLat;
                pathLon = e.pathLon;
            }
            // У каждого ребра пути первая точка совпадает с текущей последней точкой points
            // (ребро ведёт от предка к потомку), поэтому пропускаем первую точку массива
            // геометрии ребра, чтобы не дублировать общий узел между звеньями цепи.
            for (int i = 1; i < pathLat.length; i++) {
                points.add(new double[]{pathLat[i], pathLon[i]});
            }
        }
        return points;
    }

    private double[] coordOf(NodeRef ref) throws IOException {
        if (ref.core) {
            return new double[]{region.core.lat[ref.coreIdx], region.core.lon[ref.coreIdx]};
        } else {
            PeripheryCell cell = region.cellGraph(ref.cell);
            return new double[]{cell.lat[ref.localIdx], cell.lon[ref.localIdx]};
        }
    }

    private HybridRoute directOnly(double fromLat, double fromLon, double toLat, double toLon) {
        List<double[]> pts = new ArrayList<>();
        pts.add(new double[]{fromLat, fromLon});
        pts.add(new double[]{toLat, toLon});
        // A single SEG_DIRECT segment between the two tap points, used for every fallback.
        return new HybridRoute(Collections.singletonList(new Segment(SEG_DIRECT, pts)));
    }

    private NodeRef toRef(RouteGraphRegion.SnapResult snap) {
        return snap.inCore ? new NodeRef(snap.coreIdx) : new NodeRef(snap.cell, snap.localIdx);
    }

    /** Ссылка на узел в двухуровневом пространстве узлов (ядро или ячейка периферии). */
    private static final class NodeRef {
        final boolean core;
        final int coreIdx;                 // если core == true
        final RouteGraphRegion.CellKey cell; // если core == false
        final int localIdx;                // если core == false

        NodeRef(int coreIdx) {
            this.core = true;
            this.coreIdx = coreIdx;
            this.cell = null;
            this.localIdx = -1;
        }

        NodeRef(RouteGraphRegion.CellKey cell, int localIdx) {
            this.core = false;
            this.coreIdx = -1;
            this.cell = cell;
            this.localIdx = localIdx;
        }

        /**
         * Core and periphery refs never compare equal. For periphery refs both cell and local
         * index must match, so the same local index in two cells means two different nodes.
         */
        @Override public boolean equals(Object o) {
            if (!(o instanceof NodeRef)) return false;
            NodeRef n = (NodeRef) o;
            if (this.core != n.core) return false;
            return this.core
                    ? this.coreIdx == n.coreIdx
                    : this.localIdx == n.localIdx && this.cell.equals(n.cell);
        }

        @Override public int hashCode() {
            return core ? coreIdx + 31 : (cell.hashCode() * 31 + localIdx);
        }
    }

    /**
     * How a node was reached: a core edge by its directed index, or a periphery edge by its point
     * arrays.
     */
    private static final class EdgeUse {
        final boolean isCoreEdge;
        final int coreDirectedEdgeIdx; // directed edge idx в ядре
        final double[] pathLat;        // геометрия ребра периферии
        final double[] pathLon;

        EdgeUse(int coreDirectedEdgeIdx) {
            this.isCoreEdge = true;
            this.coreDirectedEdgeIdx = coreDirectedEdgeIdx;
            this.pathLat = null;
            this.pathLon = null;
        }

        EdgeUse(double[] pathLat, double[] pathLon) {
            this.isCoreEdge = false;
            this.coreDirectedEdgeIdx = -1;
            this.pathLat = pathLat;
            this.pathLon = pathLon;
        }
    }

    /**
     * One direction of the search. dist holds tentative distances, settled holds nodes whose
     * distance is final, and prev and via hold the predecessor and edge for each reached node.
     */
    private static final class SearchState {
        final Map<NodeRef, Double> dist = new HashMap<>();
        final Map<NodeRef, NodeRef> prev = new HashMap<>();
        final Map<NodeRef, EdgeUse> via = new HashMap<>();
        final Set<NodeRef> settled = new HashSet<>();
        /**
         * Entries are {NodeRef, Double}, ordered by the distance in slot 1.
         */
        final PriorityQueue<Object[]> pq = new PriorityQueue<>((a, b) -> Double.compare((Double) a[1], (Double) b[1]));

        SearchState(NodeRef start) {
            dist.put(start, 0.0);
            pq.add(new Object[]{start, 0.0});
        }

        double topKey() {
            // Returning infinity for an empty queue lets the stop test treat an exhausted side as
            // finished.
            return pq.isEmpty() ? Double.POSITIVE_INFINITY : (double) pq.peek()[1];
        }
    }

    /**
     * meet is null when no path was found. Both states are kept so the path can be rebuilt from
     * their prev and via maps.
     */
    private static final class ClimbResult {
        final NodeRef meet;
        final SearchState forward;
        final SearchState backward;

        ClimbResult(NodeRef meet, SearchState forward, SearchState backward) {
            this.meet = meet;
            this.forward = forward;
            this.backward = backward;
        }
    }
}
