package com.dradara.sdk.properties;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Служебные алгоритмы для множеств {@link IProperty}: топологическая сортировка
 * по декларативным зависимостям (см. {@link Property#dependents()}), обход
 * downstream-зависимостей и валидация.
 *
 * <h2>Идентичность рёбер</h2>
 * В {@link #topoSort} все граф-структуры (in-degree, adjacency) используют
 * <b>identity</b> (сравнение по ссылке), а не {@code equals/hashCode}.
 */
public final class PropertyBindings {

    private PropertyBindings() {}

    /**
     * Топологически отсортировать входящее множество. Порядок ребра:
     * от зависимости к зависящему ({@code a.dependents() → b} означает "a должен
     * быть посчитан раньше b"). Выходной порядок детерминирован: при равных
     * условиях тот, что встретился раньше в {@code propertys}, идёт первым.
     * Элементы {@code null} пропускаются.
     *
     * @param propertys входящее множество
     * @return новый массив в топологическом порядке
     * @throws IllegalStateException если обнаружен цикл — с именами участников
     */
    public static IProperty[] topoSort(IProperty[] propertys) {
        // Null and empty input both yield a fresh empty array, so callers never receive null.
        if (propertys == null || propertys.length == 0)
            return new IProperty[0];

        // Keys are compared by reference, so two distinct properties that are equal by equals()
        // remain separate nodes.
        final Map<IProperty, List<IProperty>> adj =
                new IdentityHashMap<>(propertys.length);
        final Map<IProperty, Integer> inDegree =
                new IdentityHashMap<>(propertys.length);
        // Стабильный tiebreak: при равных условиях последовательность = порядок
        // в исходном массиве.
        final Map<IProperty, Integer> order = new IdentityHashMap<>(propertys.length);

        // The first pass registers every non-null input with in-degree 0, so a property nobody
        // depends on still appears in the output.
        for (int i = 0; i < propertys.length; i++) {
            IProperty p = propertys[i];
            if (p == null)
                continue;
            adj.computeIfAbsent(p, k -> new ArrayList<>());
            inDegree.putIfAbsent(p, 0);
            // putIfAbsent keeps the first index when the same instance appears twice, so
            // duplicates collapse to one node ordered by first occurrence.
            order.putIfAbsent(p, i);
        }

        for (IProperty p : propertys) {
            if (p == null)
                continue;
            final IProperty[] deps = getDependents(p);
            if (deps == null)
                continue;
            for (IProperty d : deps) {
                if (d == null)
                    continue;
                // A dependent outside the input array becomes a node too, and it is included in
                // the result.
                adj.computeIfAbsent(d, k -> new ArrayList<>());
                // Each edge adds one to the target's in-degree; a dependent listed twice counts
                // twice and is released only after both edges are consumed.
                inDegree.merge(d, 1, Integer::sum);
                adj.get(p).add(d);
            }
        }

        final List<IProperty> ready = new ArrayList<>();
        for (Map.Entry<IProperty, Integer> e : inDegree.entrySet())
            if (e.getValue() == 0)
                ready.add(e.getKey());

        // Dependents absent from the input have no index and sort after all indexed nodes via
        // MAX_VALUE.
        ready.sort((a, b) -> Integer.compare(order.getOrDefault(a, Integer.MAX_VALUE),
                order.getOrDefault(b, Integer.MAX_VALUE)));

        final List<IProperty> result = new ArrayList<>(adj.size());
        while (!ready.isEmpty()) {
            // Removing from the head of an ArrayList costs O(n) per step, which is acceptable for
            // small property sets.
            IProperty cur = ready.remove(0);
            result.add(cur);
            List<IProperty> neigh = adj.get(cur);
            if (neigh == null)
                continue;
            for (IProperty n : neigh) {
                int deg = inDegree.merge(n, -1, Integer::sum);
                if (deg == 0) {
                    // вставляем в готовую очередь сохраняя исходный порядок
                    int w = order.getOrDefault(n, Integer.MAX_VALUE);
                    // A linear scan keeps ready sorted by input index, e.g. with ready at indices
                    // [1, 4], a node with index 3 goes between them.
                    int insertAt = 0;
                    while (insertAt < ready.size()
                            && order.getOrDefault(ready.get(insertAt), Integer.MAX_VALUE) < w)
                        insertAt++;
                    ready.add(insertAt, n);
                }
            }
        }

        // Any node left unemitted still had a positive in-degree, which is possible only when it
        // lies on a cycle or downstream of one.
        if (result.size() != adj.size()) {
            StringBuilder sb = new StringBuilder(
                    "Cycle in Property.dependents() — affected: ");
            boolean first = true;
            // The message lists every node with a remaining in-degree, including nodes that are
            // only downstream of the cycle, in identity-map order.
            for (Map.Entry<IProperty, Integer> e : inDegree.entrySet()) {
                if (e.getValue() > 0) {
                    if (!first)
                        sb.append(", ");
                    sb.append(e.getKey().getName());
                    first = false;
                }
            }
            throw new IllegalStateException(sb.toString());
        }
        return result.toArray(new IProperty[0]);
    }

    /**
     * Прогнать {@link #topoSort} ради проверки цикла; результат игнорируется.
     *
     * @param propertys входящее множество
     * @throws IllegalStateException если обнаружен цикл
     */
    public static void validate(IProperty[] propertys) {
        // Any cycle surfaces as the IllegalStateException thrown by topoSort.
        topoSort(propertys);
    }

    /**
     * Собрать все свойства, достижимые из {@code from} через
     * {@link Property#dependents()}. Рекурсивно идёт вниз по графу,
     * накапливает результат, возвращает в порядке посещения.
     * Циклы — детект и исключение.
     *
     * @param from стартовое свойство; само оно тоже входит в результат.
     * @return множество свойств в порядке обхода, без null и без дублей
     * @throws IllegalStateException если обнаружен цикл
     */
    public static Set<IProperty> downstreamOf(IProperty from) {
        // LinkedHashSet keeps visit order; unlike topoSort, both sets use equals/hashCode rather
        // than identity.
        final Set<IProperty> visited = new LinkedHashSet<>();
        final Set<IProperty> path = new HashSet<>();
        collectDownstream(from, visited, path);
        return visited;
    }

    /**
     * Depth-first traversal: out holds every node visited, and path holds only the current
     * recursion chain, so a back edge means a cycle.
     */
    private static void collectDownstream(IProperty prop, Set<IProperty> out,
            Set<IProperty> path) {
        // A node already visited through another branch is skipped, so diamond-shaped graphs are
        // not reported as cycles.
        if (prop == null || !out.add(prop))
            return;
        path.add(prop);
        final IProperty[] deps = getDependents(prop);
        if (deps != null) {
            for (IProperty d : deps) {
                // Only nodes on the current chain count; a null entry in deps never matches here
                // and is then ignored by the null check above.
                if (path.contains(d))
                    throw new IllegalStateException(
                            "Cycle in Property.dependents(): " + prop.getName()
                                    + " ↔ " + d.getName());
                collectDownstream(d, out, path);
            }
        }
        // Unwinding the chain lets a sibling branch revisit this node without a false cycle
        // report.
        path.remove(prop);
    }

    /**
     * Only Property instances declare dependents; any other IProperty is treated as a leaf.
     */
    private static IProperty[] getDependents(IProperty prop) {
        if (prop instanceof Property<?> p)
            return p.dependents();
        return null;
    }
}
