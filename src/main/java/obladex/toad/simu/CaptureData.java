package obladex.toad.simu;

/**
 * Holds a private copy of the captured ints, so later changes to the caller's array do not affect
 * it.
 */
public class CaptureData {
    public int[] m_Data;
    
    public Object m_Object;
    
    /**
     * @param data
     * @param object - arbitrary object that gets assigned to resulting capture object, may be null
     */
    public CaptureData(int[] data, Object object) {
        m_Data = new int[data.length];
        System.arraycopy(data, 0, m_Data, 0, data.length);
        m_Object = object; 
        
        if (m_Object == null)
            m_Object = null;
    }

    public Object getObject() {
        return m_Object;
    }
}
