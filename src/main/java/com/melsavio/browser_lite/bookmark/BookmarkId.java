/*
 * Value object naming a bookmark node by a numeric id plus an int type; two ids are equal only
 * when both parts match.
 */
package com.melsavio.browser_lite.bookmark;

public class BookmarkId {
    private final int id;
    private final int type;

    public BookmarkId(int id, int type) {
        this.id = id;
        this.type = type;
    }

    public int getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    private String getPrefix() {
        String prefix;
        switch (type) {

            case 1:
                prefix = String.valueOf('p');
                break;
            default:
                prefix = "";
                break;
        }
        return prefix;
    }


    @Override
    public String toString() {
        // Type 1 gets a 'p' prefix and every other type none: id 12 with type 1 prints p12, with
        // type 0 prints 12.
        return getPrefix() + id;
    }

    @Override
    public int hashCode() {
        // Hashing the text keeps hashCode consistent with equals, since equal id and type always
        // give the same string.
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BookmarkId)) {
            return false;
        }

        BookmarkId other = (BookmarkId) obj;
        return other.id == id && other.type == type;
    }
}
