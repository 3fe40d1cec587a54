/*
 * A new node's prev, next and parent links all point to itself.
 */
package unnamed;

final class Node {
    Node prev = this;
    Node next = this;
    Node parent = this;
    boolean selected;
    Object payload;

    public Node() {
        this.selected = false;
    }
}
