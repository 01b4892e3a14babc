package de.welvenor.enactment.executor.filter;

/**
 * Filter to check if the given element should be included.
 *
 * @param <E>
 *            element type
 */
public interface Filter<E> {
    /**
     * checks if the element should be included.
     *
     * @param e
     *            element to check for inclusion
     * @return true if the element should be included, false if the element should be excluded
     */
    boolean accept(E e);
}
