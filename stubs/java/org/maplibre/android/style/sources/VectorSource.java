// Stand-in for MapLibre's VectorSource: a vector tile source by its URL.
package org.maplibre.android.style.sources;

public class VectorSource extends Source {
    private final String url;

    public VectorSource(String id, String url) {
        super(id);
        this.url = url;
    }

    public String getUrl() { return url; }
}
