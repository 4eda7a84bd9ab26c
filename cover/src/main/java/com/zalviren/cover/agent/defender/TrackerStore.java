/*
 * A store of tracked values with add and contains, plus isClean and clean hooks; NULL keeps
 * nothing, contains nothing and does nothing.
 */
package com.zalviren.cover.agent.defender;

public interface TrackerStore<T> {

    TrackerStore<Object> NULL = new TrackerStore<Object>() {

        public boolean add(Object element) {
            return false;
        }

        public boolean contains(Object element) {
            return false;
        }

        public void isClean() {}

        public void clean() {}
    };


    boolean add(T element);

    boolean contains(T element);

    void isClean();

    void clean();
}
