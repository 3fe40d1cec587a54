/*
 * Caches display items per slot for a data source, rebuilding a slot only when it is dirty or
 * empty. Slot 0 holds formatted text and is also rebuilt when the key differs from the last one
 * used. Slots 1 and 2 exist only for Buddy sources and hold rich-text items for the name and the
 * formatted details. invalidate marks every slot for rebuild.
 */
package unnamed;

import com.ralnerex.messenger.RichText;

public final class ResultCache {
    private Object[][] cache;
    private int lastKey;
    private boolean[] dirty = new boolean[]{true, true, true};
    private final DataSource source;

    public ResultCache(DataSource source) {
        this.source = source;
        if (source instanceof Buddy) {
            this.cache = new Object[3][];
        } else {
            this.cache = new Object[1][];
        }
    }

    public final Object[] getItems(int key, boolean highlight, int index) {
        // An index past the cache, such as 1 for a non-Buddy source, returns a single empty string
        // instead of failing.
        if (this.cache.length <= index) {
            return new String[]{""};
        }
        if (index == 1 && (this.dirty[index] || this.cache[index] == null) && (this.source instanceof Buddy)) {
            this.cache[1] = new RichText(" " + ((Buddy) this.source).getName(), ((Buddy) this.source).getAccount().getNetwork()).getItems(true);
            this.dirty[index] = false;
        }
        if (index == 2 && (this.dirty[index] || this.cache[index] == null) && (this.source instanceof Buddy)) {
            this.cache[2] = new RichText(TextFormatter.format((Buddy) this.source, true), ((Buddy) this.source).getAccount().getNetwork()).getItems(true);
            this.dirty[index] = false;
        }
        if (index == 0 && (this.dirty[index] || key != this.lastKey || this.cache[index] == null)) {
            this.cache[0] = TextFormatter.format(this.source, key, highlight);
            this.lastKey = key;
            this.dirty[index] = false;
        }
        return this.cache[index];
    }

    public final void invalidate() {
        this.dirty = new boolean[]{true, true, true};
    }
}
