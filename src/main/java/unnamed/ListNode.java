/*
 * Holds one int value and a link to the following node.
 */
package unnamed;

import main.Collision;

final class ListNode {
    public int value;
    public ListNode next;
    
    public ListNode(Collision allocator, int value, ListNode next){
        this.value = value;
        this.next = next;
    }
}
