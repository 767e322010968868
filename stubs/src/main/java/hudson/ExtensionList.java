/*
 * Stand-in for Jenkins core's hudson.ExtensionList: the extensions registered with the running
 * Jenkins, looked up by type. The host adds to it.
 */
package hudson;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.AbstractList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

public class ExtensionList<T> extends AbstractList<T> {
  private static final Map<Jenkins, List<Object>> REGISTERED = new WeakHashMap<>();

  private final Class<T> type;
  private final List<Object> all;

  private ExtensionList(Class<T> type, List<Object> all) {
    this.type = type;
    this.all = all;
  }

  /**
   * The instances of the type registered with the current Jenkins. What is added to it is
   * registered.
   */
  public static @NonNull <T> ExtensionList<T> lookup(@NonNull Class<T> type) {
    Jenkins jenkins = Jenkins.get();
    synchronized (REGISTERED) {
      // A list here starts empty for each Jenkins and holds only what was added, unlike Jenkins
      // core, which fills it from discovered @Extension classes. All types share one backing list
      // per Jenkins.
      return new ExtensionList<>(type, REGISTERED.computeIfAbsent(jenkins, j -> new CopyOnWriteArrayList<>()));
    }
  }

  /**
   * @throws IllegalStateException when none or more than one instance is registered
   */
  public static @NonNull <U> U lookupSingleton(@NonNull Class<U> type) {
    ExtensionList<U> list = lookup(type);
    if (list.size() != 1) {
      throw new IllegalStateException("Expected one instance of " + type.getName() + " but got " + list.size());
    }
    return list.get(0);
  }

  private List<T> instances() {
    return all.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
  }

  @Override
  public T get(int index) {
    return instances().get(index);
  }

  @Override
  public int size() {
    return instances().size();
  }

  @Override
  public void add(int index, T element) {
    all.add(element);
  }
}
