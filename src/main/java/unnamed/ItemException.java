/*
 * Thrown when an attachment's file cannot be opened; it carries the record so callers can name it.
 */
package unnamed;

import java.io.IOException;

public final class ItemException extends IOException {
    public final FileRecord item;

    public ItemException(FileRecord item) {
        super(item.name);
        this.item = item;
    }
}
