// Stand-in for Minecraft's HolderSet: only what Mindworks calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... contents) {
        // This gives a Named set, while Minecraft's direct sets are a separate unnamed kind.
        return new Named<>(List.of(contents));
    }

    class Named<T> implements HolderSet<T> {
        private final List<Holder<T>> contents;

        Named(List<Holder<T>> contents) {
            this.contents = contents;
        }

        @Override
        public Stream<Holder<T>> stream() {
            return contents.stream();
        }

        @Override
        public int size() {
            return contents.size();
        }

        @Override
        public Iterator<Holder<T>> iterator() {
            return contents.iterator();
        }
    }
}
