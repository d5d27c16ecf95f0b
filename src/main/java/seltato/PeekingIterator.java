/*
 * Wraps an iterator so the next element can be inspected without consuming it. peek reads one
 * element ahead into peekedElement, and next hands out that buffered element before it asks the
 * delegate again.
 */
package seltato;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class PeekingIterator<E> implements Iterator<E> {

    private final Iterator<? extends E> delegate;

    private E peekedElement;
    private boolean hasPeeked;
    /**
     * fillPeek sets this once it finds the delegate empty; after that hasNext returns false
     * without asking the delegate.
     */
    private boolean exhausted;

    public PeekingIterator(Iterator<? extends E> delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean hasNext() {
        if (exhausted) {
            return false;
        }
        return hasPeeked || delegate.hasNext();
    }

    @Override
    public E next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        E res = hasPeeked ? peekedElement : delegate.next();
        peekedElement = null;
        hasPeeked = false;
        return res;
    }

    public E peek() {
        fillPeek();
        // Returns null both past the end and when the buffered element is itself null. With a
        // delegate holding [a], peek gives a, next gives a, and a second peek gives null.
        return exhausted ? null : peekedElement;
    }

    @Override
    public void remove() {
        // Once an element is buffered, the delegate has moved past it, so delegate.remove would
        // act on the peeked element and not on the one last returned by next.
        if (hasPeeked) {
            throw new IllegalStateException(
                    "Next element was peeked. Cannot remove from iterator.");
        }
        delegate.remove();
    }

    private final void fillPeek() {
        if (exhausted || hasPeeked) {
            return;
        }
        if (delegate.hasNext()) {
            peekedElement = delegate.next();
            hasPeeked = true;
        } else {
            exhausted = true;
            peekedElement = null;
            hasPeeked = false;
        }
    }
}
