// Stand-in: a small working replacement for the outside listener told when a TimedSet entry
// expires.
package com.briremex.libmisc;

public interface TimedSetListener<T> {
    void objectExpired(T object);
}
