package unnamed;

/**
 * A singly linked node holding an int; the allocator argument is not stored.
 */
final class ListNode {
    public int value;
    public ListNode next;
    
    public ListNode(Allocator allocator, int value, ListNode next){
        this.value = value;
        this.next = next;
    }
}
