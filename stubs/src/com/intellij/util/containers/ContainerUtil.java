// Stand-in for the IntelliJ Platform's ContainerUtil: the collection helpers the plug-in calls.
package com.intellij.util.containers;

import com.intellij.openapi.util.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.*;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Static collection helpers built on plain loops and java.util calls; filter, sorted, map, map2Map
 * and concat copy into new collections and return them unmodifiable, zip returns a mutable
 * ArrayList, and the unmodifiableOrEmpty helpers wrap the given collection rather than copy it.
 */
public final class ContainerUtil {
  private ContainerUtil() {
  }

  public static <T> @NotNull List<T> filter(@NotNull Collection<? extends T> collection, @NotNull Predicate<? super T> condition) {
    List<T> result = new ArrayList<>();
    for (T t : collection) {
      if (condition.test(t)) result.add(t);
    }
    return Collections.unmodifiableList(result);
  }

  public static <T extends Comparable<? super T>> @NotNull List<T> sorted(@NotNull Collection<? extends T> collection) {
    List<T> result = new ArrayList<>(collection);
    Collections.sort(result);
    return Collections.unmodifiableList(result);
  }

  public static <T, V> @NotNull List<V> map(@NotNull Collection<? extends T> collection, @NotNull Function<? super T, ? extends V> mapping) {
    List<V> result = new ArrayList<>(collection.size());
    for (T t : collection) {
      result.add(mapping.apply(t));
    }
    return Collections.unmodifiableList(result);
  }

  public static <T, K, V> @NotNull Map<K, V> map2Map(@NotNull Collection<? extends T> collection,
                                                    @NotNull Function<? super T, ? extends Pair<K, V>> mapper) {
    Map<K, V> result = new HashMap<>();
    for (T t : collection) {
      Pair<K, V> pair = mapper.apply(t);
      result.put(pair.first, pair.second);
    }
    return Collections.unmodifiableMap(result);
  }

  public static <T> boolean exists(@NotNull Iterable<? extends T> iterable, @NotNull Predicate<? super T> condition) {
    return find(iterable, condition) != null;
  }

  public static <T> @Nullable T find(@NotNull Iterable<? extends T> iterable, @NotNull Predicate<? super T> condition) {
    for (T t : iterable) {
      if (condition.test(t)) return t;
    }
    return null;
  }

  public static <T> @Nullable T find(T @NotNull [] array, @NotNull Predicate<? super T> condition) {
    return find(java.util.Arrays.asList(array), condition);
  }

  public static <T> int indexOf(@NotNull List<? extends T> list, @NotNull Predicate<? super T> condition) {
    for (int i = 0; i < list.size(); i++) {
      if (condition.test(list.get(i))) return i;
    }
    return -1;
  }

  @SafeVarargs
  public static <T> boolean removeAll(@NotNull Collection<T> collection, T @NotNull ... elements) {
    return collection.removeAll(Arrays.asList(elements));
  }

  public static <T> boolean isEmpty(@Nullable Collection<? extends T> collection) {
    return collection == null || collection.isEmpty();
  }

  @SafeVarargs
  public static <T> @NotNull HashSet<T> newHashSet(T @NotNull ... elements) {
    return new HashSet<>(Arrays.asList(elements));
  }

  public static <T> @NotNull List<T> concat(@NotNull List<? extends T> list1, @NotNull List<? extends T> list2) {
    List<T> result = new ArrayList<>(list1);
    result.addAll(list2);
    return Collections.unmodifiableList(result);
  }

  /** The pairs of the elements at the same place in both collections, as far as the shorter one goes. */
  public static <A, B> @NotNull List<Pair<A, B>> zip(@NotNull Collection<? extends A> first, @NotNull Collection<? extends B> second) {
    List<Pair<A, B>> result = new ArrayList<>();
    Iterator<? extends B> seconds = second.iterator();
    for (A a : first) {
      if (!seconds.hasNext()) break;
      result.add(Pair.create(a, seconds.next()));
    }
    return result;
  }

  public static <T> @NotNull List<T> unmodifiableOrEmptyList(@NotNull List<? extends T> list) {
    return list.isEmpty() ? Collections.emptyList() : Collections.unmodifiableList(list);
  }

  public static <K, V> @NotNull Map<K, V> unmodifiableOrEmptyMap(@NotNull Map<? extends K, ? extends V> map) {
    return map.isEmpty() ? Collections.emptyMap() : Collections.unmodifiableMap(map);
  }

  public static <T> boolean all(@NotNull Iterable<? extends T> iterable, @NotNull Predicate<? super T> condition) {
    for (T t : iterable) {
      if (!condition.test(t)) return false;
    }
    return true;
  }

  public static <K, V> @NotNull Map<K, V> notNullize(@Nullable Map<K, V> map) {
    return map != null ? map : Collections.emptyMap();
  }

  public static <T> @NotNull List<T> subArrayAsList(T @NotNull [] array, int from, int to) {
    return Arrays.asList(array).subList(from, Math.max(from, to));
  }

  public static <T> @NotNull List<T> emptyList() {
    return Collections.emptyList();
  }

  public static <T> void sort(@NotNull List<T> list, @NotNull Comparator<? super T> comparator) {
    list.sort(comparator);
  }
}
