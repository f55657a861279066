/*
 * Immutable genre record: an id, a name and a color string, set once in the constructor and read
 * through getters.
 */
package com.pelvarel.api.classes;

public class Genre {

    private final long id;
    private final String name;
    private final String color;

    public Genre(long id, String name, String color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public long getId() { return id; }
    public String getName() { return name; }
    public String getColor() { return color; }
}
