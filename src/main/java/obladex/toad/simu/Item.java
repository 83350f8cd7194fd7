/*
 * Copies aCount ints of aData, starting at aStart, into its own array.
 */
package obladex.toad.simu;

class Item {
    int[] m_Ints;
    
    Item(int[] aData, int aStart, int aCount) {
        m_Ints = new int[aCount];
        System.arraycopy(aData, aStart, m_Ints, 0, aCount);
    }
}
