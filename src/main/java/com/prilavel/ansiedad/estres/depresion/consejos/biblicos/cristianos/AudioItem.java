/*
 * A plain mutable record of one track: path serves as the cache key and download source, and title
 * is the name reported on errors.
 */
package com.prilavel.ansiedad.estres.depresion.consejos.biblicos.cristianos;

/**
 * A playlist track: its title, its path (the URL of its audio), a description and a type.
 */
public class AudioItem {
    public String title;
    public String path;
    public String description;
    public String type;

    public AudioItem(String title, String path, String description, String type) {
        this.title = title;
        this.path = path;
        this.description = description;
        this.type = type;
    }
}
