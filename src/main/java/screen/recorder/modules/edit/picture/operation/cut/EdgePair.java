/*
 * Mutable holder for two edges, which adjusters reorder in place.
 */
package screen.recorder.modules.edit.picture.operation.cut;

public class EdgePair {

    public Edge edge1;

    public Edge edge2;

    public EdgePair(Edge edge1, Edge edge2) {
        this.edge1 = edge1;
        this.edge2 = edge2;
    }
}
